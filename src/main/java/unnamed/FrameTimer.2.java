package unnamed;

import talradex.GameMIDlet;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the party, the inventory, the deck slots and the current map, and turns menu commands into
 * game actions.
 */
public final class FrameTimer implements WidgetListener, Runnable,
        CanvasListener {

    public static Byte[] buttonMap;

    private String[] lines;

    private static byte pendingAction = 0;

    private static Vector cache;

    private byte startMap = 1;

    private String currencyName = "huangjin";

    private boolean autoReturn = false;

    boolean busy = false;

    int[] soldierScores;

    private ChatLog battleField2 = null;

    private MainMenuScene effectManager;

    private ShopPanel dialogBox;

    private GameMIDlet midlet;

    GameScreen display;

    private Unit activeUnit;

    public static boolean autoPlay = false;

    static LootItem[] units;

    static byte currentKind = -1;

    private byte[] scratch;

    private byte[] generalIds;

    byte unitCount = 1;

    byte[] itemSlots = new byte[64];

    int[] inventory = new int[128]; // 存放已经购买的物品清单

    /**
     * Four heroes times three slots, at hero*3 + slot.
     */
    byte[] deckIds = new byte[12];

    private int[] actionCodes;

    /**
     * Entries 1..3 are read as the occupied flags of save slots 0..2.
     */
    static byte[] config = { 0x11, 0, 0, 0, 2, 0, 0 };

    public static String lastMessage;

    public static boolean battleActive;

    private int frameCounter = 0;

    private byte mode = 0;

    static int screenWidth;

    static int screenHeight;

    int offsetX;

    int offsetY;

    private Graphics graphics = null;

    private MapRenderer battleField = null;

    private boolean flagH;

    private boolean hasFocus;

    private byte mapId;

    private byte cursorRow;

    private byte cursorCol;

    private ItemMenu overlay;

    private byte heroDir;

    private int scrollY;

    private Vector animQueue;

    private SpriteSet effect;

    Image background;

    private Hashtable cache2;

    private int scrollX;

    private Image[] icons;

    private byte[] findRecord(int index) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/w.dat"));
            // w.dat holds a count byte, then 8-byte records keyed by their first byte. The first
            // match is returned without reading further; a missing file, a missing key or a count
            // above 127 (read as negative) all end in null.
            byte[][] wumiao = new byte[dis.readByte()][8];
            for (int i = 0; i < wumiao.length; i++) {
                dis.read(wumiao[i]);
                if (index == wumiao[i][0]) {
                    return wumiao[i];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private int getViewHeight() {
        if (flagH)
            return screenHeight;
        else
            return screenHeight;
    }

    private void enterMap(byte mapValue, boolean complete) {
        // scratch is renewed only when the map changes; re-entering the same map keeps it.
        if (mapValue != mapId) {
            scratch = null;
            scratch = new byte[1];
        }
        SoundManager.stop();

        offsetX = offsetY = 0;
        this.mapId = mapValue;
        flagH = true;
        display.resetButtonIndices();
        boolean hasChest = false;
        MapRenderer.holeVisible = false;

        MapScript.open("/map/s" + mapValue + ".dat", this);

        battleField = new MapRenderer(Integer.toString(mapValue), this);
        cache = null;
        GameScreen.resetKeyState();
        // Collection and a short sleep between the two large loads give memory back before the
        // next allocation.
        System.gc();
        sleep(50L);
        Unit.setGame(this);
        Unit.setLevel(battleField);
        System.gc();
        sleep(50L);

        if (units == null) {
            units = new LootItem[4];
            // currentKind -1 means a new game: one hero at col 4, row 32, facing 3, with one of
            // item 18.
            if (FrameTimer.currentKind == -1) {
                try {
                    byte[] par = FrameTimer.buildStats(0, 1);
                    units[0] = new LootItem((byte) 0, "王越",
                            (byte) 0, par, true);

                    addStock(18, 1);
                    // 设置王越的位置
                    units[0].col = 4;
                    units[0].row = 32;
                    units[0].dir = 3;

                    units[0].updatePixelPos();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    // Reads the slot store, hero records at 2 + generalIds[i]; unitCount and
                    // generalIds must already hold that slot's party, and only index 0 is marked
                    // as the leader.
                    SaveStore.openAndFillRecords(this.currencyName + "_"
                            + "slot" + FrameTimer.currentKind, 5, null);
                    for (int i = 0; i < unitCount; i++) {
                        DataInputStream tmp = SaveStore
                                .readRecordStream(2 + this.generalIds[i]);
                        units[i] = new LootItem(tmp, i == 0);
                    }

                    SaveStore.closeStore();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
        if (hasFocus) {
            units[0].resetAnims();
            units[0].setDir(units[0].dir);
            hasFocus = false;
        }
        battleField.setViewport(screenWidth, screenHeight);
        Unit.addUnit(units[0]);
        centerOnUnit(units[0], 0);
        // Runs after the new MapRenderer has loaded its tiles, so the recorded tile changes are
        // laid over them; before that they would be overwritten.
        applyMapEvents();
        if (units[0].target != null) {
            units[0].target = null;
        }
        MapScript.setState((byte) 0);
        busy = false;
        // With autoReturn off the second button index is -1.
        if (autoReturn) {
            display.setButtonIndices((byte) 3, (byte) 2);
        } else {
            display.setButtonIndices((byte) 3, (byte) -1);
        }
    }

    private void applyMapEvents() {
        if (this.actionCodes == null || this.actionCodes.length <= 0) {
            return;
        }
        int count = this.actionCodes.length;
        for (int i = 0; i < count; i++) {
            // Each code packs map id in bits 24-31, tile x in 16-23, tile y in 8-15 and a type in
            // the low byte; 0x05030701 blanks tile (3,7) on map 5. Only type 1 is applied here.
            if ((this.actionCodes[i] >>> 24) != mapId) {
                continue;
            }
            if ((this.actionCodes[i] & 0xFF) != 1) {
                continue;
            }
            int px = ByteUtil.toUnsignedInt(this.actionCodes[i] >> 16 & 0xff);
            int py = ByteUtil.toUnsignedInt(this.actionCodes[i] >> 8 & 0xff);
            battleField.setTile(px, py, battleField.blankTile);
        }
    }

    private void resetMap() { // 地图重置

        for (int i = 0; i < unitCount; i++) {
            units[i].clearEffect();
        }
        fadeOut(graphics);

        flagH = true;
        battleActive = false;

        Unit.paused = false;

        // 全部清空
        battleField.release();
        // animQueue and SpriteSet.cache must be non-null on entry, since they are cleared before
        // being dropped; afterwards both are null until rebuilt.
        Unit.clearAll();
        SpriteSet.clearAll();
        SpriteSet.cache.clear();
        SpriteSet.cache = null;
        effect = null;
        animQueue.removeAllElements();
        animQueue = null;
        background = null;
        icons = null;
        scrollX = scrollY = 0;
        soldierScores = null;
        sleep(80L);

        // The same map is reloaded from scratch after everything above is freed, then the hero is
        // put back at cursorRow/cursorCol with heroDir.
        battleField = new MapRenderer(mapId + "", this);
        Unit.setLevel(battleField);
        battleField.setViewport(screenWidth, screenHeight);
        units[0].resetAnims();
        units[0].col = cursorRow;
        units[0].row = cursorCol;
        units[0].waiting = false;
        units[0].phase = 0;
        units[0].setDir(heroDir);
        units[0].updatePixelPos();
        Unit.addUnit(units[0]);

        // 恢复原状
        applyMapEvents();
        centerOnUnit(units[0], 0);

        mode = 0;
        MapScript.setState((byte) 0);
        refreshKeys();
    }

    private void animateCamera(int startX, int startY, int endX, int endY,
            int speed) { // 平滑移动视口到目标位置
        long diffX = (endX - startX) * (endX - startX)
                + (endY - startY) * (endY - startY);

        // 整数平方根
        long r = 0;
        // Bit-by-bit integer square root of the squared distance, so r ends as floor(sqrt(dx² +
        // dy²)); moving from (0,0) to (30,40) gives 2500 and r = 50.
        long b = 1L << 62;
        while (b > 0) {
            if (diffX >= r + b) {
                diffX -= r + b;
                r = (r >> 1) + b;
            } else {
                r >>= 1;
            }
            b >>= 2;
        }

        int ds = (int) r; // 距离
        if (ds > 0) {
            int i = 0;
            while (i < ds) {

                // The step is added before use, so the first frame is already one step along;
                // speed must be positive or the loop never ends, and only centerOnUnit with speed
                // > 0 calls this.
                i += speed;
                // Each frame moves i/ds of the way along the straight line; with ds = 50 and speed
                // 8 the frames land at 8/50, 16/50 … 56/50, and the clamps below hold the last one
                // at the end point.
                int dx = ((endX - startX) * i) / ds;
                int dy = ((endY - startY) * i) / ds;

                int x = startX + dx;
                int y = startY + dy;

                if (startX > endX) {
                    if (x < endX)
                        x = endX;
                } else {
                    if (x > endX)
                        x = endX;
                }

                if (startY > endY) {
                    if (y < endY)
                        y = endY;
                } else {
                    if (y > endY)
                        y = endY;
                }
                battleField.renderTiles(x, y);
                Unit.updateAll();
                paint(graphics);
                display.renderFrame();

            }
        }
    }

    final void centerOnUnit(Unit unit, int speed) { // 定位该单位
        if (unit == null) {
            return;
        }
        int px = unit.col * MapRenderer.tileWidth;
        int py = unit.row * MapRenderer.tileHeight;
        // 地图位置
        int x = px - (screenWidth / 2 - unit.tileH / 2);
        int y = py - (getViewHeight() / 2 - unit.tileW / 2);
        unit.slackY = 0;
        unit.slackX = 0;
        // If the centered view fits inside the map, the map scrolls and the unit is drawn at
        // screen center; otherwise the view is clamped per axis below and slackY/slackX hold how
        // far the unit sits off center.
        if (!(x < 0 || x + screenWidth >= battleField.mapWidth || y < 0 || y
                + getViewHeight() >= battleField.mapHeight)) {
            if (speed > 0) {
                animateCamera(offsetX, offsetY, x, y, speed);
            }
            battleField.renderTiles(x, y);

            unit.setPixelX(screenWidth / 2 - unit.tileH / 2);
            unit.setPixelY(getViewHeight() / 2 - unit.tileW / 2);
            return;
        }

        int dx = 0;
        int dy = 0;

        // Left edge: the view stays at 0 and the unit is drawn at its own pixel x, so slackY comes
        // out negative.
        if (x < 0) {
            dx = 0;
            dy = px;
            unit.slackY = -(screenWidth / 2 - unit.tileH / 2 - px);
            // 向左偏移地图
        } else if (x + screenWidth >= battleField.mapWidth) {
            dx = battleField.mapWidth - screenWidth;
            unit.slackY = px - (dx + (screenWidth / 2 - unit.tileH / 2));
            dy = (screenWidth / 2 - unit.tileH / 2) + unit.slackY;
        } else {
            dx = x;
            dy = screenWidth / 2 - unit.tileH / 2;
        }

        int dx2 = 0;
        int dy2 = 0;
        if (y < 0) {
            // A map shorter than the view gets a negative view y of half the difference, which
            // centers the map vertically.
            if (battleField.mapHeight < getViewHeight()) {
                dx2 = (battleField.mapHeight - getViewHeight()) >> 1;
                // 居中
            } else {
                dx2 = 0;
            }
            dy2 = py - dx2;
            unit.slackX = -(getViewHeight() / 2 - unit.tileW / 2 - dy2);
        } else if (y + getViewHeight() >= battleField.mapHeight) {
            if (battleField.mapHeight < getViewHeight()) {
                dx2 = (battleField.mapHeight - getViewHeight()) >> 1;
            } else {
                dx2 = battleField.mapHeight - getViewHeight();
            }
            unit.slackX = py - (dx2 + (getViewHeight() / 2 - unit.tileW / 2));
            dy2 = (getViewHeight() / 2 - unit.tileW / 2) + unit.slackX;
        } else {
            dx2 = y;
            dy2 = getViewHeight() / 2 - unit.tileW / 2;
        }
        // Slack is cut to a multiple of the unit's step, toward zero because Java's % takes the
        // dividend's sign; slack -13 with step 4 becomes -12.
        unit.slackY -= unit.slackY % unit.step;
        unit.slackX -= unit.slackX % unit.step;
        if (speed > 0) {
            animateCamera(offsetX, offsetY, dx, dx2, speed);
        }
        battleField.renderTiles(dx, dx2);

        unit.setPixelX(dy);
        unit.setPixelY(dy2);
    }

    private LootItem findHeroById(byte id) {
        for (int i = 0; i < unitCount; i++) {
            if (units[i].id == id) {
                return units[i];
            }
        }
        return null;
    }

    private void releaseOverlay() {
        display.flushPopups();
        effectManager = null;
    }

    private synchronized void showMessage2(String msg) {
        showMessage(msg, (byte) 0, (byte) -1, true, true, true);
    }

    final void addStock(int meditem, int num) {
        inventory[meditem] += num;
    }

    /**
     * num 0 clears the item entirely; otherwise the count is reduced but never below 0.
     */
    private void removeStock(int meditem, int num) {

        if (num == 0) {
            inventory[meditem] = 0;
            return;
        }
        inventory[meditem] -= num;
        if (inventory[meditem] < 0) {
            inventory[meditem] = 0;
        }
    }

    final void useItem(int opto, int itemId) { // 使用特定道具

        if (inventory[itemId] <= 0) {
            return;
        }
        EventRule ir;
        // Kind 1 goes into the hero's first deck slot, kind 2 into the second and sets bonusLevel;
        // any other kind is only consumed. opto is both the deck row and the hero id, so it must
        // match a party member or findHeroById returns null.
        if ((ir = EventRule.findById((byte) itemId)).kind == 1) {
            returnItem((byte) opto, (byte) 1);
            deckIds[opto * 3] = (byte) itemId;
        } else if (ir.kind == 2) {
            returnItem((byte) opto, (byte) 2);
            deckIds[opto * 3 + 1] = (byte) itemId;
            Unit ua = findHeroById((byte) opto);
            ua.bonusLevel = (byte) itemId;
            if (ua.id == units[0].id) {
                ua.resetAnims();
            }
        }
        if (--inventory[itemId] <= 0) {
            inventory[itemId] = 0;
        }
    }

    final void returnItem(byte optionIndex, byte itemIndex) { // 移除某个道具

        byte itemId = 0;
        if (itemIndex == 1) {
            itemId = deckIds[optionIndex * 3];
            deckIds[optionIndex * 3] = 0;
        } else if (itemIndex == 2) {
            itemId = deckIds[optionIndex * 3 + 1];
            deckIds[optionIndex * 3 + 1] = 0;

            Unit ua = findHeroById(optionIndex);
            ua.bonusLevel = 0;
            if (ua.id == units[0].id) {
                ua.resetAnims();
            }
        }
        // An empty deck slot holds 0, so returning it adds one to inventory[0].
        inventory[itemId]++;
    }

    static String[] getHeroNames() {
        String[] ns = new String[4];
        for (int i = 0; i < 4; i++) {
            if (units[i] != null) {
                ns[i] = units[i].name;
            } else {
                ns[i] = "-";
            }
        }
        return ns;
    }

    static byte[] getHeroIds() {
        byte[] cs = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (units[i] != null) {
                cs[i] = (byte) units[i].id;
            } else {
                // -127 marks an empty party slot, as "-" does in getHeroNames.
                cs[i] = -127;
            }
        }
        return cs;
    }

    final void handleCommand(byte command) {
        switch (command) {
            case -3:
                showPurchaseMenu();
                return;
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                showLabels(new byte[] { 4, 5, 6, 7 }, menuLabels[3]);
                return;
            case 4:
                saveRecord();
                return;
            case 5:
                loadRecord();
                return;
            case 6: { // 选项
                if (battleActive) {
                    byte[] optionsIndex = new byte[3];
                    // The label shown is the action to take: 14 while music is on, and choosing it
                    // passes 0 to setMusicEnabled. The chosen index is fed back into
                    // handleCommand.
                    optionsIndex[0] = isMusicEnabled() ? (byte) 14 : (byte) 15;
                    optionsIndex[1] = isHardMode() ? (byte) 17 : (byte) 16;
                    optionsIndex[2] = 7;
                    String[] items = labelsFor(optionsIndex);
                    ChoiceMenu optionsMenu = new ChoiceMenu(
                            ChoiceMenu.panelWidth, items.length + 1,
                            menuLabels[6], items, null, optionsIndex, display,
                            this, null);
                    optionsMenu.setAnchor((byte) 0, (byte) 1);
                    handleCommand(optionsMenu.runSelection(true, optionsMenu,
                            display));
                } else {
                    byte[] infoIndex = new byte[1];
                    infoIndex[0] = isMusicEnabled() ? (byte) 14 : (byte) 15;
                    String[] mms = labelsFor(infoIndex);
                    ChoiceMenu optionsMenu = new ChoiceMenu(
                            ChoiceMenu.panelWidth, mms.length + 1,
                            menuLabels[6], mms, null, infoIndex, display, this,
                            null);
                    optionsMenu.setAnchor((byte) 0, (byte) 1);
                    handleCommand(optionsMenu.runSelection(true, optionsMenu,
                            display));
                }
                return;
            }
            case 7:
                // A result of 0 confirms; the two pops close both menu levels before leaving the
                // battle.
                if (this.showMessage("你确定要退出游戏吗？", (byte) 0, (byte) 1, true,
                        true, true) == 0) {
                    display.popPopup(); // 关闭二级菜单
                    display.popPopup(); // 关闭一级菜单
                    fadeOut(graphics);
                    Unit.paused = false;
                    exitBattle();
                    return;
                }
                break;
            case 8:
            case 9:
            case 10:
                // Commands 8-10 map to save slots 0-2.
                saveSlot(command - 8);
                if (cache2 != null) {
                    cache2.clear();
                    cache2 = null;
                    return;
                }
                break;
            case 11:
            case 12:
            case 13: {
                byte kind = ((byte) (command - 11));
                // config[1..3] are the slot flags for kinds 0..2; only a slot flagged 1 is loaded.
                if (config[kind + 1] == 1) {
                    display.popPopup(); // 移除菜单
                    display.popPopup();
                    fadeOut(graphics);
                    units = null;
                    actionCodes = null;
                    releaseResources();

                    for (int i = 0; i < 128; i++) {
                        inventory[i] = 0;
                    }
                    // currentKind is set and units cleared before enterMap, so enterMap takes its
                    // branch that loads the party from this slot instead of building a new hero.
                    currentKind = kind;
                    loadSlot((int) kind);
                    enterMap(startMap, false);
                    display.setButtonIndices((byte) 3, (byte) -1);
                    if (cache2 != null) {
                        cache2.clear();
                        cache2 = null;
                        return;
                    }
                }
                break;
            }
            case 14:
                setMusicEnabled((byte) 0, battleActive);
                return;
            case 15:
                setMusicEnabled((byte) 1, battleActive);
                return;
            case 16:
                setMoveSpeed((byte) 8);
                return;
            case 17:
                setMoveSpeed((byte) 4);
                return;
            case 26: { // 技能事件
                byte[] heroSkills = activeUnit.skills;
                String[] labels = new String[heroSkills.length];
                for (int i = 0, length = labels.length; i < length; i++) {
                    if (heroSkills[i] != 0) {
                        // Spaces are added until the row is wider than 150 pixels, which pushes
                        // the MP cost to the right.
                        String padding = "    ";
                        while (GameScreen.getTextWidth(ConfigEntry
                                .getName(heroSkills[i])
                                + padding
                                + "MP"
                                + ConfigEntry.getSkillPrice(heroSkills[i])) <= 150) {
                            padding = padding + " ";
                        }
                        labels[i] = ConfigEntry.getName(heroSkills[i]) + padding
                                + "MP" + ConfigEntry.getSkillPrice(heroSkills[i]);
                    } else {
                        labels[i] = "-";
                    }
                }
                String[] desc = describeItems(activeUnit.skills);
                int wd = ChoiceMenu.panelWidth;
                int ht = labels.length * GameScreen.fontHeight > (230) ? labels.length
                        : labels.length >= 6 ? 5 : labels.length;
                ChoiceMenu menu = new ChoiceMenu(wd, ht, null, labels, null,
                        activeUnit.skills, display, this, null);
                menu.setPosition(ChoiceMenu.offsetX2, WarMenu.topMargin);
                menu.setDisabled(buildLockedFlags(activeUnit.skills,
                        activeUnit));
                menu.setAnchor((byte) 0, (byte) 1);
                byte cmd;
                if ((cmd = ChoiceMenu.runWithPopup(true, menu, desc, display,
                        this)) > 0) {
                    System.out.println("selected: " + cmd);
                    castSkill(cmd);
                    break;
                }
                // -2 from the menu means the hero lacks the MP for the chosen skill.
                if (cmd == -2) {
                    showMessage("MP不足,不可施放技能！", (byte) 0, (byte) 1, true,
                            true, false);
                }
                return;
            }
            case 27: // 道具
                queueItem((byte) 1);
                queueItem((byte) 2);
                queueItem((byte) 3);
                queueItem((byte) 4);
                queueItem((byte) 5);
                queueItem((byte) 6);
                queueItem((byte) 7);
                queueItem((byte) 8);
                queueItem((byte) 9);
                queueItem((byte) 10);
                queueItem((byte) 11);
                queueItem((byte) 12);
                queueItem((byte) 13);
                queueItem((byte) 14);
                queueItem((byte) 18);
                openShop();
                return;
            case 28:
                // The panel is centered only when the display is larger; otherwise the previous
                // offsets stay.
                if (display.getWidth() > ChoiceMenu.panelWidth) {
                    ChoiceMenu.offsetX2 = (display.getWidth() - ChoiceMenu.panelWidth) >> 1;
                }
                if (display.getHeight() > ChoiceMenu.panelHeight) {
                    ChoiceMenu.offsetY2 = (display.getHeight() - ChoiceMenu.panelHeight) >> 1;
                }
                overlay = new ItemMenu(this, display, ChoiceMenu.panelWidth,
                        ChoiceMenu.panelHeight, (byte) 0);
                overlay.setOwner(this);
                overlay.setDirection((byte) 0, (byte) 1);
                display.pushPopup(overlay);
                return;
            case 30: { // 等待
                System.out.println("def");

                // Waiting restores 1/20 of max HP and MP, at least 2: maxHp 150 gives 7, maxHp 30
                // gives 1, raised to 2. Clearing activeUnit ends its turn.
                int restoreHP = (activeUnit.maxHp / 20);
                activeUnit.heal(restoreHP < 2 ? 2 : restoreHP);

                int restoreMP = (activeUnit.maxMp / 20);
                activeUnit.restoreMp(restoreMP < 2 ? 2 : restoreMP);

                activeUnit.resetCooldown();
                activeUnit = null;
                return;
            }
            case 31:
                showOptions();
                return;
            case 32:
            case 33:
            case 34:
            case 35:
                return;
            case 36:
                if (!handleSmsOrder((byte) 18)) {
                    showValueAddMenu();
                    return;
                }
                break;
            case 38:
                if (!handleSmsOrder((byte) 13)) {
                    showValueAddMenu();
                    return;
                }
                break;
            case 41:
                if (!handleSmsOrder((byte) 22)) {
                    if (battleActive) {
                        this.showPurchaseMenu();
                        return;
                    }
                    showValueAddMenu();
                    return;
                }
                break;
            case 43:
                if (!handleSmsOrder((byte) 21)) {
                    if (battleActive) {
                        this.showPurchaseMenu();
                        return;
                    }
                    showValueAddMenu();
                }
                break;
            case 44:
                if (handleSmsOrder((byte) 25)) {
                    return;
                }
                this.showPurchaseMenu();
                return;
            default:
                break;
        }
    }

}
