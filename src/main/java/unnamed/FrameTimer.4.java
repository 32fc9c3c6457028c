package unnamed;

import talradex.GameMIDlet;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 战场场景管理器
 * 管理战场单位行动、各类战斗效果及指令菜单交互
 */
public final class FrameTimer implements WidgetListener, Runnable, CanvasListener {
    private String currencyName = "huangjin";
    private boolean autoReturn = false;
    GameScreen display;
    private GameMIDlet midlet;
    private MapRenderer battleField = null;
    private static byte pendingAction = 0;
    static int screenWidth;
    static int screenHeight;
    int offsetX, offsetY;
    private Overlay overlay = null;
    private EffectManager effectManager;
    private Graphics graphics = null;
    static LootItem[] units;
    byte unitCount = 1;
    byte[] hotbar = new byte[128];
    /**
     * Layout: [0] is the entry count, followed by three bytes per entry. The first byte of each
     * entry is a unit tag, and the second is a counter raised when a team-2 unit with that tag
     * dies.
     */
    byte[] itemSlots = new byte[64];
    /**
     * Layout: [0] is the entry count, followed by tag/value pairs. A value is set from
     * soldierScores when a team-2 unit with that tag dies.
     */
    byte[] conditions = new byte[64];
    int[] inventory = new int[128];
    static String[] labels = {"无", "无", "无"};
    private boolean showHint;
    private int pendingState;
    private boolean waiting;
    private Unit activeUnit;
    private String emptyText = "";
    byte stateCode, stateDelay;
    SpriteSet activeSprite;
    private long lastTime;
    private long elapsed;
    private byte battleLevel;
    /**
     * selectTargets sizes its enemy array from this count, so it must equal the number of team-2
     * units in Unit.units.
     */
    int enemyCount;
    byte[] mapData;
    /**
     * selectTargets and runEffect size their arrays from this count, so it must not fall below the
     * number of units entries outside phase 60.
     */
    private int playerCount;
    private boolean hasBoss;
    /**
     * One count per units entry, raised each time the action menu opens for that unit's id.
     */
    int[] soldierScores;
    private SpriteSet effect;
    /**
     * Each row is a {col, row} pair. Rows 0–2 and rows 3–5 are the two ranges findRole cycles
     * through.
     */
    byte[][] formationSlots;

    /**
     * The menu gets one extra row only when a title is given.
     */
    private void showListMenu(byte[] menuIds, String title) {
        String[] strArray = labelsFor(menuIds);
        ChoiceMenu menu;
        (menu = new ChoiceMenu(ChoiceMenu.panelWidth, strArray.length + (title != null ? 1 : 0), title, strArray, null, menuIds, display, this, null)).setDirection((byte) 0, (byte) 1);
        this.handleCommand(menu.runSelection(true, menu, display));
    }

    /**
     * Ids 8–10 map to the three labels. The selection goes to handleCommand without the -1 check
     * that runSystemMenu makes.
     */
    final void showItemMenu() {
        String[] strArray = new String[]{labels[0], labels[1], labels[2]};
        byte[] menuIds = new byte[]{8, 9, 10};
        ChoiceMenu menu;
        (menu = new ChoiceMenu(ChoiceMenu.panelWidth, strArray.length + 1, menuLabels[4], strArray, null, menuIds, display, this, this.effectManager)).setListener(this);
        menu.setDirection((byte) 0, (byte) 1);
        this.handleCommand(menu.runSelection(true, menu, display));
    }

    /**
     * A b above 0 preselects that row. A result of -1 skips handleCommand and is returned as is.
     */
    final byte runSystemMenu(byte b) {
        // The third label depends on the music state: entry 14 when music is enabled, 15 when it
        // is not.
        String[] strArray = new String[]{"游戏存档", "游戏加载", menuLabels[isMusicEnabled() ? 14 : 15]};
        byte[] menuIds = new byte[]{0, 1, 2};
        ChoiceMenu menu = new ChoiceMenu(ChoiceMenu.panelWidth, strArray.length + 1, "系统", strArray, null, menuIds, display, this, this.effectManager);
        if (b > 0) {
            menu.setSelected(b);
        }
        menu.setListener(this);
        menu.setDirection((byte) 0, (byte) 1);
        byte b2;
        if ((b2 = menu.runSelection(true, menu, display)) != -1) {
            this.handleCommand(b2);
        }
        return b2;
    }

