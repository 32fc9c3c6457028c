package unnamed;

import talradex.GameMIDlet;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most scene methods here loop on sleep and renderFrame, so they block the calling thread until
 * the effect finishes.
 */
public final class FrameTimer implements WidgetListener, Runnable, CanvasListener {
    private String strHuangjin2 = "huangjin";
    GameScreen display;
    private GameMIDlet midlet;
    private MapRenderer battleField = null;
    static int screenWidth;
    static int screenHeight;
    int offsetX;
    int offsetY;
    private ChatLog battleField2 = null;
    private MainMenuScene effectManager;
    private ShopPanel dialogBox;
    private Graphics graphics = null;
    static LootItem[] units;
    private byte[] generalIds;
    byte heroCount = 1;
    private byte[] vars = new byte[128];
    byte[] hotbar = new byte[128];
    /**
     * Status list: itemSlots[0] is the entry count, followed by three-byte entries (see
     * updateStatusList).
     */
    byte[] itemSlots = new byte[64];
    /**
     * Item list: conditions[0] is the count, followed by two-byte entries (see updateItemList).
     */
    byte[] conditions = new byte[64];
    int[] inventory = new int[128];
    /**
     * Four rows of three cards, read as row * 3 + col by getCard.
     */
    byte[] cardGrid = new byte[12];
    static String[] labels = {"\u65e0", "\u65e0", "\u65e0"};
    static byte[] config = {17, 0, 0, 0, 2, 0, 0};
    public static boolean autoPlay = false;
    public static String lastMessage;
    public static Byte[] buttonMap;
    private static byte soulStatus2;
    private boolean hasFocus;
    private byte battleIndex;
    private ItemMenu overlay;
    private byte selectedIndex = -1;
    private int pendingState;
    private byte[] currentBarel = {4, 2, 4, 8};
    private int frameCounter = 0;
    private Hashtable cache2;
    int enemyCount;
    private byte cursorRow;
    private byte cursorCol;
    private Vector battleLog;
    private Vector activeUnits;
    boolean isBusy;
    private boolean isSuspended;

    /**
     * 显示提示文本。（字符串重载）
     *
     * @param text 要显示的文本内容
     */
    final void showHint(String text) {
        showTip(text);
    }

    /**
     * 更新快捷栏。将指定物品添加到快捷栏或从快捷栏移除。
     * 如果物品有属性效果，同时更新状态列表。
     *
     * @param add 是否添加（true=添加，false=移除）
     * @param id  物品ID
     */
    final void updateHotbar(boolean add, byte id) {
        if (id <= 0) {
            return; // 无效ID，直接返回
        }

        StringTable table = InfoEntry.loadTable();
        String[] strings = table.getStrings(new StringBuffer().append("").append(id).toString());
        // strings[3] and strings[4] must parse as bytes, or parseByte throws before the hotbar is
        // touched. The status entry is added only when both are non-zero.
        byte first = Byte.parseByte(strings[3]);
        byte second = Byte.parseByte(strings[4]);

        if (add) {
            // 有属性效果时，更新状态列表
            if (first != 0 && second != 0) {
                updateStatusList(true, first, second);
            }

            // 添加到快捷栏：找到第一个空位
            int length = hotbar.length;
            for (int i = 0; i < length; i++) {
                if (hotbar[i] == 0) {
                    hotbar[i] = id;
                    return;
                }
            }
        } else {
            // 从快捷栏移除：找到该ID所在位置
            int length = hotbar.length;
            for (int i = 0; i < length; i++) {
                if (hotbar[i] == id) {
                    // 左移填补空位
                    int last = hotbar.length - 1;
                    for (int j = i; j < last; j++) {
                        hotbar[j] = hotbar[j + 1];
                    }
                    hotbar[hotbar.length - 1] = 0;
                    // 从状态列表中移除
                    updateStatusList(false, first, (byte) 0);
                    return;
                }
            }
        }
    }

