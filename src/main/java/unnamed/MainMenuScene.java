/*
 * Popup main menu with seven entries, drawn as a centred column of label strips over the game
 * view. keyPressed moves the selection and wraps at both ends. paint redraws only while
 * GameMIDlet.started is set and clears it, so each handler that changes what is shown sets it
 * again. onSelect either opens an item, role, skill or quest sub-screen as a host popup with this
 * object as its listener, or runs the map, system or exit action. Callbacks from those sub-screens
 * come back to the same onSelect and onCancel, which tell them apart by identity.
 */
package unnamed;

import talradex.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScene extends Widget implements WidgetListener
{
    private GameScreen host;
    private FrameTimer game;
    /**
     * Open sub-screens are held here so callbacks can be matched by identity; onCancel nulls each
     * one when its popup closes.
     */
    RoleScene roleScene;
    private ItemMenu itemScene;
    private SkillMenu skillScene;
    private QuestScene questScene;
    private Image menuBackground;
    private Image[] iconImages;
    private Image iconBackground;
    private int bgLeft;
    private int bgTop;
    private String[] menuItems;
    /**
     * Keeps the system-menu loop in onSelect running until an entry that closes it is chosen.
     */
    private boolean systemMenuOpen;
    private int selectedIndex;
    private int maxVisibleItems;
    /**
     * Index of the first entry drawn; it only moves when maxVisibleItems is smaller than the entry
     * count.
     */
    private int topVisibleIndex = 0;
    /**
     * Y of the first row, chosen so the whole column is vertically centred.
     */
    private int iconTop;

    public MainMenuScene(FrameTimer game, GameScreen host)
    {
        this.menuItems = new String[]{"物  品", "角  色", "技  能", "任  务", "地  图", "系  统", "退  出"};
        this.host = host;
        this.game = game;
        this.setOffset(ChoiceMenu.panelWidth, ChoiceMenu.panelHeight);
        SpriteSet.loadSprite("mainmenubg", null, false, (byte)0);
        // The image is taken out of the set before clearAll is called, so this field holds the
        // image itself.
        this.menuBackground = SpriteSet.getSet("mainmenubg", false).getFirstImage();
        SpriteSet.clearAll();
        SpriteSet.loadSprite("menuitembg", null, false, (byte)0);
        this.iconBackground = SpriteSet.getSet("menuitembg_0", false).getFirstImage();
        this.iconImages = new Image[2];
        this.iconImages[0] = GameScreen.loadImage("/sprite/zcd-z1.bin");
        this.iconImages[1] = GameScreen.loadImage("/sprite/zcd-z2.bin");
        // Every entry fits, so topVisibleIndex stays 0 unless this value is changed.
        this.maxVisibleItems = this.menuItems.length;
        // Each row is half the icon background's height plus a 3 px gap. For a 40 px background
        // and a 320 px screen, the rows are 23 px each, 161 px in all, and the column starts at
        // (320 - 161) / 2 = 79.
        this.iconTop = (FrameTimer.screenHeight - (((this.iconBackground.getHeight() >> 1) + 3) * this.maxVisibleItems) >> 1);
        // Subtraction binds tighter than the shift, so the background is centred. For example, a
        // 200 px image on a 240 px screen gives a left edge of 20.
        this.bgLeft = FrameTimer.screenWidth - this.menuBackground.getWidth() >> 1;
        this.bgTop = FrameTimer.screenHeight - this.menuBackground.getHeight() >> 1;
        this.setListener(this);
        this.setDirection((byte)0, (byte)1);
        SpriteSet.clearAll();
        // Set so that the first paint after construction draws the menu.
        GameMIDlet.started = true;
    }

    public final void onSelect(Widget widget)
    {
        // A callback from the menu itself means a top-level entry was chosen.
        if (widget == this)
        {
            switch (this.selectedIndex)
            {
                case 0:
                    this.itemScene = new ItemMenu(this.game, this.host, this.offsetX, this.offsetY);
                    this.itemScene.setListener(this);
                    this.itemScene.setDirection((byte)0, (byte)1);
                    this.host.pushPopup(this.itemScene);
                    return;
                case 1:
                    // The host's frame and scene are repainted into its buffer graphics before the
                    // role popup is pushed.
                    this.host.renderFrame();
                    this.roleScene = new RoleScene(this.game, this.host, this.offsetX, this.offsetY);
                    this.roleScene.setListener(this);
                    this.roleScene.setDirection((byte)0, (byte)1);
                    this.host.getScene().paint(this.host.getBufferGraphics());
                    this.host.pushPopup(this.roleScene);
                    return;
                case 2:
                    this.skillScene = new SkillMenu(this.game, this.host, this.offsetX, this.offsetY);
                    this.skillScene.setListener(this);
                    this.skillScene.setDirection((byte)0, (byte)1);
                    this.host.pushPopup(this.skillScene);
                    return;
                case 3:
                    this.questScene = new QuestScene(this.game, this.host, this.offsetX, this.offsetY);
                    this.questScene.setListener(this);
                    this.questScene.setDirection((byte)0, (byte)1);
                    this.host.getScene().paint(this.host.getBufferGraphics());
                    this.host.pushPopup(this.questScene);
                    return;
                case 4:
                    // The menu is closed through its own cancel path before the map is reloaded.
                    this.onCancel(this);
                    this.game.reloadMap();
                    return;
                case 5:
                    // system menu: stays open until a choice closes it; toggling sound reopens it on that entry
                    this.systemMenuOpen = true;
                    int choice = 0;
                    while (this.systemMenuOpen)
                    {
                        // runSystemMenu opens on the entry given by choice. Results -1, 0 and 1
                        // end the loop. Result 2 toggles music and loops again on the same entry,
                        // and any other result loops again unchanged.
                        switch (this.game.runSystemMenu((byte)choice))
                        {
                            case -1:
                                this.systemMenuOpen = false;
                                break;
                            case 0:
                                this.systemMenuOpen = false;
                                this.game.showItemMenu();
                                break;
                            case 1:
                                this.systemMenuOpen = false;
                                this.game.showSkillMenu();
                                break;
                            case 2:
                                // When music is on it is switched off; otherwise it is switched on
                                // with FrameTimer.ready passed as the second argument.
                                if (FrameTimer.isMusicEnabled())
                                {
                                    FrameTimer.setMusicEnabled((byte)0, false);
                                }
                                else
                                {
                                    FrameTimer.setMusicEnabled((byte)1, FrameTimer.ready);
                                }

                                choice = 2;
                                break;
                            default:
                                break;
                        }
                    }

                    // Forces the menu to repaint once the system menu is gone.
                    GameMIDlet.started = true;
                    return;
                case 6:
                    this.game.handleCommand((byte)7);
                    return;
                default:
                    return;
            }
        }
        else if (widget == this.itemScene)
        {
            this.itemScene.useSelectedItem();
        }
        else if (widget == this.roleScene)
        {
            this.roleScene.applyEquip();
        }
        else if (widget == this.questScene)
        {
            // A zero in the selected hotbar slot means there is nothing to describe, so no dialog
            // is shown.
            if (this.game.hotbar[this.questScene.selectedIndex] == 0)
            {
                return;
            }

            StringBuffer buffer = new StringBuffer();
            byte questId = this.game.hotbar[this.questScene.selectedIndex];
            // The quest's entry is looked up by the byteCache value for its id, not by the id
            // itself.
            InfoEntry entry = (InfoEntry)InfoEntry.entries.get(FrameTimer.byteCache[questId]);
            buffer.append(entry.label);
            buffer.append("\n");
            // Reward text is added only when one exists; the #r…# markers are passed through to
            // MessageBox as part of the text.
            if (InfoEntry.getText(this.game.hotbar[this.questScene.selectedIndex]) != null)
            {
                buffer.append(" #r任务奖励：#");
                buffer.append((new StringBuffer()).append(InfoEntry.getText(this.game.hotbar[this.questScene.selectedIndex])).append("\n").toString());
            }

            // A non-zero kind names a kill target, whose definition is loaded using the kind
            // written as a decimal string.
            if (InfoEntry.getKind(this.game.hotbar[this.questScene.selectedIndex]) != 0)
            {
                questId = this.game.hotbar[this.questScene.selectedIndex];
                InfoEntry questEntry = (InfoEntry)InfoEntry.entries.get(FrameTimer.byteCache[questId]);
                if (questEntry.type != 0)
                {
                    String[] targetData = EntityDef.dataLoader.getStrings((new StringBuffer()).append("").append(InfoEntry.getKind(this.game.hotbar[this.questScene.selectedIndex])).toString());
                    EntityDef target = new EntityDef((byte)0, (byte)0, targetData, (byte)0, (byte)0, false);
                    buffer.append("击杀");
                    buffer.append(target.name);
                    byte progressIndex = 0;
                    // itemSlots[0] holds a count n and the data is triples; the length is 3n,
                    // so with n = 2 the loop looks at indices 1 to 5.
                    int progressLength = (this.game.itemSlots[0] << 1) + this.game.itemSlots[0];

                    for (int i = 1; i < progressLength; ++i)
                    {
                        if (i % 3 == 1 && this.game.itemSlots[i] == InfoEntry.getKind(this.game.hotbar[this.questScene.selectedIndex]))
                        {
                            progressIndex = (byte)i;
                        }
                    }

                    // Finished once the kill count reaches the required count.
                    if (this.game.itemSlots[progressIndex + 1] >= this.game.itemSlots[progressIndex + 2])
                    {
                        buffer.append("(已完成)");
                    }

                    buffer.append("\n");
                    // The shown count is capped at the requirement, so 12 kills against 10 shows
                    // 10/10.
                    if (this.game.itemSlots[progressIndex + 1] >= this.game.itemSlots[progressIndex + 2])
                    {
                        buffer.append((new StringBuffer()).append(this.game.itemSlots[progressIndex + 2]).append("").toString());
                    }
                    else
                    {
                        buffer.append((new StringBuffer()).append(this.game.itemSlots[progressIndex + 1]).append("").toString());
                    }

                    buffer.append((new StringBuffer()).append("/").append(this.game.itemSlots[progressIndex + 2]).toString());
                }
            }

            MessageBox.showChoice(buffer.toString(), 8, (byte)0, (byte)1, (byte)0, this.host, true, ChoiceMenu.panelWidth, ChoiceMenu.panelHeight);
        }
        else
        {
            // A skill callback acts only when the skill screen's pressCount is non-zero.
            if (widget == this.skillScene && this.skillScene.pressCount != 0)
            {
                byte level = FrameTimer.units[this.skillScene.heroIndex].skillLevels[this.skillScene.skillIndex];
                // Level 1 costs 10. Above that, the cost is 10 times 2 to the power of the level,
                // so level 2 costs 40, level 3 costs 80 and level 4 costs 160.
                int cost = level == 1 ? 10 : (2 << level - 1) * 10;
                // Skill index 0 is the basic attack, which the else branch refuses to upgrade.
                if (this.skillScene.skillIndex > 0)
                {
                    // Level 5 is the cap, and no cost prompt is shown at the cap.
                    if (level >= 5)
                    {
                        MessageBox.showChoice("此技能已经#r满级#", 3, (byte)0, (byte)1, (byte)0, this.host, true, ChoiceMenu.panelWidth, ChoiceMenu.panelHeight);
                        return;
                    }

                    // showChoice returns whether the player confirmed, and only a confirmation
                    // checks the stones.
                    if (MessageBox.showChoice((new StringBuffer()).append("升级技能需要#r").append(cost).append("#个玄冥石,是否升级?").toString(), 3, (byte)0, (byte)1, (byte)0, this.host, true, ChoiceMenu.panelWidth, ChoiceMenu.panelHeight))
                    {
                        // inventory[88] is the stone count the messages quote; the upgrade runs
                        // only when it covers the full cost.
                        if ((this.game.inventory[88] - cost) >= 0)
                        {
                            FrameTimer.units[this.skillScene.heroIndex].upgradeSkill((byte)this.skillScene.skillIndex, cost);
                            MessageBox.showChoice((new StringBuffer()).append("恭喜您!技能已升级,现在技能等级为#r").append(FrameTimer.units[this.skillScene.heroIndex].skillLevels[this.skillScene.skillIndex]).append("#").toString(), 3, (byte)0, (byte)1, (byte)0, this.host, true, ChoiceMenu.panelWidth, ChoiceMenu.panelHeight);
                        }
                        else
                        {
                            // The shortfall shown is cost minus what is held. For example, with a
                            // cost of 40 and 25 held, it shows 15.
                            MessageBox.showChoice((new StringBuffer()).append("很抱歉!无法升级,玄冥石数量不足!仍需要#r").append(cost - this.game.inventory[88]).append("#个玄冥石").toString(), 3, (byte)0, (byte)1, (byte)0, this.host, true, ChoiceMenu.panelWidth, ChoiceMenu.panelHeight);
                        }
                    }
                }
                else
                {
                    MessageBox.showChoice("很抱歉!#r普通攻击#不能升级,请选择其他技能", 3, (byte)0, (byte)1, (byte)0, this.host, true, ChoiceMenu.panelWidth, ChoiceMenu.panelHeight);
                }
            }

        }
    }

    public final void onCancel(Widget widget)
    {
        // Closing the menu itself pops its popup and also reports the cancel to the game.
        if (widget == this)
        {
            this.host.popPopup();
            this.game.onCancel(this);
        }
        else if (widget == this.roleScene)
        {
            this.roleScene = null;
            this.host.popPopup();
        }
        else if (widget == this.itemScene)
        {
            this.itemScene = null;
            this.host.popPopup();
        }
        else if (widget == this.questScene)
        {
            this.questScene = null;
            this.host.popPopup();
        }
        else if (widget == this.skillScene)
        {
            this.skillScene = null;
            this.host.popPopup();
        }

        // Set on every cancel so the menu repaints once a sub-screen closes.
        GameMIDlet.started = true;
    }

    public final void onConfirm(Widget widget)
    {
        // Confirm and select share the same dispatch.
        this.onSelect(widget);
    }

    public final void update()
    {
        this.roleScene = null;
        this.itemScene = null;
        this.questScene = null;
        this.skillScene = null;
        this.iconBackground = null;
        this.iconImages = null;
        this.menuBackground = null;
    }

    public final void keyPressed(int key)
    {
        // checkRepeat gates the keys; only codes 1 (up) and 2 (down) are handled.
        if (!this.checkRepeat(key))
        {
            if (key == 1)
            {
                --this.selectedIndex;
                if (this.selectedIndex < 0)
                {
                    // Moving up from the first entry wraps to the last. When the list scrolls, the
                    // window jumps to the last page, so with 7 entries and 5 visible
                    // topVisibleIndex becomes 2.
                    this.selectedIndex = this.menuItems.length - 1;
                    if (this.maxVisibleItems < this.menuItems.length)
                    {
                        this.topVisibleIndex = this.menuItems.length - this.maxVisibleItems;
                    }
                }
                else if (this.topVisibleIndex > this.selectedIndex)
                {
                    --this.topVisibleIndex;
                }

            }
            else
            {
                if (key == 2)
                {
                    ++this.selectedIndex;
                    if (this.selectedIndex >= this.menuItems.length)
                    {
                        // Moving down past the last entry wraps to the first and resets the window
                        // to the top.
                        this.selectedIndex = 0;
                        this.topVisibleIndex = 0;
                    }
                    else if (this.selectedIndex >= this.topVisibleIndex + this.maxVisibleItems)
                    {
                        ++this.topVisibleIndex;
                    }
                }

            }
        }
    }

    public final void paint(Graphics g)
    {
        // Draws only when a handler has asked for it, then clears the flag, so later frames keep
        // the last picture.
        if (GameMIDlet.started)
        {
            GameMIDlet.started = false;
            this.game.paint(g);
            g.drawImage(this.menuBackground, this.bgLeft, this.bgTop, 20);
            g.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
            int rowOffset = 0;
            int itemCount = this.menuItems.length;

            for (int index = this.topVisibleIndex; index < this.topVisibleIndex + this.maxVisibleItems && index < itemCount; ++index)
            {
                if (index == this.selectedIndex)
                {
                    // The top half of the icon background is the highlighted strip and
                    // iconImages[0] holds the highlighted labels. Labels are 47 × 18 cells taken
                    // at x = index * 47, anchored at top-centre (17) at mid-screen.
                    g.drawRegion(this.iconBackground, 0, 0, this.iconBackground.getWidth(), this.iconBackground.getHeight() >> 1, 0, GameScreen.screenWidth >> 1, this.iconTop + rowOffset, 17);
                    g.drawRegion(this.iconImages[0], index * 47, 0, 47, 18, 0, GameScreen.screenWidth >> 1, this.iconTop + rowOffset + 3, 17);
                }
                else
                {
                    // Unselected rows use the lower half of the background and the labels in
                    // iconImages[1].
                    g.drawRegion(this.iconBackground, 0, this.iconBackground.getHeight() >> 1, this.iconBackground.getWidth(), this.iconBackground.getHeight() >> 1, 0, GameScreen.screenWidth >> 1, this.iconTop + rowOffset, 17);
                    g.drawRegion(this.iconImages[1], index * 47, 0, 47, 18, 0, GameScreen.screenWidth >> 1, this.iconTop + rowOffset + 3, 17);
                }

                // Rows are spaced by the same step that iconTop was computed with.
                rowOffset += (this.iconBackground.getHeight() >> 1) + 3;
            }

        }
    }
}