    /**
     * Ids 11–13 map to the three labels, and the selection is forwarded unchecked.
     */
    final void showSkillMenu() {
        String[] strArray = new String[]{labels[0], labels[1], labels[2]};
        byte[] menuIds = new byte[]{11, 12, 13};
        ChoiceMenu menu;
        (menu = new ChoiceMenu(ChoiceMenu.panelWidth, strArray.length + 1, menuLabels[5], strArray, null, menuIds, display, this, this.effectManager)).setListener(this);
        menu.setDirection((byte) 0, (byte) 1);
        this.handleCommand(menu.runSelection(true, menu, display));
    }

    /**
     * showHint is true only while this menu runs. Each opening adds one to soldierScores for every
     * units entry with the active unit's id.
     */
    private void showActionMenu() {
        this.showHint = true;
        for (int i = 0; i < this.unitCount; i++) {
            if (units[i].id == this.activeUnit.id) {
                this.soldierScores[i]++;
            }
        }
        boolean showAttack = this.hasBoss;
        byte[] menuIds = new byte[]{26, 28, 27, 31, 30};
        String[] strArray = this.labelsFor(menuIds);
        WarMenu warMenu = new WarMenu(null, strArray, menuIds, display, this);
        // autoReturn changes the direction only when battleLevel is not 1.
        if (this.battleLevel != 1) {
            if (this.autoReturn) {
                warMenu.setDirection((byte) 0, (byte) 2);
            } else {
                warMenu.setDirection((byte) 0, (byte) -1);
            }
        } else {
            warMenu.setDirection((byte) 0, (byte) -1);
        }
        this.handleCommand(WarMenu.runMenu(warMenu, display));
        this.showHint = false;
    }

    /**
     * Returns 0 when nothing matches, the same value as a match at index 0. Null entries are
     * skipped.
     */
    static byte indexOfUnit(byte unitId) {
        for (int len = units.length, idx = (byte) 0; idx < len; idx++) {
            if (units[idx] != null && units[idx].id == unitId) {
                return (byte) idx;
            }
        }
        return 0;
    }

    /**
     * Escape is possible only when hasBoss is set. The turn is spent either way, because the
     * cooldown is reset and activeUnit is cleared before the roll is judged.
     */
    private void tryEscape() {
        if (!this.hasBoss) {
            this.activeUnit.resetCooldown();
            this.activeUnit = null;
            this.showMessage2("该战斗不允许逃跑！");
            return;
        }
        // Takes the highest hasMessage among team-2 units. Starting at 0 means negative values
        // never lower the chance.
        short enemySpeed = 0;
        Enumeration enumeration = Unit.units.elements();
        while (enumeration.hasMoreElements()) {
            Unit unit;
            if ((unit = (Unit) enumeration.nextElement()).team == 2) {
                enemySpeed = enemySpeed < unit.hasMessage ? unit.hasMessage : enemySpeed;
            }
        }
        // Example: regen 10 and top enemy value 20 give escape 25. Rolls 0..25 succeed, a 26%
        // chance. An escape below 0 never succeeds, and 99 or more always does.
        int escape = 35 + this.activeUnit.getRegen() - enemySpeed;
        // The remainder lies in -99..99, so the absolute value gives 0..99.
        int roll = Math.abs(Unit.rng.nextInt() % 100);
        this.activeUnit.resetCooldown();
        this.activeUnit = null;
        if (roll > escape) {
            this.showMessage2("逃跑失败！");
            return;
        }
        this.showMessage2("逃跑成功！");
        // Units in phase 60, which targeting elsewhere skips, are set back to phase 0 with hp
        // raised by one before the map resets.
        for (int i = 0; i < this.unitCount; i++) {
            if (units[i].phase == 60) {
                units[i].hp++;
                units[i].phase = 0;
            }
        }
        this.resetMap();
    }