    /**
     * 更新物品列表。将物品添加到列表或从列表中移除。
     * conditions[0] 为当前物品数量，每个物品占2个位置。
     *
     * @param add 是否添加（true=添加，false=移除）
     * @param id  物品ID
     */
    final void updateItemList(boolean add, byte id) {
        if (id <= 0) {
            return; // 无效ID，直接返回
        }

        if (add) {
            // 添加物品：最多30个物品
            if (conditions[0] < 30) {
                conditions[0]++;
                // Layout: conditions[0] is the count, and the n-th item id sits at index 2n-1. The
                // even index after it is never written by add and is zeroed on remove. Thirty
                // items reach index 60, inside the 64-byte array.
                conditions[2 * conditions[0] - 1] = id;
                return;
            }
        } else {
            // 移除物品：找到该ID所在位置
            int count = conditions[0] << 1;
            for (int i = 1; i < count; i++) {
                if (i % 2 == 1 && conditions[i] == id) {
                    // 左移填补空位
                    if (conditions[0] > 1) {
                        // Shift every later pair down by two. Example: with three items at 1, 3
                        // and 5, removing index 3 copies 5 into 3 and 6 into 4. The last pair is
                        // then zeroed and the count drops to 2.
                        int end = (conditions[0] << 1) - 2;
                        for (int j = i; j < end; j++) {
                            conditions[j] = conditions[j + 2];
                        }
                    }
                    conditions[conditions[0] << 1] = 0;
                    conditions[(conditions[0] << 1) - 1] = 0;
                    conditions[0]--;
                    return;
                }
            }
        }
    }

    /**
     * 更新状态列表。添加或移除带ID和数值的状态，每项占3个位置。
     *
     * @param add   是否添加（true=添加，false=移除）
     * @param id    状态ID
     * @param value 状态数值
     */
    private void updateStatusList(boolean add, byte id, byte value) {
        if (id <= 0) {
            return; // 无效ID，直接返回
        }

        if (add) {
            if (itemSlots[0] < 30) {
                itemSlots[0]++;
                // Each entry takes three bytes: the id at 3n-2 and the value at 3n. Index 3n-1 is
                // left as it is on add and zeroed on remove.
                itemSlots[itemSlots[0] * 3 - 2] = id;
                itemSlots[itemSlots[0] * 3] = value;
                return;
            }
        } else {
            // (n << 1) + n is 3n, the index just past the last entry. Example: two entries fill
            // indices 1 to 6, so count is 6.
            int count = (itemSlots[0] << 1) + itemSlots[0];
            for (int i = 1; i < count; i++) {
                if (i % 3 == 1 && itemSlots[i] == id) {
                    if (itemSlots[0] > 1) {
                        int end = (itemSlots[0] << 1) + itemSlots[0] - 3;
                        for (int j = i; j < end; j++) {
                            itemSlots[j] = itemSlots[j + 3];
                        }
                    }
                    itemSlots[(itemSlots[0] << 1) + itemSlots[0]] = 0;
                    itemSlots[(itemSlots[0] << 1) + itemSlots[0] - 2] = 0;
                    itemSlots[(itemSlots[0] << 1) + itemSlots[0] - 1] = 0;
                    itemSlots[0]--;
                    return;
                }
            }
        }
    }

    /**
     * 设置地形可通行标志。
     *
     * @param passable true=可通行，false=不可通行
     * @param col      列坐标
     * @param row      行坐标
     */
    final void setTerrainFlag(boolean passable, byte col, byte row) {
        // The wall grid is created lazily from the map size and indexed [row][col]. 0 means
        // passable and -1 blocked.
        if (Unit.wall == null) {
            Unit.wall = new byte[battleField.rows][battleField.columns];
        }
        if (passable) {
            Unit.wall[row][col] = 0;
        } else {
            Unit.wall[row][col] = -1;
        }
    }

    /**
     * 将字节数组追加到战斗日志，遇到0时停止。
     *
     * @param bytes 要追加的字节数据
     */
    private void appendBytes(byte[] bytes) {
        int length = bytes.length;
        // A zero byte ends the data early, and bytes after it are ignored.
        for (int i = 0; i < length && bytes[i] != 0; i++) {
            battleLog.addElement(new Byte(bytes[i]));
        }
    }

