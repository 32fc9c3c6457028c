/*
 * Shows a character status screen inside a menu panel: a strip of hero portraits, the selected
 * hero's level, HP, MP, attack, defense, speed and experience with bars, and two equipment slots
 * with their icons. The constructor loads portraits, the panel background and the stat icons, then
 * builds cached display strings. keyPressed moves the hero (selectedIndex) or the slot focus
 * (mode) and rebuilds those strings, and paint draws from them. In mode 1 or 2, applyEquip either
 * opens an ItemMenu popup whose result comes back through onSelect or onCancel, or takes the item
 * off through returnItem. Equipment is read from game.deckIds, three entries per unit id.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoleScene extends Widget implements WidgetListener {
  private GameScreen screen;
  private FrameTimer game;
  private Image[] portraits;
  /**
   * Index into FrameTimer.units and portraits for the hero being shown; keyPressed keeps it within
   * 0..unitCount-1.
   */
  private byte selectedIndex = 0;
  private byte topOffset; // top spacing of the view
  private Image[] statIcons; // status icons
  private int bgX; // menu background X position
  private int bgY; // menu background Y position
  private byte mode = 0; // 0 browse, 1 weapon, 2 armor
  private ItemMenu subDialog; // item selection popup
  private short maxHp; // max HP
  private short maxMp; // max MP
  private int maxExp; // current level max EXP
  private short attack; // attack power
  private short defense; // defense power
  /**
   * EXP threshold of the previous stage, from LootItem.scaleCost(stage - 1); paint measures the
   * experience bar from here up to maxExp.
   */
  private int minExp;
  private Image equipIcons; // equipment icon sheet
  /**
   * Single reusable buffer for building the display strings; it is cleared before each string is
   * built.
   */
  private StringBuffer textBuilder;

  // === menu texts ===
  private String titleText = "角   色";
  private String weaponLabel = "武";
  private String armorLabel = "防";
  private String noWeaponText = "暂没装备武器";
  private String noArmorText = " 暂没装备防具";
  private String separator = "/";
  private String hpText;
  private String mpText;
  private String levelText;
  private String expText;
  private String attackText;
  private String defenseText;
  private String speedText;
  private String weaponBonusText;
  private String armorBonusText;
  private String hintText;
  private String[] actionLabels = { "\u88C5\u5907", "\u5378\u4E0B" }; // equip, unequip
  /**
   * Equipment record last looked up by refreshBonusText; it is not cleared when a slot empties, so
   * paint also checks deckIds before showing bonus text.
   */
  private Buff selectedItem;
  private byte blinkTick; // blink counter
  /**
   * Scratch coordinates reused by paint for the portrait strip cells.
   */
  private int drawX;
  private int drawY;

  public RoleScene(FrameTimer game, GameScreen screen, int x, int y) {
    this.screen = screen;
    this.game = game;
    setOffset(x, y);
    // Portrait array has room for three heroes; unitCount above 3 would overflow it.
    portraits = new Image[3];
    // Each portrait is loaded from a path built from the unit's id, so index idx here matches
    // FrameTimer.units[idx].
    for (int idx = 0; idx < game.unitCount; ++idx) {
      portraits[idx] = GameScreen.loadImage(
          new StringBuffer().append("/r").append(FrameTimer.units[idx].id).append(".png").toString());
    }
    topOffset = 50;
    // The background sprite is loaded, its first image kept, then the sprite cache is cleared
    // before the icon sprites load, so only the kept images stay referenced.
    SpriteSet.loadSprite("menubg", null, false, (byte) 0);
    tileImage = SpriteSet.getSet("menubg", false).getFirstImage();
    // Centres the background; subtraction binds tighter than the shift, so with screenWidth 240
    // and image width 176 this is (240 - 176) >> 1 = 32.
    bgX = FrameTimer.screenWidth - tileImage.getWidth() >> 1;
    bgY = FrameTimer.screenHeight - tileImage.getHeight() >> 1;
    SpriteSet.clearAll();
    SpriteSet.loadSprite("jswzimg", null, false, (byte) 0);
    statIcons = new Image[7];
    statIcons[0] = SpriteSet.getSet("jswz_level", false).createFrameImage();
    statIcons[1] = SpriteSet.getSet("jswz_hp", false).createFrameImage();
    statIcons[2] = SpriteSet.getSet("jswz_mp", false).createFrameImage();
    statIcons[3] = SpriteSet.getSet("jswz_attack", false).createFrameImage();
    // Slots 4 and 5 are filled out of order: slot 5 holds the defense icon and slot 4 the speed
    // icon, which is how paint indexes them.
    statIcons[5] = SpriteSet.getSet("jswz_def", false).createFrameImage();
    statIcons[4] = SpriteSet.getSet("jswz_speed", false).createFrameImage();
    statIcons[6] = SpriteSet.getSet("jswz_exp", false).createFrameImage();
    SpriteSet.clearAll();
    // The buffer must exist before the two refresh calls; with mode still 0, refreshBonusText
    // builds no text here.
    textBuilder = new StringBuffer();
    refreshBonusText();
    refreshStats();
    equipIcons = GameScreen.loadImage("/i1.png");
    hintText = "\u6309\u4E0B\u952E\u53EF\u67E5\u770B\u88C5\u5907\u4FE1\u606F";
  }
  /**
   * Recomputes the selected hero's limits and the cached strings paint draws. Each a/b string
   * reuses the buffer: clear, append the current value, the separator, then the maximum; hp 35
   * with maxHp 120 gives 35/120.
   */
  final void refreshStats() {
    minExp = LootItem.scaleCost(FrameTimer.units[selectedIndex].stage - 1);
    maxHp = FrameTimer.units[selectedIndex].getMaxHp();
    maxMp = FrameTimer.units[selectedIndex].getMaxMp();
    maxExp = LootItem.scaleCost(FrameTimer.units[selectedIndex].stage);
    attack = FrameTimer.units[selectedIndex].getAtk();
    defense = FrameTimer.units[selectedIndex].getDef();
    textBuilder.delete(0, textBuilder.length());
    textBuilder.append(FrameTimer.units[selectedIndex].hp);
    textBuilder.append(separator);
    textBuilder.append(maxHp);
    hpText = textBuilder.toString();
    textBuilder.delete(0, textBuilder.length());
    textBuilder.append(FrameTimer.units[selectedIndex].mp);
    textBuilder.append(separator);
    textBuilder.append(maxMp);
    mpText = textBuilder.toString();
    levelText = Integer.toString(FrameTimer.units[selectedIndex].stage);
    textBuilder.delete(0, textBuilder.length());
    textBuilder.append(FrameTimer.units[selectedIndex].exp);
    textBuilder.append(separator);
    textBuilder.append(maxExp);
    expText = textBuilder.toString();
    attackText = Integer.toString(attack);
    defenseText = Integer.toString(defense);
    // The speed text shows the unit's regen value.
    speedText = Integer.toString(FrameTimer.units[selectedIndex].regen);
  }

  /**
   * Handles a pick from the item popup: the popup closes only when game.useItem accepts the chosen
   * id for this hero, otherwise it stays open for another choice. Events from any other widget are
   * ignored.
   */
  public final void onSelect(Widget source) {
    if (source == subDialog &&
        game.useItem(selectedIndex, subDialog.getSelectedItemId())) {
      subDialog = null;
      screen.popPopup();
    }
  }

  /**
   * Closing the popup without a choice leaves equipment unchanged.
   */
  public final void onCancel(Widget source) {
    if (source == subDialog) {
      subDialog = null;
      screen.popPopup();
    }
  }

  /**
   * Confirm is handled exactly like select.
   */
  public final void onConfirm(Widget source) {
    onSelect(source);
  }

  /**
   * Releases the images, popup, buffer and strings. paint and refreshStats dereference these
   * fields, so neither may run on this instance afterwards.
   */
  public final void update() {
    selectedItem = null;
    portraits = null;
    statIcons = null;
    subDialog = null;
    equipIcons = null;
    textBuilder = null;
    titleText = null;
    weaponLabel = null;
    armorLabel = null;
    noWeaponText = null;
    noArmorText = null;
    separator = null;
    hpText = null;
    mpText = null;
    levelText = null;
    expText = null;
    attackText = null;
    defenseText = null;
    speedText = null;
    actionLabels = null;
    weaponBonusText = null;
    armorBonusText = null;
    hintText = null;
  }
  /**
   * Acts on the focused slot and does nothing in mode 0. deckIds holds three entries per unit id:
   * id*3+1 is the slot edited in mode 1 and id*3 the slot edited in mode 2, with 0 meaning empty.
   * With an empty slot actionChoice stays 0 and the item list opens at once; with a filled slot a
   * two-entry ChoiceMenu first asks for equip (0) or unequip (1).
   */
  public final void applyEquip() {
    if (mode == 0) {
      return;
    }
    byte actionChoice = 0;
    if (mode == 1) {
      if (game.deckIds[FrameTimer.units[selectedIndex].id * 3 + 1] != 0) {
        byte[] choiceIds = new byte[] { 0, 1 };
        // Menu x is about three quarters of offsetX: with offsetX 176 this is 88 + 44 = 132.
        ChoiceMenu choiceMenu = new ChoiceMenu((offsetX >> 1) + (offsetX >> 2), 4,
            null, actionLabels, null, choiceIds, screen, null, this);
        choiceMenu.setDirection((byte) 0, (byte) 1);
        // runSelection returns the picked id; a value other than 0 or 1 falls through both
        // branches and nothing happens.
        actionChoice = choiceMenu.runSelection(true, choiceMenu, screen);
      }
      if (actionChoice == 0) {
        // Item menu kind 2 goes with the mode 1 slot and kind 1 with the mode 2 slot; returnItem
        // takes the same kind codes.
        subDialog = new ItemMenu(game, screen, offsetX, offsetY, (byte) 2);
        subDialog.setListener(this);
        subDialog.setDirection((byte) 0, (byte) 1);
        // The method returns here; the pick arrives later through onSelect or onCancel.
        screen.pushPopup(subDialog);
        return;
      }
      if (actionChoice == 1) {
        // After the item is taken off, both cached texts are rebuilt right away so the next paint
        // shows the new values.
        game.returnItem((byte) FrameTimer.units[selectedIndex].id, (byte) 2);
        refreshBonusText();
        refreshStats();
        return;
      }
    } else if (mode == 2) {
      if (game.deckIds[FrameTimer.units[selectedIndex].id * 3] != 0) {
        byte[] choiceIds = new byte[] { 0, 1 };
        ChoiceMenu choiceMenu = new ChoiceMenu((offsetX >> 1) + (offsetX >> 2), 4,
            null, actionLabels, null, choiceIds, screen, null, this);
        choiceMenu.setDirection((byte) 0, (byte) 1);
        actionChoice = choiceMenu.runSelection(true, choiceMenu, screen);
      }
      if (actionChoice == 0) {
        subDialog = new ItemMenu(game, screen, offsetX, offsetY, (byte) 1);
        subDialog.setListener(this);
        subDialog.setDirection((byte) 0, (byte) 1);
        screen.pushPopup(subDialog);
        return;
      }
      if (actionChoice == 1) {
        game.returnItem((byte) FrameTimer.units[selectedIndex].id, (byte) 1);
        refreshBonusText();
        refreshStats();
      }
    }
  }
  /**
   * Rebuilds only the text for the focused slot, and only when that slot is filled: item name plus
   * a bonus taken from maxCount for the mode 1 slot and from extraBonus for the mode 2 slot. In
   * mode 0, or for an empty slot, the old text and selectedItem are kept.
   */
  public final void refreshBonusText() {
    // Base index of this unit's three deckIds entries; unit id 2 gives 6, so entries 6 and 7 are
    // the ones read.
    int slots = FrameTimer.units[selectedIndex].id * 3;
    if (mode == 1 && game.deckIds[slots + 1] != 0) {
      selectedItem = Buff.findById(game.deckIds[slots + 1]);
      textBuilder.delete(0, textBuilder.length());
      textBuilder.append(selectedItem.name);
      textBuilder.append(" \u653B\u51FB\u529B+");
      textBuilder.append(Integer.toString(selectedItem.maxCount));
      weaponBonusText = null;
      weaponBonusText = textBuilder.toString();
    }
    if (mode == 2 && game.deckIds[slots] != 0) {
      selectedItem = Buff.findById(game.deckIds[slots]);
      textBuilder.delete(0, textBuilder.length());
      textBuilder.append(selectedItem.name);
      textBuilder.append(" \u9632\u5FA1\u529B+");
      textBuilder.append(Integer.toString(selectedItem.extraBonus));
      armorBonusText = null;
      armorBonusText = textBuilder.toString();
    }
  }

  public final void keyPressed(int key) {
    // blinkTick counts up on each call and wraps to 0 when it would reach 17, so it stays in
    // 0..16; paint shows the focus corners while it is below 8.
    if (++blinkTick > 16) {
      blinkTick = 0;
    }
    // When checkRepeat returns true the key is dropped, after the blink counter has already
    // advanced.
    if (checkRepeat(key)) {
      return;
    }
    // Keys 1 and 2 move mode down and up within 0..2; keys 4 and 8 move the hero within
    // 0..unitCount-1, and keys at the edge of a range are ignored.
    if (key == 1) {
      if (mode > 0) {
        --mode;
        refreshBonusText();
        return;
      }
    } else if (key == 2) {
      // The test mode <= 1 lets mode reach 2 at most.
      if (mode <= 1) {
        ++mode;
        refreshBonusText();
        return;
      }
    } else if (key == 4) {
      // A hero change rebuilds the stats first and then the slot text, both keyed on the new
      // selectedIndex.
      if (selectedIndex > 0) {
        --selectedIndex;
        refreshStats();
        refreshBonusText();
        return;
      }
    } else if (key == 8 && selectedIndex < game.unitCount - 1) {
      ++selectedIndex;
      refreshStats();
      refreshBonusText();
    }
  }

  // maps an equipment id to its column in the equipment icon sheet
  private static byte gradeOf(byte itemId) {
    // Ids 19..72 fall into ten groups of four to nine ids each; id 44 gives 3, which paint shifts
    // left by 4 to get source x 48 in the sheet. Ids outside the range give -1.
    if (itemId >= 19 && itemId <= 72) {
      switch (itemId) {
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
          return 0;
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
          return 1;
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
          return 2;
        case 42:
        case 43:
        case 44:
        case 45:
          return 3;
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
          return 4;
        case 51:
        case 52:
        case 53:
        case 54:
          return 5;
        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
          return 6;
        case 60:
        case 61:
        case 62:
        case 63:
          return 7;
        case 64:
        case 65:
        case 66:
        case 67:
        case 68:
          return 8;
        case 69:
        case 70:
        case 71:
        case 72:
          return 9;
        default:
          return -1;
      }
    }
    return -1;
  }

  /**
   * Draws back to front: background, portrait strip, stat panel with name tab and level, the stat
   * rows and bars, footer text for the current mode, large portrait, the two equipment slots with
   * blinking focus corners, the marked strip cell, then the title button. Stat values come from
   * fields cached by refreshStats and refreshBonusText; only deckIds and the unit's name, hp, mp
   * and exp are read live. Anchor 20 is TOP | LEFT.
   */
  public final void paint(Graphics g) {
    g.drawImage(tileImage, bgX, bgY, 20);
    int idx;
    // One 30 px cell per hero, 34 px apart; the clip limits each portrait to a 24x26 window, and a
    // 24 px wide image gets x offset ((30 - 24) >> 1) + 1 = 4.
    for (idx = 0; idx < game.unitCount; ++idx) {
      drawX = ChoiceMenu.panelX + posX + 2 + idx * 34;
      drawY = ChoiceMenu.panelY + posY + cellHeight + 15;
      g.setColor(11247616);
      g.fillRect(drawX - 1, drawY - 1 + 5, 31, 31);
      g.setColor(16777215);
      g.drawRect(drawX - 1, drawY - 1 + 5, 30, 33);
      g.setColor(3546372);
      g.drawRect(drawX - 2, drawY - 2 + 5, 32, 32);
      g.setClip(drawX + (30 - portraits[idx].getWidth() >> 1) + 1, drawY + 3 + 2, 24, 26);
      g.drawImage(portraits[idx], drawX + (30 - portraits[idx].getWidth() >> 1) + 1, drawY + 3 + 2, 20);
      // The clip is reset to the whole screen after each portrait, otherwise later drawing would
      // be cut to the last cell.
      g.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
    }
    // Outer panel; its height stops fontHeight + 5 above the bottom to leave room for the footer
    // bar.
    g.setColor(16775065);
    g
        .fillRect(posX + ChoiceMenu.panelX, ChoiceMenu.panelY + topOffset, offsetX, offsetY - topOffset
            - (GameScreen.fontHeight + 5) + 1);
    g.setColor(7687203);
    g
        .fillRect(
            posX + ChoiceMenu.panelX + 2, ChoiceMenu.panelY + topOffset + 2, offsetX - 4, offsetY - topOffset
                - 3 - (GameScreen.fontHeight + 5) + 1);
    g.setColor(10974520);
    g
        .fillRect(posX + ChoiceMenu.panelX + 7, ChoiceMenu.panelY + topOffset + 38, offsetX - 14, offsetY
            - topOffset - (GameScreen.fontHeight + 5) + 1 - 38 - 7);
    // Light band, 35 px tall, behind the HP and MP rows.
    g.setColor(16775065);
    g.fillRect(posX + ChoiceMenu.panelX + 7 + 1, ChoiceMenu.panelY + topOffset + 2 + 36 + 1, offsetX
        - 14 - 2, 35);
    g.setColor(3546372);
    g
        .drawRect(posX + ChoiceMenu.panelX, ChoiceMenu.panelY + topOffset, offsetX - 1, offsetY - topOffset
            - (GameScreen.fontHeight + 5) + 1);
    g.setColor(0);
    g.drawLine(posX + ChoiceMenu.panelX + 7 + 1,
        ChoiceMenu.panelY + offsetY - (GameScreen.fontHeight + 5) - 7 + 1, posX + ChoiceMenu.panelX + 7
            + offsetX - 14,
        ChoiceMenu.panelY + offsetY - (GameScreen.fontHeight + 5) - 7 + 1);
    g.drawLine(posX + ChoiceMenu.panelX + 7 + offsetX - 14, ChoiceMenu.panelY + topOffset + 38 + 1,
        posX + ChoiceMenu.panelX + 7 + offsetX - 14,
        ChoiceMenu.panelY + offsetY - (GameScreen.fontHeight + 5) - 7 + 1);
    // Name tab four character widths wide; the name is centred in it with anchor 17 (HCENTER |
    // TOP).
    g.setColor(13016173);
    g.fillRect(posX + ChoiceMenu.panelX + 7, ChoiceMenu.panelY
        + topOffset + 7, GameScreen.oneCharWidth << 2, GameScreen.fontHeight + 2);
    g.setColor(10974520);
    g.drawRect(posX + ChoiceMenu.panelX + 7, ChoiceMenu.panelY
        + topOffset + 7, GameScreen.oneCharWidth << 2, GameScreen.fontHeight + 2);
    g.setColor(9002289);
    g.drawRect(posX + ChoiceMenu.panelX + 7 + 1, ChoiceMenu.panelY + topOffset + 7 + 1,
        (GameScreen.oneCharWidth << 2) - 2, GameScreen.fontHeight - 2 + 2);
    g.setColor(14398851);
    g.fillRect(posX + ChoiceMenu.panelX + 7 + 3, ChoiceMenu.panelY + topOffset + 7 + 3,
        (GameScreen.oneCharWidth << 2) - 5, GameScreen.fontHeight >> 1);
    g.setColor(0);
    g.drawLine(posX + ChoiceMenu.panelX
        + 7 + 1, ChoiceMenu.panelY + topOffset + 7 + GameScreen.fontHeight + 2 + 1, posX
            + ChoiceMenu.panelX + 7 + (GameScreen.oneCharWidth << 2) + 1,
        ChoiceMenu.panelY + topOffset + 7 + GameScreen.fontHeight + 2 + 1);
    g.drawLine(posX + ChoiceMenu.panelX + 7
        + (GameScreen.oneCharWidth << 2) + 1, ChoiceMenu.panelY + topOffset + 7 + 1, posX
            + ChoiceMenu.panelX + 7 + (GameScreen.oneCharWidth << 2) + 1,
        ChoiceMenu.panelY + topOffset + 7 + GameScreen.fontHeight + 2);
    GameScreen.drawShadowText(FrameTimer.units[selectedIndex].name,
        posX + ChoiceMenu.panelX + 7 + (GameScreen.oneCharWidth << 2 >> 1),
        ChoiceMenu.panelY + topOffset + 7 + 3, 5977875, 16777215, 17, g);
    // Level icon anchored by its right edge and vertical centre (anchor 10), then the level number
    // right-aligned with anchor 24 at the panel's right edge less 7.
    g.drawImage(statIcons[0], posX + ChoiceMenu.panelX + 7 + offsetX - 7 - (GameScreen.oneCharWidth << 1),
        ChoiceMenu.panelY + topOffset + 19, 10);
    drawOutlinedText(levelText, posX + ChoiceMenu.panelX + offsetX - 7,
        ChoiceMenu.panelY + topOffset + (38 - GameScreen.fontHeight >> 1),
        16777215, 16711680, 24, g);
    g.drawImage(statIcons[1], posX + ChoiceMenu.panelX + 14, ChoiceMenu.panelY + topOffset + 2 + 34 + 1 + 6,
        20);
    // drawNumber gets a left x computed at 7 px per character so the text ends at a fixed right
    // edge; 35/120 has 6 characters and moves 42 px left.
    game.drawNumber(hpText, posX + ChoiceMenu.panelX + 10 + 1 + statIcons[1].getWidth() + 8
        + 64 - hpText.length() * 7 + 5 - 1, ChoiceMenu.panelY + topOffset + 42,
        0, 11);
    // Fill length is hp * 65 / maxHp in fixed point with 10 fraction bits, rounded down; hp 60 of
    // 120 gives 32 of 65 px. A maxHp of 0 would throw ArithmeticException.
    int barLength = (FrameTimer.units[selectedIndex].hp * 65 << 10) / maxHp >> 10;
    drawBar(posX + ChoiceMenu.panelX + 14 + statIcons[1].getWidth() + 5,
        ChoiceMenu.panelY + topOffset + 2 + 34 + 8 + statIcons[1].getHeight() - 6, 69, 6, barLength, 15282957,
        7929856, 16088395, 0, g);
    g.drawImage(statIcons[2], posX + ChoiceMenu.panelX + 14,
        ChoiceMenu.panelY + topOffset + 2 + 34 + 1 + 8 + statIcons[2].getHeight() + 2, 20);
    game.drawNumber(mpText, posX + ChoiceMenu.panelX + 10 + 1 + statIcons[1].getWidth() + 8
        + 64 - mpText.length() * 7 + 5 - 1,
        ChoiceMenu.panelY + topOffset + 2 + 34 + 1 + 8 + statIcons[2].getHeight() + 2, 0, 11);
    barLength = (FrameTimer.units[selectedIndex].mp * 65 << 10) / maxMp >> 10;
    drawBar(posX + ChoiceMenu.panelX + 14 + statIcons[1].getWidth() + 5,
        ChoiceMenu.panelY + topOffset + 2 + 34 + 5 + statIcons[1].getHeight() - 6 + 5 + statIcons[2].getHeight()
            - 1 + 4,
        69, 6, barLength, 30371, 7929856, 49139, 0, g);
    g.drawImage(statIcons[3], posX + ChoiceMenu.panelX + 14,
        ChoiceMenu.panelY + topOffset + 2 + 34 + 1 + 8 + statIcons[2].getHeight() + 2 + 18,
        20);
    game.drawNumber(attackText, posX + ChoiceMenu.panelX + 16 + 5 + statIcons[3].getWidth(),
        ChoiceMenu.panelY + topOffset + 45 + statIcons[2].getHeight() + 20 + (statIcons[3].getHeight() - 7), 0, 11);
    // Icon slot 5 is the defense icon, drawn 15 px below the attack row.
    g.drawImage(statIcons[5], posX + ChoiceMenu.panelX + 14,
        ChoiceMenu.panelY + topOffset + 45 + statIcons[2].getHeight() + 2 + 18 + 15,
        20);
    game.drawNumber(defenseText, posX + ChoiceMenu.panelX + 16 + 5 + statIcons[5].getWidth(),
        ChoiceMenu.panelY + topOffset + 45 + statIcons[2].getHeight() + 35 + (statIcons[4].getHeight() - 7), 0, 11);
    // Speed sits in a second column starting 69 px into the panel, level with attack.
    g.drawImage(statIcons[4],
        posX + ChoiceMenu.panelX + 57 + 7 + 5,
        ChoiceMenu.panelY + topOffset + 2 + 34 + 1 + 8 + statIcons[2].getHeight() + 2 + 18,
        20);
    game.drawNumber(speedText, posX + ChoiceMenu.panelX + 61 + 7 + 5 + statIcons[4].getWidth(),
        ChoiceMenu.panelY + topOffset + 45 + statIcons[2].getHeight() + 20 + (statIcons[4].getHeight() - 7), 0, 11);
    g.drawImage(statIcons[6],
        posX + ChoiceMenu.panelX + 14, ChoiceMenu.panelY
            + topOffset + 45 + statIcons[2].getHeight() + 50,
        20);
    game.drawNumber(expText, posX + ChoiceMenu.panelX
        + ChoiceMenu.panelWidth - 14 - expText.length() * 7 + 1,
        ChoiceMenu.panelY + topOffset + 45 + statIcons[2].getHeight() + 48 + 1, 0, 11);
    // Here barLength holds the EXP bar width: panel width minus the icon, gaps and margins.
    barLength = ChoiceMenu.panelWidth - (14 + statIcons[6].getWidth() + 5) - 14 + 2;
    // Fill is the share of the current stage reached, scaled to the inner width barLength - 4:
    // with minExp 100, maxExp 300, exp 200 and barLength 104, 100 * 100 / 200 = 50 px. maxExp must
    // differ from minExp or the division throws.
    int expFill = ((FrameTimer.units[selectedIndex].exp
        - minExp) * (barLength - 4) << 10) / (maxExp - minExp) >> 10;
    drawBar(posX + ChoiceMenu.panelX + 14 + statIcons[6].getWidth() + 5,
        ChoiceMenu.panelY + topOffset + 45 + statIcons[2].getHeight() + 48 + 7 + 1, barLength, 6,
        expFill, 1538863, 7929856, 8177014, 0, g);
    // Footer bar along the bottom of the panel, one font height tall, holding the mode's hint or
    // slot text.
    g.setColor(16775065);
    g.fillRect(posX + ChoiceMenu.panelX, ChoiceMenu.panelY + offsetY
        - GameScreen.fontHeight - 2, offsetX - 1, GameScreen.fontHeight + 1);
    g.setColor(3546372);
    g.drawRect(posX + ChoiceMenu.panelX, ChoiceMenu.panelY + offsetY
        - GameScreen.fontHeight - 2, offsetX - 1, GameScreen.fontHeight + 1);
    g.setColor(16777215);
    g.drawRect(posX + ChoiceMenu.panelX + 1, ChoiceMenu.panelY + offsetY
        - GameScreen.fontHeight - 2 + 1, offsetX - 1 - 2, GameScreen.fontHeight - 1);
    if (mode == 0) // bottom hint text
    {
      GameScreen.drawShadowText(hintText,
          FrameTimer.screenWidth >> 1,
          ChoiceMenu.panelY + offsetY - GameScreen.fontHeight - 2 + 1, 0, 16777215, 17, g);
    } else if (mode == 1) {
      // Bonus text is shown only when the slot is filled and a record has been looked up;
      // otherwise the empty-slot message appears.
      if (game.deckIds[FrameTimer.units[selectedIndex].id * 3 + 1] != 0 && selectedItem != null) {
        GameScreen.drawShadowText(weaponBonusText,
            FrameTimer.screenWidth >> 1,
            ChoiceMenu.panelY + offsetY - GameScreen.fontHeight - 2 + 1, 0, 16777215, 17, g);
      } else {
        GameScreen.drawShadowText(noWeaponText, FrameTimer.screenWidth >> 1,
            ChoiceMenu.panelY + offsetY - GameScreen.fontHeight - 2 + 1, 0, 16777215, 17, g);
      }
    } else if (mode == 2) {
      if (game.deckIds[FrameTimer.units[selectedIndex].id * 3] != 0 && selectedItem != null) {
        GameScreen.drawShadowText(armorBonusText, FrameTimer.screenWidth >> 1,
            ChoiceMenu.panelY + offsetY - GameScreen.fontHeight - 2 + 1, 0, 16777215, 17, g);
      } else {
        GameScreen.drawShadowText(noArmorText, FrameTimer.screenWidth >> 1,
            ChoiceMenu.panelY + offsetY - GameScreen.fontHeight - 2 + 1, 0, 16777215, 17, g);
      }
    }
    // Large portrait of the selected hero beside the stats.
    g.drawImage(portraits[selectedIndex], posX + ChoiceMenu.panelX + 105,
        ChoiceMenu.panelY + topOffset + 2 + 50, 20);
    // Frame for the id*3+1 slot at y offset 45; the id*3 slot below uses offset 78 with the same
    // frame.
    g.setColor(7929856);
    g
        .drawRect(posX + ChoiceMenu.panelX + 152 - 14, ChoiceMenu.panelY + topOffset + 45, 24, 24);
    g.setColor(16777215);
    g.drawRect(posX + ChoiceMenu.panelX + 152 - 14 + 1, ChoiceMenu.panelY
        + topOffset + 45 + 1, 22, 22);
    g.setColor(3546372);
    g.drawLine(posX + ChoiceMenu.panelX + 152 - 14 + 1, ChoiceMenu.panelY + topOffset + 45 + 24 + 1,
        posX + ChoiceMenu.panelX + 152 - 14 + 20 + 1 + 4,
        ChoiceMenu.panelY + topOffset + 45 + 24 + 1);
    g.drawLine(posX + ChoiceMenu.panelX + 152 - 14 + 20 + 1 + 4, ChoiceMenu.panelY + topOffset + 45 + 1,
        posX + ChoiceMenu.panelX + 152 - 14 + 20 + 1 + 4,
        ChoiceMenu.panelY + topOffset + 45 + 24 + 1);
    if (game.deckIds[FrameTimer.units[selectedIndex].id * 3 + 1] != 0) {
      // drawRegion copies a 16x16 cell from row 0 of the sheet at x = gradeOf(id) * 16, with no
      // transform.
      g.drawRegion(equipIcons, gradeOf(game.deckIds[FrameTimer.units[selectedIndex].id * 3 + 1]) << 4, 0, 16,
          16, 0,
          posX + ChoiceMenu.panelX + 152 - 14 + 4, ChoiceMenu.panelY
              + topOffset + 47 + 3,
          20);
    } else {
      // Empty slot: a single-character label centred in the box.
      GameScreen.drawShadowText(weaponLabel,
          posX + ChoiceMenu.panelX + 152 - 14 + 12,
          ChoiceMenu.panelY + topOffset + 45 + (22 - GameScreen.fontHeight >> 1) + 1, 9145227, 0, 17, g);
    }
    g.setColor(7929856);
    g.drawRect(posX + ChoiceMenu.panelX + 152 - 14, ChoiceMenu.panelY + topOffset + 78, 24, 24);
    g.setColor(16777215);
    g.drawRect(posX + ChoiceMenu.panelX + 152 - 14 + 1, ChoiceMenu.panelY
        + topOffset + 78 + 1, 22, 22);
    g.setColor(3546372);
    g.drawLine(posX + ChoiceMenu.panelX + 152 - 14 + 1, ChoiceMenu.panelY + topOffset + 78 + 24 + 1,
        posX + ChoiceMenu.panelX + 152 - 14 + 20 + 1 + 4,
        ChoiceMenu.panelY + topOffset + 78 + 24 + 1);
    g.drawLine(posX + ChoiceMenu.panelX + 152 - 14 + 20 + 1 + 4, ChoiceMenu.panelY + topOffset + 78 + 1,
        posX + ChoiceMenu.panelX + 152 - 14 + 20 + 1 + 4,
        ChoiceMenu.panelY + topOffset + 78 + 24 + 1);
    if (game.deckIds[FrameTimer.units[selectedIndex].id * 3] != 0) {
      g.drawRegion(equipIcons, gradeOf(game.deckIds[FrameTimer.units[selectedIndex].id * 3]) << 4,
          0, 16, 16, 0, posX + ChoiceMenu.panelX + 152 - 14 + 5,
          ChoiceMenu.panelY + topOffset + 77 + 5,
          20);
    } else {
      GameScreen.drawShadowText(armorLabel,
          posX + ChoiceMenu.panelX + 152 - 14 + 12,
          ChoiceMenu.panelY + topOffset + 78 + (22 - GameScreen.fontHeight >> 1) + 1, 9145227, 16777215, 17, g);
    }
    g.setColor(10974520);
    // Corners around the focused slot are drawn only while blinkTick is below 8, so they flash as
    // it cycles.
    if (mode == 1) {
      if (blinkTick < 8) {
        drawCorners(posX + ChoiceMenu.panelX + 152 - 14 - 2,
            ChoiceMenu.panelY + topOffset + 45 - 2, posX + ChoiceMenu.panelX + 152 - 14 + 20 + 2 + 4,
            ChoiceMenu.panelY + topOffset + 45 - 2 + 29, 16711935, g);
      }
    } else if (mode == 2) {
      if (blinkTick < 8) {
        drawCorners(posX + ChoiceMenu.panelX + 152 - 14 - 2,
            ChoiceMenu.panelY + topOffset + 78 - 2, posX + ChoiceMenu.panelX + 152 - 14 + 20 + 2 + 4,
            ChoiceMenu.panelY + topOffset + 78 - 2 + 29, 16711935, g);
      }
    }
    drawX = posX + ChoiceMenu.panelX + 69;
    drawY = ChoiceMenu.panelY + topOffset + 45 + 1;
    // Marks the selected hero's strip cell with a line along its bottom and white end pixels.
    drawX = ChoiceMenu.panelX + posX + 2 + selectedIndex * 34;
    drawY = ChoiceMenu.panelY + posY + cellHeight + 15;
    g.setColor(11247616);
    g.drawLine(drawX - 1, drawY + 29, drawX - 2 + 31, drawY + 29);
    g.setColor(16777215);
    g.drawLine(drawX - 1, drawY + 29, drawX - 1, drawY + 29);
    g.drawLine(drawX - 2 + 31, drawY + 29, drawX - 2 + 31, drawY + 29);
    // In mode 0 the selected hero's strip cell is refilled and its portrait redrawn over it,
    // showing that keys 4 and 8 act on the hero.
    if (mode == 0) {
      g.setColor(16774248);
      g.fillRect(drawX, drawY + 5, 29, 25);
      g.setClip(drawX + (30 - portraits[selectedIndex].getWidth() >> 1) + 1, drawY + 2 + 3, 24, 24);
      g.drawImage(portraits[selectedIndex], drawX + (30 - portraits[selectedIndex].getWidth() >> 1),
          drawY + 2 + 3, 20);
      g.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
    }
    // The title button is drawn last so it sits above everything; 100 px wide, centred on
    // screenWidth / 2.
    drawButton((FrameTimer.screenWidth >> 1) - 50,
        ChoiceMenu.panelY, 100, 22, g);
    GameScreen.drawShadowText(titleText, FrameTimer.screenWidth >> 1,
        ChoiceMenu.panelY + (22 - GameScreen.fontHeight >> 1), 5977875, 16777215, 17, g);
  }
  /**
   * Draws the text at four one-pixel offsets in 16711680, then once on top in 16777215, giving a
   * one-pixel outline; all five draws use anchor 24 (TOP | RIGHT), so x is the right edge.
   */
  private static void drawOutlinedText(String text, int x, int y, int textColor,
      int outlineColor, int anchor, Graphics graphics) {
    graphics.setColor(16711680);
    graphics.drawString(text, x - 1, y, 24);
    graphics.drawString(text, x, y - 1, 24);
    graphics.drawString(text, x + 1, y, 24);
    graphics.drawString(text, x, y + 1, 24);
    graphics.setColor(16777215);
    graphics.drawString(text, x, y, 24);
  }

  /**
   * Layers a 6 px tall bar: a solid backing width - 1 wide, a border rectangle, a fill fillLength
   * wide and 4 tall starting one pixel in, then a highlight outline over the fill. The HP and MP
   * callers pass width 69 and at most 65 of fill.
   */
  private static void drawBar(int x, int y, int width, int height, int fillLength,
      int fillColor, int borderColor, int highlightColor, int shadowColor, Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(x, y, width - 1, 6);
    graphics.setColor(7929856);
    graphics.drawRect(x, y, width - 2, 5);
    graphics.setColor(fillColor);
    graphics.fillRect(x + 1, y + 1, fillLength, 4);
    graphics.setColor(highlightColor);
    graphics.drawRect(x + 1, y + 1, fillLength, 3);
  }
}
