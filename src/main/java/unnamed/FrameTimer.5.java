package unnamed;

import talradex.GameMIDlet;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameTimer
implements CanvasListener, Runnable, WidgetListener {
    private String nameTag = "huangjin";
    private boolean serviceMenuEnabled = false;
    GameScreen display;
    private GameMIDlet midlet;
    private MapRenderer battleField = null;
    private static byte initState = 0;
    static int screenWidth;
    static int screenHeight;
    int posX;
    int posY;
    private ChatLog chatLog = null;
    private MainMenuScene menuScene;
    private ShopPanel shopPanel;
    private Graphics graphics = null;
    static PlayerUnit[] units;
    byte unitCount = 1;
    private byte[] flags = new byte[128];
    byte[] primaryData = new byte[64];
    byte[] secondaryData = new byte[64];
    private int[] values;
    static byte selectedIndex = -1;
    static String[] slotNames = {"\u65e0", "\u65e0", "\u65e0"};
    static byte[] config = {17, 0, 0, 0, 2, 0, 0};
    public static String statusText;
    public static Byte[] byteOptions;
    private boolean mapLoaded;
    int counter = 0;
    private byte mapId;
    private boolean hasMessage;
    private boolean showHint;
    private static Vector cache;
    public static boolean selectionActive;
    private boolean waiting;
    private Unit activeUnit;
    private String skillLabel = "";
    private long frameStart;
    private long frameTime;
    private byte[] rates = {4, 2, 4, 8};
    private byte[][] tables = new byte[][]{firstTable, secondTable, thirdTable, this.rates};
    private int[] effects = new int[9];
    private long lastGcTime;
    private int barColor;
    private int barShade;
    private String actionLabel = " \u884c\u52a8\u4e2d";
    private static Unit pendingEntry;
    private String[] lines;
    private byte textState = (byte)-1;
    private long lastTextTime;
    private byte iconFrame;
    private int numFontState = -1;
    private Image digitImage;
    private int digitWidth = 5;
    private int digitHeight = 8;
    private static int fadeTick;
    private int fadeStage;
    private Vector pendingItems = null;
    private byte mode = (byte)0;
    public static boolean battleActive;
    private static boolean pendingAction;
    private byte pendingActionId;
    int enemyCount;
    byte[] mapData;
    private int playerCount;
    private byte cursorRow;
    private byte cursorCol;
    private byte heroDir;
    private Image[] icons;
    private Image attHpImage;
    private Image attMpImage;
    byte loadStep = (byte)0;
    private boolean loading;
    byte[][] formationSlots;

    /**
     * Returns true when the skill landed, even if no hp was taken.
     */
    private boolean attackUnit(Unit attacker, ConfigEntry skill) {
        byte skillLevel = this.activeUnit.getSkillLevel(skill.type);
        // Each skill level above 1 adds 25%: cost 40 at level 3 gives 40 * 150 / 100 = 60. Integer
        // division truncates.
        int dmg = skill.cost * (100 + (skillLevel - 1) * 25) / 100;
        // Agility acts as a percent bonus: atk 50 plus 60 with agility 20 gives 110 * 120 / 100 =
        // 132.
        int attackPower = (this.activeUnit.getAtk() + dmg) * (100 + this.activeUnit.agility) / 100;
        short defense = attacker.getDef();
        int damage = attackPower - defense;
        // bonus is the divisor below. Forcing it to at least 1 avoids division by zero, and the
        // change is written back into the shared skill entry.
        if (skill.bonus <= 0) {
            skill.bonus = 1;
        }
        // nextInt() % 10 keeps the sign, so the spread is -9..9 before dividing by bonus. The
        // result is floored at 1, so a damaging hit never shows zero.
        if ((damage = (damage + Unit.rng.nextInt() % 10) / skill.bonus) <= 0) {
            damage = 1;
        }
        int chance = skill.extraFlag;
        // The roll is normally 1..100 and a hit needs roll strictly below extraFlag. An extraFlag
        // of 1 or less never hits, and 100 hits on 99 rolls in 100.
        int roll = Math.abs(Unit.rng.nextInt()) % 100 + 1;
        if (roll < chance) {
            // Kind 0 always damages on a hit. Other kinds land only on status-0 targets, and of
            // those only team-2 targets lose hp. The others see a zero and still count as landed.
            if (skill.kind == 0) {
                attacker.hp -= damage;
                attacker.showDamage(damage, skill, true);
                return true;
            }
            if (attacker.status == 0) {
                if (attacker.team == 2) {
                    attacker.hp -= damage;
                    attacker.showDamage(damage, skill, true);
                    return true;
                }
                attacker.showDamage(0, skill, true);
                return true;
            }
            attacker.showDamage(0, skill, false);
            return false;
        }
        attacker.showDamage(0, skill, false);
        return false;
    }

    private void showValueAddMenu() {
        Vector options = new Vector();
        if (config[5] == 0) {
            options.addElement(new Byte((byte)36));
        }
        options.addElement(new Byte((byte)38));
        options.addElement(new Byte((byte)43));
        if (flags[121] == 0) {
            options.addElement(new Byte((byte)41));
        }
        // The option count depends on config[5] and flags[121], so the list is collected first and
        // then copied into an array of the right size.
        byte[] arr = new byte[options.size()];
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = (Byte)options.elementAt(i);
        }
        this.showServiceMenu(arr, "\u589e\u503c\u670d\u52a1");
    }

    private void showPurchaseMenu() {
        Vector options = new Vector();
        options.addElement(new Byte((byte)44));
        byte[] arr = new byte[options.size()];
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = (Byte)options.elementAt(i);
        }
        this.showServiceMenu(arr, "\u589e\u503c\u670d\u52a1");
    }

    public final void keyPressed(int keyCode) {
        // Keys 25 and 16 also request a garbage collection, at most once every 2000 ms.
        if ((keyCode == 25 || keyCode == 16) && System.currentTimeMillis() - this.lastGcTime > 2000L) {
            this.lastGcTime = System.currentTimeMillis();
            System.gc();
        }
        if (battleActive) {
            try {
                // Loss is tested before win, so if both sides reach zero together the battle
                // counts as lost.
                if (this.playerCount <= 0) {
                    this.loseBattle();
                    return;
                }
                if (this.enemyCount <= 0) {
                    this.winBattle();
                    return;
                }
                // A new turn is chosen only when no unit is acting. Otherwise input keeps driving
                // the current player turn.
                if (this.activeUnit == null) {
                    Unit.sortTurnOrder();
                    // turnOrder[0] holds the count, and unit ids occupy indexes 1..count.
                    byte orderCount = Unit.turnOrder[0];
                    int i = 1;
                    Unit next;
                    // find the first unit in turn order that is ready to act
                    while (true) {
                        if (i > orderCount) {
                            next = null;
                            break;
                        }
                        pendingEntry = null;
                        // A unit is ready when its state is 20, its status is not 2 and it is not
                        // skipped. pendingEntry is static and is overwritten for every candidate
                        // checked.
                        if ((pendingEntry = (Unit)Unit.registry.get(Unit.turnOrder[i])).state == 20 && pendingEntry.status != 2 && !pendingEntry.skipped) {
                            next = pendingEntry;
                            break;
                        }
                        i++;
                    }
                    this.activeUnit = next;
                    if (this.activeUnit != null) {
                        if (this.activeUnit instanceof PlayerUnit) {
                            this.updatePlayerTurn();
                        } else {
                            // enemy turn: pick a random hero and a random skill
                            Random random = new Random();
                            byte[] targets = new byte[this.playerCount];
                            int targetCount = 0;
                            for (int j = 0; j < this.unitCount; j++) {
                                if (units[j].state != 60) {
                                    targets[targetCount++] = (byte)units[j].id;
                                }
                            }
                            if (targetCount == 0) {
                                this.loseBattle();
                            } else {
                                int pick = Math.abs(random.nextInt() % targets.length);
                                byte[] skills = this.activeUnit.skills;
                                int skillCount = 0;
                                int length = skills.length;
                                for (int j = 0; j < length && skills[j] != 0; j++) {
                                    skillCount++;
                                }
                                int choice;
                                ConfigEntry skill;
                                // healing skills are only used below a third of max hp
                                do {
                                    choice = Math.abs(random.nextInt() % skillCount);
                                } while ((skill = ConfigEntry.get(this.activeUnit.skills[choice])).effect == 1 && this.activeUnit.hp > this.activeUnit.maxHp / 3);
                                this.skillLabel = skill.name;
                                if (skill.effect == 1) {
                                    Unit[] receivers;
                                    if (skill.scope == 0) {
                                        receivers = new Unit[]{this.activeUnit};
                                    } else {
                                        // receivers is sized by enemyCount but filled only with
                                        // team-2 units, so trailing slots may stay null. The heal
                                        // loop skips those.
                                        receivers = new Unit[this.enemyCount];
                                        int k = 0;
                                        Enumeration enumeration = Unit.registry.elements();
                                        while (enumeration.hasMoreElements()) {
                                            Unit unit;
                                            if ((unit = (Unit)enumeration.nextElement()).team == 2) {
                                                receivers[k++] = unit;
                                            }
                                        }
                                    }
                                    skill.startAnimation();
                                    while (skill.animation.frame < skill.animation.frameCount) {
                                        this.frameStart = System.currentTimeMillis();
                                        this.paint(this.graphics);
                                        if (skill.scope == 1) {
                                            // An area skill draws once at formation slot 3, two
                                            // tiles above it. Otherwise the animation draws over
                                            // each receiver.
                                            int x = this.formationSlots[3][0] * MapRenderer.tileWidth + MapRenderer.offsetX;
                                            int y = this.formationSlots[3][1] * MapRenderer.tileHeight - MapRenderer.tileHeight - MapRenderer.tileHeight;
                                            skill.animation.draw(x, y, this.graphics);
                                        } else {
                                            int count = receivers.length;
                                            for (int k = 0; k < count; k++) {
                                                int x = receivers[k].pixelX + MapRenderer.offsetX;
                                                int y = receivers[k].pixelY - MapRenderer.tileHeight - MapRenderer.tileHeight;
                                                skill.animation.draw(x, y, this.graphics);
                                            }
                                        }
                                        skill.nextFrame();
                                        this.display.renderFrame();
                                        this.frameTime = System.currentTimeMillis() - this.frameStart;
                                        // Each animation frame takes at least 20 ms. This loop
                                        // blocks keyPressed until the animation ends.
                                        if (this.frameTime < 20L) {
                                            this.sleep(20L - this.frameTime);
                                        }
                                    }
                                    int count = receivers.length;
                                    for (int k = 0; k < count; k++) {
                                        if (receivers[k] != null && receivers[k].state != 60) {
                                            receivers[k].heal(skill.cost);
                                            receivers[k].showNumber(skill.cost, true);
                                        }
                                    }
                                    // activeUnit is cleared last, so the next key press starts a
                                    // fresh search for a ready unit.
                                    this.activeUnit.endAction();
                                    skill.finishAnimation();
                                    this.activeUnit.resetState();
                                    this.activeUnit = null;
                                } else {
                                    // Damage skills go through castSkill on the randomly picked
                                    // hero. Healing skills are resolved inline above.
                                    this.castSkill(Unit.byId(targets[pick]), skill);
                                }
                                this.skillLabel = "";
                            }
                        }
                    }
                } else {
                    this.updatePlayerTurn();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                this.showMessage(ex.getMessage(), (byte)0, (byte)-1, true, true, true);
            }
            Unit.updateAll();
        } else if (this.loading) {
            // While loading, keys 25, 64 and 16 leave and reload the map; all other keys go to the
            // map menu.
            if (keyCode != 25 && keyCode != 64 && keyCode != 16) {
                this.battleField.handleKey(keyCode);
            } else {
                // leave the menu and reload the current map
                this.display.resetInput();
                this.fadeOut(this.graphics);
                this.mapLoaded = true;
                this.loading = false;
                this.battleField.release();
                Unit.clearAll();
                ResourceCache.flush();
                this.sleep(80L);
                // The old map reference is dropped before System.gc() so it can be reclaimed
                // before the new map is loaded.
                this.battleField = null;
                System.gc();
                this.battleField = new MapRenderer(this.mapId + "", this);
                Unit.setMap(this.battleField);
                this.battleField.setViewSize(screenWidth, screenHeight);
                // The hero is restored to the saved row, column and direction and registered again
                // before the other units are set up and placed.
                units[0].reset();
                units[0].tileX = this.cursorRow;
                units[0].tileY = this.cursorCol;
                units[0].moving = false;
                units[0].state = 0;
                units[0].setDirection(this.heroDir);
                units[0].resetState();
                Unit.register(units[0]);
                this.setupUnits();
                this.placeUnit(units[0], 0);
                this.mode = (byte)0;
                SoundManager.play((byte)0);
                this.resumeGame();
                GameScreen.clearPopup();
            }
        } else if (keyCode == 25) {
            this.menuScene = new MainMenuScene(this, this.display);
            this.display.setScene(this.menuScene);
        } else if (keyCode == 64) {
            if (this.serviceMenuEnabled) {
                this.showValueAddMenu();
            } else {
                GameScreen.clearPopup();
            }
        } else {
            // Any movement key first clears a shown target selection and the static cache.
            if (selectionActive) {
                units[0].targetPath = null;
                Unit.targetShown = false;
                GameScreen.clearPopup();
                cache = null;
            }
            this.sleep(17L);
            PlayerUnit player = units[0];
            if (player.state == 10) {
                player.interact();
            } else {
                player.handleKey(keyCode);
            }
            Unit.updateAll();
            SoundManager.play((byte)2);
        }
        this.paint(this.graphics);
        // A pending action runs only after the frame for this key has been painted.
        if (pendingAction) {
            this.runAction((short)this.pendingActionId);
        }
    }

    public final void paint(Graphics graphics) {
        if (battleActive) {
            this.battleField.paintPlayer(graphics);
            if (this.battleField.bgImage != null) {
                graphics.drawImage(this.battleField.bgImage, 0, 0, 20);
            }
            for (int i = 0; i < this.unitCount; ++i) {
                // This compares references. It works because the field is only set to skill.name
                // or back to the literal "".
                if (this.skillLabel != "") {
                    // Shift binds looser than subtraction, so the y is (bgHeight - fontHeight) /
                    // 2, which centres the text on the background. While a skill label is set, the
                    // acting-unit hint is suppressed.
                    GameScreen.drawShadowText(this.skillLabel, (screenWidth >> 1) - (GameScreen.getTextWidth(this.skillLabel) >> 1), this.battleField.bgImage.getHeight() - GameScreen.fontHeight >> 1, 0xFFFFFF, 0, 20, graphics);
                    continue;
                }
                if (this.activeUnit == units[i] && this.showHint) {
                    GameScreen.drawShadowText(this.actionLabel, screenWidth - 8 - GameScreen.getTextWidth(this.actionLabel), this.battleField.bgImage.getHeight() - GameScreen.fontHeight >> 1, 0xFFFFFF, 0, 20, graphics);
                    GameScreen.drawShadowText(this.activeUnit.name, screenWidth - 8 - GameScreen.getTextWidth(this.activeUnit.name) - GameScreen.getTextWidth(this.actionLabel), this.battleField.bgImage.getHeight() - GameScreen.fontHeight >> 1, 0xFFFFFF, 0xFF0000, 20, graphics);
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Units are drawn row by row, so lower rows overlap the rows above them.
            for (int r = 0; r < this.battleField.rows; ++r) {
                for (int c = 0; c < this.battleField.columns; ++c) {
                    if (Unit.grid[r][c] == null || !Unit.grid[r][c].alive) continue;
                    Unit.grid[r][c].paint(graphics);
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int panelY = screenHeight - WarMenu.bottomMargin;
            if (this.battleField.panelImage != null) {
                graphics.drawImage(this.battleField.panelImage, 0, panelY, 20);
            }
            int menuWidth = 58;
            if (screenWidth > 208) {
                menuWidth = 68;
            }
            for (int i = 0; i < this.unitCount; ++i) {
                // Three columns of menuWidth are centred: a screen 240 wide uses 68, so the first
                // column starts at (240 - 204) / 2 = 18.
                int barX = (screenWidth - menuWidth * 3 >> 1) + i * menuWidth;
                PlayerUnit unit = units[i];
                graphics.setColor(0xFF0000);
                int barY = panelY + (this.icons[unit.id].getHeight() + 6);
                // actTimer maps onto the 55 px bar over 0..1000: an actTimer of 500 gives 27 px.
                drawBar(barX, barY, 55, 3, 55 * unit.actTimer / 1001, 6991165, 15793967, graphics);
                barY += 6;
                graphics.drawImage(this.attHpImage, barX, barY + 7, 36);
                this.drawNumber(unit.hpText, barX + 14, barY, 0, 11);
                barY += 9;
                drawBar(barX, barY, 55, 3, unit.hpPercent, 16755714, 15539228, graphics);
                barY += 6;
                graphics.drawImage(this.attMpImage, barX, barY + 7, 36);
                this.drawNumber(unit.mpText, barX + 14, barY, 0, 11);
                barY += 9;
                drawBar(barX, barY, 55, 3, unit.mpPercent, 6682099, 298983, graphics);
            }
            // each effect uses three slots: remaining frames, y position, unused
            for (int i = 0; i < this.effects.length; i += 3) {
                // Each effect stays visible while its counter is nonzero, and each paint uses up
                // one frame. Index / 3 selects its colour pair.
                if (this.effects[i] == 0) continue;
                switch (i / 3) {
                    case 0: {
                        this.barColor = 9944800;
                        this.barShade = 13686750;
                        break;
                    }
                    case 1: {
                        this.barColor = 14664907;
                        this.barShade = 14716322;
                        break;
                    }
                    case 2: {
                        this.barColor = 14669387;
                        this.barShade = 14016653;
                        break;
                    }
                }
                graphics.setColor(this.barColor);
                graphics.fillRect(0, this.effects[i + 1], screenWidth, 3);
                graphics.setColor(this.barShade);
                graphics.fillRect(0, this.effects[i + 1] + 1, screenWidth, 1);
                int n = i;
                this.effects[n] = this.effects[n] - 1;
            }
        } else if (this.loading) {
            this.battleField.paintMenu(graphics);
        } else {
            this.battleField.paintAll(graphics);
            if (Unit.targetShown) {
                BoxPanel.drawButton((screenWidth >> 1) - (GameScreen.oneCharWidth << 1) - 10, 8, (GameScreen.oneCharWidth << 2) + 20, GameScreen.fontHeight + 4, graphics);
                graphics.drawString(Unit.targetName, screenWidth >> 1, 10, 17);
            }
        }
        if (this.hasMessage) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            this.chatLog.drawChat(graphics);
            // The chat overlay keeps drawing until its line list is empty.
            this.hasMessage = this.chatLog.lines.size() > 0;
        }
    }

    private static void drawBar(int x, int y, int width, int height, int progress, int borderColor, int fillColor, Graphics graphics) {
        graphics.setColor(4066565);
        // The frame is always 58 x 6 whatever width and height are passed, so progress must stay
        // within 0..55 to fit inside it.
        graphics.drawRect(x, y - 2, 58, 6);
        graphics.setColor(9825056);
        graphics.fillRect(x + 1, y - 1, 57, 5);
        graphics.setColor(borderColor);
        graphics.drawRect(x + 1, y - 1, progress + 1, 4);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 2, y, progress, 3);
    }

    final void drawProgress(int msgTiming, int cur, int total, Image[] indicators, String msg) {
        // A random tip is picked only when textState is not 0 and at least 500 ms have passed.
        // Setting textState to 0 then keeps the same tip on every later call until it is changed
        // elsewhere.
        if (this.textState != 0 && System.currentTimeMillis() - this.lastTextTime >= 500L) {
            Random rnd = new Random();
            int i = Math.abs(rnd.nextInt()) % tips.length;
            Vector wrapped = new Vector();
            GameScreen.wrapText(wrapped, tips[i], screenWidth - 4);
            this.lines = new String[wrapped.size()];
            int n = this.lines.length;
            for (int j = 0; j < n; ++j) {
                this.lines[j] = (String)wrapped.elementAt(j);
            }
            this.textState = (byte)0;
            this.lastTextTime = System.currentTimeMillis();
        }
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        int y = screenHeight - GameScreen.fontHeight - GameScreen.fontHeight;
        this.graphics.setColor(0xFFFFFF);
        y -= 4;
        // Tip lines are drawn bottom-up, ending two font heights above the bottom of the screen.
        for (int j = this.lines.length - 1; j >= 0; --j) {
            this.graphics.drawString(this.lines[j], 4, y, 36);
            y -= GameScreen.fontHeight + 1;
        }
        // With total 0 only the tip text is drawn: there is no bar, indicator or frame wait.
        if (total != 0) {
            // iconFrame runs 0..8, so the three indicator images each show for three frames in
            // turn.
            byte indicatorIndex = (byte)(this.iconFrame % 3);
            this.graphics.drawImage(indicators[indicatorIndex], MapRenderer.bannerX, MapRenderer.bannerY, 20);
            ++this.iconFrame;
            if (this.iconFrame > 8) {
                this.iconFrame = (byte)0;
            }
            this.graphics.drawImage(MapRenderer.loadIcon, MapRenderer.bannerRightX, MapRenderer.bannerBottomY, 20);
            // In battle the fill ignores total and scales as if total were 16: hintX 104, cur 8
            // gives 8 * 100 / 16 = 50 px. Outside battle it is cur / total of (hintX - 4), so cur
            // 3 of 6 also gives 50.
            int j = battleActive ? (cur * (MapRenderer.hintX - 4) << 7 >> 4 >> 7) : (cur * (MapRenderer.hintX - 4) << 7) / total >> 7;
            int barLeft = MapRenderer.hintOffset;
            int barTop = MapRenderer.hintY;
            int barWidth = MapRenderer.hintX;
            this.graphics.setColor(0);
            this.graphics.fillRect(barLeft, barTop, barWidth - 1, 11);
            this.graphics.setColor(7763574);
            this.graphics.drawRect(barLeft, barTop, barWidth - 2, 10);
            this.graphics.setColor(15538979);
            this.graphics.fillRect(barLeft + 1, barTop + 1, j, 9);
            this.graphics.setColor(5395026);
            this.graphics.drawRect(barLeft + 1, barTop + 1, j, 8);
            GameScreen.drawShadowText(msg, GameScreen.canvasWidth >> 1, 25, 0xFFFFFF, 16436145, 17, this.graphics);
            this.display.waitFrame();
        }
    }

    final int drawNumber(String str, int x, int y, int anchor, int digitCount) {
        // The digit strip holds 11 cells side by side. It is reloaded whenever numFontState is not
        // 0.
        if (this.digitImage == null || this.numFontState != 0) {
            this.digitImage = GameScreen.loadImage("/num" + 0 + ".png");
            this.digitWidth = this.digitImage.getWidth() / 11;
            this.digitHeight = this.digitImage.getHeight();
            this.numFontState = 0;
        }
        return this.drawNumberText(str, this.digitImage, x, y, this.digitWidth, this.digitHeight);
    }

    final int drawNumberText(String str, Image image, int x, int y, int digitW, int digitH) {
        int len = str.length();
        int imgX = 0;
        for (int i = 0; i < len; ++i) {
            char c = str.charAt(i);
            if (c >= '0' && c <= '9') {
                imgX = (c - 48) * digitW;
            } else if (c == '/' || c == '+') {
                imgX = digitW * 10;
            } else if (c == '-') {
                imgX = digitW * 11;
            }
            // Each glyph is clipped to one cell, and the strip is shifted left by imgX so that
            // only the wanted cell shows. '/' and '+' share cell 10 and '-' uses cell 11.
            this.graphics.setClip(x, y, digitW, digitH);
            this.graphics.drawImage(image, x - imgX, y, 20);
            x += digitW;
        }
        // The clip is restored to the view area. The return value is the x just past the last
        // glyph, so callers can continue drawing from there.
        this.graphics.setClip(0, 0, screenWidth, this.getViewHeight());
        return x;
    }

    private void fadeOut(Graphics graphics) {
        // Stage 0 resets the shared static fadeTick. Stage 1 repeats drawTiles until it reports
        // done and then jumps straight to 3. The method leaves the screen black and the stage back
        // at 0 for the next fade.
        while (this.fadeStage < 3) {
            this.paint(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            switch (this.fadeStage) {
                case 0: {
                    fadeTick = 0;
                    this.fadeStage = 1;
                    break;
                }
                case 1: {
                    if (this.drawTiles(graphics, screenWidth, screenHeight, 10, 6, 0, 10, true)) {
                        this.fadeStage = 3;
                        fadeTick = 0;
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    break;
                }
                case 2: {
                    this.fadeStage = 3;
                    break;
                }
            }
            ++fadeTick;
            this.display.renderFrame();
            this.sleep(5L);
        }
        fadeTick = 0;
        this.fadeStage = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void fadeIn(Graphics graphics, boolean flag) {
        // Stage 1 blacks the screen once. Stage 2 repaints and calls drawTiles in the reverse
        // direction until it is done, then the stage is reset to 0.
        while (this.fadeStage < 3) {
            switch (this.fadeStage) {
                case 0: {
                    fadeTick = 0;
                    this.fadeStage = 1;
                    break;
                }
                case 1: {
                    this.paint(graphics);
                    this.fadeStage = 2;
                    fadeTick = 0;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                }
                case 2: {
                    this.paint(graphics);
                    if (this.drawTiles(graphics, screenWidth, screenHeight, 10, 6, 0, 10, false)) {
                        this.fadeStage = 3;
                    }
                    break;
                }
            }
            ++fadeTick;
            this.display.renderFrame();
            this.sleep(5L);
        }
        fadeTick = 0;
        this.fadeStage = 0;
    }

}