    /**
     * 投掷战利品骰。根据战斗日志中的宝物类型统计，
     * 对每个宝物进行概率判定，成功则获得。
     * 概率由类别值与数量决定，vars[121]为1时加倍。
     *
     * @return 获得的战利品描述字符串，无则返回null
     */
    private String rollLoot() {
        String message = null;
        byte[] counts = new byte[128]; // 统计各类型战利品数量
        int size = battleLog.size();
        for (int i = 0; i < size; i++) {
            // Each logged byte is used as an index into a 128-slot array, so logged values must
            // lie in 0..127. Zero never gets here because appendBytes stops at it.
            counts[((Byte) battleLog.elementAt(i)).byteValue()]++;
        }
        int length = counts.length;
        for (int i = 0; i < length; i++) {
            if (counts[i] != 0) {
                EventRule rule = EventRule.findById((byte) i);
                // Math.abs of a remainder by 100 yields 0..99, so the threshold below reads as a
                // percent chance.
                int abs = Math.abs(Unit.rng.nextInt() % 100);
                int multiplier = vars[121] == 1 ? 2 : 1;
                // Chance = category × count × multiplier percent. Example: category 5, three
                // logged, vars[121] == 1 gives 30, a 30% roll. Any success grants a single unit,
                // however many were logged.
                if (abs < rule.category * counts[i] * multiplier) {
                    addStock((byte) i, 1);
                    if (message == null) {
                        message = new StringBuffer().append("获得#r").append(rule.name).append("1个#").toString();
                    } else {
                        message = new StringBuffer().append(message).append("\n获得#r").append(rule.name).append("1个#").toString();
                    }
                }
            }
        }
        return message;
    }

    public final void run() {
    }

    /**
     * 获取指定行列的卡片。
     */
    final EventRule getCard(int row, int col) {
        // row must be 0..3 and col 0..2 to stay inside the 12-byte grid.
        return EventRule.findById(cardGrid[row * 3 + col]);
    }

    /**
     * 应用效果给英雄或调整资源。
     * amount<0时移除资源(取绝对值)；target为125时把勇气分给选中的英雄；否则增加资源。
     */
    final void applyEffect(byte target, byte amount) {
        // -amount is taken as an int, so -128 becomes 128 rather than wrapping.
        if (amount < 0) {
            removeStock(target, -amount);
            return;
        }
        if (target == 125) {
            if (heroCount <= 1) {
                units[0].restoreMana(amount);
            } else {
                String[] names = getHeroNames();
                byte[] ids = getHeroIds();
                ChoiceMenu menu = new ChoiceMenu(screenWidth >> 1, heroCount + 1, "把勇气分给", names, null, ids, display, null, null);
                menu.setMode((byte) 0, (byte) 1);
                byte chosen = menu.runSelection(true, menu, display);
                // A result of -1 (no choice made) gives the whole amount to the first hero.
                if (chosen == -1) {
                    units[0].restoreMana(amount);
                } else {
                    for (int i = 0; i < heroCount; i++) {
                        if (units[i].id == chosen) {
                            units[i].restoreMana(amount);
                        }
                    }
                }
            }
        } else {
            addStock(target, amount);
        }
    }

    /**
     * 调整计数器inventory[0]。
     * delta==-999表示减半(减半后小于2则清零),否则直接加上delta,最小为0。
     */
    final void adjustMorale(int delta) {
        if (delta == -999) {
            // -999 is a sentinel meaning halve. Example: 5 becomes 2; 3 halves to 1, which is
            // below 2, so it becomes 0.
            inventory[0] = inventory[0] >> 1 < 2 ? 0 : inventory[0] >> 1;
        } else {
            inventory[0] += delta;
        }
        if (inventory[0] < 0) {
            inventory[0] = 0;
        }
    }

    /**
     * 设置战斗名称。
     * 设置当前战斗的名称显示文本。
     *
     * @param name 战斗名称字符串
     */
    final void setBattleName(String name) {
        battleField.message = name;
    }

    /**
     * 设置单位名称。
     * 按ID查找单位，并设置其名称。
     *
     * @param unitId 单位ID
     * @param name   名称字符串
     */
    static void setUnitName(byte unitId, String name) {
        Unit unit;
        if ((unit = Unit.findUnit(unitId)) != null) {
            unit.name = name;
        }
    }

