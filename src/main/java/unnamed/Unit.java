/*
 * Keeps the actors that stand on a tile map: their stats, skills and saved state, their direction
 * and action animations, and the shared registry that places them on the map. setGame and setLevel
 * fill the static context. After that, addUnit, moveUnit and removeUnit keep three structures in
 * step: the units table keyed by cached Byte ids, the unitIds list whose slot 0 holds the count,
 * and the grid of per-cell chains linked through next. Each tick, updateAll advances every
 * registered unit through a numeric state machine (walking, action, hit, idle, special), and
 * updateTimers fills action timers and applies poison. paint draws a cell's chain with its effect
 * overlays, floating numbers and health bars. Subclasses supply readSpecific, which the stream
 * constructor calls before any animation is loaded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Unit
 { private byte specialRepeats;
   /**
    * Set when a state-80 play ends and cleared by setDir; while it is true a waiting unit does not
    * step idle frames in updateAll.
    */
   private boolean specialDone;
   private SpriteSet specialAnim;
   /**
    * Offsets (x, y) for a floating damage number at each stage; paint draws an active slot at
    * floatOffsets[dmgStage[i]] and advances the stage by one per paint, so stage 0 only marks a
    * free slot.
    */
   private static byte[][] floatOffsets = { { 0, 30 }, { 1, 33 }, { 3, 39 }, { 6, 46 }, { 8, 42 }, { 8, 35 }, { 9, 29 }, { 10, 23 }, { 13, 15 }, { 16, 11 }, { 17, 21 }, { 19, 27 }, { 20, 31 }, { 23, 21 }, { 24, 13 }, { 25, 17 }, { 28, 13 } };
   /**
    * Clamped to 1..5000 by restoreMana and written by save.
    */
   private short mana;
   /**
    * Remaining effect time in milliseconds; updateTimers takes 1000 off for each elapsed second
    * while buffAnim is set, paint clears the effect once it is at or below 0, and updateEffect
    * reloads it from config.intervalMs.
    */
   private long effectTime = 20000L;
   /**
    * Pixels moved per step and per view scroll, read from FrameTimer.config when the unit is
    * built.
    */
   int stepSize = FrameTimer.config[4];
   /**
    * id to Unit, keyed by the shared Byte objects in FrameTimer.byteCache; setLevel creates it and
    * clearAll drops it.
    */
   static Hashtable units = null;
   private static byte maxSlots = 40;
   /**
    * Slot 0 holds the unit count as a Byte, and slots 1..count hold the ids in the order updateAll
    * and updateTimers visit them; with 40 slots at most 39 units fit.
    */
   static Byte[] unitIds = new Byte[40];
   private static FrameTimer game = null;
   /**
    * The level's tile table; a negative entry blocks movement in canMove.
    */
   static byte[][] blocked;
   static int mapWidth;
   static int mapHeight;
   /**
    * Head unit of each cell, indexed [row][col]; further units on the same cell hang off the head
    * through next.
    */
   static Unit[][] grid = null;
   private static MapRenderer level = null;
   String name;
   /**
    * col and row are the current tile, homeCol and homeRow anchor random wandering, and moveOffset
    * counts pixels walked into the current step.
    */
   int id, col, homeCol, row, homeRow, moveOffset;
   /**
    * State code read by updateAll: 0 ready, 10 walking, 30 action animation then 40, 50 hit
    * animation, 60 dead, 70 one idle play, 80 special play; updateTimers sets 20 when the action
    * timer is full.
    */
   byte state;
   /**
    * 0 up, 1 down, 2 left, 3 right, as used by handleMove and canMove; paint resets values above 3
    * to 0 once their animation ends.
    */
   int dir;
   byte team;
   /**
    * Next unit in the same grid cell; null ends the chain.
    */
   Unit next = null;
   /**
    * Queued moves as Byte values; a -1 entry is a pause whose length in ticks is the entry after
    * it.
    */
   Queue moveQueue = null;
   /**
    * slackX changes on up/down moves and slackY on left/right moves, holding the pixels the view
    * could not scroll.
    */
   int tileH, tileW, slackY, slackX;
   SpriteSet[] anims = null;
   SpriteSet anim = null;
   /**
    * kind selects the sprite resources ("r" + kind and similar); -1 skips animation loading and -2
    * loads no direction sets. sideType -2 changes passability in canMove and chain painting in
    * paint.
    */
   byte kind, sideType;
   /**
    * Team 1 units plan and follow moves in updateAll only while this is true.
    */
   boolean aware = true;
   /**
    * applyStats does nothing once stage is above 80.
    */
   byte tier, stage;
   short maxHp, hp, maxMp, mp;
   short atk, def, maxSpeed;
   short range, agility;
   private short vitality;
   short regen;
   private short wisdom;
   int exp;
   /**
    * Ten skill ids with 0 as an empty slot, filled from the front; load allocates it.
    */
   public byte[] skills;
   /**
    * Levels parallel to skills by slot index; removeSkill shifts skills but not these levels.
    */
   byte[] skillLevels = new byte[10];
   /**
    * Matched against the records in game.itemSlots and game.conditions when a non-team-0 unit dies
    * of poison.
    */
   byte tag;
   /**
    * Optional second blocking layer; when it is null, canMove skips every wall check.
    */
   static byte[][] wall;
   private SpriteSet aura = null;
   private SpriteSet buffAnim = null;
   private SpriteSet halo = null;
   /**
    * Start time shared by buffAnim countdown and aura frame stepping, so setAura and updateEffect
    * both restart it.
    */
   private long effectStart;
   private long haloStart;
   /**
    * Active effect kind copied from config.kind; 0 means none, 1 also deals poisonDmg each time
    * the action timer fills.
    */
   byte status;
   boolean alive = true;
   int pixelX, pixelY;
   /**
    * Action timer filled by regenAmount in updateTimers and held at 1001 when full.
    */
   short actTimer;
   String hpText, mpText;
   static boolean paused;
   static boolean battleMode;
   /**
    * Tint level passed to SpriteSet.loadSprite for this unit's sprites; statusTimer keeps the
    * level last used by resetAnims.
    */
   byte bonusLevel = 0;
   private byte statusTimer = 0;
   /**
    * Damage per poison tick; updateEffect replaces the default 10 with config.cost when that is
    * nonzero.
    */
   private short poisonDmg = 10;
   static final byte[][] statTable = { { 35, 23, 18, 22 }, { 30, 25, 15, 20 }, { 30, 22, 20, 25 }, { 25, 25, 30, 22 } };
   static final byte[][] dirTable = { { 2, 3, 4, 5 }, { 6, 7, 8, -1 }, { 9, 10, 11, -1 }, { 12, 13, 14, -1 } };
   /**
    * Health thresholds for the bar colours in paint: below lowHp is red, below midHp is yellow.
    */
   static int lowHp;
   static int midHp;
   private static int barColor;
   private static int barShade;
   /**
    * barW is the health bar width in pixels (0..30); ghostW trails it, dropping 1 pixel per paint
    * until it meets barW.
    */
   int barW;
   boolean showBar;
   int ghostW;
   Unit target = null;
   static boolean hasTarget;
   static String lastTargetName;
   private static int idleCount = 0;
   /**
    * Health and mana bar lengths on a 0..55 scale, set by updateStatText.
    */
   short hpBar, mpBar;
   /**
    * Amount added to actTimer per updateTimers call; 0 means reload it from regen, and a poison
    * tick sets it back to 0.
    */
   private short regenAmount = 0;
   /**
    * Ticks left to pause before the next queued move is taken.
    */
   private int stunTicks;
   /**
    * waiting means the unit shows a standing set; turnPending makes the unit face nextDir once its
    * queue is empty and lets queued moves skip canMove.
    */
   boolean waiting;
   boolean turnPending;
   int nextDir;
   static Random rng = new Random();
   private long lastBarTime;
   private long lastStepTime;
   private boolean ghost = false;
   ConfigEntry config;
   boolean flashing;
   private int textDy, textOff, failOff;
   /**
    * Up to five damage numbers can float at once; a slot is free when its stage is 0.
    */
   private byte[] dmgStage = new byte[5];
   private int[] dmgValues = new int[5];
   private String floatText = "";
   private boolean hasDmg;
   boolean showText;
   boolean showFail;
   private Image textImg = null;
   private int flashX, flashY;
   /**
    * Holds the unit being processed by updateAll or updateTimers.
    */
   private static Unit scratch;


   /**
    * Sets only moveQueue, dir 1 and team 0 before readSpecific, so readSpecific must set kind and
    * any fields the animation code needs; a kind of -1 leaves anims and anim null.
    */
   protected Unit(final DataInputStream stream, final byte type, final boolean withAnims)
     throws IOException
    { this.moveQueue = new Queue();
      this.dir = 1;
      this.team = 0;
      this.readSpecific(stream);
      if (this.kind != -1) {
        this.loadAnims(withAnims);
      }
    }
   
   /**
    * The starting tile also becomes the home tile that random wandering stays near.
    */
   protected Unit(final int id, final String name, final byte kind, final byte col, final byte row, final byte dir, final byte team, final boolean withAnims) {
      this.moveQueue = new Queue();
      this.id = id;
      this.name = name;
      this.kind = kind;
      this.col = col;
      this.row = row;
      this.dir = dir;
      this.team = team;
      this.homeCol = this.col;
      this.homeRow = this.row;
      if (this.kind != -1) {
        this.loadAnims(withAnims);
      }
   }
   
   /**
    * Reads the subclass's own fields from the stream during construction, before animations load.
    */
   abstract void readSpecific(final DataInputStream stream)
     throws IOException;

   /**
    * Restarts effectStart, which buffAnim's one-second countdown in updateTimers also reads.
    */
   final void setAura(final SpriteSet aura) {
      this.aura = aura;
      this.effectStart = System.currentTimeMillis();
   }
   
   final void setHalo(final SpriteSet halo) {
      this.halo = halo;
      this.haloStart = System.currentTimeMillis();
   }
   
    /**
     * Loads the "r" + kind sheet, then looks up its named sets: sets 0, 1, 2 go to anims[3..5]
     * (standing, chosen by setDir) and sets 4, 5, 6 go to anims[0..2] (walking and hit poses);
     * anims[6] and anims[7] stay empty. Nothing is loaded when withAnims is false or an anim
     * already exists. refreshAnim runs in either case.
     */
    private void loadAnims(boolean withAnims) {
      if (withAnims && this.anim == null) {
        this.anims = new SpriteSet[8];
        if (this.kind != -2) {
          // textBuffer and pendingText are shared static scratch, cleared before each name is
          // built; a name here looks like "r" + kind + "_" + set.
          FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
          FrameTimer.textBuffer.append("r");
          FrameTimer.textBuffer.append(Integer.toString(this.kind));
          FrameTimer.pendingText = null;
          FrameTimer.pendingText = FrameTimer.textBuffer.toString();
          SpriteSet.loadSprite(FrameTimer.pendingText, null, true, this.bonusLevel);
          FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
          FrameTimer.textBuffer.append("r");
          FrameTimer.textBuffer.append(Integer.toString(this.kind));
          FrameTimer.textBuffer.append("_");
          FrameTimer.textBuffer.append(Integer.toString(0));
          FrameTimer.pendingText = null;
          FrameTimer.pendingText = FrameTimer.textBuffer.toString();
          this.anims[3] = SpriteSet.getSet(FrameTimer.pendingText, true);
          FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
          FrameTimer.textBuffer.append("r");
          FrameTimer.textBuffer.append(Integer.toString(this.kind));
          FrameTimer.textBuffer.append("_");
          FrameTimer.textBuffer.append(Integer.toString(1));
          FrameTimer.pendingText = null;
          FrameTimer.pendingText = FrameTimer.textBuffer.toString();
          this.anims[4] = SpriteSet.getSet(FrameTimer.pendingText, true);
          FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
          FrameTimer.textBuffer.append("r");
          FrameTimer.textBuffer.append(Integer.toString(this.kind));
          FrameTimer.textBuffer.append("_");
          FrameTimer.textBuffer.append(Integer.toString(2));
          FrameTimer.pendingText = null;
          FrameTimer.pendingText = FrameTimer.textBuffer.toString();
          this.anims[5] = SpriteSet.getSet(FrameTimer.pendingText, true);
          FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
          FrameTimer.textBuffer.append("r");
          FrameTimer.textBuffer.append(Integer.toString(this.kind));
          FrameTimer.textBuffer.append("_");
          FrameTimer.textBuffer.append(Integer.toString(4));
          FrameTimer.pendingText = null;
          FrameTimer.pendingText = FrameTimer.textBuffer.toString();
          this.anims[0] = SpriteSet.getSet(FrameTimer.pendingText, true);
          FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
          FrameTimer.textBuffer.append("r");
          FrameTimer.textBuffer.append(Integer.toString(this.kind));
          FrameTimer.textBuffer.append("_");
          FrameTimer.textBuffer.append(Integer.toString(5));
          FrameTimer.pendingText = null;
          FrameTimer.pendingText = FrameTimer.textBuffer.toString();
          this.anims[1] = SpriteSet.getSet(FrameTimer.pendingText, true);
          FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
          FrameTimer.textBuffer.append("r");
          FrameTimer.textBuffer.append(Integer.toString(this.kind));
          FrameTimer.textBuffer.append("_");
          FrameTimer.textBuffer.append(Integer.toString(6));
          FrameTimer.pendingText = null;
          FrameTimer.pendingText = FrameTimer.textBuffer.toString();
          this.anims[2] = SpriteSet.getSet(FrameTimer.pendingText, true);
        }
      }
      this.refreshAnim();
    }
    
   /**
    * Rebuilds the eight-slot table with the same set mapping as loadAnims, then re-runs
    * refreshAnim and records the tint level it used.
    */
   final void resetAnims() {
      this.anims = null;
      this.anims = new SpriteSet[8];
      if (this.kind != -2) {
        // When bonusLevel differs from the level last loaded, the cached sheet is evicted from
        // both SpriteSet tables so loadSprite reads it again with the new tint.
        if (this.statusTimer != this.bonusLevel) {
          SpriteSet.loadedNames.remove("r" + this.kind);
          SpriteSet.registry.remove("r" + this.kind);
        }
        SpriteSet.loadSprite("r" + this.kind, null, true, this.bonusLevel);
        FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
        FrameTimer.textBuffer.append("r");
        FrameTimer.textBuffer.append(Integer.toString(this.kind));
        FrameTimer.textBuffer.append("_");
        FrameTimer.textBuffer.append(Integer.toString(0));
        FrameTimer.pendingText = null;
        FrameTimer.pendingText = FrameTimer.textBuffer.toString();
        this.anims[3] = SpriteSet.getSet(FrameTimer.pendingText, true);
        FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
        FrameTimer.textBuffer.append("r");
        FrameTimer.textBuffer.append(Integer.toString(this.kind));
        FrameTimer.textBuffer.append("_");
        FrameTimer.textBuffer.append(Integer.toString(1));
        FrameTimer.pendingText = null;
        FrameTimer.pendingText = FrameTimer.textBuffer.toString();
        this.anims[4] = SpriteSet.getSet(FrameTimer.pendingText, true);
        FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
        FrameTimer.textBuffer.append("r");
        FrameTimer.textBuffer.append(Integer.toString(this.kind));
        FrameTimer.textBuffer.append("_");
        FrameTimer.textBuffer.append(Integer.toString(2));
        FrameTimer.pendingText = null;
        FrameTimer.pendingText = FrameTimer.textBuffer.toString();
        this.anims[5] = SpriteSet.getSet(FrameTimer.pendingText, true);
        FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
        FrameTimer.textBuffer.append("r");
        FrameTimer.textBuffer.append(Integer.toString(this.kind));
        FrameTimer.textBuffer.append("_");
        FrameTimer.textBuffer.append(Integer.toString(4));
        FrameTimer.pendingText = null;
        FrameTimer.pendingText = FrameTimer.textBuffer.toString();
        this.anims[0] = SpriteSet.getSet(FrameTimer.pendingText, true);
        FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
        FrameTimer.textBuffer.append("r");
        FrameTimer.textBuffer.append(Integer.toString(this.kind));
        FrameTimer.textBuffer.append("_");
        FrameTimer.textBuffer.append(Integer.toString(5));
        FrameTimer.pendingText = null;
        FrameTimer.pendingText = FrameTimer.textBuffer.toString();
        this.anims[1] = SpriteSet.getSet(FrameTimer.pendingText, true);
        FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
        FrameTimer.textBuffer.append("r");
        FrameTimer.textBuffer.append(Integer.toString(this.kind));
        FrameTimer.textBuffer.append("_");
        FrameTimer.textBuffer.append(Integer.toString(6));
        FrameTimer.pendingText = null;
        FrameTimer.pendingText = FrameTimer.textBuffer.toString();
        this.anims[2] = SpriteSet.getSet(FrameTimer.pendingText, true);
      }
      this.refreshAnim();
      this.statusTimer = this.bonusLevel;
    }
    
   /**
    * Player units load six wr sets tinted by bonusLevel; others load five untinted m sets. The
    * unit starts on set 0 and the animation cache is reset afterwards.
    */
   final void loadMoveAnims() {
      if (this.team == 0) {
        FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
        FrameTimer.textBuffer.append("wr");
        FrameTimer.textBuffer.append(Integer.toString(this.kind));
        FrameTimer.pendingText = null;
        FrameTimer.pendingText = FrameTimer.textBuffer.toString();
        SpriteSet.loadSprite(FrameTimer.pendingText, null, false, this.bonusLevel);
        this.anims = new SpriteSet[6];
        for (int length = this.anims.length, i = 0; i < length; ++i) {
          FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
          FrameTimer.textBuffer.append("wr");
          FrameTimer.textBuffer.append(Integer.toString(this.kind));
          FrameTimer.textBuffer.append("_");
          FrameTimer.textBuffer.append(Integer.toString(i));
          FrameTimer.pendingText = null;
          FrameTimer.pendingText = FrameTimer.textBuffer.toString();
          this.anims[i] = SpriteSet.getSet(FrameTimer.pendingText, true);
        }
      }
      else {
        FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
        FrameTimer.textBuffer.append("m");
        FrameTimer.textBuffer.append(Integer.toString(this.kind));
        FrameTimer.pendingText = null;
        FrameTimer.pendingText = FrameTimer.textBuffer.toString();
        SpriteSet.loadSprite(FrameTimer.pendingText, null, false, (byte)0);
        this.anims = new SpriteSet[5];
        for (int length2 = this.anims.length, j = 0; j < length2; ++j) {
          FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
          FrameTimer.textBuffer.append("m");
          FrameTimer.textBuffer.append(Integer.toString(this.kind));
          FrameTimer.textBuffer.append("_");
          FrameTimer.textBuffer.append(Integer.toString(j));
          FrameTimer.pendingText = null;
          FrameTimer.pendingText = FrameTimer.textBuffer.toString();
          this.anims[j] = SpriteSet.getSet(FrameTimer.pendingText, true);
        }
      }
      this.anim = this.anims[0];
      // Drops the whole SpriteSet.cache, not only this unit's entries.
      resetCache();
   }
    
   /**
    * Reads array[1..4] only. For {_, 10, 20, 5, 3}: atk 10, def 20, maxHp 20 × 8 = 160, maxMp 5 ×
    * 6 = 30, maxSpeed 15, range 5, regen 3, with hp and mp filled to their maxima.
    */
   final void applyStats(final byte[] array) {
      if (this.stage <= 80) {
        this.agility = (short)array[1];
        this.vitality = (short)array[2];
        this.wisdom = (short)array[3];
        this.regen = (short)array[4];
        this.maxHp = (short)(array[2] << 3);
        this.hp = this.getMaxHp();
        this.maxMp = (short)(array[3] * 6);
        this.mp = this.maxMp;
        this.atk = this.agility;
        this.def = this.vitality;
        this.maxSpeed = (short)(array[3] * 3);
        this.range = (short)array[3];
      }
   }
   
    /**
     * The cost is 4 level² + 16 level: level 3 gives 84.
     */
    static int scaleCost(final int level) {
      return (level * 4 + 8) * level + level * 2 * 4;
   }
    
    /**
     * Replaces SpriteSet.cache with an empty table, so every unit's cached frames are discarded.
     */
    private static void resetCache() {
      SpriteSet.cache = new Hashtable();
   }
    
    /**
     * Chooses the walking set for dir (right uses the left set mirrored), then lets setDir switch
     * to a standing set and rewind it. It also places the unit at its tile's pixel position and
     * sets state 0. Because it clears next, calling it on a unit already in a grid chain would
     * detach the units after it.
     */
    private void refreshAnim() {
      if (this.anims != null) {
        resetCache();
        if (this.dir == 3) {
          (this.anim = this.anims[2]).mirrored = true;
        }
        else {
          (this.anim = this.anims[this.dir]).mirrored = false;
        }
        this.setDir(this.dir);
        this.anim.setIndex((byte)0);
      }
      if (this.anim != null) {
        this.updatePixelPos();
      }
      this.state = 0;
      this.tileH = MapRenderer.tileWidth;
      this.tileW = MapRenderer.tileHeight;
      this.next = null;
   }
   
   /**
    * Ignores ids of 0 or less and stops at an existing copy or at the first empty slot. A new
    * slot's level is set to 1 only if it was 0, so a level left at that index by removeSkill is
    * kept; with all ten slots taken nothing changes.
    */
   final void addSkill(final byte skillId) {
      if (skillId <= 0) {
        return;
      }
      for (int length = this.skills.length, i = 0; i < length; ++i) {
        if (this.skills[i] == skillId) {
          return;
        }
        if (this.skills[i] == 0) {
          this.skills[i] = skillId;
          if (this.skillLevels[i] == 0) {
            this.skillLevels[i] = 1;
            return;
          }
          break;
        }
      }
   }
   
   /**
    * Returns -1 when the id is absent. An id of 0 matches the first empty slot and returns that
    * slot's level.
    */
   final byte getSkillLevel(final byte skillId) {
      for (int length = this.skills.length, i = 0; i < length; ++i) {
        if (this.skills[i] == skillId) {
          return this.skillLevels[i];
        }
      }
      return -1;
   }
   
   /**
    * slot is a slot index, not a skill id. Levels cap at 5, and cost points are taken from inventory
    * slot 88 only when the level rises.
    */
   final void upgradeSkill(final byte slot, final int cost) {
      if (this.skillLevels[slot] < 5) {
        ++this.skillLevels[slot];
        game.inventory[88] -= cost;
        SkillMenu.costText = " x " + game.inventory[88];
      }
   }
   
   /**
    * Only skills is shifted. With skills {3,5,7,0…} and levels {2,1,4…}, removing 5 gives skills
    * {3,7,0…} while levels stay {2,1,4…}, so skill 7 then reads level 1.
    */
   final void removeSkill(final byte skillId) {
      for (int length = this.skills.length, i = 0; i < length; ++i) {
        if (this.skills[i] == skillId) {
          for (int last = this.skills.length - 1, j = i; j < last; ++j) {
            this.skills[j] = this.skills[j + 1];
          }
          this.skills[this.skills.length - 1] = 0;
          break;
        }
      }
   }
   
   /**
    * Builds names from id rather than kind ("bqr" + id, then "bqr" + id + "_" + index) and passes
    * false to getSet, unlike the direction sets.
    */
   final SpriteSet loadSkillAnim(final byte index) {
      FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
      FrameTimer.textBuffer.append("bqr");
      FrameTimer.textBuffer.append(Integer.toString(this.id));
      FrameTimer.pendingText = null;
      FrameTimer.pendingText = FrameTimer.textBuffer.toString();
      SpriteSet.loadSprite(FrameTimer.pendingText, null, true, (byte)0);
      FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
      FrameTimer.textBuffer.append("bqr");
      FrameTimer.textBuffer.append(Integer.toString(this.id));
      FrameTimer.textBuffer.append("_");
      FrameTimer.textBuffer.append(Integer.toString(index));
      FrameTimer.pendingText = null;
      FrameTimer.pendingText = FrameTimer.textBuffer.toString();
      return SpriteSet.getSet(FrameTimer.pendingText, false);
   }
   
   /**
    * Map-space pixel position of the tile's top-left corner; paint subtracts the view origin.
    */
   final void updatePixelPos() {
      this.pixelX = this.col * MapRenderer.tileWidth;
      this.pixelY = this.row * MapRenderer.tileHeight;
   }
   
   /**
    * Walks to the tail recursively and links the new unit there without checking for duplicates.
    */
   private void appendUnit(final Unit next) {
      if (this.next != null) {
        this.next.appendUnit(next);
        return;
      }
      this.next = next;
   }
   
   /**
    * Recursive unlink: when the current node is the one to drop, its successor is returned in its
    * place, otherwise the node keeps its position and its tail is rebuilt. The target must be in the
    * chain, or the walk reaches null and throws.
    */
   private Unit removeFromChain(final Unit node, final Unit target) {
      if (node != target) {
        node.next = this.removeFromChain(node.next, target);
        return node;
      }
      return target.next;
   }
   
   /**
    * Empties the action timer so updateTimers starts filling it again, and returns the unit to the
    * ready state.
    */
   final void resetCooldown() {
      this.actTimer = 0;
      this.state = 0;
   }
   
   /**
    * key is a key mask: 1 up, 2 down, 4 left, 8 right, 16 act. A player unit first turns to face a
    * new direction and walks only when already facing it; other teams walk at once.
    */
   final void handleMove(final int key) {
      if (key == 1) {
        if ((this.team != 0 && this.canMove(0)) || (this.dir == 0 && this.canMove(0))) {
          this.startWalk(0);
          // The view scrolls only while no slack is pending on this axis. At the top edge with
          // stepSize 4, each step up adds -4 to slackX instead; steps down then add +4 back, and
          // scrolling resumes once slackX is 0 or more again.
          final int newViewY = game.viewY - this.stepSize;
          if (this.level.canMoveY(newViewY) && this.slackX <= 0) {
            this.level.renderTiles(game.viewX, newViewY);
          }
          else {
            this.slackX -= this.stepSize;
          }
        }
        else {
          this.setDir(0);
        }
        // Runs after every direction key, whether the unit walked or only turned, so the facing
        // target is always refreshed.
        this.checkEvent();
        return;
      }
      if (key == 2) {
        if ((this.team != 0 && this.canMove(1)) || (this.dir == 1 && this.canMove(1))) {
          this.startWalk(1);
          final int newViewY = game.viewY + this.stepSize;
          if (this.level.canMoveY(newViewY) && this.slackX >= 0) {
            this.level.renderTiles(game.viewX, newViewY);
          }
          else {
            this.slackX += this.stepSize;
          }
        }
        else {
          this.setDir(1);
        }
        this.checkEvent();
        return;
      }
      if (key == 4) {
        if ((this.team != 0 && this.canMove(2)) || (this.dir == 2 && this.canMove(2))) {
          this.startWalk(2);
          final int newViewX = game.viewX - this.stepSize;
          if (this.level.canMoveX(newViewX) && this.slackY <= 0) {
            this.level.renderTiles(newViewX, game.viewY);
          }
          else {
            this.slackY -= this.stepSize;
          }
        }
        else {
          this.setDir(2);
        }
        this.checkEvent();
        return;
      }
      if (key == 8) {
        if ((this.team != 0 && this.canMove(3)) || (this.dir == 3 && this.canMove(3))) {
          this.startWalk(3);
          final int newViewX = game.viewX + this.stepSize;
          if (this.level.canMoveX(newViewX) && this.slackY >= 0) {
            this.level.renderTiles(newViewX, game.viewY);
          }
          else {
            this.slackY += this.stepSize;
          }
        }
        else {
          this.setDir(3);
        }
        this.checkEvent();
        return;
      }
      // The act key inspects only the cell faced. An empty cell still sets script state 1; an
      // occupied cell does so only if its chain holds a team-1 unit whose sideType is not -2, and
      // that unit becomes target.
      if (key == 16) {
        int col = this.col;
        int row = this.row;
        Unit unit = null;
        switch (this.dir) {
          case 0: {
            if (--row >= 0) {
              unit = Unit.grid[row][col];
            }
            break;
          }
          case 1: {
            if (++row != this.level.rows) {
              unit = Unit.grid[row][col];
            }
            break;
          }
          case 2: {
            if (--col >= 0) {
              unit = Unit.grid[row][col];
            }
            break;
          }
          case 3: {
            if (++col != this.level.columns) {
              unit = Unit.grid[row][col];
            }
            break;
          }
        }
        if (unit != null) {
          Unit target = null;
          while (unit != null && target == null) {
            target = ((unit.team == 1 && unit.sideType != -2) ? unit : null);
            unit = unit.next;
          }
          if (target != null) {
            this.target = target;
            MapScript.setState((byte)1);
          }
        }
        else {
          MapScript.setState((byte)1);
        }
        // Clears key state so one press triggers the act branch once.
        GameScreen.resetKeyState();
      }
   }
   
    /**
     * In debug mode it only prints and returns, leaving target and hasTarget as they were.
     * Otherwise it clears them and then checks only the head of the faced cell's chain; a team-1
     * head becomes target and its name is stored and measured for display.
     */
    private void checkEvent() {
      if (talradex.GameMIDlet.debugMode) {
        System.out.println("doEvent");
        return;
      }
      int col = this.col;
      int row = this.row;
      Unit unit = null;
      Unit.hasTarget = false;
      this.target = null;
      switch (this.dir) {
        case 0: {
          if (--row >= 0) {
            unit = Unit.grid[row][col];
            break;
          }
          break;
        }
        case 1: {
          if (++row != this.level.rows) {
            unit = Unit.grid[row][col];
            break;
          }
          break;
        }
        case 2: {
          if (--col >= 0) {
            unit = Unit.grid[row][col];
            break;
          }
          break;
        }
        case 3: {
          if (++col != this.level.columns) {
            unit = Unit.grid[row][col];
            break;
          }
          break;
        }
      }
      if (unit != null && unit.team == 1) {
        this.target = unit;
        Unit.hasTarget = true;
        GameScreen.measureString(Unit.lastTargetName = this.target.name);
      }
   }
   
   /**
    * Scrolls the view, or banks slack, one step in the current direction, using the same rules as
    * handleMove, without moving the unit; a dir above 3 does nothing.
    */
   final void tryStep() {
      final int savedStep = this.stepSize;
      if (this.dir == 0) {
        final int newViewY = game.viewY - this.stepSize;
        if (this.level.canMoveY(newViewY) && this.slackX <= 0) {
          this.level.renderTiles(game.viewX, newViewY);
        }
        else {
          this.slackX -= this.stepSize;
        }
      }
      else if (this.dir == 1) {
        final int newViewY = game.viewY + this.stepSize;
        if (this.level.canMoveY(newViewY) && this.slackX >= 0) {
          this.level.renderTiles(game.viewX, newViewY);
        }
        else {
          this.slackX += this.stepSize;
        }
      }
      else if (this.dir == 2) {
        final int newViewX = game.viewX - this.stepSize;
        if (this.level.canMoveX(newViewX) && this.slackY <= 0) {
          this.level.renderTiles(newViewX, game.viewY);
        }
        else {
          this.slackY -= this.stepSize;
        }
      }
      else if (this.dir == 3) {
        final int newViewX = game.viewX + this.stepSize;
        if (this.level.canMoveX(newViewX) && this.slackY >= 0) {
          this.level.renderTiles(newViewX, game.viewY);
        }
        else {
          this.slackY += this.stepSize;
        }
      }
      this.stepSize = savedStep;
   }
   
   /**
    * Team 0 only. Bars use 10-bit fixed point on a 55-step scale: hp 80 of 160 gives (80 << 10) ×
    * 55 / 160 = 28160, and 28160 >> 10 = 27. A maximum of 0 would throw ArithmeticException.
    */
   final void updateStatText() {
      if (this.team == 0) {
        final short maxHp = this.getMaxHp();
        final short maxMp = this.getMaxMp();
        this.hpText = Integer.toString(this.hp);
        this.mpText = Integer.toString(this.mp);
        this.hpBar = (short)((this.hp << 10) * 55 / (int)maxHp >> 10);
        this.mpBar = (short)((this.mp << 10) * 55 / (int)maxMp >> 10);
      }
   }
   
   final short getMaxHp() {
      return this.maxHp;
   }
   
   final short getMaxMp() {
      return this.maxMp;
   }
   
   /**
    * Team 0 adds a bonus from game card type 1 (its max count); other teams return base atk. The
    * sum is cast back to short.
    */
   final short getAtk() {
      short bonus = 0;
      if (this.team == 0) {
        final Buff rule = Unit.game.getCard(this.id, 1);
        if (rule != null) {
          bonus = rule.getMaxCount();
        }
      }
      return (short)(this.atk + bonus);
   }
   
   /**
    * Team 0 adds the total bonus of game card type 0; other teams return base def.
    */
   final short getDef() {
      short bonus = 0;
      if (this.team == 0) {
        final Buff rule = Unit.game.getCard(this.id, 0);
        if (rule != null) {
          bonus = rule.getTotalBonus();
        }
      }
      return (short)(this.def + bonus);
   }
   
   final short getRegen() {
      return this.regen;
   }
   
    /**
     * Off-map targets fail first. Team 0 passes any cell whose head is team 3; otherwise a
     * negative wall or blocked tile, or a head that is not sideType -2, stops it (with a wall
     * layer, a head of another team that is not sideType -2). A non-team-0 sideType -2 unit checks
     * only the wall layer and passes unless the head is also sideType -2. Any other unit needs
     * free, unblocked tiles. Only the chain head is examined.
     */
    private boolean canMove(final int direction) {
      int col = this.col;
      int row = this.row;
      if (direction == 0) {
        if (--row < 0) {
          return false;
        }
      }
      else if (direction == 1) {
        if (++row >= Unit.mapHeight) {
          return false;
        }
      }
      else if (direction == 2) {
        if (--col < 0) {
          return false;
        }
      }
      else if (direction == 3 && ++col >= Unit.mapWidth) {
        return false;
      }
      if (this.team == 0) {
        if (Unit.grid[row][col] != null && Unit.grid[row][col].team == 3) {
          return true;
        }
        if (Unit.wall != null) {
          if (Unit.wall[row][col] < 0) {
            return false;
          }
          if (Unit.grid[row][col] != null && this.team != Unit.grid[row][col].team && Unit.grid[row][col].sideType != -2) {
            return false;
          }
        }
        if (Unit.blocked[row][col] < 0) {
          return false;
        }
        if (Unit.grid[row][col] != null && Unit.grid[row][col].sideType != -2) {
          return false;
        }
        return true;
      }
      else {
        if (this.sideType == -2) {
          if (Unit.wall != null && Unit.wall[row][col] < 0) {
            return false;
          }
          if (Unit.grid[row][col] == null || Unit.grid[row][col].sideType != -2) {
            return true;
          }
          return false;
        }
        else {
          if (Unit.wall != null) {
            if (Unit.wall[row][col] < 0) {
              return false;
            }
            if (Unit.grid[row][col] != null && this.team != Unit.grid[row][col].team) {
              return false;
            }
          }
          if (Unit.blocked[row][col] < 0) {
            return false;
          }
          if (Unit.grid[row][col] != null) {
            return false;
          }
          return true;
        }
      }
   }
   
   /**
    * State 70 plays anims[0] once; updateAll returns the unit to state 0 when the play ends.
    */
   final void setIdle() {
      this.anim = this.anims[0];
      this.state = 70;
   }
   
   /**
    * Does nothing if already walking. setDir would pick a standing set, so the walking set for the
    * direction (right mirrors the left set) is applied after it. Clearing waiting makes the next
    * idle update run again.
    */
   final void startWalk(final int dir) {
      if (this.state == 10) {
        return;
      }
      this.state = 10;
      if (this.dir != dir) {
        this.setDir(dir);
      }
      if (this.dir == 3) {
        (this.anim = this.anims[2]).mirrored = true;
      }
      else {
        (this.anim = this.anims[this.dir]).mirrored = false;
      }
      this.waiting = false;
   }
   
   /**
    * A dead unit (state 60) gets 0. The result is the actual change after clamping: hp 150 of 160
    * healed by 30 becomes 160 and returns 10. A large negative amount stops at 1, so this method
    * never kills: 150 − 200 gives hp 1 and returns −149.
    */
   final int heal(final int amount) {
      if (this.state == 60) {
        return 0;
      }
      final short hp = this.hp;
      this.hp += amount;
      final short maxHp = this.getMaxHp();
      if (this.hp > maxHp) {
        this.hp = maxHp;
      }
      if (this.hp <= 0) {
        this.hp = 1;
      }
      return this.hp - hp;
   }
   
   /**
    * Dead units are skipped and the upper clamp is maxMp; there is no lower clamp, so a negative
    * amount can take mp below 0.
    */
   final int restoreMp(final int amount) {
      if (this.state == 60) {
        return 0;
      }
      final short mp = this.mp;
      this.mp += amount;
      final short maxMp = this.getMaxMp();
      if (this.mp > maxMp) {
        this.mp = maxMp;
      }
      return this.mp - mp;
   }
   
   /**
    * Mana is clamped to 1..5000, so the returned change can differ from amount.
    */
   final int restoreMana(final int amount) {
      // From mana 4990, adding 20 gives 5000 and returns 10.
      final short mana = this.mana;
      this.mana += amount;
      if (this.mana > 5000) {
        this.mana = 5000;
      }
      if (this.mana <= 0) {
        this.mana = 1;
      }
      return this.mana - mana;
   }
   
    /**
     * Advances one step per call and ends the walk once moveOffset reaches tileWidth. The grid
     * cell changes on the first step for down and right (offset == stepSize) but on the last for
     * up and left (offset == tileWidth). With tileWidth 16 and stepSize 4 a walk takes four calls.
     * Up and left moves update the grid only when tileWidth is a multiple of stepSize.
     */
    private void finishMove() {
      this.moveOffset += this.stepSize;
      if (this.dir == 0) {
        this.pixelY -= this.stepSize;
        if (this.moveOffset == MapRenderer.tileWidth) {
          moveUnit(this, this.col, this.row - 1);
        }
      }
      else if (this.dir == 1) {
        this.pixelY += this.stepSize;
        if (this.moveOffset == this.stepSize) {
          moveUnit(this, this.col, this.row + 1);
        }
      }
      else if (this.dir == 2) {
        this.pixelX -= this.stepSize;
        if (this.moveOffset == MapRenderer.tileWidth) {
          moveUnit(this, this.col - 1, this.row);
        }
      }
      else if (this.dir == 3) {
        this.pixelX += this.stepSize;
        if (this.moveOffset == this.stepSize) {
          moveUnit(this, this.col + 1, this.row);
        }
      }
      this.tickStep();
      if (this.anim.currentIndex >= this.anim.count) {
        this.anim.currentIndex = 0;
      }
      if (this.moveOffset >= MapRenderer.tileWidth) {
        // LootItem walks report completion to the game through stepDone.
        if (this instanceof LootItem) {
          Unit.game.stepDone = true;
        }
        this.state = 0;
        this.moveOffset = 0;
      }
   }
   
    /**
     * Raises currentIndex every 90 ms without wrapping, so it can reach count; states 30, 50 and
     * 70 detect their end by that. It shares lastStepTime with tickStep.
     */
    private void tickAnim() {
      final long currentTimeMillis = System.currentTimeMillis();
      if (currentTimeMillis - this.lastStepTime >= 90L) {
        this.lastStepTime = currentTimeMillis;
        ++this.anim.currentIndex;
      }
   }
   
    private void tickStep() {
      final long currentTimeMillis = System.currentTimeMillis();
      if (currentTimeMillis - this.lastStepTime >= 90L) {
        this.lastStepTime = currentTimeMillis;
        this.anim.nextIndex();
      }
   }
   
    /**
     * Idle frame stepping on its own 260 ms clock, separate from the step and action timers.
     */
    private void tickBar() {
      final long currentTimeMillis = System.currentTimeMillis();
      if (currentTimeMillis - this.lastBarTime >= 260L) {
        this.lastBarTime = currentTimeMillis;
        this.anim.nextIndex();
      }
   }
   
   /**
    * While paused only anim changes, to anims[0], and dir is kept. Otherwise the standing set
    * anims[dir + 3] is preferred (right uses anims[5] mirrored), with the walking set as fallback.
    * With no current anim only dir is stored.
    */
   final void setDir(final int dir) {
      if (Unit.paused) {
        this.anim = this.anims[0];
        return;
      }
      this.specialDone = false;
      this.specialAnim = null;
      this.dir = dir;
      if (this.anim != null) {
        if (this.dir == 3) {
          if (this.anims[this.dir + 2] != null) {
            (this.anim = this.anims[this.dir + 2]).mirrored = true;
            this.anim.setIndex((byte)0);
            return;
          }
          (this.anim = this.anims[2]).mirrored = true;
          this.anim.setIndex((byte)0);
        }
        else {
          if (this.anims[this.dir + 3] != null) {
            (this.anim = this.anims[this.dir + 3]).mirrored = false;
            this.anim.setIndex((byte)0);
            return;
          }
          (this.anim = this.anims[this.dir]).mirrored = false;
          this.anim.setIndex((byte)0);
        }
      }
   }
   
   /**
    * action 5 and 2 pick the team-specific sets shown; any other action or team uses anims[0].
    * State 30 then plays it through to the end in updateAll.
    */
   final void chooseAnim(final byte action) {
      if (this.team == 0 && action == 5) {
        this.anim = this.anims[1];
      }
      else if (this.team == 0 && action == 2) {
        this.anim = this.anims[2];
      }
      else if (this.team == 2 && action == 5) {
        this.anim = this.anims[4];
      }
      else if (this.team == 2 && action == 2) {
        this.anim = this.anims[3];
      }
      else {
        this.anim = this.anims[0];
      }
      this.anim.setIndex((byte)0);
      this.state = 30;
   }
   
   /**
    * paint draws this single number only while no damage slot is active, rising 4 pixels per
    * frame; highlighted picks num3Image, otherwise num4Image.
    */
   final void showFloatText(final int value, final boolean highlighted) {
      this.textOff = 0;
      this.textDy = 0;
      this.failOff = 0;
      this.floatText = "" + value;
      if (highlighted) {
        this.textImg = game.num3Image;
      }
      else {
        this.textImg = game.num4Image;
      }
      this.showText = true;
   }
   
   /**
    * hit false shows the fail text instead of a number. A zero value shows no number, and a config
    * of kind 0 adds no status.
    */
   final void showDamage(final int value, final ConfigEntry config, final boolean hit) {
      // The hit animation runs in state 50 and, when it ends, updateAll calls updateEffect, which
      // applies any stored config. The value goes into the first free of five float slots, and if
      // all are busy it is not shown. A miss ignores value and config and shows the fail text.
      if (this.team == 0) {
        this.anim = this.anims[3];
      }
      else {
        this.anim = this.anims[1];
      }
      this.anim.setIndex((byte)0);
      this.state = 50;
      if (hit) {
        if (value != 0) {
          this.textOff = 0;
          this.textDy = 0;
          this.failOff = 0;
          for (int length = this.dmgStage.length, i = 0; i < length; ++i) {
            if (this.dmgStage[i] == 0) {
              this.dmgStage[i] = 1;
              if (this.dmgValues[i] == 0) {
                this.dmgValues[i] = value;
              }
              break;
            }
          }
          this.textImg = game.num3Image;
          this.showText = true;
        }
        if (config.kind != 0) {
          this.config = config;
        }
      }
      else {
        if (this.team == 0) {
          this.anim = this.anims[3];
        }
        else {
          this.anim = this.anims[1];
        }
        this.showFail = true;
        this.textDy = 0;
        this.anim.setIndex((byte)0);
      }
   }
   
   /**
    * Runs when a hit animation ends. At hp of 0 or less the unit dies: its effect is cleared, hp
    * is set to 0, it enters state 60, and team 0 shows anims[5]. Otherwise it returns to state 0
    * with a status-dependent pose. A pending config then starts an effect only if the unit is
    * alive, has no current status, and the kind is not 60.
    */
   final void updateEffect() {
      if (this.hp <= 0) {
        if (this.status != 0) {
          this.clearEffect();
        }
        this.hp = 0;
        this.actTimer = 0;
        this.updateStatText();
        this.state = 60;
        if (this.team == 0) {
          this.anim = this.anims[5];
        }
        else {
          this.anim = this.anims[0];
        }
        this.anim.setIndex((byte)0);
      }
      else {
        if (this.team == 0 && (this.status == 2 || this.status == 1)) {
          this.anim = this.anims[4];
        }
        else if (this.team == 0 && (this.status == 3 || this.status == 4)) {
          this.anim = this.anims[0];
        }
        else {
          this.anim = this.anims[0];
        }
        this.anim.setIndex((byte)0);
        this.state = 0;
      }
      if (this.config != null && this.config.kind != 0) {
        if (this.state == 60) {
          return;
        }
        final byte kind = this.config.kind;
        if (this.status != 0) {
          return;
        }
        if (kind == 60) {
          return;
        }
        this.status = kind;
        // A temporary table receives the loaded sets and is cleared once the overlay has been
        // taken from it.
        final Hashtable hashtable = new Hashtable();
        if (this.status == 1) {
          SpriteSet.loadSprite("ef100", hashtable, false, (byte)0);
          this.buffAnim = (SpriteSet)hashtable.get("ef100_0");
          if (this.team == 0) {
            this.anim = this.anims[4];
            this.anim.setIndex((byte)0);
          }
          if (this.config.cost != 0) {
            this.poisonDmg = this.config.cost;
          }
        }
        else if (this.status == 2) {
          SpriteSet.loadSprite("ef101", hashtable, false, (byte)0);
          this.buffAnim = (SpriteSet)hashtable.get("ef101_0");
          if (this.team == 0) {
            this.anim = this.anims[4];
            this.anim.setIndex((byte)0);
          }
        }
        else {
          this.config.load();
          this.buffAnim = this.config.anim;
        }
        hashtable.clear();
        // Restarts the effect clock; updateTimers counts effectTime down from intervalMs in
        // one-second steps.
        this.effectStart = System.currentTimeMillis();
        this.effectTime = this.config.intervalMs;
      }
   }
   
   final void stopAnim() {
      this.anim = this.anims[0];
      this.anim.setIndex((byte)0);
      this.state = 0;
   }
   
   /**
    * Unloads the config's resources before dropping it; only team 0 has its pose reset to
    * anims[0].
    */
   final void clearEffect() {
      this.status = 0;
      this.buffAnim = null;
      if (this.config != null) {
        this.config.unload();
        this.config = null;
      }
      if (this.team == 0) {
        this.anim = this.anims[0];
        this.anim.setIndex((byte)0);
      }
   }
   
   /**
    * While paused it forces anims[0], marks waiting and returns to state 0. Otherwise it rewinds
    * the current set and switches to the standing set, setting waiting. If only a walking set
    * exists, waiting stays false, so updateAll repeats this call on later ticks.
    */
   final void updateIdle() {
      if (Unit.paused) {
        this.anim = this.anims[0];
        this.waiting = true;
        this.state = 0;
        return;
      }
      if (this.anim != null) {
        this.anim.setIndex((byte)0);
        if (this.dir == 3) {
          if (this.anims[this.dir + 2] != null) {
            (this.anim = this.anims[this.dir + 2]).mirrored = true;
            this.waiting = true;
            return;
          }
          (this.anim = this.anims[2]).mirrored = true;
        }
        else {
          if (this.anims[this.dir + 3] != null) {
            (this.anim = this.anims[this.dir + 3]).mirrored = false;
            this.waiting = true;
            return;
          }
          (this.anim = this.anims[this.dir]).mirrored = false;
        }
      }
   }
   
   /**
    * Converts a screen x into map space by adding the view origin.
    */
   final void setPixelX(final int x) {
      this.pixelX = game.viewX + x;
   }
   
   final void setPixelY(final int y) {
      this.pixelY = game.viewY + y;
   }
   
   /**
    * Field order must match load exactly. id, col, row, dir and sideType are written as single
    * bytes and read back sign-extended, so they round-trip only within -128..127: col 130 loads as
    * -126. skills must hold ten entries, because load reads back exactly ten.
    */
   final void save(final DataOutputStream dataOutputStream) throws IOException {
      dataOutputStream.writeByte(this.id);
      dataOutputStream.writeByte(this.kind);
      dataOutputStream.writeUTF(this.name);
      dataOutputStream.writeByte(this.stage);
      dataOutputStream.writeByte(this.tier);
      dataOutputStream.writeShort((int)this.maxHp);
      dataOutputStream.writeShort((int)this.hp);
      dataOutputStream.writeShort((int)this.maxMp);
      dataOutputStream.writeShort((int)this.mp);
      dataOutputStream.writeShort((int)this.atk);
      dataOutputStream.writeShort((int)this.def);
      dataOutputStream.writeShort((int)this.maxSpeed);
      dataOutputStream.writeShort((int)this.range);
      dataOutputStream.writeShort((int)this.agility);
      dataOutputStream.writeShort((int)this.vitality);
      dataOutputStream.writeShort((int)this.regen);
      dataOutputStream.writeShort((int)this.wisdom);
      dataOutputStream.writeInt(this.exp);
      dataOutputStream.writeShort(this.mana);
      dataOutputStream.writeByte(this.bonusLevel);
      dataOutputStream.writeByte(this.col);
      dataOutputStream.writeByte(this.row);
      dataOutputStream.writeByte(this.dir);
      dataOutputStream.writeByte(this.sideType);
      for (int length = this.skills.length, i = 0; i < length; ++i) {
        dataOutputStream.writeByte((int)this.skills[i]);
      }
      for (int length2 = this.skillLevels.length, j = 0; j < length2; ++j) {
        dataOutputStream.writeByte((int)this.skillLevels[j]);
      }
   }
   
   /**
    * The loaded tile also becomes the home tile. The count of level bytes read is taken from the
    * old skillLevels before it is reallocated; that is ten, as initialised.
    */
   final void load(final DataInputStream dataInputStream) throws IOException {
      this.id = dataInputStream.readByte();
      this.kind = dataInputStream.readByte();
      this.name = dataInputStream.readUTF();
      this.stage = dataInputStream.readByte();
      this.tier = dataInputStream.readByte();
      this.maxHp = dataInputStream.readShort();
      this.hp = dataInputStream.readShort();
      this.maxMp = dataInputStream.readShort();
      this.mp = dataInputStream.readShort();
      this.atk = dataInputStream.readShort();
      this.def = dataInputStream.readShort();
      this.maxSpeed = dataInputStream.readShort();
      this.range = dataInputStream.readShort();
      this.agility = dataInputStream.readShort();
      this.vitality = dataInputStream.readShort();
      this.regen = dataInputStream.readShort();
      this.wisdom = dataInputStream.readShort();
      this.exp = dataInputStream.readInt();
      this.mana = dataInputStream.readShort();
      this.bonusLevel = dataInputStream.readByte();
      this.col = dataInputStream.readByte();
      this.row = dataInputStream.readByte();
      this.dir = dataInputStream.readByte();
      this.sideType = dataInputStream.readByte();
      this.homeCol = this.col;
      this.homeRow = this.row;
      this.skills = new byte[10];
      for (int length = this.skills.length, i = 0; i < length; ++i) {
        this.skills[i] = dataInputStream.readByte();
      }
      final int length2 = this.skillLevels.length;
      this.skillLevels = new byte[10];
      for (int j = 0; j < length2; ++j) {
        this.skillLevels[j] = dataInputStream.readByte();
      }
   }
   
   /**
    * The coordinates are used as screen positions as they are; paint stops the flash after the
    * flash sprite's last frame.
    */
   final void setFlash(final int i, final int j) {
      this.flashX = i;
      this.flashY = j;
      this.flashing = true;
   }
   
   /**
    * Paints this unit and then the rest of its cell chain in a loop. When a sideType -2 unit has a
    * following unit that is not -2, the rest of the chain is painted first by recursion and ends
    * up beneath it. Each frame it also advances float stages, rise offsets and bar trails, so
    * painting drives those timers.
    */
   final void paint(final Graphics graphics) {
      Unit unit = this;
      while (true) {
        final int screenX = unit.pixelX - game.viewX;
        final int screenY = unit.pixelY - game.viewY;
        // A direction above 3 is held only until its animation reaches the last frame, then the
        // unit is turned to face up in state 0.
        if (unit.dir > 3 && unit.anim.currentIndex == unit.anim.count - 1) {
          unit.state = 0;
          unit.dir = 0;
          unit.setDir(unit.dir);
        }
        if (unit.next != null && unit.sideType == -2 && unit.next.sideType != -2) {
          unit.next.paint(graphics);
          graphics.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
        }
        if (unit.kind == 30) {
          unit.anim.paintMetrics(screenX + MapRenderer.halfTileWidth, screenY + MapRenderer.tileWidth, graphics);
        }
        else {
          unit.anim.paint(screenX + MapRenderer.halfTileWidth, screenY + MapRenderer.tileWidth + (MapRenderer.shaking ? MapRenderer.shakeOffset : 0), graphics);
        }
        if (unit.flashing) {
          game.flashSprite.paint(unit.flashX, unit.flashY, graphics);
          if (game.flashSprite.currentIndex == game.flashSprite.count - 1) {
            unit.flashing = false;
          }
        }
        if (unit.buffAnim != null) {
          if (unit.team == 2) {
            unit.buffAnim.paint(screenX + MapRenderer.tileWidth, screenY - MapRenderer.tileHeight - MapRenderer.halfTileHeight, graphics);
          }
          else {
            unit.buffAnim.paint(screenX + MapRenderer.tileWidth, screenY - MapRenderer.tileHeight - MapRenderer.tileHeight, graphics);
          }
          // The effect ends on the first paint after its time runs out; otherwise frames advance
          // only when elapsed milliseconds are a multiple of 10.
          if (unit.effectTime <= 0L) {
            unit.clearEffect();
          }
          else if ((System.currentTimeMillis() - unit.effectStart) % 10L == 0L) {
            unit.buffAnim.nextIndex();
          }
        }
        if (unit.showText && !game.onField) {
          graphics.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
          if (unit.textImg != null) {
            unit.hasDmg = false;
            for (int length = unit.dmgStage.length, i = 0; i < length; ++i) {
              if (unit.dmgStage[i] != 0) {
                unit.hasDmg = true;
                if (unit.team == 2) {
                  // Team 2 numbers mirror the x offset to the left, with 10 extra pixels; other
                  // teams drift right.
                  game.drawNumberText(unit.dmgValues[i] + "", unit.textImg, screenX - Unit.floatOffsets[unit.dmgStage[i]][0] - 10, screenY - Unit.floatOffsets[unit.dmgStage[i]][1] + 12, 12, 16);
                }
                else {
                  game.drawNumberText(unit.dmgValues[i] + "", unit.textImg, screenX + Unit.floatOffsets[unit.dmgStage[i]][0], screenY - Unit.floatOffsets[unit.dmgStage[i]][1] + 12, 12, 16);
                }
                // Each number lasts 16 paints (stages 1 to 16) before its slot is freed.
                if (unit.dmgStage[i] < Unit.floatOffsets.length - 1) {
                  ++unit.dmgStage[i];
                }
                else {
                  unit.dmgStage[i] = 0;
                  unit.dmgValues[i] = 0;
                }
              }
            }
            if (!unit.hasDmg && !unit.floatText.equals("")) {
              game.drawNumberText(unit.floatText, unit.textImg, screenX, screenY - unit.textDy, 12, 16);
              unit.textDy += 4;
              // With tileHeight 16 the text is drawn at rises 0, 4, …, 32 (nine paints) and
              // cleared when the rise reaches 36.
              if (unit.textDy > MapRenderer.tileHeight << 1) {
                unit.showText = false;
                unit.floatText = "";
                unit.textImg = null;
              }
            }
            else if (!unit.hasDmg) {
              unit.showText = false;
              unit.floatText = "";
              unit.textImg = null;
            }
          }
        }
        if (unit.showFail) {
          graphics.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
          if (game.missImage != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT; without a miss image a fixed text is
            // drawn in white (0xFFFFFF) with a black shadow.
            graphics.drawImage(game.missImage, screenX, screenY - unit.failOff, 20);
          }
          else {
            GameScreen.drawShadowText("\u5931\u6548", screenX, screenY - unit.failOff, 16777215, 0, 20, graphics);
          }
          unit.failOff += 5;
          if (unit.failOff > MapRenderer.tileHeight << 1) {
            unit.showFail = false;
          }
        }
        if (unit.aura != null) {
          graphics.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
          unit.aura.paint(screenX + MapRenderer.tileWidth, screenY - (MapRenderer.tileHeight >> 1) - 10, graphics);
          // Aura frames advance only on paints whose elapsed time is a multiple of 5 ms.
          if ((System.currentTimeMillis() - unit.effectStart) % 5L == 0L) {
            unit.aura.nextIndex();
          }
        }
        if (unit.halo != null && !Unit.battleMode) {
          graphics.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
          unit.halo.paint(screenX + (MapRenderer.tileWidth >> 1), screenY - MapRenderer.tileHeight - 6 + (MapRenderer.shaking ? MapRenderer.shakeOffset : 0), graphics);
          if (System.currentTimeMillis() - unit.haloStart > 80L) {
            unit.haloStart = System.currentTimeMillis();
            unit.halo.nextIndex();
          }
        }
        if (Unit.battleMode && unit.team == 2 && unit.showBar) {
          graphics.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
          Unit.barColor = 65280;
          Unit.barShade = 39168;
          // 3840 / 128 = 30, so the width is 30 × hp / maxHp pixels: hp 50 of 100 gives 15.
          // Colours are 0x00FF00 with shade 0x009900, switching to 0xFF0000/0x990000 below lowHp
          // and 0xFFCC00/0x996600 below midHp.
          unit.barW = 3840 * unit.hp / unit.maxHp >> 7;
          if (unit.hp < Unit.lowHp) {
            Unit.barColor = 16711680;
            Unit.barShade = 10027008;
          }
          else if (unit.hp < Unit.midHp) {
            Unit.barColor = 16763904;
            Unit.barShade = 10053120;
          }
          // The trailing bar in 0xFF3333 is drawn first at ghostW, so recent damage shows as a
          // strip that shrinks by one pixel per paint.
          graphics.setColor(16724787);
          graphics.fillRect(screenX - 5, screenY - (MapRenderer.tileHeight << 1), unit.ghostW, 4);
          graphics.setColor(Unit.barColor);
          graphics.fillRect(screenX - 5, screenY - (MapRenderer.tileHeight << 1), unit.barW, 4);
          graphics.setColor(Unit.barShade);
          graphics.fillRect(screenX - 5, screenY - (MapRenderer.tileHeight << 1) + 2, unit.barW, 1);
          graphics.setColor(0);
          graphics.drawRect(screenX - 6, screenY - (MapRenderer.tileHeight << 1), 30, 3);
          if (--unit.ghostW < unit.barW) {
            unit.ghostW = unit.barW;
          }
        }
        // The loop stops at the chain's end or at a sideType -2 link, since those cases are
        // handled by the recursion above.
        if (unit.next == null || unit.sideType == -2 || unit.next.sideType == -2) {
          return;
        }
        graphics.setClip(0, 0, FrameTimer.screenWidth, FrameTimer.screenHeight);
        unit = unit.next;
      }
   }
   
   /**
    * Must run before any method that reaches game, including handleMove, paint and the update
    * passes.
    */
   static void setGame(final FrameTimer game) {
      Unit.game = game;
   }
   
   /**
    * Drops the animation references of every registered unit and empties all static tables; grid
    * and units are left null, so setLevel must run before addUnit is used again.
    */
   static void clearAll() {
      final Enumeration elements = Unit.units.elements();
      while (elements.hasMoreElements()) {
        final Unit unit = (Unit)elements.nextElement();
        unit.anim = null;
        if (unit.anims != null) {
          for (int length = unit.anims.length, i = 0; i < length; ++i) {
            unit.anims[i] = null;
          }
          unit.anims = null;
        }
      }
      Unit.blocked = null;
      Unit.units = null;
      for (int i = 0; i < Unit.maxSlots; ++i) {
        Unit.unitIds[i] = null;
      }
      Unit.unitIds = null;
      Unit.unitIds = new Byte[Unit.maxSlots];
      Unit.grid = null;
      System.gc();
   }
   
   /**
    * Sizes a fresh grid as rows × columns and takes blocked from the level's tiles; wall is not
    * touched here.
    */
   static void setLevel(final MapRenderer level) {
      Unit.level = level;
      Unit.mapWidth = level.columns;
      Unit.mapHeight = Unit.level.rows;
      Unit.blocked = Unit.level.tiles;
      Unit.units = null;
      Unit.units = new Hashtable();
      Unit.grid = null;
      Unit.grid = new Unit[Unit.mapHeight][Unit.mapWidth];
   }
   
   /**
    * Keeps unitIds in step with units: after the put, the count in slot 0 becomes the table size
    * and the id is stored at that slot. Adding a third unit with id 7 gives unitIds[0] = 3 and
    * unitIds[3] = 7. An id already present replaces its entry without raising the size, so its id
    * overwrites the last slot. The unit joins the tail of its cell's chain.
    */
   static void addUnit(final Unit unit) {
      // FrameTimer.byteCache maps an int id to a shared Byte key; the same table is used by
      // getUnit and removeUnit, so all three must agree on the key for a given id.
      Unit.units.put(FrameTimer.byteCache[unit.id], unit);
      Unit.unitIds[0] = null;
      Unit.unitIds[0] = FrameTimer.byteCache[Unit.units.size()];
      Unit.unitIds[Unit.units.size()] = null;
      Unit.unitIds[Unit.units.size()] = FrameTimer.byteCache[unit.id];
      final int col = unit.col;
      final int row = unit.row;
      if (Unit.grid[row][col] != null) {
        Unit.grid[row][col].appendUnit(unit);
        return;
      }
      Unit.grid[row][col] = unit;
   }
   
   /**
    * Returns null when no unit has that id.
    */
   static Unit getUnit(final int id) {
      return (Unit)Unit.units.get(FrameTimer.byteCache[id]);
   }
   
   /**
    * Returns only the chain head; other units on the cell follow through next.
    */
   static Unit getUnitAt(final int col, final int row) {
      return Unit.grid[row][col];
   }
   
   /**
    * Removes the id from unitIds by shifting later slots down and clearing the old last slot, then
    * refreshes the count: [3 | 5, 9, 2] minus 9 becomes [2 | 5, 2, null]. The unit must still be
    * linked at its col and row, because its chain is rebuilt from that cell.
    */
   static void removeUnit(final Unit unit) {
      Unit.units.remove(FrameTimer.byteCache[unit.id]);
      final byte count = Unit.unitIds[0];
      for (int i = 1; i <= count; ++i) {
        if (Unit.unitIds[i].byteValue() == unit.id) {
          for (int j = i; j <= count; ++j) {
            Unit.unitIds[j] = Unit.unitIds[j + 1];
          }
          Unit.unitIds[Unit.unitIds[0].byteValue()] = null;
          Unit.unitIds[0] = null;
          Unit.unitIds[0] = FrameTimer.byteCache[Unit.units.size()];
          break;
        }
      }
      final int col = unit.col;
      final int row = unit.row;
      final Unit head = Unit.grid[row][col];
      Unit.grid[row][col] = head.removeFromChain(head, unit);
   }
   
   static void removeUnitById(final int id) {
      final Unit unit = getUnit(id);
      if (unit != null) {
        removeUnit(unit);
      }
   }
   
   /**
    * Clears next before relinking, so units behind it stay on the old cell. The unit goes to the
    * tail of the target chain, and col and row are updated last.
    */
   static void moveUnit(final Unit unit, final int col, final int row) {
      if (unit.col == col && unit.row == row) {
        return;
      }
      final int oldCol = unit.col;
      final int oldRow = unit.row;
      final Unit head = Unit.grid[oldRow][oldCol];
      Unit.grid[oldRow][oldCol] = head.removeFromChain(head, unit);
      unit.next = null;
      if (Unit.grid[row][col] != null) {
        Unit.grid[row][col].appendUnit(unit);
      }
      else {
        Unit.grid[row][col] = unit;
      }
      unit.col = col;
      unit.row = row;
   }
   
   /**
    * One tick for every registered unit, in unitIds order, dispatched on state. States 20 and 60
    * have no branch here and stay as they are.
    */
   static void updateAll() {
      for (byte count = Unit.unitIds[0], i = 1; i <= count; ++i) {
        Unit.scratch = null;
        if ((Unit.scratch = (Unit)Unit.units.get(Unit.unitIds[i])) != null) {
          final Unit scratch = Unit.scratch;
          // A walking unit advances one step per tick until finishMove returns it to state 0.
          if (scratch.state == 10) {
            scratch.finishMove();
          }
          else if (scratch.state == 80) {
            scratch.tickStep();
            if (scratch.anim.currentIndex == (byte)(scratch.anim.count - 1)) {
              scratch.specialDone = true;
              scratch.state = 0;
              --scratch.specialRepeats;
            }
          }
          else if (scratch.state == 0) {
            // follow the queued path, or plan a new one when it is empty
            plan: {
              // Units with no pending turn that are not aware team-1 units only refresh their idle
              // pose, and only until they are waiting.
              if (!scratch.turnPending && (scratch.team != 1 || !scratch.aware)) {
                if (!scratch.waiting) {
                  scratch.updateIdle();
                }
              }
              else if (scratch.stunTicks > 0) {
                --scratch.stunTicks;
              }
              else if (scratch.moveQueue.size == 0) {
                if (scratch.turnPending) {
                  scratch.turnPending = false;
                  scratch.setDir(scratch.nextDir);
                  scratch.updateIdle();
                }
                else {
                  scratch.updateIdle();
                  final Unit unit = scratch;
                  if (!game.isBusy) {
                    // sideType -2 units march right five tiles; placeUnit is repeated at column 0
                    // of the home row while col + 5 falls outside the map or more than mapWidth
                    // from homeCol.
                    if (unit.sideType == -2) {
                      int nextCol;
                      while (Math.abs((nextCol = unit.col + 5) - unit.homeCol) > Unit.mapWidth || nextCol <= 0 || nextCol >= Unit.mapWidth) {
                        FrameTimer.placeUnit((byte)unit.id, (byte)0, (byte)unit.homeRow);
                      }
                      for (int j = 0; j < 5; ++j) {
                        unit.moveQueue.push(new Byte((byte)3));
                      }
                    }
                    else {
                      // abs(nextInt() % 10) gives 0..9. A 9 skips walking and queues a pause of
                      // 100 ticks through the -1 marker. Other draws pick a direction and distance
                      // and leave through break plan, which skips the pause entries. A distance of
                      // 0 queues nothing, so a new plan is drawn next tick.
                      final int abs = Math.abs(Unit.rng.nextInt() % 10);
                      if (abs < 9) {
                        byte step = (byte)abs;
                        while (true) {
                          int stepCol = unit.col;
                          int stepRow = unit.row;
                          if (step == 0) {
                            --stepRow;
                          }
                          else if (step == 1) {
                            ++stepRow;
                          }
                          else if (step == 2) {
                            --stepCol;
                          }
                          else if (step == 3) {
                            ++stepCol;
                          }
                          // The first step must stay within five tiles of home on both axes,
                          // otherwise another direction from 0..3 is drawn. Distance 0..4 is then
                          // drawn until the whole walk stays inside that box and inside the map.
                          if (Math.abs(stepCol - unit.homeCol) <= 5 && Math.abs(stepRow - unit.homeRow) <= 5) {
                            int distance = Math.abs(Unit.rng.nextInt() % 5);
                            while (true) {
                              int targetCol = unit.col;
                              int targetRow = unit.row;
                              if (step == 0) {
                                targetRow -= distance;
                              }
                              else if (step == 1) {
                                targetRow += distance;
                              }
                              else if (step == 2) {
                                targetCol -= distance;
                              }
                              else if (step == 3) {
                                targetCol += distance;
                              }
                              if (Math.abs(targetCol - unit.homeCol) <= 5 && Math.abs(targetRow - unit.homeRow) <= 5
                                  && targetCol >= 0 && targetCol < Unit.mapWidth && targetRow >= 0 && targetRow < Unit.mapHeight) {
                                for (int k = 0; k < distance; ++k) {
                                  unit.moveQueue.push(new Byte(step));
                                }
                                break plan;
                              }
                              distance = Math.abs(Unit.rng.nextInt() % 5);
                            }
                          }
                          step = (byte)Math.abs(Unit.rng.nextInt() % 4);
                        }
                      }
                      unit.moveQueue.push(new Byte((byte)(-1)));
                      unit.moveQueue.push(new Byte((byte)100));
                    }
                  }
                }
              }
              else {
                // A -1 entry reads the next entry as the pause length. Any other move is taken
                // only if a turn is pending or canMove allows it, so blocked moves are dropped,
                // and finishMove takes the first step in the same tick.
                final byte move = ((Byte)scratch.moveQueue.pop()).byteValue();
                if (move != -1) {
                  if (scratch.turnPending || scratch.canMove((int)move)) {
                    scratch.startWalk((int)move);
                    scratch.finishMove();
                  }
                }
                else {
                  scratch.stunTicks = ((Byte)scratch.moveQueue.pop()).byteValue();
                }
              }
            }
            // After the ready-state handling, a due special play takes over; otherwise a waiting
            // unit steps idle frames on the 260 ms clock.
            if (scratch.specialRepeats > 0) {
              scratch.state = 80;
              scratch.anim.currentIndex = 0;
            }
            else if (scratch.waiting && !scratch.specialDone) {
              scratch.tickBar();
            }
          }
          else if (scratch.state == 30) {
            scratch.tickAnim();
            // State 30 ends only when currentIndex reaches count itself, one past the last frame,
            // which tickAnim allows because it increments without wrapping.
            if (scratch.anim.currentIndex == scratch.anim.count) {
              // The pose after an action depends on status for team 0; state 40 then only steps
              // frames until something else changes the state.
              if (scratch.team == 0 && (scratch.status == 2 || scratch.status == 1)) {
                scratch.anim = scratch.anims[4];
              }
              else if (scratch.team == 0 && (scratch.status == 3 || scratch.status == 4)) {
                scratch.anim = scratch.anims[0];
              }
              else if (scratch.team == 0 && scratch.status != 0) {
                scratch.anim = scratch.anims[2];
              }
              else {
                scratch.anim = scratch.anims[0];
              }
              scratch.anim.setIndex((byte)0);
              scratch.state = 40;
            }
          }
          else if (scratch.state == 40) {
            scratch.tickBar();
          }
          else if (scratch.state == 50) {
            scratch.tickAnim();
            if (scratch.anim.currentIndex == scratch.anim.count) {
              scratch.updateEffect();
            }
          }
          else if (scratch.state == 70) {
            scratch.tickAnim();
            if (scratch.anim.currentIndex == scratch.anim.count) {
              scratch.anim = scratch.anims[0];
              scratch.state = 0;
              scratch.anim.setIndex((byte)0);
            }
          }
          else if ((scratch.state == 1 || scratch.state == 2 || scratch.state == 3 || scratch.state == 4) && scratch.effectTime <= 0L) {
            scratch.clearEffect();
          }
        }
      }
   }
   
   /**
    * Advances action timers and poison for units in unitIds order. The whole pass stops at the
    * first unit that is still showing a number or fail text, so units after it wait for a later
    * call.
    */
   static void updateTimers() {
      for (byte count = Unit.unitIds[0], i = 1; i <= count; ++i) {
        Unit.scratch = null;
        Unit.scratch = (Unit)Unit.units.get(Unit.unitIds[i]);
        if (Unit.scratch.showFail || Unit.scratch.showText) {
          return;
        }
        final Unit scratch = Unit.scratch;
        if (scratch.state != 60) {
          // Effect time drops in whole seconds measured from effectStart.
          if (scratch.buffAnim != null && System.currentTimeMillis() - scratch.effectStart >= 1000L) {
            scratch.effectTime -= 1000L;
            scratch.effectStart = System.currentTimeMillis();
          }
          // regenAmount is cached from regen when it is 0. With regen 50 the timer reaches 1050 on
          // the 21st fill, and the next call clamps it to 1001.
          if (scratch.actTimer < 1001 && scratch.regenAmount > 0) {
            scratch.actTimer += scratch.regenAmount;
          }
          else if (scratch.actTimer < 1001 && scratch.regenAmount == 0) {
            scratch.regenAmount = scratch.regen;
            scratch.actTimer += scratch.regenAmount;
          }
          else {
            scratch.actTimer = 1001;
            // Poison strikes once per full timer: regenAmount is zeroed after the hit, and the
            // timer stays full until something resets it.
            if (scratch.status == 1 && scratch.regenAmount != 0) {
              // A lethal tick kills team 0 in place; other teams are removed from the registry
              // after their records are updated.
              if (scratch.hp - scratch.poisonDmg <= 0) {
                scratch.clearEffect();
                scratch.hp = 0;
                scratch.actTimer = 0;
                scratch.updateStatText();
                scratch.state = 60;
                if (scratch.team == 0) {
                  scratch.anim = scratch.anims[5];
                  scratch.anim.setIndex((byte)0);
                }
                else {
                  if (game.itemSlots[0] > 0) {
                    // itemSlots[0] is a record count and records are triples starting at index
                    // 1: tag, then a counter capped at 126. With 2 records the loop runs over
                    // indices 1 to 5.
                    for (int end = (game.itemSlots[0] << 1) + game.itemSlots[0], j = 1; j < end; ++j) {
                      if (j % 3 == 1 && game.itemSlots[j] == scratch.tag) {
                        if (game.itemSlots[j + 1] < 126) {
                          ++game.itemSlots[j + 1];
                        }
                        break;
                      }
                    }
                  }
                  if (game.conditions[0] > 0) {
                    // conditions records are pairs after the count at index 0; a matching tag
                    // gets the highest value in soldierScores, never below 1.
                    for (int end = game.conditions[0] << 1, j = 1; j < end; ++j) {
                      if (j % 2 == 1 && game.conditions[j] == scratch.tag) {
                        if (game.conditions[j + 1] < 126) {
                          int best = 1;
                          for (int k = 0; k < game.unitCount; ++k) {
                            if (best <= game.soldierScores[k]) {
                              best = game.soldierScores[k];
                            }
                          }
                          game.conditions[j + 1] = (byte)best;
                        }
                        break;
                      }
                    }
                  }
                  removeUnit(scratch);
                  game.playerCount--;
                  // The unit has been removed from the id list and the slots shifted, so the count
                  // drops by one; continue moves i onto what was the next unit's old slot and that
                  // unit is skipped this tick.
                  --count;
                  continue;
                }
              }
              else {
                scratch.hp -= scratch.poisonDmg;
              }
              // Poison damage uses the same float slots as showDamage; for team 0 this also runs
              // after a lethal tick.
              scratch.showText = true;
              for (int length = scratch.dmgStage.length, j = 0; j < length; ++j) {
                if (scratch.dmgStage[j] == 0) {
                  scratch.dmgStage[j] = 1;
                  if (scratch.dmgValues[j] == 0) {
                    scratch.dmgValues[j] = (int)scratch.poisonDmg;
                  }
                  break;
                }
              }
              scratch.textImg = game.num3Image;
              scratch.textOff = 0;
              scratch.textDy = 0;
              scratch.failOff = 0;
              scratch.updateStatText();
              scratch.regenAmount = 0;
            }
            // After a poison tick showText is set, so state 20 is entered on a later call, once
            // the text has finished.
            if (!scratch.showText) {
              scratch.state = 20;
            }
          }
        }
      }
   }
   
   /**
    * Plays the set at index of the kind's sprite once through state 80; unused is not read.
    */
   final void startDying(final byte index, final byte unused) {
      // Replaces the current animation with the special set, so updateAll's state-80 branch plays
      // it to the last frame and then drops specialRepeats to 0; setDir later clears specialAnim.
      this.state = 80;
      this.specialAnim = null;
      this.specialRepeats = 1;
      FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
      FrameTimer.textBuffer.append("r");
      FrameTimer.textBuffer.append(Integer.toString(this.kind));
      FrameTimer.pendingText = null;
      FrameTimer.pendingText = FrameTimer.textBuffer.toString();
      SpriteSet.loadSprite(FrameTimer.pendingText, null, false, (byte)0);
      FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
      FrameTimer.textBuffer.append("r");
      FrameTimer.textBuffer.append(Integer.toString(this.kind));
      FrameTimer.textBuffer.append("_");
      FrameTimer.textBuffer.append(Integer.toString(index));
      FrameTimer.pendingText = null;
      FrameTimer.pendingText = FrameTimer.textBuffer.toString();
      this.specialAnim = SpriteSet.getSet(FrameTimer.pendingText, false);
      this.anim = this.specialAnim;
   }
}