    /**
     * Lets the player pick a unit from formation slots minRow..maxRow inclusive. Key 1 steps
     * forward, key 2 steps back, 16 or 25 confirms and 64 cancels with null. The confirmed unit
     * keeps showBar on. The cursor sprite is loaded once and cached in effect.
     */
    private Unit findRole(int minRow, int maxRow) {
        this.display.setButtonIndices((byte) 0, (byte) 1);
        this.pendingState = minRow;
        int step = 1;
        this.waiting = false;
        if (this.effect == null) {
            SpriteSet.loadSprite("cursor", null, false, (byte) 0);
            this.effect = SpriteSet.getSet("cursor", true);
            SpriteSet.clearAll();
        }
        while (true) {
            Unit selectedUnit;
            // Empty slots and arrow keys both fall through to the step below, so empty slots are
            // skipped. At least one occupied slot must exist in the range, or the loop keeps
            // stepping without pausing.
            if ((selectedUnit = Unit.getUnitAt(this.formationSlots[this.pendingState][0], this.formationSlots[this.pendingState][1])) != null) {
                selectedUnit.showBar = true;
                int keyState = GameScreen.getKeyState();
                GameScreen.resetKeyState();
                if (keyState == 1) {
                    step = 1;
                } else if (keyState == 2) {
                    step = -1;
                } else if (keyState == 16 || keyState == 25) {
                    this.display.resetButtonIndices();
                    return selectedUnit;
                } else if (keyState == 64) {
                    selectedUnit.showBar = false;
                    this.display.resetButtonIndices();
                    return null;
                } else {
                    Unit.updateAll();
                    this.paint(this.graphics);
                    // Screen position: the unit's pixel position minus the scroll offset, moved
                    // left by half a tile.
                    int cursorX = selectedUnit.pixelX - this.offsetX - MapRenderer.halfTileWidth;
                    int cursorY = selectedUnit.pixelY - this.offsetY;
                    this.effect.paint(cursorX, cursorY, this.graphics);
                    this.effect.nextIndex();
                    this.graphics.setClip(0, 0, screenWidth, getViewHeight());
                    GameScreen.drawShadowText(selectedUnit.name, 8, (WarMenu.topMargin - GameScreen.fontHeight) >> 1, 16777215, 0, 20, this.graphics);
                    this.display.renderFrame();
                    this.sleep(50L);
                    continue;
                }
            }
            // 按当前方向循环移动到下一个队形位置
            this.pendingState += step;
            if (this.pendingState > maxRow) {
                this.pendingState = minRow;
            } else if (this.pendingState < minRow) {
                this.pendingState = maxRow;
            }
            // The old unit's bar is cleared only after the cursor has moved past it.
            if (selectedUnit != null) {
                selectedUnit.showBar = false;
            }
        }
    }

    /**
     * Rank-0 skills act on slots 0–2. At level 0 the player picks the target. At levels 1 and 2
     * the first occupied slot becomes the anchor, and selectTargets widens it. Other ranks go
     * through runEffect, and level 0 picks from slots 3–5. Cancelling leaves activeUnit set and mp
     * unchanged, so the unit can choose again.
     */
    private void performAction(byte skillId) {
        ConfigEntry skill;
        if ((skill = ConfigEntry.find(skillId)) == null) {
            return;
        }
        this.emptyText = skill.name;
        Unit target = null;
        if (skill.rank == 0 && skill.level == 0) {
            target = this.findRole(0, 2);
        } else if (skill.rank == 0 && (skill.level == 1 || skill.level == 2)) {
            // If slots 0–2 are all empty, target stays null and the skill does nothing.
            for (int i = 0; i <= 2; i++) {
                if ((target = Unit.getUnitAt(this.formationSlots[i][0], this.formationSlots[i][1])) != null) {
                    break;
                }
            }
        } else {
            if (skill.level == 0) {
                if ((target = this.findRole(3, 5)) != null) {
                    this.runEffect(target, skill);
                    this.activeUnit.resetCooldown();
                    this.activeUnit.mp -= skill.price;
                    this.activeUnit.updateStatText();
                    this.activeUnit = null;
                    this.emptyText = "";
                    Unit.updateAll();
                    this.paint(this.graphics);
                    this.display.renderFrame();
                    this.sleep(10L);
                }
                return;
            }
            this.runEffect(null, skill);
            this.activeUnit.resetCooldown();
            this.activeUnit.mp -= skill.price;
            this.activeUnit.updateStatText();
            this.activeUnit = null;
            this.emptyText = "";
            Unit.updateAll();
            this.paint(this.graphics);
            this.display.renderFrame();
            this.sleep(10L);
            return;
        }
        if (target != null) {
            // mp is charged before the move here. On the runEffect paths it is charged after the
            // effect.
            this.activeUnit.mp -= skill.price;
            this.runMove(target, skill);
        }
        this.emptyText = "";
    }