    /**
     * 从队伍中移除英雄。
     * 将队伍中ID匹配的英雄移出，缓存到cache2供后续召回，并压缩队伍。
     *
     * @param unitId 要移除的英雄ID
     */
    final void removeUnit2(byte unitId) {
        int e = 0;
        while (e < heroCount) {
            if (generalIds[e] == unitId) {
                // 清除动画引用
                FrameTimer.units[e].anims = null;
                FrameTimer.units[e].anim = null;
                // 缓存以便后续召回
                if (cache2 == null) {
                    cache2 = new Hashtable();
                }
                cache2.put(new Byte(unitId), FrameTimer.units[e]);
                String name = FrameTimer.units[e].name;
                FrameTimer.units[e] = null;
                // -127 marks an empty party slot in generalIds, which is kept parallel to units.
                generalIds[e] = -127;
                heroCount--;
                // 压缩队伍
                int k = e;
                // Compaction moves later members down one slot and stops at the first null.
                for (int z = e + 1; z < heroCount + 1 && FrameTimer.units[z] != null; z++) {
                    FrameTimer.units[k] = FrameTimer.units[z];
                    generalIds[k] = generalIds[z];
                    FrameTimer.units[z] = null;
                    generalIds[z] = -127;
                    k++;
                }
                showMessage(new StringBuffer().append(name).append("离开了队伍!").toString(), (byte) 0, (byte) -1, true, true, true);
            }
            e++;
        }
    }

    /**
     * 显示选项对话框，选择结果存入vars[idx]。
     *
     * @param idx   结果存放的标志索引
     * @param table 选项编号基准(选项编号为table+1起)
     * @param title 标题
     * @param str   选项,#分隔
     */
    final void showDialog(byte idx, byte table, String title, String str) {
        int count = 1;
        Vector parts = new Vector();
        int start = 0;
        int len = str.length();
        // Every '#' starts a new option, and empty segments are kept. Example: "A#B#C" with table
        // 10 gives three options with codes 11, 12, 13.
        for (int z = 0; z < len; z++) {
            if (str.charAt(z) == '#') {
                count++;
                parts.addElement(str.substring(start, z));
                start = z + 1;
            }
        }
        if (count == 1) {
            parts.addElement(str);
        } else {
            parts.addElement(str.substring(start, str.length()));
        }
        String[] items = new String[count];
        byte[] colors = new byte[count];
        for (int z = 0; z < count; z++) {
            items[z] = (String) parts.elementAt(z);
            colors[z] = (byte) (table + 1 + z);
        }
        ChoiceMenu menu = new ChoiceMenu(screenWidth, count, null, items, null, colors, display, null, null);
        menu.setMode((byte) 0, (byte) -1);
        menu.setPosition(ChoiceMenu.offsetX2, ChoiceMenu.offsetY2);
        menu.setSize(ChoiceMenu.panelWidth, menu.getContentHeight());
        String[] headers = new String[colors.length];
        int e = colors.length;
        for (int z = 0; z < e; z++) {
            headers[z] = title;
        }
        // The code of the chosen option is stored as a byte in vars[idx]. Every option shares the
        // same title.
        vars[idx] = ChoiceMenu.runWithPopup(true, menu, headers, display, this);
    }

    /**
     * 设置行动等级。
     * inventory[0]达到阈值时vars[id]=level+2，否则为level+1。
     *
     * @param threshold 触发阈值
     * @param id        标志索引
     * @param level     基础等级
     */
    final void setActionLevel(short threshold, byte id, byte level) {
        // Example: threshold 10, level 3: a counter of 12 stores 5 and a counter of 9 stores 4.
        if (inventory[0] >= threshold) {
            vars[id] = (byte) (level + 2);
        } else {
            vars[id] = (byte) (level + 1);
        }
    }

    /**
     * 结束战斗：显示战斗结束消息，然后重置地图。
     */
    final void endBattle() {
        showMessage("战斗结束", (byte) 0, (byte) -1, true, true, true);
        resetMap();
    }

    /**
     * 移除单位技能。
     * 在队伍中按ID查找单位，mode为-1时移除指定技能。
     */
    final void applyDamage(byte unitId, byte skillId, byte mode) {
        Unit unit = null;
        for (int i = 0; i < heroCount; i++) {
            if (units[i].id == unitId) {
                unit = units[i];
                break;
            }
        }
        if (unit == null) {
            return;
        }
        // Only mode -1 removes the skill; any other mode does nothing.
        if (mode != 1 && mode == -1) {
            unit.removeSkill(skillId);
        }
    }

    /**
     * 生成随机数。
     * vars[slot]=abs(random % bound)+1
     *
     * @param slot  存储结果的标志索引
     * @param bound 最大值
     */
    final void rollRandomValue(byte slot, byte bound) {
        Random random = new Random();
        // The result lies in 1..|bound|. A bound of 0 throws ArithmeticException from the
        // remainder.
        int value = Math.abs(random.nextInt() % (int) bound) + 1;
        vars[slot] = (byte) value;
    }

    /**
     * 显示主菜单。
     */
    public final void showMainMenu() {
        handleCommand((byte) 4);
    }

    /**
     * 显示提示文本。
     */
    public final void showTip(String text) {
        display.showText(text, 40L);
    }

    /**
     * 关闭holeVisible标志并切换到场景1。
     */
    public final void exitBattle() {
        boolean hidden = false;
        MapRenderer.holeVisible = hidden;
        display.setPendingScene((byte) 1);
    }

    /**
     * 推进单位阶段，推进后阶段须小于80。
     */
    public final void advanceUnitSteps(byte unitId, byte steps) {
        Unit unit;
        // Nothing happens unless the stage after advancing stays below 80. A single loop then
        // levels the unit step by step.
        if ((unit = findHeroById(unitId)) != null && unit.stage + steps < 80) {
            int i = 0;
            while (i < steps) {
                // exp is taken from the stage before it is incremented.
                unit.exp = Unit.scaleCost((int) unit.stage);
                unit.stage += 1;
                byte[] stats = buildStats((int) unitId, (int) unit.stage);
                unit.applyStats(stats);
                // The last stats byte is a skill id to learn at this stage, and 0 means none.
                byte last = stats[stats.length - 1];
                if (last != 0) {
                    unit.addSkill(last);
                }
                i++;
            }
        }
    }

    /**
     * 移动单位。
     * 以单位当前位置为起点寻路到目标格，
     * 将每步转换为方向后放入actions队列，由runTurnLoop逐步执行。
     *
     * @param unitId    要移动的单位ID
     * @param targetCol 目标列
     * @param targetRow 目标行
     * @param nextDir   移动结束后的方向
     * @param step      移动步长
     */
    final void moveUnit(byte unitId, byte targetCol, byte targetRow, byte nextDir, byte step) {
        Unit unit;
        if ((unit = Unit.findUnit(unitId)) == null) {
            return;
        }
        Vector path;
        int size = (path = MapRenderer.findPath(unit.col, unit.row, targetCol, targetRow, false)).size();
        int startCol = unit.col;
        int startRow = unit.row;
        // turnPending is set before queuing, and runTurnLoop waits until it clears.
        unit.turnPending = true;
        unit.step = step;
        unit.nextDir = nextDir;
        for (int i = 0; i < size; i++) {
            byte[] cell;
            // Path cells equal to the current position are skipped. Each remaining step is turned
            // into a direction relative to the previous cell.
            if ((cell = (byte[]) path.elementAt(i))[0] != startCol || cell[1] != startRow) {
                int dir = compareDirection((int) (byte) startCol, (int) (byte) startRow, (int) cell[0], (int) cell[1]);
                unit.actions.enqueue(new Byte((byte) dir));
                startCol = cell[0];
                startRow = cell[1];
            }
        }
        if (activeUnits == null) {
            activeUnits = new Vector();
        }
        activeUnits.addElement(unit);
    }