    /**
     * The condition reduces to isPlayerAction && rank != 1. In that case an area skill (level 1 or
     * 2) takes every team-2 unit. Otherwise it takes every units entry outside phase 60. All other
     * levels hit the given unit alone. Unused array slots stay null.
     */
    private Unit[] selectTargets(Unit unit, ConfigEntry skill, boolean isPlayerAction) {
        Unit[] targets;
        if (skill.level == 1 || skill.level == 2) {
            if (isPlayerAction && (!isPlayerAction || skill.rank != 1)) {
                targets = new Unit[this.enemyCount];
                int idx = 0;
                Enumeration enumeration = Unit.units.elements();
                while (enumeration.hasMoreElements()) {
                    Unit target;
                    if ((target = (Unit) enumeration.nextElement()).team == 2) {
                        targets[idx++] = target;
                    }
                }
            } else {
                targets = new Unit[this.playerCount];
                int idx = 0;
                for (int i = 0; i < this.unitCount; i++) {
                    if (units[i].phase != 60) {
                        targets[idx++] = units[i];
                    }
                }
            }
        } else {
            targets = new Unit[]{unit};
        }
        return targets;
    }

    /**
     * A unit counts as busy if showText or showFail is set, or its phase is neither 0 nor 60. Null
     * entries are ignored, and an empty array counts as idle.
     */
    private static boolean allIdle(Unit[] units) {
        for (int len = units.length, i = 0; i < len; i++) {
            if (units[i] != null && (units[i].showText || ((units[i].phase != 0 && units[i].phase != 60) || units[i].showFail))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Support skill on the unit's own side. Level 0 affects the chosen unit, and other levels
     * affect every units entry outside phase 60.
     */
    private void runEffect(Unit unit, ConfigEntry skill) {
        Unit[] targets;
        if (skill.level == 0) {
            targets = new Unit[]{unit};
        } else {
            targets = new Unit[this.playerCount];
            int idx = 0;
            for (int i = 0; i < this.unitCount; i++) {
                if (units[i].phase != 60) {
                    targets[idx++] = units[i];
                }
            }
            // The intro plays only for group effects.
            this.playFlashIntro(skill, this.graphics);
        }
        if (skill.effectFlag == 1) {
            this.battleField.dimScreen = true;
        }
        this.activeUnit.chooseAnim(skill.sizeCode);
        // The effect animation waits until the actor leaves phase 30.
        while (this.activeUnit.phase == 30) {
            Unit.updateAll();
            this.paint(this.graphics);
            this.display.renderFrame();
            this.sleep(20L);
        }
        skill.load();
        if (skill.anim != null) {
            while (skill.anim.currentIndex < skill.anim.count) {
                this.paint(this.graphics);
                int cloudX;
                int cloudY;
                // A level-1 effect is drawn once at slot 3's position. Other levels draw it at
                // every target.
                if (skill.level == 1) {
                    cloudX = this.formationSlots[3][0] * MapRenderer.tileWidth + MapRenderer.halfTileWidth + MapRenderer.halfTileWidth;
                    cloudY = this.formationSlots[3][1] * MapRenderer.tileHeight + MapRenderer.tileHeight;
                    skill.anim.paint(cloudX, cloudY, this.graphics);
                } else {
                    for (int len = targets.length, i = 0; i < len; i++) {
                        if (targets[i] != null) {
                            cloudX = targets[i].pixelX + MapRenderer.halfTileWidth + MapRenderer.halfTileWidth;
                            cloudY = targets[i].pixelY + MapRenderer.tileHeight;
                            skill.anim.paint(cloudX, cloudY, this.graphics);
                        }
                    }
                }
                skill.tick();
                this.display.renderFrame();
                this.sleep(20L);
            }
            skill.unload();
        }
        for (int len = targets.length, i = 0; i < len; i++) {
            // Phase-60 targets are skipped even when chosen directly.
            if (targets[i] != null && targets[i].phase != 60) {
                // A nonzero kind replaces the target's buff. Kind 0 heals by cost and shows the
                // amount that heal returns.
                if (skill.kind != 0) {
                    targets[i].buff = skill;
                    targets[i].updateEffect();
                } else {
                    int healAmount = targets[i].heal(skill.cost);
                    targets[i].showNumber(healAmount, true);
                }
                targets[i].updateStatText();
            }
        }
        this.battleField.dimScreen = false;
        this.activeUnit.updateStatText();
    }

    /**
     * Order: move the actor, animate, apply hits, remove dead enemies, then put the actor back on
     * origCol/origRow. The origin is saved first because moveUnit overwrites it.
     */
    private void runMove(Unit target, ConfigEntry skill) {
        this.playFlashIntro(skill, this.graphics);
        this.stateCode = 0;
        int origCol = this.activeUnit.col;
        int origRow = this.activeUnit.row;
        Unit[] targets = this.selectTargets(target, skill, this.activeUnit instanceof LootItem);
        if (skill.sizeCode == 1) {
            // 近身攻击：移动到目标身旁
            if (this.activeUnit instanceof LootItem) {
                Unit.moveUnit(this.activeUnit, target.col + 1, target.row);
                this.activeUnit.updatePixelPos();
                this.activeUnit.pixelX += MapRenderer.tileWidth + (MapRenderer.tileWidth >> 1);
            } else {
                Unit.moveUnit(this.activeUnit, target.col - 1, target.row);
                this.activeUnit.updatePixelPos();
                this.activeUnit.pixelX -= MapRenderer.tileWidth + (MapRenderer.tileWidth >> 1);
            }
        } else if (skill.sizeCode == 0 && skill.level == 0 && this.activeUnit instanceof LootItem) {
            // The actor's home cell is marked not alive while it acts. Line 657 sets it back to
            // alive on every path.
            Unit.grid[origRow][origCol].alive = false;
        }
        if (skill.type == 13) {
            Unit.grid[origRow][origCol].alive = false;
        }
        this.activeUnit.resetCooldown();
        int arrivedFlag = 0;
        int sprLoaded = 0;
        int effectX = 0;
        int effectY = 0;
        // An effect sprite is loaded for typeFlag 1, or for rank-0 typeFlag-0 skills of nonzero
        // kind. sprLoaded records whether skill.anim may be driven below.
        if (skill.typeFlag == 1 || skill.kind != 0 && skill.rank == 0 && skill.typeFlag == 0) {
            // loadFlags must be set before load().
            skill.loadFlags = this.activeUnit.bonusLevel;
            skill.load();
            sprLoaded = 1;
            if (this.activeUnit instanceof LootItem) {
                int yOffset = 0;
                // On the player side, effects of positive kind are raised by half a tile.
                if (skill.kind > 0) {
                    yOffset = -MapRenderer.halfTileWidth;
                }
                if (skill.level == 1) {
                    // Screen coordinates, with the offset subtracted. Player-side area effects
                    // anchor one tile right of slot 0, and enemy ones anchor one column left of
                    // slot 3.
                    effectX = this.formationSlots[0][0] * MapRenderer.tileWidth + MapRenderer.halfTileWidth - this.offsetX + MapRenderer.tileWidth;
                    effectY = this.formationSlots[0][1] * MapRenderer.tileHeight + MapRenderer.tileHeight - this.offsetY + yOffset;
                } else if (skill.level == 0) {
                    effectX = target.pixelX - this.offsetX + MapRenderer.tileWidth + MapRenderer.tileWidth + MapRenderer.tileWidth;
                    effectY = target.pixelY - this.offsetY + MapRenderer.tileHeight + yOffset;
                    target.setFlash(effectX, effectY);
                    // activeSprite hands the sprite to the flash drawing. Level 1 is instead
                    // painted directly in the loops.
                    this.activeSprite = skill.anim;
                } else if (skill.level == 2) {
                    int x;
                    int y;
                    for (int len = targets.length, i = 0; i < len; i++) {
                        if (targets[i] != null) {
                            x = targets[i].pixelX - this.offsetX + MapRenderer.tileWidth + MapRenderer.halfTileWidth + MapRenderer.tileWidth;
                            y = targets[i].pixelY - this.offsetY + MapRenderer.tileHeight + yOffset;
                            targets[i].setFlash(x, y);
                        }
                    }
                    this.activeSprite = skill.anim;
                }
            } else if (skill.level == 1) {
                effectX = (this.formationSlots[3][0] - 1) * MapRenderer.tileWidth + MapRenderer.halfTileWidth - this.offsetX;
                effectY = this.formationSlots[3][1] * MapRenderer.tileHeight + MapRenderer.tileHeight - this.offsetY;
            } else if (skill.level == 0) {
                effectX = target.pixelX - this.offsetX + MapRenderer.tileWidth;
                effectY = target.pixelY - this.offsetY + MapRenderer.tileHeight;
                target.setFlash(effectX, effectY);
                this.activeSprite = skill.anim;
            } else if (skill.level == 2) {
                int x;
                int y;
                for (int len = targets.length, i = 0; i < len; i++) {
                    if (targets[i] != null) {
                        x = targets[i].pixelX - this.offsetX + MapRenderer.tileWidth + MapRenderer.halfTileWidth;
                        y = targets[i].pixelY - this.offsetY + MapRenderer.tileHeight;
                        targets[i].setFlash(x, y);
                    }
                }
                this.activeSprite = skill.anim;
            }
        }
        switch (skill.type) {
            case 1:
                this.activeUnit.chooseAnim((byte) 5);
                break;
            default:
                this.activeUnit.chooseAnim((byte) 2);
                break;
        }
        // This reduces to effectFlag == 1.
        if (skill.effectFlag != 2 && skill.effectFlag != 3 && skill.effectFlag == 1) {
            this.battleField.dimScreen = true;
        }
        Vector vector = new Vector();
        // Holds the last frame index that applied hits, so a frame lasting several ticks hits only
        // once. Because it starts at 0, a flagged frame 0 does not fire before another frame has
        // hit.
        byte hpChecked = 0;
        // Plain attack. sprLoaded is always 0 in this branch, so hits follow the actor's own
        // animation frames flagged 1 in loopFlags during phase 30.
        if (skill.typeFlag == 0 && skill.kind == 0) {
            while (true) {
                this.lastTime = System.currentTimeMillis();
                Unit.updateAll();
                this.paint(this.graphics);
                this.display.renderFrame();
                if (sprLoaded == 0 && hpChecked != this.activeUnit.anim.currentIndex && this.activeUnit.phase == 30 && this.activeUnit.anim.loopFlags[this.activeUnit.anim.currentIndex] == 1) {
                    for (int len = targets.length, i = 0; i < len; i++) {
                        if (targets[i] != null) {
                            this.attackUnit(targets[i], skill);
                            targets[i].showBar = true;
                            targets[i].updateStatText();
                        }
                    }
                    hpChecked = this.activeUnit.anim.currentIndex;
                } else if (this.activeUnit.phase != 30 && allIdle(targets)) {
                    boolean nullHP = false;
                    for (int len = targets.length, i = 0; i < len; i++) {
                        if (targets[i].ghostW > targets[i].barW) {
                            nullHP = true;
                        }
                    }
                    if (!nullHP) {
                        for (int i = 0; i < targets.length; i++) {
                            if (targets[i] != null) {
                                targets[i].showBar = false;
                            }
                        }
                        break;
                    }
                }
                // Paces frames to about 20 ms. For example, 7 ms of work leads to a 13 ms sleep.
                this.elapsed = System.currentTimeMillis() - this.lastTime;
                if (this.elapsed < 20L) {
                    this.sleep(20L - this.elapsed);
                }
            }
        } else if (skill.typeFlag == 0 && skill.kind != 0) {
            while (true) {
                this.lastTime = System.currentTimeMillis();
                Unit.updateAll();
                this.paint(this.graphics);
                if (sprLoaded == 0 || skill.anim.currentIndex >= skill.anim.count) {
                    break;
                }
                if (skill.level == 1) {
                    skill.anim.paint(effectX, effectY, this.graphics);
                    skill.tick();
                } else {
                    skill.tick();
                    if (skill.anim.currentIndex == skill.anim.count) {
                        this.activeSprite = null;
                    }
                }
                this.display.renderFrame();
                this.elapsed = System.currentTimeMillis() - this.lastTime;
                if (this.elapsed < 20L) {
                    this.sleep(20L - this.elapsed);
                }
            }
            for (int len = targets.length, i = 0; i < len; i++) {
                if (targets[i] != null) {
                    targets[i].buff = skill;
                    targets[i].updateEffect();
                }
            }
        } else {
            this.activeUnit.updateStatText();
            while (true) {
                // For types 3, 7, 8 and 11, target flashing is off while painting during the
                // actor's phase 30 and back on after each frame. Hits wait until that phase ends.
                if (this.activeUnit.phase == 30 && (skill.type == 3 || skill.type == 7 || skill.type == 8 || skill.type == 11)) {
                    for (int len = targets.length, i = 0; i < len; i++) {
                        targets[i].flashing = false;
                    }
                    this.paint(this.graphics);
                    Unit.updateAll();
                    this.display.renderFrame();
                    this.sleep(10L);
                    for (int len = targets.length, i = 0; i < len; i++) {
                        targets[i].flashing = true;
                    }
                    continue;
                }
                this.lastTime = System.currentTimeMillis();
                if (arrivedFlag == 0 && (sprLoaded != 0 && skill.anim.loopFlags[skill.anim.currentIndex] == 1 && hpChecked != skill.anim.currentIndex || sprLoaded == 0)) {
                    for (int len = targets.length, i = 0; i < len; i++) {
                        if (targets[i] != null) {
                            this.attackUnit(targets[i], skill);
                            targets[i].updateStatText();
                            targets[i].showBar = true;
                        }
                    }
                    // The screen flash state is set with stateDelay 5.
                    if (skill.effectFlag == 3) {
                        this.battleField.flashRed = true;
                        this.stateCode = 3;
                        this.stateDelay = 5;
                    } else if (skill.effectFlag == 2) {
                        this.battleField.blinking = true;
                        this.stateCode = 2;
                        this.stateDelay = 5;
                    }
                    hpChecked = skill.anim.currentIndex;
                }
                this.paint(this.graphics);
                if (sprLoaded != 0 && skill.anim.currentIndex < skill.anim.count) {
                    if (skill.level == 1) {
                        skill.anim.paint(effectX, effectY, this.graphics);
                        skill.tick();
                        // Reaching the last frame sets arrivedFlag, which stops further hits.
                        if (skill.anim.currentIndex == skill.anim.count) {
                            arrivedFlag = 1;
                        }
                    } else {
                        skill.tick();
                        if (skill.anim.currentIndex == skill.anim.count) {
                            this.activeSprite = null;
                            arrivedFlag = 1;
                        }
                    }
                } else if (allIdle(targets)) {
                    // flashRed and flashWhite are cleared here, but blinking is not.
                    this.battleField.flashRed = false;
                    this.battleField.flashWhite = false;
                    boolean nullHP = false;
                    for (int len = targets.length, i = 0; i < len; i++) {
                        if (targets[i].ghostW > targets[i].barW) {
                            System.out.println("hp");
                            nullHP = true;
                        }
                    }
                    if (!nullHP) {
                        for (int i = 0; i < targets.length; i++) {
                            if (targets[i] != null) {
                                targets[i].showBar = false;
                            }
                        }
                        break;
                    }
                }
                Unit.updateAll();
                this.display.renderFrame();
                // effectFlag 3 frames use a fixed 10 ms sleep instead of the 20 ms pacing.
                if (skill.effectFlag == 3) {
                    this.sleep(10L);
                    continue;
                }
                this.elapsed = System.currentTimeMillis() - this.lastTime;
                if (this.elapsed < 20L) {
                    this.sleep(20L - this.elapsed);
                }
            }
        }
        // Dead targets have hp clamped to 0 and update the counters that selectTargets relies on.
        for (int len = targets.length, i = 0; i < len; i++) {
            if (targets[i] != null && targets[i].hp <= 0) {
                targets[i].hp = 0;
                if (targets[i].team == 2) {
                    int len2;
                    // Example: itemSlots[0] = 2 gives len2 = 6, so j checks indexes 1 and 4. Only
                    // the first match counts, and its counter stops at 126.
                    if (this.itemSlots[0] > 0) {
                        len2 = (this.itemSlots[0] << 1) + this.itemSlots[0];
                        for (int j = 1; j < len2; j++) {
                            if (j % 3 == 1 && this.itemSlots[j] == targets[i].tag) {
                                if (this.itemSlots[j + 1] < 126) {
                                    ++this.itemSlots[j + 1];
                                }
                                break;
                            }
                        }
                    }
                    // Example: conditions[0] = 3 gives len2 = 6, so j checks 1, 3 and 5. The value
                    // becomes the highest soldierScores entry, at least 1, unless it is already
                    // 126 or more.
                    if (this.conditions[0] > 0) {
                        len2 = this.conditions[0] << 1;
                        for (int j = 1; j < len2; j++) {
                            if (j % 2 == 1 && this.conditions[j] == targets[i].tag) {
                                if (this.conditions[j + 1] < 126) {
                                    int maxScore = 1;
                                    for (int k = 0; k < this.unitCount; k++) {
                                        if (maxScore <= this.soldierScores[k]) {
                                            maxScore = this.soldierScores[k];
                                        }
                                    }
                                    this.conditions[j + 1] = (byte) maxScore;
                                }
                                break;
                            }
                        }
                    }
                    // Dead enemies are collected and removed after the loop, since the targets
                    // still need their state here.
                    vector.addElement(targets[i]);
                    this.enemyCount--;
                } else {
                    this.playerCount--;
                }
            }
        }
        this.battleField.dimScreen = false;
        int deadCount;
        if ((deadCount = vector.size()) > 0) {
            for (int i = 0; i < deadCount; i++) {
                Unit.removeUnit((Unit) vector.elementAt(i));
                // formationSlots needs at least mapData.length rows. The slots are rescanned after
                // each removal.
                this.clearEmptySlots(0, this.mapData.length);
            }
            vector.removeAllElements();
        }
        skill.unload();
        Unit.moveUnit(this.activeUnit, origCol, origRow);
        this.activeUnit.updatePixelPos();
        this.activeUnit.updateStatText();
        this.activeUnit = null;
        Unit.grid[origRow][origCol].alive = true;
    }

    /**
     * 遍历队形位置，将已无单位的格子槽位清空（置为 -1）
     * @param base   未使用
     * @param count  遍历的槽位数量
     */
    private void clearEmptySlots(int base, int count) {
        // Occupied slots are left as they are, and a slot set to -1 is never restored here.
        for (int i = 0; i < count; ++i) {
            Unit unit;
            if ((unit = Unit.getUnitAt(formationSlots[i][0], formationSlots[i][1])) == null) {
                mapData[i] = -1;
            }
        }
    }

}