    /**
     * 执行待移动单位的移动。
     * 每帧推进并重绘，直到所有单位移动完毕，然后恢复其默认步长并清空列表。
     */
    final void runTurnLoop() {
        isBusy = true;
        while (true) {
            FrameTimer self = this;
            int e;
            label0:
            {
                // This block sets e to 0 while any registered unit still has a turn pending, and
                // to 1 once none do.
                if (self.activeUnits != null) {
                    e = self.activeUnits.size();
                    int k = 0;
                    while (k < e) {
                        Unit unit;
                        if ((unit = (Unit) self.activeUnits.elementAt(k)).turnPending) {
                            e = 0;
                            break label0;
                        }
                        k++;
                    }
                }
                e = 1;
            }
            if (e != 0) {
                break;
            }
            sleep(17L);
            ((Unit) activeUnits.elementAt(0)).tryStep();
            Unit.updateAll();
            paint(graphics);
            display.renderFrame();
        }
        // Expects moveUnit to have registered at least one unit, because activeUnits is read here
        // without a null check.
        int count = activeUnits.size();
        int k = 0;
        while (k < count) {
            Unit unit;
            (unit = (Unit) activeUnits.elementAt(k)).step = config[4];
            k++;
        }
        activeUnits.removeAllElements();
        activeUnits = null;
        isBusy = false;
    }

    /**
     * 设置单位位置。
     * 按ID查找单位，并移动至指定位置。
     *
     * @param unitId 单位ID
     * @param col    列坐标
     * @param row    行坐标
     */
    static void placeUnit(byte unitId, byte col, byte row) {
        Unit unit;
        if ((unit = Unit.findUnit(unitId)) != null) {
            Unit.moveUnit(unit, col, row);
            unit.updatePixelPos();
        }
    }

    /**
     * 恢复渲染器。
     */
    public final void resumeRendering() {
        // Resume and suspend are both guarded by isSuspended, so repeated calls are no-ops.
        if (!isSuspended) {
            return;
        }
        // The buffer graphics are fetched again on resume so later painting targets the display's
        // current buffer.
        graphics = display.getBufferGraphics();
        GameScreen.showingKeyPrompt = true;
        isSuspended = false;
    }

    /**
     * 暂停渲染器。
     */
    public final void suspendRendering() {
        if (isSuspended) {
            return;
        }
        MidiPlayer.stopSafely();
        isSuspended = true;
    }

    /**
     * 关闭按键提示，config[0]最低位置位时重启MIDI播放。
     */
    public final void disposeResources() {
        GameScreen.showingKeyPrompt = false;
        // Music restarts only when bit 0 of config[0] is set.
        if ((config[0] & 1) != 0) {
            MidiPlayer.restart();
        }
    }

    /**
     * 显示横幅消息。
     * 在屏幕中央展开横条，文字从右滑入，在中央停留后滑出，最后收起横条。
     *
     * @param text 横幅文本
     */
    final void showBanner(String text) {
        int y;
        y = screenHeight - GameScreen.fontHeight >> 1;
        int strPixelWidth = GameScreen.measureString(text);
        int x = screenWidth + strPixelWidth >> 1;
        // Round the start so its distance from screen centre is a multiple of 20, letting the 20-
        // and 5-pixel steps reach the pause position exactly. Example: width 240, text 100 gives
        // 170, rounded to 180, plus 120 is 300; steps of 20 reach 140, then steps of 5 reach 110,
        // the pause position.
        x += 20 - x % 20;
        x += screenWidth >> 1;
        int i = 0;
        boolean flg = true;
        Image barierImage;
        Graphics gn = (barierImage = Image.createImage(screenWidth, GameScreen.fontHeight + 4)).getGraphics();
        GameScreen.drawGradientBar(13016173, 6305809, i, i, barierImage.getWidth(), barierImage.getHeight(), 0, 0, true, gn);
        int sp = 20;
        do {
            battleField.paintAll(graphics);
            graphics.setClip(0, (screenHeight >> 1) - i, screenWidth, i << 1);
            graphics.drawImage(barierImage, 0, screenHeight - barierImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            graphics.drawLine(0, (screenHeight >> 1) - i, screenWidth, (screenHeight >> 1) - i);
            graphics.drawLine(0, (screenHeight >> 1) + i - 1, screenWidth, (screenHeight >> 1) + i - 1);
            // Opening phase: the bar widens by one pixel per frame until half of fontHeight + 4 is
            // exceeded. continue goes to the always-true loop test.
            if (flg && i <= GameScreen.fontHeight + 4 >> 1) {
                i++;
                display.renderFrame();
                sleep(20L);
                continue;
            } else if (x > -strPixelWidth) {
                if (strPixelWidth < screenWidth + 10) {
                    if (x > screenWidth / 3 && x < screenWidth - screenWidth / 3) {
                        if (flg) {
                            sp = 5;
                            // The pause fires only when x equals centre minus 10. The text is then
                            // redrawn at the true centre, held for 500 ms, and the slow phase ends
                            // for good.
                            if (x == (screenWidth >> 1) - 10) {
                                GameScreen.drawShadowText(text, (screenWidth >> 1) - 5, y, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER, graphics);
                                display.renderFrame();
                                sleep(30L);
                                graphics.setClip(0, y - 2, screenWidth, GameScreen.fontHeight + 4);
                                graphics.drawImage(barierImage, 0, screenHeight - barierImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                                graphics.setColor(0xffffff);
                                graphics.drawLine(0, (screenHeight >> 1) - i, screenWidth, (screenHeight >> 1) - i);
                                graphics.drawLine(0, (screenHeight >> 1) + i - 1, screenWidth, (screenHeight >> 1) + i - 1);
                                x = screenWidth >> 1;
                                GameScreen.drawShadowText(text, x, y, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER, graphics);
                                display.renderFrame();
                                sleep(500L);
                                flg = false;
                            }
                        } else {
                            sp = 20;
                        }
                    } else if (x < screenWidth / 3) {
                        sp = 20;
                    }
                    x -= sp;
                }
                GameScreen.drawShadowText(text, x, y, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER, graphics);
            } else if (i > 0) {
                i--;
            } else {
                return;
            }
            display.renderFrame();
            sleep(20L);
        } while (true);
    }

    /**
     * 播放地图横条动画（不设置transitionDone）。
     */
    final void drawMap() {
        battleField.animateBars(graphics, false);
    }

    /**
     * 设置transitionDone后播放地图横条动画。
     */
    final void drawMapFull() {
        MapRenderer.transitionDone = true;
        battleField.animateBars(graphics, true);
    }

    /**
     * 播放场景切换效果。
     * type 0: 全屏左右抖动效果
     * type 1: 全屏黑白反闪效果
     * type 2: 全屏红色反闪效果
     * 其他type按0处理，帧数=count*2。
     *
     * @param type  效果类型(0-2)
     * @param count 重复次数
     */
    final void playTransition(byte type, byte count) {
        if (type < 0 || type > 2) {
            type = 0;
        }
        // Two frames per repeat; the frame parity chooses the shake side or the flash colour.
        byte remaining = (byte) (count << 1);
        while (remaining > 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            switch (type) {
                case 0:
                    MapRenderer.shaking = true;
                    if (remaining % 2 == 0) {
                        MapRenderer.shakeOffset = -2;
                    } else {
                        MapRenderer.shakeOffset = 2;
                    }
                    battleField.paintAll(graphics);
                    break;
                case 1:
                    if (remaining % 2 == 0) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    battleField.paintSprites(graphics);
                    break;
                case 2:
                    if (remaining % 2 == 0) {
                        graphics.setColor(16711680);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    battleField.paintSprites(graphics);
                    break;
            }
            remaining--;
            display.renderFrame();
            sleep(30L);
        }
        // Shaking is turned off afterwards so later paints are drawn unshifted.
        MapRenderer.shaking = false;
        MapRenderer.shakeOffset = 0;
    }

    /**
     * 播放人像横幅动画。
     * 根据entry.type(5/8/11/14)选择人像图和底色，其他类型直接返回。
     * 人像从右侧滑入，经过屏幕中央时停顿，滑出后横条由上下两端向中间收起。
     *
     * @param entry 配置项
     * @param g     绘图对象
     */
    private void playFlashIntro(ConfigEntry entry, Graphics g) {
        boolean running = true;
        SpriteSet.loadSprite("flashface", null, true, (byte) 0);
        Image image;
        int color;
        switch (entry.type) {
            case 5:
                image = SpriteSet.getSet("flashface_0", false).createFrameImage();
                color = 15457280;
                break;
            case 8:
                image = SpriteSet.getSet("flashface_1", false).createFrameImage();
                color = 10134986;
                break;
            case 11:
                image = SpriteSet.getSet("flashface_2", false).createFrameImage();
                color = 8177014;
                break;
            case 14:
                image = SpriteSet.getSet("flashface_3", false).createFrameImage();
                color = 13411060;
                break;
            default:
                // Unrecognised types still release the sprites loaded above before returning.
                SpriteSet.clearAll();
                return;
        }
        int num = 25;
        int xx = screenWidth + image.getWidth() >> 1;
        // Same alignment as the banner: the start minus half the screen width is a multiple of 25,
        // so stepping by 25 lands exactly on the centre. Example: width 240, image 100 gives 170,
        // then 175, then 295; seven steps reach 120. A value already divisible by 25 still gains a
        // full 25.
        xx += num - xx % num;
        xx += screenWidth >> 1;
        int yy = screenHeight >> 2;
        while (running) {
            // The pause happens on the frame after the image is drawn at centre, before it moves
            // on.
            if (xx == screenWidth >> 1) {
                sleep(400L);
            }
            // Precedence makes this (-width) >> 1, so the loop ends once the image centre passes
            // half its width left of the screen.
            if ((xx -= num) < -image.getWidth() >> 1) {
                running = false;
            }
            battleField.dimScreen = true;
            paint(g);
            g.setColor(0);
            g.fillRect(0, yy, screenWidth, image.getHeight());
            g.setColor(color);
            g.fillRect(0, yy, screenWidth, image.getHeight());
            g.drawImage(image, xx, yy, Graphics.TOP | Graphics.HCENTER);
            display.renderFrame();
            sleep(30L);
        }
        int height = 0;
        // The bar closes from the top and bottom by 5 pixels per frame until the bands meet.
        while (height <= image.getHeight() >> 1) {
            g.setColor(color);
            g.fillRect(0, yy, screenWidth, image.getHeight());
            g.setColor(0);
            g.fillRect(0, yy, screenWidth, height);
            g.fillRect(0, yy + image.getHeight() - height, screenWidth, height);
            height = height + 5;
            display.renderFrame();
            sleep(10L);
        }
        // dimScreen is cleared and sprites are released only after both loops finish.
        battleField.dimScreen = false;
        SpriteSet.clearAll();
    }

    /**
     * 滚动摄像机到指定瓦片位置。
     * 将目标瓦片坐标居中到屏幕（受地图边界限制），speed大于0时平滑移动。
     *
     * @param col   目标列
     * @param row   目标行
     * @param speed 滚动速度，0表示瞬间移动
     */
    final void scrollToTile(byte col, byte row, byte speed) {
        // Indices past the map size are ignored; col equal to columns still passes this check.
        if (col > battleField.columns || row > battleField.rows) {
            return;
        }
        int px = col * MapRenderer.tileWidth;
        int py = row * MapRenderer.tileHeight;
        // Offset so that the tile lands in the middle of the screen.
        int left = px - (screenWidth - MapRenderer.tileWidth >> 1);
        int top = py - (screenHeight - MapRenderer.tileHeight >> 1);
        if (left >= 0 && left + screenWidth < battleField.mapWidth && top >= 0 && top + screenHeight < battleField.mapHeight) {
            // Speed 0 skips the animation and jumps straight to the target.
            if (speed > 0) {
                animateCamera(offsetX, offsetY, left, top, speed);
            }
            battleField.renderTiles(left, top);
        } else {
            int targetX;
            if (left < 0) {
                targetX = 0;
            } else if (left + screenWidth >= battleField.mapWidth) {
                targetX = battleField.mapWidth - screenWidth;
            } else {
                targetX = left;
            }
            int targetY;
            if (top < 0) {
                if (battleField.mapHeight < getViewHeight()) {
                    // A map shorter than the view gives a negative offset that centres it.
                    // Example: map 160, view 200 gives -20.
                    targetY = battleField.mapHeight - getViewHeight() >> 1;
                } else {
                    targetY = 0;
                }
            } else if (top + getViewHeight() >= battleField.mapHeight) {
                if (battleField.mapHeight < getViewHeight()) {
                    targetY = battleField.mapHeight - getViewHeight() >> 1;
                } else {
                    targetY = battleField.mapHeight - getViewHeight();
                }
            } else {
                targetY = top;
            }
            if (speed > 0) {
                animateCamera(offsetX, offsetY, targetX, targetY, speed);
            }
            battleField.renderTiles(targetX, targetY);
        }
    }
}
