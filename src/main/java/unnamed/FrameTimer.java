/*
 * Drives the game: it holds the party, items, script variables and settings, saves them to record
 * stores, and switches between walking on a field map and a turn-based battle on a formation grid.
 * initialize loads the first map through enterMap. After that, keyPressed is the loop step: it
 * handles walking, menus and battle turns, and paint draws whichever mode is active. A battle
 * takes two calls: the first startBattle only picks the level and sets loaded, and keyPressed
 * makes the second call that builds it. showVictory, showDefeat and tryEscape end a battle through
 * resetMap, which rebuilds the saved field map. Most remaining methods are conditions and actions
 * called by map scripts and menus; they share the static units array, ready, config and the packed
 * byte tables described at their fields.
 */
package unnamed;

import talradex.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameTimer implements WidgetListener, Runnable, CanvasListener {
   /**
    * Prefix of every save slot's record store name. loadSlot, saveSlot, openSlotStream and
    * enterMap all build currencyName + "_slot" + slot, so changing it makes existing saves
    * unreachable.
    */
   private String currencyName = "huangjin";
   /**
    * Set to true at the end of the constructor. While true, handleSmsOrder can send orders, key 64
    * opens the value-added menu, and update and enterMap show soft buttons 3 and 2 rather than 3
    * and -1. While false, checkPrompt returns true at once.
    */
   private boolean autoReturn = false;
   /**
    * Labels indexed by command id. labelsFor turns id arrays into menu text and handleCommand
    * switches on the same ids, so an entry's position is its command number. Empty strings keep
    * unused ids in place. 14/15 and 16/17 are the two states of the sound and speed options, 22–31
    * are item and battle actions, and 36–45 are paid services.
    */
   private String[] menuLabels = new String[]{"人物", "物品", "技能", "系统", "保存",
           "加载", "选项", "退出", "", "", "", "", "", "", "声音-已开",
           "声音-已关", "移动速度-慢", "移动速度-快", "", "",
           "", "", "使用", "丢弃", "装备", "购买", "攻", "商", "物",
           "状态", "防", "逃", "", "", "", "", "开通双倍经验",
           "开通三倍经验", "购买20000G游戏币",
           "购买避怪戒指", "取消人物等级限制",
           "物品掉落概率翻倍", "购买速度之鞋",
           "角色连升3级", "战斗胜利",
           "开通无限心剑技能"};
   /**
    * Screen passed to initialize. Every popup, soft-button change and frame flip goes through it,
    * so it must be set before any other method runs.
    */
   GameScreen display;
   private GameMIDlet midlet;
   private MapRenderer mapRenderer = null;
   private static byte screenMode = 0;
   static int screenWidth;
   static int screenHeight;
   /**
    * With viewY, the view's top-left map pixel. Drawing code subtracts it from unit pixel
    * positions, centerOnUnit and scrollToTile start camera pans from it, and enterMap and
    * startBattle reset both to 0.
    */
   int viewX;
   int viewY;
   private ChatLog chatLog = null;
   /**
    * Main menu popup, pushed on key 25 outside battle. onCancel pops it. useItem reads its
    * roleScene when equipping kinds 1 and 2, so that path needs the popup open.
    */
   private MainMenuScene infoPanel;
   /**
    * Shop popup created by openShop; onSelect confirms a trade when this widget is the one
    * selected.
    */
   private ShopPanel dialogBox;
   private Graphics graphics = null;
   /**
    * Party shared by all instances: up to four heroes, with index 0 as the leader that walks the
    * field map. enterMap fills it only while it is null, so it survives map changes; loading a
    * slot and cleanup null it to force a rebuild.
    */
   static LootItem[] units;
   /**
    * Hero id for each party slot, -127 when empty. Slot 0 starts as 0 for the leader. Each id n is
    * also the record number 2 + n where saveSlot writes that hero.
    */
   private byte[] generalIds;
   /**
    * Number of party members; slots at or beyond it in units and generalIds are empty.
    */
   byte unitCount = 1;
   /**
    * Script variables: 128 signed bytes read and written by the map-script conditions and actions,
    * and saved in full with each slot.
    */
   private byte[] flags = new byte[128];
   /**
    * Ids ended by the first 0. saveSlot writes only the ids before it, and updateHotbar keeps that
    * rule by filling the first 0 and shifting left on removal.
    */
   byte[] hotbar = new byte[128];
   /**
    * Kill counters. itemSlots[0] is the count, and entry k (counting from 1) holds the triple
    * (tag, killed, required) at indexes 3k-2 to 3k. The count is capped at 30, which needs 1 + 30
    * * 3 = 91 bytes.
    */
   byte[] itemSlots = new byte[91];
   /**
    * Saved halos. buffRecord[0] is the count, and entry k holds (unit id, effect id) at 2k-1 and
    * 2k. setUnitEffect keeps at most 30 entries, and addRole reapplies them when a unit is
    * created.
    */
   private byte[] buffRecord = new byte[64];
   /**
    * Pair list with conditions[0] as the count and entry k at 2k-1 (tag) and 2k (value). runMove
    * stores the battle's round count into the value when a matching enemy dies, and checkChoice
    * compares it.
    */
   byte[] conditions = new byte[64];
   /**
    * Packed records, one int each: map id in bits 24–31, column in 16–23, row in 8–15 and a code
    * in 0–7. Codes 1 and 2 mark opened boxes, code 1 also blanks the tile again through
    * applyMapEvents, and 0x11 marks a placed role for addRoleIfAbsent. Null when there are none.
    */
   private int[] actionCodes;
   /**
    * One-byte slot. trySelect with type 0 stores the chosen unit id here, and addRoleIfAbsent
    * skips that id. enterMap replaces it only when the map changes.
    */
   private byte[] scratch;
   /**
    * Count per item id, for 128 ids. Index 0 is money: battle rewards, the 20000 purchase, box
    * gold and adjustMorale all change it.
    */
   int[] inventory = new int[128];
   /**
    * Equipment per hero. Hero id h uses deckIds[h*3] for kind 1 and deckIds[h*3+1] for kind 2,
    * with 0 meaning empty. getCard reads row*3+col, and containsSlot reads six bytes from
    * setSlot*6.
    */
   byte[] deckIds = new byte[12];
   /**
    * Active save slot, 0–2, or -1 for none. The constructor loads it, loadSlot resets it to -1
    * when the record version is not 1, and saveSlot sets it to the slot written.
    */
   static byte currentKind = -1;
   /**
    * Label shown for each save slot. saveSlot writes the save time into it, and saveSettings
    * persists all three.
    */
   static String[] labels = new String[]{"无", "无", "无"};
   /**
    * Persisted settings. [0] bit 0 is music on, [1]–[3] are 1 when slots 0–2 hold a save, and [4]
    * is the walking step (8 or 4). [5] plus one is showVictory's experience multiplier, and [6] is
    * set by enableOption6. saveSettings writes the array length, and loadSettings reads that many
    * bytes back into this array.
    */
   static byte[] config = new byte[]{17, 0, 0, 0, 2, 0, 0};
   /**
    * setMusicEnabled resumes music only when this is set.
    */
   public static boolean autoPlay = false;
   /**
    * Shared text builder. Every user clears it first, so its content is valid only until the next
    * call that uses it.
    */
   public static StringBuffer textBuffer = new StringBuffer();
   public static String pendingText;
   /**
    * Cached Byte objects for 0..126, filled by the static block so that byteCache[v] holds v.
    */
   public static Byte[] byteCache;
   /**
    * With musicLoops and musicFile, the last music requested. It is kept even while music is off,
    * so setMusicEnabled can start it again.
    */
   private static byte musicTrack;
   private static byte musicLoops;
   private static String musicFile;
   /**
    * True while walking a field map, false once startBattle or reloadMap has torn the map down.
    */
   boolean onField;
   int frameCount = 0;
   /**
    * Set by releaseResources. The next enterMap rebuilds the leader's animations and clears it.
    */
   private boolean spritesReleased;
   /**
    * Map entered after a load. loadSlot reads it from the save; it defaults to 1 for a new game.
    */
   private byte startMap = 1;
   /**
    * Map currently shown. saveSlot stores it as the next startMap, and it is the map key in
    * actionCodes and roleCode.
    */
   private byte mapId;
   private boolean chatVisible;
   private String learnedText;
   private boolean inputLocked;
   private ItemMenu scene;
   private static Vector eventQueue;
   public static boolean exitRequested;
   private byte selectedIndex = -1;
   /**
    * Formation slot under findRole's cursor, 0–5.
    */
   private int selectedValue;
   private boolean menuVisible;
   /**
    * Unit whose turn is running. keyPressed looks for the next ready unit only while it is null,
    * so every action path clears it when the turn ends.
    */
   private Unit currentUnit;
   /**
    * Skill name shown centred in the battle's top bar; "" hides it. paint compares by reference,
    * which works because the field is cleared only with the literal "", which Java interns.
    */
   private String statusText = "";
   /**
    * effectKind 2 or 3 and effectTimer 5 are set together when runMove starts a screen flash.
    */
   byte effectKind;
   byte effectTimer;
   /**
    * Sprite handed to the target flash for level 0 and level 2 skills; runMove nulls it when the
    * animation ends.
    */
   SpriteSet flashSprite;
   /**
    * startTime and lastTime measure each battle frame so the loops sleep only for the rest of 20
    * ms: a frame that took 7 ms sleeps 13.
    */
   private long startTime;
   private long lastTime;
   private byte[] normalSteps = new byte[]{1, 2, 4, 8};
   private byte[] doubleSteps = new byte[]{2, 2, 4, 16};
   private byte[] shortSteps = new byte[]{1, 1, 16};
   private byte[] quickSteps = new byte[]{4, 2, 4, 8};
   private byte[][] stepTables = new byte[][]{normalSteps, doubleSteps, shortSteps, quickSteps};
   /**
    * Three ints per bar effect: frames left, y and a spare slot. paint draws each nonzero bar and
    * counts it down once per frame.
    */
   private int[] flashBars = new int[9];
   /**
    * Time of the last collection forced by a confirm key; keyPressed forces another only after
    * 2000 ms.
    */
   private long tickTime;
   private int flashColor;
   private int flashShade;
   private String actingSuffix = " 行动中";
   /**
    * Scratch reference reused by keyPressed's turn search and by healHero.
    */
   private static Unit pendingEntry;
   /**
    * Wrapped lines of the tip drawProgress shows. The first call builds them because tipState
    * starts at -1 and tipTime at 0.
    */
   private String[] tipLines;
   private byte tipState = -1;
   private long tipTime;
   private String[] tips = new String[]{
           "补给药品可以从杂货店或酒馆购买",
           "使用武器能大大提高个人战斗力",
           "使用玄冥石能提升技能等级",
           "使用装备能减少战斗时所受到的伤害",
           "武器、装备可以从商店购买"};
   /**
    * Runs 0..8; drawProgress takes it modulo 3 to pick one of three indicator frames.
    */
   private byte iconFrame;
   /**
    * 0 once drawNumber has loaded the digit strip; -1 makes the first call load it.
    */
   private int numFontState = -1;
   private Image digitImage;
   /**
    * Glyph size, measured from the strip on load: width is the image width / 11.
    */
   private int digitWidth = 5;
   private int digitHeight = 8;
   /**
    * Tick counter shared by fadeOut, fadeIn and drawTiles, reset at every stage change.
    */
   private static int fadeTick;
   private int fadeStage;
   /**
    * isIdleAt reports an idle unit only while this is set; enterMap clears it.
    */
   boolean stepDone;
   /**
    * Packed like actionCodes with code 0x11; trySelect and focusRole build it from a role's home
    * cell.
    */
   private int roleCode = 0;
   private byte entryDir;
   /**
    * Ten battle levels for random encounters. setOption fills them, and startBattle(-1) picks one
    * index at random and does nothing when it holds 0.
    */
   private byte[] encounterIds = new byte[10];
   /**
    * Item ids queued by queueItem for the next openShop, which empties and drops the vector.
    */
   private Vector pendingEvents = null;
   /**
    * Heroes that left the party, keyed by Byte id. saveSlot writes them to their records, and
    * loadSide reuses an entry before it reads a record.
    */
   private Hashtable departedHeroes;
   boolean battleEnded = false;
   private byte battleState = 0;
   /**
    * True during a battle. keyPressed, paint, update and many item and shop paths branch on it.
    */
   public static boolean ready;
   /**
    * Set by the first startBattle call. The end of keyPressed then calls startBattle again, which
    * builds the battle and clears the flag.
    */
   private static boolean loaded;
   /**
    * Battle level, taken from encounterIds or from startBattle's argument and used as the w.dat
    * record key. Level 1 changes what happens on defeat and the action menu's soft buttons.
    */
   private byte turnPhase;
   /**
    * Enemies still alive: read from the battle record and reduced as enemies die. keyPressed shows
    * victory when it reaches 0.
    */
   int playerCount;
   /**
    * One byte per enemy; clearEmptySlots sets -1 for each formation slot whose unit is gone.
    */
   byte[] enemySlots;
   /**
    * Heroes not in state 60. It is set to unitCount when a battle starts, and keyPressed shows
    * defeat when it reaches 0.
    */
   private int livingHeroes;
   /**
    * heroCol, heroRow and heroDir save the leader's field position before a battle, so resetMap
    * and the menu exit can put the leader back.
    */
   private byte heroCol;
   private byte heroRow;
   private byte heroDir;
   /**
    * Whether tryEscape may succeed; true when byte 4 of the battle record is 1.
    */
   private boolean canEscape;
   Image num3Image;
   Image num4Image;
   Image missImage;
   /**
    * Experience and money summed from the enemies in startBattle and paid in showVictory; resetMap
    * sets both to 0.
    */
   private int rewardExp;
   private int rewardGold;
   /**
    * One counter per party index, raised each time that hero's action menu opens. The highest
    * value is used as the battle's round count.
    */
   int[] soldierScores;
   /**
    * Drop ids of the battle's enemies, one Byte per drop, collected by appendBytes and tallied by
    * rollLoot.
    */
   private Vector lootLog;
   private SpriteSet cursorSprite;
   /**
    * One portrait per hero id (four), cut from the warface sprite in startBattle. paint reads
    * their heights to place the bars.
    */
   private Image[] icons;
   private Image attHpImage;
   private Image attMpImage;
   /**
    * Progress counter advanced during startBattle and reset to 0 at its end.
    */
   byte loadStep = 0;
   /**
    * Set by reloadMap. While set, keyPressed sends keys to the map renderer's menu and paint draws
    * that menu instead of the field.
    */
   private boolean effectActive;
   private static boolean stageDone;
   /**
    * Six (column, row) cells built in startBattle: 0–2 for enemies and 3–5 for heroes.
    */
   byte[][] formationSlots;
   /**
    * Units given a path by moveUnit. runTurnLoop waits on them, then empties and drops the vector.
    */
   private Vector effectQueue;
   /**
    * True while runTurnLoop is running.
    */
   boolean isBusy;
   /**
    * Set by suspendRendering and cleared by resumeRendering, which then fetches the buffer
    * graphics again.
    */
   private boolean isSuspended;

   static {
      // 127 entries for the values 0..126; the byte counter stops before it would have to reach
      // 127.
      byteCache = new Byte[127];
      int length = byteCache.length;

      for (byte value = 0; value < length; value++) {
         byteCache[value] = new Byte(value);
      }

      // -1 is passed straight to MidiPlayer as the loop count, the same value startBattle uses for
      // battle music.
      musicLoops = -1;
      eventQueue = null;
      stageDone = false;
   }

   public FrameTimer() {
      // Party slots 1–3 start as -127 (empty); slot 0 keeps 0, the leader's id, for a new game.
      this.generalIds = new byte[4];

      for (int index = 1; index < 4; index++) {
         this.generalIds[index] = -127;
      }

      // With a slot selected, the saved state is read now. Otherwise config[5] goes back to 0, so
      // a new game starts with an experience multiplier of 1.
      if (currentKind != -1) {
         this.loadSlot(currentKind);
      } else {
         config[5] = 0;
      }

      this.autoReturn = true;
   }

   /**
    * Each id must be below menuLabels.length (46); the result keeps the order of ids.
    */
   private String[] labelsFor(byte[] ids) {
      String[] result = new String[ids.length];
      int length = result.length;

      for (int index = 0; index < length; index++) {
         result[index] = menuLabels[ids[index]];
      }

      return result;
   }

   /**
    * Returns six bytes for a hero kind at a level. [0] is the level, [1]–[3] are the kind's base
    * values from Unit.statTable plus level - 1, [4] is the fourth base value plus level / 5, and
    * [5] is the skill id learnt at that level, or 0. For kind 2 at level 10, [1] is base + 9 and
    * [4] is base + 2.
    */
   private static byte[] buildStats(int kind, int level) {
      byte[] stats = new byte[6];
      stats[0] = (byte) level;
      stats[1] = (byte) (Unit.statTable[kind][0] + stats[0] - 1);
      stats[2] = (byte) (Unit.statTable[kind][1] + stats[0] - 1);
      stats[3] = (byte) (Unit.statTable[kind][2] + stats[0] - 1);
      stats[4] = (byte) (Unit.statTable[kind][3] + stats[0] / 5);
      // Level 1 always yields 1 in the skill byte. Levels 5, 15, 25 and 35 look up Unit.dirTable
      // by kind: kind 0 learns nothing at 5 and its entries 1, 2 and 3 at 15, 25 and 35, while
      // other kinds learn entries 0, 1 and 2 at 5, 15 and 35. Every other level, and any level
      // above 35, gives 0.
      if (stats[0] == 1) {
         stats[5] = 1;
      } else if (stats[0] <= 35) {
         switch (level) {
            case 5:
               System.out.println("5级学习第一招技能");
               if (kind != 0) {
                  stats[5] = Unit.dirTable[kind][0];
               }
               break;
            case 15:
               stats[5] = Unit.dirTable[kind][1];
               break;
            case 25:
               if (kind == 0) {
                  stats[5] = Unit.dirTable[kind][2];
               }
               break;
            case 35:
               if (kind == 0) {
                  stats[5] = Unit.dirTable[kind][3];
               } else {
                  stats[5] = Unit.dirTable[kind][2];
               }
         }
      }

      return stats;
   }

   public static void loadSettings(DataInputStream input) {
      try {
         // A first byte of 15 marks a settings record in the current layout; anything else is
         // overwritten with the current values through saveSettings.
         byte value = input.readByte();
         if (value == 15) {
            // The stored count decides how many config bytes are read. A count above seven throws
            // into the catch below, leaving config partly loaded and labels unchanged.
            value = input.readByte();

            for (byte index = 0; index < value; index++) {
               config[index] = input.readByte();
            }

            // The labels are always three UTF strings after the config bytes, as saveSettings
            // writes them.
            labels = new String[3];
            value = (byte) labels.length;

            for (byte index = 0; index < value; index++) {
               labels[index] = input.readUTF();
            }
         } else {
            saveSettings();
         }

      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Writes record 1 of whichever store is open, so callers open "talradex03" before calling and
    * close it after. The layout must stay in step with loadSettings.
    */
   private static void saveSettings() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(15);
         out.writeByte(config.length);
         int length = config.length;

         int index;
         for (index = 0; index < length; index++) {
            out.writeByte(config[index]);
         }

         length = labels.length;

         for (index = 0; index < length; index++) {
            out.writeUTF(labels[index]);
         }

         RecordStoreUtil.writeRecord(bytes.toByteArray(), 1);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   public static boolean isMusicEnabled() {
      // Only bit 0 of config[0] counts, so any odd value means music is on.
      return (config[0] & 1) != 0;
   }

   public static boolean isHardMode() {
      // True when the stored step is 8, the value command 16 sets; the options menu then shows
      // label 17 instead of 16.
      return config[4] == 8;
   }

   public static void setMusicEnabled(byte value, boolean fromFile) {
      // The whole byte is stored, but the checks here and in isMusicEnabled use only bit 0.
      config[0] = value;
      // saveSettings writes to whichever store is open, so each setter opens "talradex03" first
      // and closes it afterwards.
      RecordStoreUtil.openAndFillRecords("talradex03", 1, null);
      saveSettings();
      RecordStoreUtil.closeStore();
      // fromFile picks which remembered source to resume: the path last given to playMusicFile or
      // the track number last given to playMusicTrack. handleCommand passes ready as fromFile.
      if ((config[0] & 1) != 0 && autoPlay) {
         if (fromFile) {
            playMusicFile(musicFile, musicLoops);
         } else {
            playMusicTrack(musicTrack, musicLoops);
         }
      } else {
         MidiPlayer.stop();
      }

   }

   private static void setAutoBattleEnabled(byte value) {
      // Setting config[5] to 1 makes showVictory multiply experience by 2; the settings are then
      // persisted.
      config[5] = 1;
      RecordStoreUtil.openAndFillRecords("talradex03", 1, (byte[]) null);
      saveSettings();
      RecordStoreUtil.closeStore();
   }

   private static void enableOption6(byte value) {
      // The value is stored as 1 and persisted with the same open, save and close order as the
      // other setters.
      config[6] = 1;
      RecordStoreUtil.openAndFillRecords("talradex03", 1, (byte[]) null);
      saveSettings();
      RecordStoreUtil.closeStore();
   }

   public static void setMoveSpeed(byte step) {
      config[4] = step;
      RecordStoreUtil.openAndFillRecords("talradex03", 1, null);
      saveSettings();
      RecordStoreUtil.closeStore();
      // Besides saving the step, this applies it at once to every unit on the map except PlainItem
      // roles, which keep the step addRole gave them.
      if (Unit.units != null) {
         Enumeration all = Unit.units.elements();

         while (all.hasMoreElements()) {
            Unit unit;
            if (!((unit = (Unit) all.nextElement()) instanceof PlainItem)) {
               unit.stepSize = step;
            }
         }
      }

   }

   public static void playMusicTrack(byte track, byte loopCount) {
      // The track and loop count are remembered even when music is off, so turning music on later
      // can start the same track.
      musicTrack = track;
      musicLoops = loopCount;
      if ((config[0] & 1) != 0) {
         MidiPlayer.play("/" + track + ".mid", loopCount);
      }

   }

   private static void playMusicFile(String file, byte loopCount) {
      musicFile = file;
      musicLoops = loopCount;
      if ((config[0] & 1) != 0) {
         MidiPlayer.play(file, loopCount);
      }

   }

   public static void stopMusic(byte value) {
      MidiPlayer.stop();
   }

   /**
    * Reads record 1 of the slot's store in exactly the order saveSlot writes it, so the two must
    * change together. Hero records are read later by enterMap.
    */
   private void loadSlot(int slot) {
      try {
         int limit = 0;
         int pos = 0;
         String key = currencyName + "_" + "slot" + slot;
         RecordStoreUtil.openAndFillRecords(key, 5, null);
         DataInputStream input = RecordStoreUtil.readRecordStream(1);
         byte version = input.readByte();
         // Only version 1 is understood. Any other value drops the slot selection, so enterMap
         // starts a new game.
         if (version == 1) {
            this.startMap = input.readByte();
            limit = this.flags.length;

            for (pos = 0; pos < limit; pos++) {
               this.flags[pos] = input.readByte();
            }

            // The hotbar length is stored because saveSlot writes only the ids before the first 0.
            limit = input.readByte();

            for (pos = 0; pos < limit; pos++) {
               this.hotbar[pos] = input.readByte();
            }

            this.itemSlots[0] = input.readByte();
            if (this.itemSlots[0] > 0) {
               // limit is count * 3, and a triple is read whenever pos is one more than a multiple
               // of 3. With count 2, limit is 6, and pos 1 and 4 fill indexes 1–6.
               limit = (this.itemSlots[0] << 1) + this.itemSlots[0];

               for (pos = 1; pos < limit; pos++) {
                  if (pos % 3 == 1) {
                     this.itemSlots[pos] = input.readByte();
                     this.itemSlots[pos + 1] = input.readByte();
                     this.itemSlots[pos + 2] = input.readByte();
                  }
               }
            }

            this.conditions[0] = input.readByte();
            if (this.conditions[0] > 0) {
               // limit is count * 2, so pairs are read at odd pos; count 3 fills indexes 1–6.
               limit = this.conditions[0] << 1;

               for (pos = 1; pos < limit; pos++) {
                  if (pos % 2 == 1) {
                     this.conditions[pos] = input.readByte();
                     this.conditions[pos + 1] = input.readByte();
                  }
               }
            }

            this.buffRecord[0] = input.readByte();
            if (this.buffRecord[0] > 0) {
               limit = this.buffRecord[0] << 1;

               for (pos = 1; pos < limit; pos++) {
                  if (pos % 2 == 1) {
                     this.buffRecord[pos] = input.readByte();
                     this.buffRecord[pos + 1] = input.readByte();
                  }
               }
            }

            // Buff's item table is loaded here if it is still empty, as initialize also does.
            if (Buff.count() == 0) {
               Buff.loadFromResource();
            }

            for (pos = 0; pos < 128; pos++) {
               this.inventory[pos] = input.readInt();
            }

            limit = this.deckIds.length;

            for (pos = 0; pos < limit; pos++) {
               this.deckIds[pos] = input.readByte();
            }

            this.unitCount = input.readByte();

            for (pos = 0; pos < this.unitCount; pos++) {
               this.generalIds[pos] = input.readByte();
            }

            // The action record count is read as unsigned, so up to 255 records fit in one byte. A
            // count of 0 leaves actionCodes as it was.
            pos = StringTable.toUnsignedInt(input.readByte());
            if (pos > 0) {
               this.actionCodes = new int[pos];

               for (limit = 0; limit < pos; limit++) {
                  this.actionCodes[limit] = input.readInt();
               }
            }
         } else {
            currentKind = -1;
         }

         RecordStoreUtil.closeStore();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   private DataInputStream openSlotStream(byte record) {
      // Reads hero record record + 2 of the active slot, where saveSlot stored the hero with that
      // id. Returns null when no slot is active, or the record is missing or holds at most one
      // byte; loadSide then builds the hero fresh.
      if (currentKind == -1) {
         return null;
      } else {
         RecordStoreUtil.openAndFillRecords(currencyName + "_" + "slot" + currentKind, 5, null);
         byte[] data = RecordStoreUtil.readRecord(record + 2);
         RecordStoreUtil.closeStore();
         return data == null ? null : (data.length <= 1 ? null : new DataInputStream(new ByteArrayInputStream(data)));
      }
   }

   private void saveSlot(int slot) {
      // For a slot that already holds a save, the player is asked to confirm the overwrite. The
      // first option, which showMessage returns as 0, goes on; any other answer skips the save.
      if (config[slot + 1] != 1 || this.showMessage("你确定要覆盖原来的记录吗?", (byte) 0, (byte) 1, true, true, true) != 1) {
         try {
            // The target store comes from one of three sources. With no active slot it is a new
            // store. When saving to another slot it is a copy of the active slot's store, so hero
            // records not rewritten below carry over. Otherwise it is the active store itself.
            if (currentKind == -1) {
               RecordStoreUtil.openWithDefaults(currencyName + "_" + "slot" + slot, 5);
            } else if (currentKind != slot) {
               RecordStoreUtil.copyStore(currencyName + "_" + "slot" + currentKind, currencyName + "_" + "slot" + slot);
            } else {
               RecordStoreUtil.openAndFillRecords(currencyName + "_" + "slot" + slot, 5, null);
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(1);
            out.writeByte(this.mapId);
            int limit = this.flags.length;

            int pos;
            for (pos = 0; pos < limit; pos++) {
               out.writeByte(this.flags[pos]);
            }

            // Counts the hotbar ids before the first 0; only those are written.
            pos = 0;
            limit = this.hotbar.length;

            for (int i = 0; i < limit && this.hotbar[i] != 0; i++) {
               ++pos;
            }

            out.writeByte(pos);
            limit = this.hotbar.length;

            for (int j = 0; j < limit && this.hotbar[j] != 0; j++) {
               out.writeByte(this.hotbar[j]);
            }

            // The triple and pair walks below match loadSlot's, so the record stays readable by
            // it.
            out.writeByte(this.itemSlots[0]);
            if (this.itemSlots[0] > 0) {
               limit = (this.itemSlots[0] << 1) + this.itemSlots[0];

               for (pos = 1; pos < limit; pos++) {
                  if (pos % 3 == 1) {
                     out.writeByte(this.itemSlots[pos]);
                     out.writeByte(this.itemSlots[pos + 1]);
                     out.writeByte(this.itemSlots[pos + 2]);
                  }
               }
            }

            out.writeByte(this.conditions[0]);
            if (this.conditions[0] > 0) {
               limit = this.conditions[0] << 1;

               for (pos = 1; pos < limit; pos++) {
                  if (pos % 2 == 1) {
                     out.writeByte(this.conditions[pos]);
                     out.writeByte(this.conditions[pos + 1]);
                  }
               }
            }

            out.writeByte(this.buffRecord[0]);
            if (this.buffRecord[0] > 0) {
               limit = this.buffRecord[0] << 1;

               for (pos = 1; pos < limit; pos++) {
                  if (pos % 2 == 1) {
                     out.writeByte(this.buffRecord[pos]);
                     out.writeByte(this.buffRecord[pos + 1]);
                  }
               }
            }

            for (pos = 0; pos < 128; pos++) {
               out.writeInt(this.inventory[pos]);
            }

            limit = this.deckIds.length;

            for (pos = 0; pos < limit; pos++) {
               out.writeByte(this.deckIds[pos]);
            }

            out.writeByte(this.unitCount);

            for (pos = 0; pos < this.unitCount; pos++) {
               out.writeByte(this.generalIds[pos]);
            }

            // A null actionCodes is written as count 0. The count is one byte and is read back as
            // unsigned, so at most 255 records round-trip.
            if (this.actionCodes == null) {
               out.writeByte(0);
            } else {
               out.writeByte(StringTable.toSignedByte(this.actionCodes.length));
               limit = this.actionCodes.length;

               for (pos = 0; pos < limit; pos++) {
                  out.writeInt(this.actionCodes[pos]);
               }
            }

            RecordStoreUtil.writeRecord(bytes.toByteArray(), 1);

            ByteArrayOutputStream unitBytes;
            DataOutputStream unitOut;
            // Each party hero goes into record 2 + its id, the record that enterMap and
            // openSlotStream read back.
            for (pos = 0; pos < this.unitCount; pos++) {
               unitBytes = new ByteArrayOutputStream();
               unitOut = new DataOutputStream(unitBytes);
               units[pos].save(unitOut);
               RecordStoreUtil.writeRecord(unitBytes.toByteArray(), 2 + units[pos].id);
            }

            // Heroes that left the party are saved too, so loadSide can bring them back from this
            // slot.
            if (this.departedHeroes != null) {
               Enumeration items = this.departedHeroes.elements();

               while (items.hasMoreElements()) {
                  LootItem item = (LootItem) items.nextElement();
                  unitBytes = new ByteArrayOutputStream();
                  item.save(new DataOutputStream(unitBytes));
                  RecordStoreUtil.writeRecord(unitBytes.toByteArray(), 2 + item.id);
               }
            }

            RecordStoreUtil.closeStore();
            // The slot is marked used in config and labelled with the save time in GMT+8:
            // hour:minute:second, then year-month-day, without zero padding. For example, 09:05:07
            // starts the label with "9:5:7 ".
            config[slot + 1] = 1;
            RecordStoreUtil.openAndFillRecords("talradex03", 1, null);
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
            String year = String.valueOf(now.get(Calendar.YEAR));
            String month = String.valueOf(now.get(Calendar.MONTH) + 1);
            String day = String.valueOf(now.get(Calendar.DAY_OF_MONTH));
            String stamp = String.valueOf(now.get(Calendar.HOUR_OF_DAY));
            String minute = String.valueOf(now.get(Calendar.MINUTE));
            String second = String.valueOf(now.get(Calendar.SECOND));
            stamp = stamp + ":" + minute + ":" + second + " ";
            if (now.get(Calendar.MONTH) + 1 <= 9 && now.get(Calendar.DAY_OF_MONTH) <= 9) {
               stamp = stamp + year + "-" + month + "-" + day;
            } else if (now.get(Calendar.MONTH) + 1 > 9 && now.get(Calendar.DAY_OF_MONTH) > 9) {
               stamp = stamp + year + "-" + month + "-" + day;
            } else if (now.get(Calendar.MONTH) + 1 <= 9 && now.get(Calendar.DAY_OF_MONTH) > 9) {
               stamp = stamp + year + "-" + month + "-" + day;
            } else if (now.get(Calendar.MONTH) + 1 > 9 && now.get(Calendar.DAY_OF_MONTH) <= 9) {
               stamp = stamp + year + "-" + month + "-" + day;
            }

            labels[slot] = stamp;
            saveSettings();
            RecordStoreUtil.closeStore();
            this.showMessage("记录已经保存!", (byte) 0, (byte) -1, true, true, true);
            // The written slot becomes active, so the next save to it skips the copy step.
            currentKind = (byte) slot;
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }
   }

   public final void initialize(GameScreen screen) {
      this.display = screen;
      // Graphics and the screen size must be set before enterMap, which draws through them.
      this.graphics = screen.getBufferGraphics();
      this.midlet = (GameMIDlet) screen.getMidlet();
      screenWidth = GameScreen.getScreenWidth();
      screenHeight = GameScreen.getScreenHeight();
      this.chatLog = new ChatLog(screen);
      // Resets the walking step to 8 and persists it each time the game starts.
      setMoveSpeed((byte) 8);
      if (Buff.count() == 0) {
         Buff.loadFromResource();
      }

      // The first map is entered only once; calling this again keeps the current map.
      if (this.mapRenderer == null) {
         this.enterMap(this.startMap, false);
      }

      screen.resetButtonIndices();
      screen.setButtonIndices((byte) 3, (byte) 2);
   }

   // ---- maps, camera, stock, equipment and the main menu's commands ----

    private byte[] findRecord(int index) {
        // Scans /w.dat for the record whose first byte equals index. The file's first byte is the
        // record count, and each record is 8 bytes. startBattle reads byte 1 as the battle map, 2
        // as the music number, 3 as the enemy count, 4 as the escape flag and 5–7 as enemy ids.
        // Returns null when nothing matches or reading fails.
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/w.dat"));
            byte[][] records = new byte[dis.readByte()][8];
            for (int i = 0; i < records.length; i++) {
                dis.read(records[i]);
                if (index == records[i][0]) {
                    return records[i];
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
        if (onField)
            return screenHeight;
        else
            return screenHeight;
    }

    private void enterMap(byte mapValue, boolean complete) {
        // The trySelect slot is renewed only when the map changes, so re-entering the same map
        // keeps skipping the role recorded in it.
        if (mapValue != mapId) {
            scratch = null;
            scratch = new byte[1];
        }
        // The old script stops before the new one is opened and the renderer is built.
        MapScript.stop();

        viewX = viewY = 0;
        this.mapId = mapValue;
        onField = true;
        display.resetButtonIndices();
        boolean hasChest = false;
        MapRenderer.holeVisible = false;

        MapScript.open("/map/s" + mapValue + ".dat", this);

        mapRenderer = new MapRenderer(Integer.toString(mapValue), this);
        eventQueue = null;
        GameScreen.resetKeyState();
        System.gc();
        sleep(50L);
        Unit.setGame(this);
        Unit.setLevel(mapRenderer);
        System.gc();
        sleep(50L);

        // units is null on a new game or after a load; otherwise the current party is reused.
        if (units == null) {
            units = new LootItem[4];
            // With no active slot, a new leader is built at level 1, given one of item 18 and
            // placed on a fixed start cell.
            if (FrameTimer.currentKind == -1) {
                try {
                    byte[] stats = FrameTimer.buildStats(0, 1);
                    units[0] = new LootItem((byte) 0, "王越",
                            (byte) 0, stats, true);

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
                // A loaded game reads each hero from record 2 + generalIds[i] of the slot store;
                // only index 0 is built as the leader.
                try {
                    RecordStoreUtil.openAndFillRecords(this.currencyName + "_"
                            + "slot" + FrameTimer.currentKind, 5, null);
                    for (int i = 0; i < unitCount; i++) {
                        DataInputStream tmp = RecordStoreUtil
                                .readRecordStream(2 + this.generalIds[i]);
                        units[i] = new LootItem(tmp, i == 0);
                    }

                    RecordStoreUtil.closeStore();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    RecordStoreUtil.closeStore();
                }

            }
        }
        // After releaseResources has dropped all sprites, the leader's animations and facing are
        // reloaded.
        if (spritesReleased) {
            units[0].resetAnims();
            units[0].setDir(units[0].dir);
            spritesReleased = false;
        }
        mapRenderer.setViewport(screenWidth, screenHeight);
        // Only the leader is added to the field map; the other heroes appear only in battle.
        Unit.addUnit(units[0]);
        centerOnUnit(units[0], 0);
        // Boxes recorded as opened on this map are blanked again, because the renderer has just
        // reloaded the original tiles.
        applyMapEvents();
        if (units[0].target != null) {
            units[0].target = null;
        }
        MapScript.setState((byte) 0);
        stepDone = false;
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
            // Example: 0x030A0501 holds map 3, column 10, row 5 and code 1, so on map 3 the tile
            // at (10, 5) becomes blankTile. Code 2 records are skipped, just as stepAndReward
            // leaves their tiles in place.
            if ((this.actionCodes[i] >>> 24) != mapId) {
                continue;
            }
            if ((this.actionCodes[i] & 0xFF) != 1) {
                continue;
            }
            int px = StringTable.toUnsignedInt(this.actionCodes[i] >> 16 & 0xff);
            int py = StringTable.toUnsignedInt(this.actionCodes[i] >> 8 & 0xff);
            mapRenderer.setTile(px, py, mapRenderer.blankTile);
        }
    }

    private void resetMap() { // 地图重置

        // Hero effects are cleared before the fade paints the last battle frame.
        for (int i = 0; i < unitCount; i++) {
            units[i].clearEffect();
        }
        fadeOut(graphics);

        onField = true;
        ready = false;

        Unit.paused = false;

        // 全部清空
        mapRenderer.release();
        // lootLog and SpriteSet.cache must be non-null on entry, since they are cleared before
        // being dropped; afterwards both are null until rebuilt.
        Unit.clearAll();
        SpriteSet.clearAll();
        SpriteSet.cache.clear();
        SpriteSet.cache = null;
        cursorSprite = null;
        lootLog.removeAllElements();
        lootLog = null;
        missImage = null;
        icons = null;
        // The finished battle's rewards and round counters are dropped here.
        rewardExp = rewardGold = 0;
        soldierScores = null;
        sleep(80L);

        // The same map is reloaded from scratch after everything above is freed, then the hero is
        // put back at heroCol/heroRow with heroDir.
        mapRenderer = new MapRenderer(mapId + "", this);
        Unit.setLevel(mapRenderer);
        mapRenderer.setViewport(screenWidth, screenHeight);
        units[0].resetAnims();
        units[0].col = heroCol;
        units[0].row = heroRow;
        units[0].waiting = false;
        units[0].state = 0;
        units[0].setDir(heroDir);
        units[0].updatePixelPos();
        Unit.addUnit(units[0]);

        // 恢复原状
        applyMapEvents();
        centerOnUnit(units[0], 0);

        // The battle state and the script state both go back to 0, so walking resumes.
        battleState = 0;
        MapScript.setState((byte) 0);
        update();
    }

    private void animateCamera(int startX, int startY, int endX, int endY,
            int speed) { // 平滑移动视口到目标位置
        // The loop below is an integer square root of the squared distance, found bit by bit from
        // the highest power of four. Going from (0,0) to (30,40) gives 2500 and r = 50.
        long diffX = (endX - startX) * (endX - startX)
                + (endY - startY) * (endY - startY);

        // 整数平方根
        long r = 0;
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
            // Each frame moves speed pixels further along the straight line: with distance 50 and
            // speed 4, the first frame is at (2, 3). The last step can pass the end, so x and y
            // are clamped to it; i = 52 gives x = 31, which is clamped to 30.
            while (i < ds) {

                i += speed;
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
                // Every step renders tiles, updates and paints all units and flips the frame, so
                // the pan blocks the caller until it ends.
                mapRenderer.renderTiles(x, y);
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
        // The wanted view origin puts the unit's tile at the screen centre. The unit's tileH is
        // used for the horizontal offset and tileW for the vertical one.
        int px = unit.col * MapRenderer.tileWidth;
        int py = unit.row * MapRenderer.tileHeight;
        // 地图位置
        int x = px - (screenWidth / 2 - unit.tileH / 2);
        int y = py - (getViewHeight() / 2 - unit.tileW / 2);
        // slackY and slackX hold how far the unit sits from the centre horizontally and vertically
        // when the view is clamped; they start at 0 for the unclamped case.
        unit.slackY = 0;
        unit.slackX = 0;
        // If the whole view fits inside the map, the tiles render there and the unit is drawn at
        // the screen centre.
        if (!(x < 0 || x + screenWidth >= mapRenderer.mapWidth || y < 0 || y
                + getViewHeight() >= mapRenderer.mapHeight)) {
            if (speed > 0) {
                animateCamera(viewX, viewY, x, y, speed);
            }
            mapRenderer.renderTiles(x, y);

            unit.setPixelX(screenWidth / 2 - unit.tileH / 2);
            unit.setPixelY(getViewHeight() / 2 - unit.tileW / 2);
            return;
        }

        int viewLeft = 0;
        int unitX = 0;

        // Each axis is clamped on its own. Example: screenWidth 240 and tileH 16 give a centre of
        // 112. A unit at px 48 gives x = -64, so the view stays at 0, the unit is drawn at 48 and
        // slackY is -64.
        if (x < 0) {
            viewLeft = 0;
            unitX = px;
            unit.slackY = -(screenWidth / 2 - unit.tileH / 2 - px);
            // 向左偏移地图
        } else if (x + screenWidth >= mapRenderer.mapWidth) {
            viewLeft = mapRenderer.mapWidth - screenWidth;
            unit.slackY = px - (viewLeft + (screenWidth / 2 - unit.tileH / 2));
            unitX = (screenWidth / 2 - unit.tileH / 2) + unit.slackY;
        } else {
            viewLeft = x;
            unitX = screenWidth / 2 - unit.tileH / 2;
        }

        int viewTop = 0;
        int unitY = 0;
        if (y < 0) {
            // A map shorter than the view gets a negative viewTop, which centres the map
            // vertically.
            if (mapRenderer.mapHeight < getViewHeight()) {
                viewTop = (mapRenderer.mapHeight - getViewHeight()) >> 1;
                // 居中
            } else {
                viewTop = 0;
            }
            unitY = py - viewTop;
            unit.slackX = -(getViewHeight() / 2 - unit.tileW / 2 - unitY);
        } else if (y + getViewHeight() >= mapRenderer.mapHeight) {
            if (mapRenderer.mapHeight < getViewHeight()) {
                viewTop = (mapRenderer.mapHeight - getViewHeight()) >> 1;
            } else {
                viewTop = mapRenderer.mapHeight - getViewHeight();
            }
            unit.slackX = py - (viewTop + (getViewHeight() / 2 - unit.tileW / 2));
            unitY = (getViewHeight() / 2 - unit.tileW / 2) + unit.slackX;
        } else {
            viewTop = y;
            unitY = getViewHeight() / 2 - unit.tileW / 2;
        }
        // The slack is cut toward zero to a multiple of stepSize; -60 with step 8 becomes -56.
        unit.slackY -= unit.slackY % unit.stepSize;
        unit.slackX -= unit.slackX % unit.stepSize;
        if (speed > 0) {
            animateCamera(viewX, viewY, viewLeft, viewTop, speed);
        }
        mapRenderer.renderTiles(viewLeft, viewTop);

        unit.setPixelX(unitX);
        unit.setPixelY(unitY);
    }

    private LootItem findHeroById(byte id) {
        // Linear search over the party; null when no member has the id.
        for (int i = 0; i < unitCount; i++) {
            if (units[i].id == id) {
                return units[i];
            }
        }
        return null;
    }

    private void releaseOverlay() {
        display.flushPopups();
        infoPanel = null;
    }

    private synchronized void showNotice(String msg) {
        showMessage(msg, (byte) 0, (byte) -1, true, true, true);
    }

    final void addStock(int itemId, int count) {
        inventory[itemId] += count;
    }

    /**
     * count 0 clears the item entirely; otherwise the count is reduced but never below 0.
     */
    private void removeStock(int itemId, int count) {

        if (count == 0) {
            inventory[itemId] = 0;
            return;
        }
        inventory[itemId] -= count;
        if (inventory[itemId] < 0) {
            inventory[itemId] = 0;
        }
    }

    final void equipItem(int heroId, int itemId) { // 使用特定道具

        // Nothing happens unless at least one of the item is held.
        if (inventory[itemId] <= 0) {
            return;
        }
        Buff item = Buff.findById((byte) itemId);
        // Kind 1 goes into the hero's first deck slot, kind 2 into the second and sets bonusLevel;
        // any other kind is only consumed. heroId is also the deck row, so it must match a party
        // member or findHeroById returns null.
        if (item.kind == 1) {
            returnItem((byte) heroId, (byte) 1);
            deckIds[heroId * 3] = (byte) itemId;
        } else if (item.kind == 2) {
            returnItem((byte) heroId, (byte) 2);
            deckIds[heroId * 3 + 1] = (byte) itemId;
            Unit hero = findHeroById((byte) heroId);
            hero.bonusLevel = (byte) itemId;
            if (hero.id == units[0].id) {
                hero.resetAnims();
            }
        }
        // The count drops by one after returnItem has put the previously worn item back, so a swap
        // keeps totals. Wearing 20 and equipping 21 adds one to inventory[20] and takes one from
        // inventory[21].
        if (--inventory[itemId] <= 0) {
            inventory[itemId] = 0;
        }
    }

    final void returnItem(byte heroId, byte slot) { // 移除某个道具

        byte itemId = 0;
        // Slot 1 is deckIds[heroId*3] and slot 2 is deckIds[heroId*3+1]; the removed id is counted
        // back into inventory.
        if (slot == 1) {
            itemId = deckIds[heroId * 3];
            deckIds[heroId * 3] = 0;
        } else if (slot == 2) {
            itemId = deckIds[heroId * 3 + 1];
            deckIds[heroId * 3 + 1] = 0;

            // Emptying slot 2 also resets the hero's bonusLevel to 0, and the leader's animations
            // are reset to match.
            Unit hero = findHeroById(heroId);
            hero.bonusLevel = 0;
            if (hero.id == units[0].id) {
                hero.resetAnims();
            }
        }
        inventory[itemId]++;
    }

    static String[] getHeroNames() {
        // Always four names, with "-" for an empty slot, in the same order as getHeroIds, so
        // applyEffect can pair a name with its id.
        String[] names = new String[4];
        for (int i = 0; i < 4; i++) {
            if (units[i] != null) {
                names[i] = units[i].name;
            } else {
                names[i] = "-";
            }
        }
        return names;
    }

    static byte[] getHeroIds() {
        byte[] cs = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (units[i] != null) {
                cs[i] = (byte) units[i].id;
            } else {
                // -127 marks an empty slot, as in generalIds.
                cs[i] = -127;
            }
        }
        return cs;
    }

    final void handleCommand(byte command) {
        // Dispatches a command id, which is an index of menuLabels. Menus return the chosen id
        // through runSelection, and most cases feed it back here, so submenus recurse.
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
                // Command 3 opens the system menu with ids 4–7.
                showListMenu(new byte[] { 4, 5, 6, 7 }, menuLabels[3]);
                return;
            case 4:
                // Command 4 lists the three save slots as ids 8–10, and command 5 lists the three
                // load slots as ids 11–13.
                showItemMenu();
                return;
            case 5:
                showSkillMenu();
                return;
            case 6: { // 选项
                // During battle the options menu offers sound, walking speed and exit; outside
                // battle it offers only sound.
                if (ready) {
                    byte[] optionsIndex = new byte[3];
                    optionsIndex[0] = isMusicEnabled() ? (byte) 14 : (byte) 15;
                    optionsIndex[1] = isHardMode() ? (byte) 17 : (byte) 16;
                    optionsIndex[2] = 7;
                    String[] items = labelsFor(optionsIndex);
                    ChoiceMenu optionsMenu = new ChoiceMenu(
                            ChoiceMenu.panelWidth, items.length + 1,
                            menuLabels[6], items, null, optionsIndex, display,
                            this, null);
                    optionsMenu.setDirection((byte) 0, (byte) 1);
                    handleCommand(optionsMenu.runSelection(true, optionsMenu,
                            display));
                } else {
                    byte[] optionsIndex = new byte[1];
                    optionsIndex[0] = isMusicEnabled() ? (byte) 14 : (byte) 15;
                    String[] items = labelsFor(optionsIndex);
                    ChoiceMenu optionsMenu = new ChoiceMenu(
                            ChoiceMenu.panelWidth, items.length + 1,
                            menuLabels[6], items, null, optionsIndex, display, this,
                            null);
                    optionsMenu.setDirection((byte) 0, (byte) 1);
                    handleCommand(optionsMenu.runSelection(true, optionsMenu,
                            display));
                }
                return;
            }
            case 7:
                // Exit pops both menu levels only when the player confirms with the first option.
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
                // Ids 8–10 save to slots 0–2. The save has written the heroes who left the party,
                // so their cache is dropped.
                saveSlot(command - 8);
                if (departedHeroes != null) {
                    departedHeroes.clear();
                    departedHeroes = null;
                    return;
                }
                break;
            case 11:
            case 12:
            case 13: {
                byte kind = ((byte) (command - 11));
                // Loading runs only for a used slot, and the order matters. units and actionCodes
                // are nulled so that enterMap and loadSlot rebuild them, resources and inventory
                // are cleared, and then the slot is read and its start map entered.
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
                    currentKind = kind;
                    loadSlot((int) kind);
                    enterMap(startMap, false);
                    display.setButtonIndices((byte) 3, (byte) -1);
                    if (departedHeroes != null) {
                        departedHeroes.clear();
                        departedHeroes = null;
                        return;
                    }
                }
                break;
            }
            case 14:
                // Id 14 is shown while sound is on, so choosing it turns sound off; 15 turns it
                // on. 16 and 17 set steps 8 and 4.
                setMusicEnabled((byte) 0, ready);
                return;
            case 15:
                setMusicEnabled((byte) 1, ready);
                return;
            case 16:
                setMoveSpeed((byte) 8);
                return;
            case 17:
                setMoveSpeed((byte) 4);
                return;
            case 26: { // 技能事件
                byte[] heroSkills = currentUnit.skills;
                String[] labels = new String[heroSkills.length];
                for (int i = 0, length = labels.length; i < length; i++) {
                    if (heroSkills[i] != 0) {
                        // Spaces are added until name, spaces and cost together are wider than 150
                        // pixels, which lines up the MP costs.
                        String padding = "    ";
                        while (GameScreen.getTextWidth(ConfigEntry
                                .getName(heroSkills[i])
                                + padding
                                + "MP"
                                + ConfigEntry.getPrice(heroSkills[i])) <= 150) {
                            padding = padding + " ";
                        }
                        labels[i] = ConfigEntry.getName(heroSkills[i]) + padding
                                + "MP" + ConfigEntry.getPrice(heroSkills[i]);
                    } else {
                        labels[i] = "-";
                    }
                }
                String[] desc = describeItems(currentUnit.skills);
                int width = ChoiceMenu.panelWidth;
                // The list shows at most five rows unless the whole list is taller than 230
                // pixels. With a 16-pixel font, seven skills give 5 rows and three skills give 3.
                int rows = labels.length * GameScreen.fontHeight > 230 ? labels.length
                        : labels.length >= 6 ? 5 : labels.length;
                ChoiceMenu menu = new ChoiceMenu(width, rows, null, labels, null,
                        currentUnit.skills, display, this, null);
                menu.setPosition(ChoiceMenu.panelX, WarMenu.topMargin);
                menu.setDisabled(buildLockedFlags(currentUnit.skills,
                        currentUnit));
                menu.setDirection((byte) 0, (byte) 1);
                byte cmd = ChoiceMenu.runWithPopup(true, menu, desc, display,
                        this);
                // A positive result is the chosen skill id; -2 is answered with the not-enough-MP
                // message.
                if (cmd > 0) {
                    System.out.println("selected: " + cmd);
                    performAction(cmd);
                    break;
                }
                if (cmd == -2) {
                    showMessage("MP不足,不可施放技能！", (byte) 0, (byte) 1, true,
                            true, false);
                }
                return;
            }
            case 27: // 道具
                // The shop stocks item ids 1–14 and 18, queued here before openShop reads the
                // queue.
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
                // The item popup is centred when the screen is larger than the panel; the choice
                // comes back through onSelect.
                if (display.getWidth() > ChoiceMenu.panelWidth) {
                    ChoiceMenu.panelX = (display.getWidth() - ChoiceMenu.panelWidth) >> 1;
                }
                if (display.getHeight() > ChoiceMenu.panelHeight) {
                    ChoiceMenu.panelY = (display.getHeight() - ChoiceMenu.panelHeight) >> 1;
                }
                scene = new ItemMenu(this, display, ChoiceMenu.panelWidth,
                        ChoiceMenu.panelHeight, (byte) 0);
                scene.setListener(this);
                scene.setDirection((byte) 0, (byte) 1);
                display.pushPopup(scene);
                return;
            case 30: { // 等待
                System.out.println("def");

                // Waiting restores 1/20 of max HP and MP, at least 2: maxHp 150 gives 7, maxHp 30
                // gives 1, raised to 2. Clearing currentUnit ends its turn.
                int restoreHP = (currentUnit.maxHp / 20);
                currentUnit.heal(restoreHP < 2 ? 2 : restoreHP);

                int restoreMP = (currentUnit.maxMp / 20);
                currentUnit.restoreMp(restoreMP < 2 ? 2 : restoreMP);

                currentUnit.resetCooldown();
                currentUnit = null;
                return;
            }
            case 31:
                tryEscape();
                return;
            case 32:
            case 33:
            case 34:
            case 35:
                return;
            case 36:
                // Paid commands 36, 38, 41, 43 and 44 send orders 18, 13, 22, 21 and 25. If an
                // order does not complete, 36 and 38 go back to the value-added menu. 41 and 43 go
                // to the purchase menu in battle and to the value-added menu outside it, and 44
                // goes to the purchase menu.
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
                    if (ready) {
                        this.showPurchaseMenu();
                        return;
                    }
                    showValueAddMenu();
                    return;
                }
                break;
            case 43:
                if (!handleSmsOrder((byte) 21)) {
                    if (ready) {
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

   // ---- paid services, message boxes, widget callbacks, item use and walking ----

	private boolean handleSmsOrder(byte itemId) {
		// Runs one paid order for itemId, sending its messages one at a time with a confirmation
		// before each. Returns true when the purchase was applied, or when the level-up was
		// refused because every hero is at 80. Returns false when autoReturn is off, nothing is
		// due, the player declines, or the player stops after a failure.
		if (autoReturn) {
			// Level-up purchase is refused once every unit is at the level cap
			if (itemId == 21) {
				boolean allMaxed = true;
				for (int i = 0; i < unitCount; i++) {
					if (units[i].stage < 80) {
						allMaxed = false;
						break;
					}
				}
				if (allMaxed) {
					showMessage("恭喜您，所有角色的等级已经到达极限,无需再升级了。", (byte) 0, (byte) 1, true, true, false);
					return true;
				}
			}
			// Build the order
			SmsOrder smsOrder = new SmsOrder(itemId, display);
			byte tempPrice = smsOrder.messageCount;
			int freeCount;
			// A count of 0 or less from SmsSender means nothing has to be sent for this order.
			if ((freeCount = SmsSender.countFor(itemId << 1, smsOrder.baseCount)) <= 0) {
				return false;
			}
			// pending is what is still due and sent is what already went out. With messageCount 3
			// and 2 pending, the prompt says 1 sent and 2 to go, plus 1 more when a free receipt
			// number and content are set.
			int pending = SmsSender.remainingAfter(itemId, tempPrice);
			int sent = tempPrice - pending;
			// Confirm order
			if (displayMessage(screenHeight / GameScreen.fontHeight, smsOrder.title
					+ smsOrder.detail
					+ "已成功发送"
					+ sent
					+ "条信息，"
					+ "还需发送"
					+ (pending + (smsOrder.freeReceipt.number != null && smsOrder.freeReceipt.content != null ? 1
							: 0)) + "条，"
					+ (smsOrder.freeReceipt.number != null && smsOrder.freeReceipt.content != null
							&& freeCount == smsOrder.baseCount ? "第1条免费短信是用来接收免费游戏信息。" : "")
					+ "是否继续？", (byte) 3, (byte) 1, false, screenWidth, screenHeight) == 0) {
				// Send each SMS command
				int done = 0;
				while (done < pending) {
					byte sendResult;
					// take returns 0 when a message went out. Each success is recorded, and until
					// the last one the player is asked again.
					if ((sendResult = smsOrder.take(itemId, (byte) 1)) == 0) {
						if (++done == pending) {
							// Apply the purchase
							switch (itemId) {
							// Ids with no case below finish with true and no further effect here.
							default:
								return true;
							case 21:
								// Each of the three passes sets exp to the threshold of the hero's
								// current stage and lets learnSkills level the hero from there.
								for (int k = 0; k < unitCount; k++) {
									for (int j1 = 0; j1 < 3; j1++) {
										units[k].exp = LootItem.scaleCost(units[k].stage);
										learnSkills(units[k], true);
										units[k].updateStatText();
									}
								}
								paint(graphics);
								showMessage(smsOrder.successText, (byte) 0, (byte) 1, true, true, false);
								SmsSender.record(21, 0);
								// Prompt to save game
								if (!ready
										&& showMessage("是否要立刻保存游戏？", (byte) 0, (byte) 1, true, true, true) == 0) {
									showItemMenu();
								}
								return true;
							case 25:
								battleEnded = false;
								paint(graphics);
								showMessage(smsOrder.successText, (byte) 0, (byte) 1, true, true, false);
								SmsSender.record(25, 0);
								// Order 25 wins the battle: every enemy's hp is set to 0 and its
								// kill counter is raised, then showVictory runs. The array is
								// sized by the number of enemies still alive.
								Unit[] enemies = new Unit[playerCount];
								int enemyIdx = 0;
								for (Enumeration e = Unit.units.elements(); e.hasMoreElements();) {
									Unit unit = (Unit) e.nextElement();
									if (unit.team == 2) {
										enemies[enemyIdx++] = unit;
									}
								}
								for (int l1 = 0; l1 < enemies.length; l1++) {
									if (enemies[l1] != null) {
										enemies[l1].hp = 0;
										if (itemSlots[0] > 0) {
											// Record entries are (tag, killed, required) triples after the entry count
											for (int j2 = 1; j2 < itemSlots[0] * 3; j2++) {
												if (j2 % 3 == 1 && itemSlots[j2] == enemies[l1].tag) {
													if (itemSlots[j2 + 1] < 126)
														itemSlots[j2 + 1] += 1;
													break;
												}
											}
											playerCount -= 1;
										}
									}
								}
								showVictory();
								return true;
							case 22:
								enableOption6((byte) 1);
								showMessage(smsOrder.successText, (byte) 0, (byte) 1, true, true, false);
								SmsSender.record(22, 0);

								if (showMessage("是否要立刻保存游戏？", (byte) 0, (byte) 1, true, true, true) == 0) {
									showItemMenu();
								}

								return true;
							case 15: {
								SmsSender.record(15, 0);
								paint(graphics);
								showMessage(smsOrder.successText, (byte) 0, (byte) 1, true, true, false);
							}
								return true;
							case 18:
								setAutoBattleEnabled((byte) 1);
								paint(graphics);
								showMessage(smsOrder.successText, (byte) 0, (byte) 1, true, true, false);
								SmsSender.record(18, 0);
								if (showMessage("是否要立刻保存游戏？", (byte) 0, (byte) 1, true, true, true) == 0) {
									showItemMenu();
								}
								return true;
							case 13:
								inventory[0] += 20000;

								paint(graphics);
								showMessage(smsOrder.successText, (byte) 0, (byte) 1, true, true, false);
								SmsSender.record(13, 0);
								if (showMessage("是否要立刻保存游戏？", (byte) 0, (byte) 1, true, true, true) == 0) {
									showItemMenu();
								}
								return true;
							case 27:
								// Order 27 is the revive offered after a defeat. Each hero is
								// levelled and the enemies are cleared as for order 25; on a true
								// result showDefeat then calls showVictory.
								battleEnded = false;
								for (int k1 = 0; k1 < unitCount; k1++) {

									units[k1].exp = LootItem.scaleCost(units[k1].stage);

									learnSkills(units[k1], true);
									units[k1].updateStatText();
								}

								showMessage("所有角色已经复活，并升1级。获得了该场战斗的胜利！", (byte) 0, (byte) 1, true, true, false);
								SmsSender.record(27, 0);
								for (int i2 = 0; i2 < unitCount; i2++) {
									if (units[i2].stage >= 50) {
										units[i2].hp = units[i2].getMaxHp();
										units[i2].mp = units[i2].getMaxMp();
									}
								}
								Unit[] enemies2 = new Unit[playerCount];
								int enemyIdx1 = 0;
								for (Enumeration e = Unit.units.elements(); e.hasMoreElements();) {
									Unit unit = (Unit) e.nextElement();
									if (unit.team == 2) {
										enemies2[enemyIdx1++] = unit;
									}
								}
								for (int l1 = 0; l1 < enemies2.length; l1++) {
									if (enemies2[l1] != null) {
										enemies2[l1].hp = 0;
										if (itemSlots[0] <= 0) {
											continue;
										}
										for (int j2 = 1; j2 < itemSlots[0] * 3; j2++) {
											if (j2 % 3 == 1 && itemSlots[j2] == enemies2[l1].tag) {
												if (itemSlots[j2 + 1] < 126)
													itemSlots[j2 + 1] += 1;
												break;
											}
										}
										playerCount -= 1;
									}
								}
								return true;
							case 31:

								SmsSender.record(31, smsOrder.messageCount);

								paint(graphics);

								showMessage(smsOrder.successText, (byte) 0, (byte) 1, true, true, false);

								return true;
							}
						}

						// Record progress and ask whether to send the next message
						SmsSender.record(itemId, sent + done);
						// Progress (sent + done) is recorded after each message; declining the
						// next prompt returns false.
						if (displayMessage(screenHeight / GameScreen.fontHeight,
								smsOrder.title + "" + smsOrder.detail
								+ "您已成功发送" + (sent + done) + "条信息，"
								+ "还需发送"
								+ (pending - done
										+ (smsOrder.freeReceipt.number != null && smsOrder.freeReceipt.content != null ? 1
												: 0)) + "条"
								+ (smsOrder.freeReceipt.number != null && smsOrder.freeReceipt.content != null
										&& freeCount == smsOrder.baseCount ? "第1条免费短信是用来接收免费游戏信息。" : "")
								+ "是否继续？", (byte) 3, (byte) 1, false, screenWidth, screenHeight) != 0) {
							return false;
						}
						continue;
					}
					// Sending failed, prompt to retry
					if (showMessage(smsOrder.failText, (byte) 0, (byte) 1, true, true, false) != 0) {
						return false;
					}
				}
			}
		}
		return false;
	}

	final int showMessage(String message, byte high, byte low, boolean longShake, boolean shortShake,
			boolean skipEvents) {
		// message, low and skipEvents go to displayMessage, with three columns and the menu panel
		// size. Returns 0 when it reports the first choice, and 1 otherwise.
		if (displayMessage(3, message, (byte) 0, low, skipEvents, ChoiceMenu.panelWidth, ChoiceMenu.panelHeight) == 0) {
			return 0;
		} else {
			return 1;
		}
	}

	private int displayMessage(int columnCount, String message, byte defaultSelection, byte maxHP, boolean skipEvents,
			int panelWidth, int panelHeight) {
		// maxHP is passed on as showChoice's fourth argument; callers use 1 or -1 there.
		if (MessageBox.showChoice(message, columnCount, defaultSelection, maxHP, (byte) 0, display, skipEvents,
				panelWidth, panelHeight))
			return 0;
		else {
			return 1;
		}
	}

	public static void sleep(long millis) {
		try {
			// Interrupts are printed and swallowed, so a sleep can end early without the caller
			// knowing.
			Thread.sleep(millis);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return;
	}

	// ---------------------------------------------------------------------------
	// Widget delegate implementations
	// ---------------------------------------------------------------------------

	public final void onSelect(Widget panel) {
		// The popup that fired decides the action. For the item menu the popup is closed before
		// useItem runs, and the hero index comes from currentUnit, so this path needs a battle
		// turn in progress.
		if (panel != infoPanel) {
			if (panel == dialogBox) {
				dialogBox.confirmTrade();
				return;
			}
			if (panel == scene && scene.getSelectedItemId() != 0) {
				GameScreen.resetKeyState();
				byte itemId = scene.getSelectedItemId();
				scene = null;
				display.popPopup();
				useItem(indexOfUnit((byte) currentUnit.id), itemId);
			}
		}
	}

	public final void onCancel(Widget panel) {
		// Each known popup forgets its reference before it is popped, so later identity checks in
		// onSelect no longer match it.
		if (panel == infoPanel) {
			infoPanel = null;
			display.popPopup();
		} else if (panel == dialogBox) {
			dialogBox = null;
			display.popPopup();
			// Closing the trade dialog outside battle calls cancelTarget.
			if (!ready) {
				cancelTarget();
			}
		} else if (panel == scene) {
			scene = null;
			display.popPopup();
		}
	}

	public final void onConfirm(Widget panel) {
		onSelect(panel);
	}

	public final void update() {
		// Soft buttons: none during battle, 3 and -1 on maps other than 100, and none on map 100.
		if (ready) {
			display.resetButtonIndices();
			return;
		}
		if (mapId != 100) {
			display.setButtonIndices((byte) 3, (byte) -1);
		} else {
			display.resetButtonIndices();
		}
		// Applied last, so when SMS is enabled it overrides the buttons set from mapId.
		if (autoReturn) {
			display.setButtonIndices((byte) 3, (byte) 2);
		}
	}

	public final void cleanup() {
		System.out.println("finish");
		// Frees sprites and the renderer, then empties and drops the party and the cache of
		// departed heroes.
		releaseResources();
		if (units != null) {
			int numUnits = units.length;
			for (int i = 0; i < numUnits; i++) {
				units[i] = null;
			}
			units = null;
		}
		if (departedHeroes != null) {
			departedHeroes.clear();
			departedHeroes = null;
		}
	}

	// ---------------------------------------------------------------------------
	// Cleanup helpers
	// ---------------------------------------------------------------------------

	private void releaseResources() {
		int count = 100;
		MidiPlayer.stop();
		SpriteSet.clearAll();
		SpriteSet.cache.clear();
		SpriteSet.cache = null;
		System.gc();
		// This flag makes the next enterMap reload the leader's animations.
		spritesReleased = true;
		Unit.clearAll();
		MapScript.stop();
		ConfigEntry.clearRegistry();
		// mapRenderer must be non-null here. It is nulled afterwards, so a second call would
		// throw.
		mapRenderer.release();
		mapRenderer = null;
		digitImage = null;
		num3Image = null;
		num4Image = null;
		System.gc();
	}

	private static String[] describeItems(byte[] ids) {
		// Builds one help text per id, left null for id 0: the description followed by the MP
		// cost. The builder is emptied after each entry.
		String[] descriptions = new String[ids.length];
		StringBuffer sbuf = new StringBuffer();
		for (int i = 0, cnt = descriptions.length; i < cnt; i++) {
			if (ids[i] != 0) {
				sbuf.append("说明:");
				sbuf.append(ConfigEntry.getDescription(ids[i]));
				sbuf.append("消耗");
				sbuf.append(ConfigEntry.getPrice(ids[i]));
				sbuf.append("点MP");
				descriptions[i] = sbuf.toString();
				sbuf.delete(0, sbuf.length());
			}
		}
		return descriptions;
	}

	private static boolean[] buildLockedFlags(byte[] ids, Unit u) {
		boolean[] lockedItems = new boolean[ids.length];
		for (int i = 0, cnt = lockedItems.length; i < cnt; i++) {
			ConfigEntry skill;
			// An entry is locked when its skill is not registered or costs more than u's current
			// mp; with mp 10, a skill priced 12 is locked.
			if ((skill = ConfigEntry.find(ids[i])) == null || skill.price > u.mp) {
				lockedItems[i] = true;
			}
		}
		return lockedItems;
	}

	final Vector collectItems(Vector entityList, byte filterType) {
		if (entityList == null) {
			entityList = new Vector();
		}

		// Adds, in id order, the Buff of every item id with a nonzero count whose kind equals
		// filterType, or of any kind when filterType is -1. It appends to the given vector, or to
		// a new one.
		for (int counter = 0; counter < 128; counter++) {
			Buff rule;
			if (inventory[counter] != 0 && ((rule = Buff.findById((byte) counter)) != null)
					&& (rule.kind == filterType || filterType == -1)) {
				entityList.addElement(rule);
			}
		}
		return entityList;
	}

	static Vector collectItemsFrom(Buff[] rules, Vector entityList, byte filterType) {
		if (entityList == null) {
			entityList = new Vector();
		}
		if (rules != null) {
			// The same filter over an array; null entries and entries with typeId 0 are skipped.
			for (int iIndex = 0, simplyResult = rules.length; iIndex < simplyResult; iIndex++) {
				if (rules[iIndex] != null && rules[iIndex].typeId != 0)
					if ((rules[iIndex].kind == filterType || filterType == -1)) {
						entityList.addElement(rules[iIndex]);
					}
			}
		}
		return entityList;
	}

	static byte[] vectorToIds(Vector entityList) {
		byte[] shopItems = new byte[entityList.size()];
		int size = entityList.size();
		for (int index = 0; index < size; index++) {
			// Every element must be a Buff, otherwise the cast throws. Ids keep the vector's
			// order.
			shopItems[index] = ((Buff) entityList.elementAt(index)).typeId;
		}
		return shopItems;
	}

	final boolean useItem(byte beneficiaryId, byte itemToEquip) {
		// beneficiaryId is a party index into units. Kind 0 items are used up, kinds 1 and 2 are
		// worn, and kind 5 is worn when rule.matches allows it.
		if (itemToEquip <= 0)
			return false;
		Buff rule = Buff.findById(itemToEquip);
		if (beneficiaryId == -127)
			return false;
		Unit beneficiary = units[(int) (beneficiaryId)];
		// Kind 0 is consumed; kinds 1, 2 and 5 are equipped
		if (rule.kind == 0) {
			// The item is taken from the inventory before any target is chosen.
			removeStock(itemToEquip, 1);
			Unit prevEffect = null;
			// In battle the target is picked from hero slots 3–5. A sort order 5 item stops the
			// animation of a hero in state 60 and counts that hero among the living again.
			if (rule.sortOrder == 5 && ready) {
				if ((prevEffect = findRole(3, 5)) == null)
					return false;
				if (prevEffect.state == 60) {
					prevEffect.stopAnim();
					++livingHeroes;
				}
			}
			// Sort order 1 clears the target's effects during battle
			if (rule.sortOrder == 1 && ready) {
				if ((prevEffect = findRole(3, 5)) == null)
					return false;
				if (prevEffect.state != 60)
					prevEffect.clearEffect();
			}

			// threshold is the HP amount and count is the MP amount. In battle the same picked
			// hero receives both, and each loop waits until the floating number has finished.
			// Outside battle the beneficiary is healed directly and a message reports it.
			if (rule.threshold != 0) {
				if (ready) {
					if (rule.sortOrder != 5 && rule.sortOrder != 1)
						prevEffect = findRole(3, 5);
					if (prevEffect == null)
						return false;
					prevEffect.showFloatText(prevEffect.heal(rule.threshold), true);
					prevEffect.updateStatText();
					while (prevEffect.showText) {
						Unit.updateAll();
						paint(graphics);
						display.renderFrame();
						sleep(18L);
					}
				} else {
					int healed = beneficiary.heal(rule.threshold);
					textBuffer.delete(0, textBuffer.length());
					textBuffer.append(beneficiary.name);
					textBuffer.append("的HP已恢复#b");
					textBuffer.append(Integer.toString(healed));
					textBuffer.append("#");

					showMessage(textBuffer.toString(), (byte) 0, (byte) -1, true, true, true);
				}
			}

			if (rule.count != 0) {
				if (ready) {
					if (rule.threshold == 0)
						prevEffect = findRole(3, 5);
					if (prevEffect == null)
						return false;
					prevEffect.showFloatText(prevEffect.restoreMp(rule.count), false);
					prevEffect.updateStatText();
					while (prevEffect.showText) {
						Unit.updateAll();
						paint(graphics);
						display.renderFrame();
						sleep(18L);
					}
				} else {
					int restored = beneficiary.restoreMp(rule.count);
					textBuffer.delete(0, textBuffer.length());
					textBuffer.append(beneficiary.name);
					textBuffer.append("的MP已恢复#b");
					textBuffer.append(Integer.toString(restored));
					textBuffer.append("#");

					showMessage(textBuffer.toString(), (byte) 0, (byte) -1, true, true, true);
				}
			}

			// A consumable used in battle spends the turn.
			if (ready) {
				currentUnit.resetCooldown();
				currentUnit = null;
			}
			return true;
		} else {
			// Kinds other than 1, 2 and 5 fall through to false without being used.
			if (rule.kind != 1 && rule.kind != 2) {
				if (rule.kind == 5) {
					if (rule.matches(beneficiary)) {
						equipItem(beneficiary.id, itemToEquip);
						showMessage(new StringBuffer().append(beneficiary.name).append("已经装备了").append(rule.name)
								.toString(), (byte) 0, (byte) -1, true, true, true);
						return true;
					}

					showMessage(new StringBuffer().append(beneficiary.name).append("还不能装备").append(rule.name)
							.append("！").toString(), (byte) 0, (byte) -1, false, false, true);
					return false;
				}
			} else {
				if (rule.matches(beneficiary)) {
					equipItem(beneficiary.id, itemToEquip);
					// infoPanel must be open here for kinds 1 and 2.
					if (infoPanel.roleScene != null) {
						infoPanel.roleScene.refreshBonusText();
						infoPanel.roleScene.refreshStats();
					}

					if (rule.kind == 1) {
						textBuffer.delete(0, textBuffer.length());
						textBuffer.append(beneficiary.name);
						textBuffer.append("已经装备了");
						textBuffer.append(rule.name);
						textBuffer.append(",防御力提升");
						textBuffer.append(Integer.toString(rule.extraBonus));

						showMessage(textBuffer.toString(), (byte) 0, (byte) -1, true, true, true);
					} else if (rule.kind == 2) {
						textBuffer.delete(0, textBuffer.length());
						textBuffer.append(beneficiary.name);
						textBuffer.append("已经装备了");
						textBuffer.append(rule.name);
						textBuffer.append(",攻击力提升");
						textBuffer.append(Integer.toString(rule.maxCount));

						showMessage(textBuffer.toString(), (byte) 0, (byte) -1, true, true, true);
					}

					return true;
				}

				textBuffer.delete(0, textBuffer.length());
				textBuffer.append(beneficiary.name);
				textBuffer.append("还不能装备#r");
				textBuffer.append(rule.name);
				textBuffer.append("#！请重新查看#r装备信息#");

				showMessage(textBuffer.toString(), (byte) 0, (byte) -1, false, false, true);
				return false;
			}

		}
		return false;
	}

	private boolean learnSkills(Unit actor, boolean playLevelUpSound) {
		boolean leveledUp = false;
		StringTable dataBlock = ConfigEntry.openDataFile();
		// Levels up repeatedly while the stage is below 80 and exp reaches the current stage's
		// threshold, so one call can raise several levels. The result says whether any level was
		// gained.
		while (actor.stage < 80 && (actor.exp >= Unit.scaleCost(actor.stage))) {
			leveledUp = true;
			++actor.stage;
			byte[] buffer;
			actor.applyStats(buffer = buildStats(actor.id, actor.stage));
			byte skillId;
			// The last byte of the level data is the skill learnt at this level
			if ((skillId = buffer[buffer.length - 1]) != 0) {
				// The skill's text is registered from the data file before find can return it.
				// Names pile up in learnedText until showVictory prints and clears them.
				ConfigEntry.register(skillId, dataBlock.getStrings(new StringBuffer().append("").append(skillId).toString()));
				ConfigEntry skill = ConfigEntry.find(skillId);
				if (learnedText == null)
					learnedText = new StringBuffer().append("学会了#r").append(skill.name)
							.append("#").toString();
				else
					learnedText = new StringBuffer().append(learnedText).append("、#r").append(skill.name)
							.append("#").toString();
				actor.addSkill(skillId);
			}
		}

		return leveledUp;
	}

	private void movePlayer(byte[][] forbidden, Unit player, byte colRestrict, byte rowRestrict,
			Vector currentPath, boolean shouldEmitWakeSignal) {
		PathFinder finder;
		// Walks player along currentPath, or along a path found from its cell to (colRestrict,
		// rowRestrict) when none is given. Each element is a byte pair {column, row}; elements
		// equal to the current cell are skipped.
		if (currentPath == null)
			currentPath = (finder = new PathFinder((byte) mapRenderer.columns, (byte) mapRenderer.rows, mapRenderer.tiles,
					this)).findPath(null, (byte) player.col, (byte) player.row, colRestrict, rowRestrict);
		for (int count = currentPath.size(), i = 0; i < count; i++) {
			byte[] point = (byte[]) currentPath.elementAt(i);
			if (point[0] != player.col
					|| point[1] != player.row) {
				player.startWalk(compareDirection((byte) player.col, (byte) player.row, point[0],
						point[1]));
				// Frames are drawn here until the unit's state returns to 0, so each step blocks
				// the caller. With shouldEmitWakeSignal, the unit's tryStep also runs every frame.
				while (player.state != 0) {
					sleep(20L);
					if (shouldEmitWakeSignal)
						player.tryStep();
					Unit.updateAll();
					paint(graphics);
					display.renderFrame();
				}
			}
		}
		player.state = 0;
		player.updateIdle();
		sleep(17L);
		return;
	}

	private static int compareDirection(int sourceX, int sourceY, int targetX, int targetY) {
		// Returns 0 up, 1 down, 2 left and 3 right for neighbouring cells: (5,5) to (5,4) gives 0,
		// and (5,5) to (6,5) gives 3. Equal cells give 1 and diagonal ones give 0.
		if (sourceX == targetX) {
			if (sourceY > targetY)
				return 0;
			else
				return 1;
		} else if (sourceY == targetY) {
			if (sourceX > targetX)
				return 2;
			else
				return 3;
		}
		return 0;
	}

   // ---- battle menus and actions ----

    private void showListMenu(byte[] menuIds, String title) {
        String[] strArray = labelsFor(menuIds);
        // One extra row is added for the title when there is one; the choice goes straight to
        // handleCommand.
        ChoiceMenu menu = new ChoiceMenu(ChoiceMenu.panelWidth, strArray.length + (title != null ? 1 : 0), title, strArray, null, menuIds, display, this, null);
        menu.setDirection((byte) 0, (byte) 1);
        this.handleCommand(menu.runSelection(true, menu, display));
    }

    final void showItemMenu() {
        String[] strArray = new String[]{labels[0], labels[1], labels[2]};
        byte[] menuIds = new byte[]{8, 9, 10};
        ChoiceMenu menu = new ChoiceMenu(ChoiceMenu.panelWidth, strArray.length + 1, menuLabels[4], strArray, null, menuIds, display, this, this.infoPanel);
        menu.setListener(this);
        menu.setDirection((byte) 0, (byte) 1);
        this.handleCommand(menu.runSelection(true, menu, display));
    }

    final byte runSystemMenu(byte selected) {
        // Ids 0–2 are returned to the caller, and handleCommand takes no action for them. -1 means
        // cancelled and is not dispatched. A positive selected preselects that row.
        String[] strArray = new String[]{"游戏存档", "游戏加载", menuLabels[isMusicEnabled() ? 14 : 15]};
        byte[] menuIds = new byte[]{0, 1, 2};
        ChoiceMenu menu = new ChoiceMenu(ChoiceMenu.panelWidth, strArray.length + 1, "系统", strArray, null, menuIds, display, this, this.infoPanel);
        if (selected > 0) {
            menu.setSelected(selected);
        }
        menu.setListener(this);
        menu.setDirection((byte) 0, (byte) 1);
        byte command = menu.runSelection(true, menu, display);
        if (command != -1) {
            this.handleCommand(command);
        }
        return command;
    }

    final void showSkillMenu() {
        String[] strArray = new String[]{labels[0], labels[1], labels[2]};
        byte[] menuIds = new byte[]{11, 12, 13};
        ChoiceMenu menu = new ChoiceMenu(ChoiceMenu.panelWidth, strArray.length + 1, menuLabels[5], strArray, null, menuIds, display, this, this.infoPanel);
        menu.setListener(this);
        menu.setDirection((byte) 0, (byte) 1);
        this.handleCommand(menu.runSelection(true, menu, display));
    }

    /**
     * inputLocked is true only while this menu runs. Each opening adds one to soldierScores for every
     * units entry with the active unit's id.
     */
    private void showActionMenu() {
        this.inputLocked = true;
        for (int i = 0; i < this.unitCount; i++) {
            if (units[i].id == this.currentUnit.id) {
                this.soldierScores[i]++;
            }
        }
        boolean showAttack = this.canEscape;
        // Ids 26, 28, 27, 31 and 30 are skills, items, shop, escape and wait in handleCommand.
        byte[] menuIds = new byte[]{26, 28, 27, 31, 30};
        String[] strArray = this.labelsFor(menuIds);
        WarMenu warMenu = new WarMenu(null, strArray, menuIds, display, this);
        // autoReturn changes the direction only when turnPhase is not 1.
        if (this.turnPhase != 1) {
            if (this.autoReturn) {
                warMenu.setDirection((byte) 0, (byte) 2);
            } else {
                warMenu.setDirection((byte) 0, (byte) -1);
            }
        } else {
            warMenu.setDirection((byte) 0, (byte) -1);
        }
        this.handleCommand(WarMenu.runMenu(warMenu, display));
        this.inputLocked = false;
    }

    static byte indexOfUnit(byte unitId) {
        // Returns the party index holding unitId, or 0, the leader, when no slot holds it.
        for (int len = units.length, idx = (byte) 0; idx < len; idx++) {
            if (units[idx] != null && units[idx].id == unitId) {
                return (byte) idx;
            }
        }
        return 0;
    }

    /**
     * Escape is possible only when canEscape is set. The turn is spent either way, because the
     * cooldown is reset and currentUnit is cleared before the roll is judged.
     */
    private void tryEscape() {
        if (!this.canEscape) {
            this.currentUnit.resetCooldown();
            this.currentUnit = null;
            this.showNotice("该战斗不允许逃跑！");
            return;
        }
        // Takes the highest regen among team-2 units. Starting at 0 means negative values
        // never lower the chance.
        short enemySpeed = 0;
        Enumeration enumeration = Unit.units.elements();
        while (enumeration.hasMoreElements()) {
            Unit unit = (Unit) enumeration.nextElement();
            if (unit.team == 2) {
                enemySpeed = enemySpeed < unit.regen ? unit.regen : enemySpeed;
            }
        }
        // With own regen 10 and a highest enemy regen of 5, escape is 40, so rolls 0–40 out of
        // 0–99 succeed.
        int escape = 35 + this.currentUnit.getRegen() - enemySpeed;
        int roll = Math.abs(Unit.rng.nextInt() % 100);
        this.currentUnit.resetCooldown();
        this.currentUnit = null;
        if (roll > escape) {
            this.showNotice("逃跑失败！");
            return;
        }
        this.showNotice("逃跑成功！");
        // Heroes in state 60 go back to state 0 with one more hp before the map is rebuilt.
        for (int i = 0; i < this.unitCount; i++) {
            if (units[i].state == 60) {
                units[i].hp++;
                units[i].state = 0;
            }
        }
        this.resetMap();
    }

    /**
     * Lets the player pick a unit from formation slots minRow..maxRow inclusive. Key 1 steps
     * forward, key 2 steps back, 16 or 25 confirms and 64 cancels with null. The confirmed unit
     * keeps showBar on. The cursor sprite is loaded once and cached in cursorSprite.
     */
    private Unit findRole(int minRow, int maxRow) {
        this.display.setButtonIndices((byte) 0, (byte) 1);
        this.selectedValue = minRow;
        int step = 1;
        this.menuVisible = false;
        if (this.cursorSprite == null) {
            SpriteSet.loadSprite("cursor", null, false, (byte) 0);
            this.cursorSprite = SpriteSet.getSet("cursor", true);
            SpriteSet.clearAll();
        }
        while (true) {
            Unit selectedUnit;
            // Only an occupied slot shows the cursor and reads keys; empty slots are stepped over
            // in the last direction.
            if ((selectedUnit = Unit.getUnitAt(this.formationSlots[this.selectedValue][0], this.formationSlots[this.selectedValue][1])) != null) {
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
                    // Without a decision, the frame redraws the battle, the cursor above the unit
                    // and its name in the top bar, about every 50 ms.
                    Unit.updateAll();
                    this.paint(this.graphics);
                    int cursorX = selectedUnit.pixelX - this.viewX - MapRenderer.halfTileWidth;
                    int cursorY = selectedUnit.pixelY - this.viewY;
                    this.cursorSprite.paint(cursorX, cursorY, this.graphics);
                    this.cursorSprite.nextIndex();
                    this.graphics.setClip(0, 0, screenWidth, getViewHeight());
                    GameScreen.drawShadowText(selectedUnit.name, 8, (WarMenu.topMargin - GameScreen.fontHeight) >> 1, 16777215, 0, 20, this.graphics);
                    this.display.renderFrame();
                    this.sleep(50L);
                    continue;
                }
            }
            // 按当前方向循环移动到下一个队形位置
            this.selectedValue += step;
            if (this.selectedValue > maxRow) {
                this.selectedValue = minRow;
            } else if (this.selectedValue < minRow) {
                this.selectedValue = maxRow;
            }
            if (selectedUnit != null) {
                selectedUnit.showBar = false;
            }
        }
    }

    /**
     * Rank-0 skills act on slots 0–2. At level 0 the player picks the target. At levels 1 and 2
     * the first occupied slot becomes the anchor, and selectTargets widens it. Other ranks go
     * through runEffect, and level 0 picks from slots 3–5. Cancelling leaves currentUnit set and mp
     * unchanged, so the unit can choose again.
     */
    private void performAction(byte skillId) {
        ConfigEntry skill = ConfigEntry.find(skillId);
        if (skill == null) {
            return;
        }
        this.statusText = skill.name;
        Unit target = null;
        if (skill.rank == 0 && skill.level == 0) {
            target = this.findRole(0, 2);
        } else if (skill.rank == 0 && (skill.level == 1 || skill.level == 2)) {
            for (int i = 0; i <= 2; i++) {
                if ((target = Unit.getUnitAt(this.formationSlots[i][0], this.formationSlots[i][1])) != null) {
                    break;
                }
            }
        } else {
            // For skills of any rank other than 0, MP is paid after runEffect has played.
            if (skill.level == 0) {
                if ((target = this.findRole(3, 5)) != null) {
                    this.runEffect(target, skill);
                    this.currentUnit.resetCooldown();
                    this.currentUnit.mp -= skill.price;
                    this.currentUnit.updateStatText();
                    this.currentUnit = null;
                    this.statusText = "";
                    Unit.updateAll();
                    this.paint(this.graphics);
                    this.display.renderFrame();
                    this.sleep(10L);
                }
                return;
            }
            this.runEffect(null, skill);
            this.currentUnit.resetCooldown();
            this.currentUnit.mp -= skill.price;
            this.currentUnit.updateStatText();
            this.currentUnit = null;
            this.statusText = "";
            Unit.updateAll();
            this.paint(this.graphics);
            this.display.renderFrame();
            this.sleep(10L);
            return;
        }
        if (target != null) {
            // For rank 0, MP is paid before runMove, which ends the turn itself.
            this.currentUnit.mp -= skill.price;
            this.runMove(target, skill);
        }
        this.statusText = "";
    }

    private Unit[] selectTargets(Unit unit, ConfigEntry skill, boolean isPlayerAction) {
        Unit[] targets;
        // Level 1 and 2 skills hit a group. A hero's skill of rank other than 1 takes every team-2
        // unit, while a hero's rank 1 skill and any enemy skill take every living hero. Other
        // levels target unit alone. Group arrays are sized by playerCount or livingHeroes.
        if (skill.level == 1 || skill.level == 2) {
            if (isPlayerAction && (!isPlayerAction || skill.rank != 1)) {
                targets = new Unit[this.playerCount];
                int idx = 0;
                Enumeration enumeration = Unit.units.elements();
                while (enumeration.hasMoreElements()) {
                    Unit target = (Unit) enumeration.nextElement();
                    if (target.team == 2) {
                        targets[idx++] = target;
                    }
                }
            } else {
                targets = new Unit[this.livingHeroes];
                int idx = 0;
                for (int i = 0; i < this.unitCount; i++) {
                    if (units[i].state != 60) {
                        targets[idx++] = units[i];
                    }
                }
            }
        } else {
            targets = new Unit[]{unit};
        }
        return targets;
    }

    private static boolean allIdle(Unit[] units) {
        for (int len = units.length, i = 0; i < len; i++) {
            // A target is idle when it shows no text and no fail mark and its state is 0 or 60;
            // null entries count as idle.
            if (units[i] != null && (units[i].showText || ((units[i].state != 0 && units[i].state != 60) || units[i].showFail))) {
                return false;
            }
        }
        return true;
    }

    private void runEffect(Unit unit, ConfigEntry skill) {
        Unit[] targets;
        // Plays a support skill and applies it: level 0 affects unit only, and other levels affect
        // every living hero after the flash intro.
        if (skill.level == 0) {
            targets = new Unit[]{unit};
        } else {
            targets = new Unit[this.livingHeroes];
            int idx = 0;
            for (int i = 0; i < this.unitCount; i++) {
                if (units[i].state != 60) {
                    targets[idx++] = units[i];
                }
            }
            this.playFlashIntro(skill, this.graphics);
        }
        if (skill.effectFlag == 1) {
            this.mapRenderer.dimScreen = true;
        }
        this.currentUnit.chooseAnim(skill.sizeCode);
        // Waits until the caster leaves state 30 before the effect animation starts.
        while (this.currentUnit.state == 30) {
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
                // Level 1 draws one animation over hero slot 3; other levels draw it on every
                // target.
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
            if (targets[i] != null && targets[i].state != 60) {
                // A nonzero kind attaches the skill as a lasting effect; kind 0 heals by
                // skill.cost and shows the amount.
                if (skill.kind != 0) {
                    targets[i].config = skill;
                    targets[i].updateEffect();
                } else {
                    int healAmount = targets[i].heal(skill.cost);
                    targets[i].showFloatText(healAmount, true);
                }
                targets[i].updateStatText();
            }
        }
        this.mapRenderer.dimScreen = false;
        this.currentUnit.updateStatText();
    }

    private void runMove(Unit target, ConfigEntry skill) {
        this.playFlashIntro(skill, this.graphics);
        this.effectKind = 0;
        // The caster's cell is saved so the caster can be put back after the attack.
        int origCol = this.currentUnit.col;
        int origRow = this.currentUnit.row;
        Unit[] targets = this.selectTargets(target, skill, this.currentUnit instanceof LootItem);
        // A melee attack puts a hero in the cell right of the target and an enemy in the cell left
        // of it. The sprite is then shifted 1.5 tiles further to the same side.
        if (skill.sizeCode == 1) {
            // 近身攻击：移动到目标身旁
            if (this.currentUnit instanceof LootItem) {
                Unit.moveUnit(this.currentUnit, target.col + 1, target.row);
                this.currentUnit.updatePixelPos();
                this.currentUnit.pixelX += MapRenderer.tileWidth + (MapRenderer.tileWidth >> 1);
            } else {
                Unit.moveUnit(this.currentUnit, target.col - 1, target.row);
                this.currentUnit.updatePixelPos();
                this.currentUnit.pixelX -= MapRenderer.tileWidth + (MapRenderer.tileWidth >> 1);
            }
        } else if (skill.sizeCode == 0 && skill.level == 0 && this.currentUnit instanceof LootItem) {
            // Marking the caster's grid entry not alive keeps paint from drawing it during the
            // attack; it is set alive again at the end.
            Unit.grid[origRow][origCol].alive = false;
        }
        if (skill.type == 13) {
            Unit.grid[origRow][origCol].alive = false;
        }
        this.currentUnit.resetCooldown();
        int arrivedFlag = 0;
        int sprLoaded = 0;
        int effectX = 0;
        int effectY = 0;
        // An effect sprite is loaded for typeFlag 1, or for typeFlag 0 with a nonzero kind at rank
        // 0; its frames then time the hits. The caster's bonusLevel is passed as the skill's
        // loadFlags.
        if (skill.typeFlag == 1 || skill.kind != 0 && skill.rank == 0 && skill.typeFlag == 0) {
            skill.loadFlags = this.currentUnit.bonusLevel;
            skill.load();
            sprLoaded = 1;
            // Effect positions are in screen coordinates. For a hero, level 1 plays once at enemy
            // slot 0; for an enemy, it plays at hero slot 3. Levels 0 and 2 flash on each target.
            if (this.currentUnit instanceof LootItem) {
                int yOffset = 0;
                if (skill.kind > 0) {
                    yOffset = -MapRenderer.halfTileWidth;
                }
                if (skill.level == 1) {
                    effectX = this.formationSlots[0][0] * MapRenderer.tileWidth + MapRenderer.halfTileWidth - this.viewX + MapRenderer.tileWidth;
                    effectY = this.formationSlots[0][1] * MapRenderer.tileHeight + MapRenderer.tileHeight - this.viewY + yOffset;
                } else if (skill.level == 0) {
                    effectX = target.pixelX - this.viewX + MapRenderer.tileWidth + MapRenderer.tileWidth + MapRenderer.tileWidth;
                    effectY = target.pixelY - this.viewY + MapRenderer.tileHeight + yOffset;
                    target.setFlash(effectX, effectY);
                    // flashSprite hands the sprite to the flash drawing. Level 1 is instead
                    // painted directly in the loops.
                    this.flashSprite = skill.anim;
                } else if (skill.level == 2) {
                    int x;
                    int y;
                    for (int len = targets.length, i = 0; i < len; i++) {
                        if (targets[i] != null) {
                            x = targets[i].pixelX - this.viewX + MapRenderer.tileWidth + MapRenderer.halfTileWidth + MapRenderer.tileWidth;
                            y = targets[i].pixelY - this.viewY + MapRenderer.tileHeight + yOffset;
                            targets[i].setFlash(x, y);
                        }
                    }
                    this.flashSprite = skill.anim;
                }
            } else if (skill.level == 1) {
                effectX = (this.formationSlots[3][0] - 1) * MapRenderer.tileWidth + MapRenderer.halfTileWidth - this.viewX;
                effectY = this.formationSlots[3][1] * MapRenderer.tileHeight + MapRenderer.tileHeight - this.viewY;
            } else if (skill.level == 0) {
                effectX = target.pixelX - this.viewX + MapRenderer.tileWidth;
                effectY = target.pixelY - this.viewY + MapRenderer.tileHeight;
                target.setFlash(effectX, effectY);
                this.flashSprite = skill.anim;
            } else if (skill.level == 2) {
                int x;
                int y;
                for (int len = targets.length, i = 0; i < len; i++) {
                    if (targets[i] != null) {
                        x = targets[i].pixelX - this.viewX + MapRenderer.tileWidth + MapRenderer.halfTileWidth;
                        y = targets[i].pixelY - this.viewY + MapRenderer.tileHeight;
                        targets[i].setFlash(x, y);
                    }
                }
                this.flashSprite = skill.anim;
            }
        }
        switch (skill.type) {
            case 1:
                this.currentUnit.chooseAnim((byte) 5);
                break;
            default:
                this.currentUnit.chooseAnim((byte) 2);
                break;
        }
        // This reduces to effectFlag 1, which dims the map while the attack plays.
        if (skill.effectFlag != 2 && skill.effectFlag != 3 && skill.effectFlag == 1) {
            this.mapRenderer.dimScreen = true;
        }
        Vector vector = new Vector();
        byte hpChecked = 0;
        // Physical attack. sprLoaded is always 0 in this branch, since loading needs typeFlag 1 or
        // a nonzero kind. Damage lands once on each caster animation frame flagged 1 in loopFlags.
        // The loop ends when the caster is done, every target is idle and no ghost bar is longer
        // than its hp bar.
        if (skill.typeFlag == 0 && skill.kind == 0) {
            while (true) {
                this.startTime = System.currentTimeMillis();
                Unit.updateAll();
                this.paint(this.graphics);
                this.display.renderFrame();
                if (sprLoaded == 0 && hpChecked != this.currentUnit.anim.currentIndex && this.currentUnit.state == 30 && this.currentUnit.anim.loopFlags[this.currentUnit.anim.currentIndex] == 1) {
                    for (int len = targets.length, i = 0; i < len; i++) {
                        if (targets[i] != null) {
                            this.attackUnit(targets[i], skill);
                            targets[i].showBar = true;
                            targets[i].updateStatText();
                        }
                    }
                    hpChecked = this.currentUnit.anim.currentIndex;
                } else if (this.currentUnit.state != 30 && allIdle(targets)) {
                    boolean barsMoving = false;
                    for (int len = targets.length, i = 0; i < len; i++) {
                        if (targets[i].ghostW > targets[i].barW) {
                            barsMoving = true;
                        }
                    }
                    if (!barsMoving) {
                        for (int i = 0; i < targets.length; i++) {
                            if (targets[i] != null) {
                                targets[i].showBar = false;
                            }
                        }
                        break;
                    }
                }
                this.lastTime = System.currentTimeMillis() - this.startTime;
                if (this.lastTime < 20L) {
                    this.sleep(20L - this.lastTime);
                }
            }
        } else if (skill.typeFlag == 0 && skill.kind != 0) {
            while (true) {
                this.startTime = System.currentTimeMillis();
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
                        this.flashSprite = null;
                    }
                }
                this.display.renderFrame();
                this.lastTime = System.currentTimeMillis() - this.startTime;
                if (this.lastTime < 20L) {
                    this.sleep(20L - this.lastTime);
                }
            }
            for (int len = targets.length, i = 0; i < len; i++) {
                if (targets[i] != null) {
                    targets[i].config = skill;
                    targets[i].updateEffect();
                }
            }
        } else {
            this.currentUnit.updateStatText();
            while (true) {
                // For types 3, 7, 8 and 11, the loop waits until the caster leaves state 30,
                // turning the targets' flashing off for each frame drawn.
                if (this.currentUnit.state == 30 && (skill.type == 3 || skill.type == 7 || skill.type == 8 || skill.type == 11)) {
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
                this.startTime = System.currentTimeMillis();
                // With a loaded sprite, damage lands on each new effect frame flagged 1 until the
                // last frame sets arrivedFlag. Without one, the frame test is skipped.
                if (arrivedFlag == 0 && (sprLoaded != 0 && skill.anim.loopFlags[skill.anim.currentIndex] == 1 && hpChecked != skill.anim.currentIndex || sprLoaded == 0)) {
                    for (int len = targets.length, i = 0; i < len; i++) {
                        if (targets[i] != null) {
                            this.attackUnit(targets[i], skill);
                            targets[i].updateStatText();
                            targets[i].showBar = true;
                        }
                    }
                    // The screen flash state is set with effectTimer 5.
                    if (skill.effectFlag == 3) {
                        this.mapRenderer.flashRed = true;
                        this.effectKind = 3;
                        this.effectTimer = 5;
                    } else if (skill.effectFlag == 2) {
                        this.mapRenderer.blinking = true;
                        this.effectKind = 2;
                        this.effectTimer = 5;
                    }
                    hpChecked = skill.anim.currentIndex;
                }
                this.paint(this.graphics);
                if (sprLoaded != 0 && skill.anim.currentIndex < skill.anim.count) {
                    if (skill.level == 1) {
                        skill.anim.paint(effectX, effectY, this.graphics);
                        skill.tick();
                        if (skill.anim.currentIndex == skill.anim.count) {
                            arrivedFlag = 1;
                        }
                    } else {
                        skill.tick();
                        if (skill.anim.currentIndex == skill.anim.count) {
                            this.flashSprite = null;
                            arrivedFlag = 1;
                        }
                    }
                } else if (allIdle(targets)) {
                    this.mapRenderer.flashRed = false;
                    this.mapRenderer.flashWhite = false;
                    boolean barsMoving = false;
                    for (int len = targets.length, i = 0; i < len; i++) {
                        if (targets[i].ghostW > targets[i].barW) {
                            System.out.println("hp");
                            barsMoving = true;
                        }
                    }
                    if (!barsMoving) {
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
                // Skills with effectFlag 3 use a fixed 10 ms frame instead of the 20 ms pacing.
                if (skill.effectFlag == 3) {
                    this.sleep(10L);
                    continue;
                }
                this.lastTime = System.currentTimeMillis() - this.startTime;
                if (this.lastTime < 20L) {
                    this.sleep(20L - this.lastTime);
                }
            }
        }
        // After the attack, dead targets are settled: hp is floored at 0. Each dead enemy updates
        // the kill tables and leaves the board. Each dead hero lowers livingHeroes but stays on
        // the board.
        for (int len = targets.length, i = 0; i < len; i++) {
            if (targets[i] != null && targets[i].hp <= 0) {
                targets[i].hp = 0;
                if (targets[i].team == 2) {
                    int end;
                    // Example: itemSlots[0] = 2 gives end = 6, so j checks indexes 1 and 4. Only
                    // the first match counts, and its counter stops at 126.
                    if (this.itemSlots[0] > 0) {
                        end = (this.itemSlots[0] << 1) + this.itemSlots[0];
                        for (int j = 1; j < end; j++) {
                            if (j % 3 == 1 && this.itemSlots[j] == targets[i].tag) {
                                if (this.itemSlots[j + 1] < 126) {
                                    ++this.itemSlots[j + 1];
                                }
                                break;
                            }
                        }
                    }
                    // Example: conditions[0] = 3 gives end = 6, so j checks 1, 3 and 5. The value
                    // becomes the highest soldierScores entry, at least 1, unless it is already
                    // 126 or more.
                    if (this.conditions[0] > 0) {
                        end = this.conditions[0] << 1;
                        for (int j = 1; j < end; j++) {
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
                    vector.addElement(targets[i]);
                    this.playerCount--;
                } else {
                    this.livingHeroes--;
                }
            }
        }
        this.mapRenderer.dimScreen = false;
        int deadCount = vector.size();
        if (deadCount > 0) {
            for (int i = 0; i < deadCount; i++) {
                Unit.removeUnit((Unit) vector.elementAt(i));
                // formationSlots needs at least enemySlots.length rows. The slots are rescanned after
                // each removal.
                this.clearEmptySlots(0, this.enemySlots.length);
            }
            vector.removeAllElements();
        }
        skill.unload();
        // The caster returns to its saved cell, and the turn ends with currentUnit cleared.
        Unit.moveUnit(this.currentUnit, origCol, origRow);
        this.currentUnit.updatePixelPos();
        this.currentUnit.updateStatText();
        this.currentUnit = null;
        Unit.grid[origRow][origCol].alive = true;
    }

    /**
     * 遍历队形位置，将已无单位的格子槽位清空（置为 -1）
     * @param base   未使用
     * @param count  遍历的槽位数量
     */
    private void clearEmptySlots(int base, int count) {
        for (int i = 0; i < count; ++i) {
            Unit unit = Unit.getUnitAt(formationSlots[i][0], formationSlots[i][1]);
            if (unit == null) {
                enemySlots[i] = -1;
            }
        }
    }

   // ---- attacks, paid menus, keys and painting ----

    private boolean attackUnit(Unit attacker, ConfigEntry skill) {
        // The unit passed as attacker is the one that takes the hit.
        byte skillLevel = this.currentUnit.getSkillLevel(skill.type);
        // Example: cost 20 at skill level 3 gives 20 * 150 / 100 = 30. With atk 50 and agility 10
        // the power is 80 * 110 / 100 = 88, and against defense 40 the base damage is 48.
        int dmg = skill.cost * (100 + (skillLevel - 1) * 25) / 100;
        int attackPower = (this.currentUnit.getAtk() + dmg) * (100 + this.currentUnit.agility) / 100;
        short defense = attacker.getDef();
        int damage = attackPower - defense;
        if (skill.bonus <= 0) {
            skill.bonus = 1;
        }
        // A random value from -9 to 9 is added and the sum is divided by skill.bonus, which is
        // forced to at least 1; any result of 0 or less becomes 1.
        if ((damage = (damage + Unit.rng.nextInt() % 10) / skill.bonus) <= 0) {
            damage = 1;
        }
        int chance = skill.extraFlag;
        // roll runs 1–100 and hits when it is below extraFlag, so extraFlag 100 hits 99 times in
        // 100. A kind 0 hit always deals damage. Other kinds need the target's status to be 0 and
        // damage only team-2 units; other targets see 0, but the call still returns true.
        int roll = Math.abs(Unit.rng.nextInt()) % 100 + 1;
        if (roll < chance) {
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
        // Id 36 is offered only while config[5] is 0, and 41 only while flags[121] is 0; 38 and 43
        // are always listed.
        if (config[5] == 0) {
            options.addElement(new Byte((byte)36));
        }
        options.addElement(new Byte((byte)38));
        options.addElement(new Byte((byte)43));
        if (flags[121] == 0) {
            options.addElement(new Byte((byte)41));
        }
        byte[] arr = new byte[options.size()];
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = (Byte)options.elementAt(i);
        }
        this.showListMenu(arr, "\u589e\u503c\u670d\u52a1");
    }

    private void showPurchaseMenu() {
        Vector options = new Vector();
        // Lists only id 44, under the same title as the value-added menu.
        options.addElement(new Byte((byte)44));
        byte[] arr = new byte[options.size()];
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = (Byte)options.elementAt(i);
        }
        this.showListMenu(arr, "\u589e\u503c\u670d\u52a1");
    }

    public final void keyPressed(int keyCode) {
        // Keys 25 and 16, the confirm keys in findRole and runDialog, force a garbage collection
        // at most every 2000 ms.
        if ((keyCode == 25 || keyCode == 16) && System.currentTimeMillis() - this.tickTime > 2000L) {
            this.tickTime = System.currentTimeMillis();
            System.gc();
        }
        if (ready) {
            try {
                // Defeat and victory are checked before any turn is taken, so the key after the
                // last hero or last enemy falls ends the battle.
                if (this.livingHeroes <= 0) {
                    this.showDefeat();
                    return;
                }
                if (this.playerCount <= 0) {
                    this.showVictory();
                    return;
                }
                if (this.currentUnit == null) {
                    // Unit timers advance only while no turn is running.
                    Unit.updateTimers();
                    // Unit.unitIds[0] holds the count, and unit ids occupy indexes 1..count.
                    byte orderCount = Unit.unitIds[0];
                    int i = 1;
                    Unit next;
                    // find the first unit in turn order that is ready to act
                    while (true) {
                        if (i > orderCount) {
                            next = null;
                            break;
                        }
                        pendingEntry = null;
                        // A unit may act in state 20 when its status is not 2 and it shows no
                        // text.
                        if ((pendingEntry = (Unit)Unit.units.get(Unit.unitIds[i])).state == 20 && pendingEntry.status != 2 && !pendingEntry.showText) {
                            next = pendingEntry;
                            break;
                        }
                        i++;
                    }
                    this.currentUnit = next;
                    if (this.currentUnit != null) {
                        if (this.currentUnit instanceof LootItem) {
                            this.showActionMenu();
                        } else {
                            // enemy turn: pick a random hero and a random skill
                            Random random = new Random();
                            // targets holds the ids of living heroes, and pick is a random index
                            // among them.
                            byte[] targets = new byte[this.livingHeroes];
                            int targetCount = 0;
                            for (int j = 0; j < this.unitCount; j++) {
                                if (units[j].state != 60) {
                                    targets[targetCount++] = (byte)units[j].id;
                                }
                            }
                            if (targetCount == 0) {
                                this.showDefeat();
                            } else {
                                int pick = Math.abs(random.nextInt() % targets.length);
                                byte[] skills = this.currentUnit.skills;
                                // Only the leading nonzero skill ids count; the random choice is
                                // made among them.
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
                                } while ((skill = ConfigEntry.find(this.currentUnit.skills[choice])).rank == 1 && this.currentUnit.hp > this.currentUnit.maxHp / 3);
                                this.statusText = skill.name;
                                if (skill.rank == 1) {
                                    Unit[] receivers;
                                    if (skill.level == 0) {
                                        receivers = new Unit[]{this.currentUnit};
                                    } else {
                                        // receivers is sized by playerCount but filled only with
                                        // team-2 units, so trailing slots may stay null. The heal
                                        // loop skips those.
                                        receivers = new Unit[this.playerCount];
                                        int k = 0;
                                        Enumeration enumeration = Unit.units.elements();
                                        while (enumeration.hasMoreElements()) {
                                            Unit unit = (Unit)enumeration.nextElement();
                                            if (unit.team == 2) {
                                                receivers[k++] = unit;
                                            }
                                        }
                                    }
                                    skill.load();
                                    while (skill.anim.currentIndex < skill.anim.count) {
                                        this.startTime = System.currentTimeMillis();
                                        this.paint(this.graphics);
                                        if (skill.level == 1) {
                                            int x = this.formationSlots[3][0] * MapRenderer.tileWidth + MapRenderer.halfTileWidth;
                                            int y = this.formationSlots[3][1] * MapRenderer.tileHeight - MapRenderer.tileHeight - MapRenderer.tileHeight;
                                            skill.anim.paint(x, y, this.graphics);
                                        } else {
                                            int count = receivers.length;
                                            for (int k = 0; k < count; k++) {
                                                int x = receivers[k].pixelX + MapRenderer.halfTileWidth;
                                                int y = receivers[k].pixelY - MapRenderer.tileHeight - MapRenderer.tileHeight;
                                                skill.anim.paint(x, y, this.graphics);
                                            }
                                        }
                                        skill.tick();
                                        this.display.renderFrame();
                                        this.lastTime = System.currentTimeMillis() - this.startTime;
                                        if (this.lastTime < 20L) {
                                            this.sleep(20L - this.lastTime);
                                        }
                                    }
                                    int count = receivers.length;
                                    for (int k = 0; k < count; k++) {
                                        if (receivers[k] != null && receivers[k].state != 60) {
                                            receivers[k].heal(skill.cost);
                                            receivers[k].showFloatText(skill.cost, true);
                                        }
                                    }
                                    // currentUnit is cleared last, so the next key press starts a
                                    // fresh search for a ready unit.
                                    this.currentUnit.resetCooldown();
                                    skill.unload();
                                    this.currentUnit.updateStatText();
                                    this.currentUnit = null;
                                } else {
                                    // Damage skills go through runMove on the randomly picked
                                    // hero. Healing skills are resolved inline above.
                                    this.runMove(Unit.getUnit(targets[pick]), skill);
                                }
                                this.statusText = "";
                            }
                        }
                    }
                } else {
                    // A turn already in progress reopens the hero's action menu.
                    this.showActionMenu();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // An exception during a battle turn is shown as a message.
                this.showMessage(ex.getMessage(), (byte)0, (byte)-1, true, true, true);
            }
            Unit.updateAll();
        } else if (this.effectActive) {
            // Any key but 25, 64 or 16 goes to the map menu.
            if (keyCode != 25 && keyCode != 64 && keyCode != 16) {
                this.mapRenderer.moveMenu(keyCode);
            } else {
                // leave the menu and reload the current map
                GameScreen.resetKeyState();
                this.fadeOut(this.graphics);
                this.onField = true;
                this.effectActive = false;
                this.mapRenderer.release();
                Unit.clearAll();
                SpriteSet.clearAll();
                this.sleep(80L);
                this.mapRenderer = null;
                System.gc();
                this.mapRenderer = new MapRenderer(this.mapId + "", this);
                Unit.setLevel(this.mapRenderer);
                this.mapRenderer.setViewport(screenWidth, screenHeight);
                units[0].resetAnims();
                units[0].col = this.heroCol;
                units[0].row = this.heroRow;
                units[0].waiting = false;
                units[0].state = 0;
                units[0].setDir(this.heroDir);
                units[0].updatePixelPos();
                Unit.addUnit(units[0]);
                this.applyMapEvents();
                this.centerOnUnit(units[0], 0);
                this.battleState = (byte)0;
                MapScript.setState((byte)0);
                this.update();
                GameScreen.resetKeyState();
            }
        } else if (keyCode == 25) {
            // Outside battle and the map menu, key 25 opens the main menu, and key 64 opens the
            // value-added menu when autoReturn is set.
            this.infoPanel = new MainMenuScene(this, this.display);
            this.display.pushPopup(this.infoPanel);
        } else if (keyCode == 64) {
            if (this.autoReturn) {
                this.showValueAddMenu();
            } else {
                GameScreen.resetKeyState();
            }
        } else {
            // A pending exit drops the leader's target and the event queue before the step.
            if (exitRequested) {
                units[0].target = null;
                Unit.hasTarget = false;
                GameScreen.resetKeyState();
                eventQueue = null;
            }
            this.sleep(17L);
            LootItem player = units[0];
            // A leader in state 10 keeps stepping; otherwise the key starts a move.
            if (player.state == 10) {
                player.tryStep();
            } else {
                player.handleMove(keyCode);
            }
            Unit.updateAll();
            MapScript.setState((byte)2);
        }
        this.paint(this.graphics);
        // The second startBattle call happens here, after the key that armed it has been handled
        // and painted.
        if (loaded) {
            this.startBattle((short)this.turnPhase);
        }
    }

    public final void paint(Graphics graphics) {
        if (ready) {
            // The battle frame is drawn in order: the renderer's layer, the top bar image and its
            // text, the units, and then the party panel and bar effects.
            this.mapRenderer.paintPlayer(graphics);
            if (this.mapRenderer.overlayImage != null) {
                graphics.drawImage(this.mapRenderer.overlayImage, 0, 0, 20);
            }
            for (int i = 0; i < this.unitCount; ++i) {
                if (this.statusText != "") {
                    // Shift binds looser than subtraction, so the y is (overlay height - fontHeight)
                    // / 2, which centres the text on the background. While a skill label is set, the
                    // acting-unit hint is suppressed.
                    GameScreen.drawShadowText(this.statusText, (screenWidth >> 1) - (GameScreen.getTextWidth(this.statusText) >> 1), this.mapRenderer.overlayImage.getHeight() - GameScreen.fontHeight >> 1, 0xFFFFFF, 0, 20, graphics);
                    continue;
                }
                if (this.currentUnit == units[i] && this.inputLocked) {
                    GameScreen.drawShadowText(this.actingSuffix, screenWidth - 8 - GameScreen.getTextWidth(this.actingSuffix), this.mapRenderer.overlayImage.getHeight() - GameScreen.fontHeight >> 1, 0xFFFFFF, 0, 20, graphics);
                    GameScreen.drawShadowText(this.currentUnit.name, screenWidth - 8 - GameScreen.getTextWidth(this.currentUnit.name) - GameScreen.getTextWidth(this.actingSuffix), this.mapRenderer.overlayImage.getHeight() - GameScreen.fontHeight >> 1, 0xFFFFFF, 0xFF0000, 20, graphics);
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Units are drawn row by row from the top, so lower rows overlap upper ones; entries
            // marked not alive are skipped.
            for (int r = 0; r < this.mapRenderer.rows; ++r) {
                for (int c = 0; c < this.mapRenderer.columns; ++c) {
                    if (Unit.grid[r][c] == null || !Unit.grid[r][c].alive) continue;
                    Unit.grid[r][c].paint(graphics);
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int panelY = screenHeight - WarMenu.bottomMargin;
            if (this.mapRenderer.frameImage != null) {
                graphics.drawImage(this.mapRenderer.frameImage, 0, panelY, 20);
            }
            int menuWidth = 58;
            if (screenWidth > 208) {
                menuWidth = 68;
            }
            // Three columns are centred. With screenWidth 240 each is 68 wide, and the columns
            // start at 18, 86 and 154.
            for (int i = 0; i < this.unitCount; ++i) {
                int barX = (screenWidth - menuWidth * 3 >> 1) + i * menuWidth;
                LootItem unit = units[i];
                graphics.setColor(0xFF0000);
                int barY = panelY + (this.icons[unit.id].getHeight() + 6);
                // The action bar is 55 pixels at actTimer 1001, so actTimer 500 fills 27.
                drawBar(barX, barY, 55, 3, 55 * unit.actTimer / 1001, 6991165, 15793967, graphics);
                barY += 6;
                graphics.drawImage(this.attHpImage, barX, barY + 7, 36);
                this.drawNumber(unit.hpText, barX + 14, barY, 0, 11);
                barY += 9;
                drawBar(barX, barY, 55, 3, unit.hpBar, 16755714, 15539228, graphics);
                barY += 6;
                graphics.drawImage(this.attMpImage, barX, barY + 7, 36);
                this.drawNumber(unit.mpText, barX + 14, barY, 0, 11);
                barY += 9;
                drawBar(barX, barY, 55, 3, unit.mpBar, 6682099, 298983, graphics);
            }
            // each effect uses three slots: remaining frames, y position, unused
            for (int i = 0; i < this.flashBars.length; i += 3) {
                if (this.flashBars[i] == 0) continue;
                switch (i / 3) {
                    case 0: {
                        this.flashColor = 9944800;
                        this.flashShade = 13686750;
                        break;
                    }
                    case 1: {
                        this.flashColor = 14664907;
                        this.flashShade = 14716322;
                        break;
                    }
                    case 2: {
                        this.flashColor = 14669387;
                        this.flashShade = 14016653;
                        break;
                    }
                }
                graphics.setColor(this.flashColor);
                graphics.fillRect(0, this.flashBars[i + 1], screenWidth, 3);
                graphics.setColor(this.flashShade);
                graphics.fillRect(0, this.flashBars[i + 1] + 1, screenWidth, 1);
                int n = i;
                this.flashBars[n] = this.flashBars[n] - 1;
            }
        } else if (this.effectActive) {
            this.mapRenderer.paintMenu(graphics);
        } else {
            // Field frame. While a role is targeted, its name is shown in a button at the top
            // centre.
            this.mapRenderer.paintAll(graphics);
            if (Unit.hasTarget) {
                Widget.drawButton((screenWidth >> 1) - (GameScreen.oneCharWidth << 1) - 10, 8, (GameScreen.oneCharWidth << 2) + 20, GameScreen.fontHeight + 4, graphics);
                graphics.drawString(Unit.lastTargetName, screenWidth >> 1, 10, 17);
            }
        }
        if (this.chatVisible) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            this.chatLog.paint(graphics);
            // Chat lines stay visible until the log is empty.
            this.chatVisible = this.chatLog.lines.size() > 0;
        }
    }

    private static void drawBar(int x, int y, int width, int height, int progress, int borderColor, int fillColor, Graphics graphics) {
        // Draws a 58-wide frame and background, then a border progress + 1 wide and a fill
        // progress pixels wide; callers pass at most 55.
        graphics.setColor(4066565);
        graphics.drawRect(x, y - 2, 58, 6);
        graphics.setColor(9825056);
        graphics.fillRect(x + 1, y - 1, 57, 5);
        graphics.setColor(borderColor);
        graphics.drawRect(x + 1, y - 1, progress + 1, 4);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 2, y, progress, 3);
    }

    final void drawProgress(int msgTiming, int cur, int total, Image[] indicators, String msg) {
        // A random tip is picked only when tipState is not 0 and at least 500 ms have passed.
        // Setting tipState to 0 then keeps the same tip on every later call until it is changed
        // elsewhere.
        if (this.tipState != 0 && System.currentTimeMillis() - this.tipTime >= 500L) {
            Random rnd = new Random();
            int i = Math.abs(rnd.nextInt()) % tips.length;
            Vector wrapped = new Vector();
            GameScreen.wrapText(wrapped, tips[i], screenWidth - 4);
            this.tipLines = new String[wrapped.size()];
            int n = this.tipLines.length;
            for (int j = 0; j < n; ++j) {
                this.tipLines[j] = (String)wrapped.elementAt(j);
            }
            this.tipState = (byte)0;
            this.tipTime = System.currentTimeMillis();
        }
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        int y = screenHeight - GameScreen.fontHeight - GameScreen.fontHeight;
        this.graphics.setColor(0xFFFFFF);
        y -= 4;
        // Tip lines are drawn upward, starting just above two font heights from the bottom of the
        // screen.
        for (int j = this.tipLines.length - 1; j >= 0; --j) {
            this.graphics.drawString(this.tipLines[j], 4, y, 36);
            y -= GameScreen.fontHeight + 1;
        }
        if (total != 0) {
            // Three indicator frames cycle as iconFrame runs 0–8.
            byte indicatorIndex = (byte)(this.iconFrame % 3);
            this.graphics.drawImage(indicators[indicatorIndex], MapRenderer.bannerX, MapRenderer.bannerY, 20);
            ++this.iconFrame;
            if (this.iconFrame > 8) {
                this.iconFrame = (byte)0;
            }
            this.graphics.drawImage(MapRenderer.loadIcon, MapRenderer.bannerRightX, MapRenderer.bannerBottomY, 20);
            // The fill is cur / total of hintX - 4 pixels, in fixed point; in battle total is
            // taken as 16, the >> 4. With hintX 104, cur 8 and total 16, the fill is 50 either
            // way.
            int j = ready ? (cur * (MapRenderer.hintX - 4) << 7 >> 4 >> 7) : (cur * (MapRenderer.hintX - 4) << 7) / total >> 7;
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
            GameScreen.drawShadowText(msg, GameScreen.screenWidth >> 1, 25, 0xFFFFFF, 16436145, 17, this.graphics);
            this.display.waitFrame();
        }
    }

    final int drawNumber(String str, int x, int y, int anchor, int digitCount) {
        // The first call loads /num0.png and measures it; later calls reuse the strip.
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
            // Digits pick glyphs 0–9, '/' and '+' share glyph 10, and '-' uses glyph 11; any other
            // character repeats the previous glyph. "12/30" draws glyphs 1, 2, 10, 3 and 0.
            if (c >= '0' && c <= '9') {
                imgX = (c - 48) * digitW;
            } else if (c == '/' || c == '+') {
                imgX = digitW * 10;
            } else if (c == '-') {
                imgX = digitW * 11;
            }
            // Each glyph is shown through a one-glyph clip window by drawing the whole strip
            // shifted left by the glyph's offset. The return value is the x after the last glyph.
            this.graphics.setClip(x, y, digitW, digitH);
            this.graphics.drawImage(image, x - imgX, y, 20);
            x += digitW;
        }
        this.graphics.setClip(0, 0, screenWidth, this.getViewHeight());
        return x;
    }

    private void fadeOut(Graphics graphics) {
        // Covers the screen with growing black squares. Stage 0 resets the tick; stage 1 grows the
        // squares until drawTiles reports full cover and then fills the screen black. fadeStage
        // goes back to 0 at the end, so the next fade starts afresh.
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
                    if (drawTiles(graphics, screenWidth, screenHeight, 10, 6, 0, 10, true)) {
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
        // Reverse of fadeOut: stage 1 paints the scene once and blacks it out, and stage 2
        // repaints the scene each tick under shrinking squares until they vanish.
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
                    if (drawTiles(graphics, screenWidth, screenHeight, 10, 6, 0, 10, false)) {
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

   // ---- map script conditions and actions ----

	/**
	 * 绘制方格过渡效果
	 * @return true表示效果已结束
	 */
	private static boolean drawTiles(Graphics g, int w, int h, int n, int m,
			int matrics, int style, boolean grow) {
		g.setColor(0);
		// The screen is cut into 6 columns and 10 rows of cells; each step is a twentieth of a
		// cell and at least 1 pixel.
		int cellWidth = w / 6;
		int cellHeight = h / 10;
		int stepX = cellWidth / 20;
		int stepY = cellHeight / 20;
		if (stepX <= 0) {
			stepX = 1;
		}
		if (stepY <= 0) {
			stepY = 1;
		}
		int startX = 0;
		int startY = 0;
		int width = 0;
		int height = 0;
		if (grow) {
			// When grow is set, each cell's filled square grows outward from the cell centre;
			// otherwise it shrinks inward from the cell edges. With w=240 the cell is 40 wide,
			// stepX=2, and margin 5 gives startX 10 and width 20.
			startX = (cellWidth >> 1) - fadeTick * stepX;
			startY = (cellHeight >> 1) - fadeTick * stepY;
			width = 2 * fadeTick * stepX;
			height = 2 * fadeTick * stepY;
			if (startX <= 0 && startY <= 0) {
				return true;
			}
		} else {
			// Shrinking ends only when width and height are both gone: 40 by 32 cells, with steps
			// 2 and 1, take 16 ticks.
			startX = fadeTick * stepX;
			startY = fadeTick * stepY;
			width = cellWidth - 2 * fadeTick * stepX;
			height = cellHeight - 2 * fadeTick * stepY;
			if (width <= 0 && height <= 0) {
				return true;
			}
		}

		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 6; j++) {
				g.fillRect(startX + j * cellWidth, startY + i * cellHeight, width,
						height);
			}
		}
		return false;
	}

	/**
	 * 检查指定唯一标识部队的回合状态
	 */
	final boolean isIdleAt(byte byXcp, byte byYcp, int lUniqueID) {
		// Cells are indexed [row][column]; an empty cell is never idle.
		if (Unit.grid[byYcp][byXcp] == null) {
			return false;
		}
		if (stepDone
				&& Unit.grid[byYcp][byXcp].id == lUniqueID
				&& Unit.grid[byYcp][byXcp].state == 0) {
			return true;
		}
		return false;
	}

	static boolean rotateActor(byte bFigure) {
        PlainItem mapRole;

        // When the leader is targeting role bFigure, turns that role to face the leader, which is
        // the opposite of the leader's facing. Facing, animation set, frame, aware and state are
        // first saved in sortWeight, posX, posY, visible and rank, and cancelTarget restores them.
        if ((mapRole = (PlainItem) Unit.getUnit(bFigure)) != null
                && units[0].target == mapRole) {
            units[0].target = mapRole;

            PlainItem dstRole_copy = (PlainItem) units[0].target;
            int byOriDirect = units[0].dir;
            PlainItem view = dstRole_copy;

            if ( view.alive) {
            	PlainItem dstRole = view;
    			int index = 0;

    			// 转向与主角相对的方向
    			switch (byOriDirect) {
    			case 0:
    				index = 1;
    				break;

    			case 1:
    				index = 0;
    				break;

    			case 2:
    				index = 3;
    				break;

    			case 3:
    				index = 2;
    				break;
    			}

    			dstRole.sortWeight = dstRole.dir;

    			dstRole.posX = dstRole.anim.getIndex();
    			dstRole.posY = dstRole.anim.currentIndex;
    			dstRole.visible = dstRole.aware;
    			dstRole.rank = dstRole.state;

    			dstRole.setDir(index);
    			dstRole.aware = false;
    			dstRole.state = 0;
            }

            return true;
        }

        return false;
    }

	/**
	 * 与玩家互动脚本（类似存盘、换座位等），选项为“是/否”型
	 */
	final boolean checkScript(String msg) {
		// True when the player picks the first option.
		if (showMessage(msg, (byte) 0, (byte) 1, false, false, true) == 0) {
			return true;
		} else {
			return false;
		}
	}

	final boolean hasFlag(byte flag, byte value) {
		if (flags[flag] == value) {
			return true;
		} else {
			return false;
		}
	}

	final boolean hasMember(byte id) {
		// Checks generalIds over the first unitCount slots only.
		for (int i = 0; i < unitCount; i++) {
			if (generalIds[i] == id) {
				return true;
			}
		}

		return false;
	}

    static boolean isHpAtMost(byte unitId, byte percent) {
        int checkHP;
        Unit unit;

        if ((unit = Unit.getUnit(unitId)) == null) {
            return true;
        }

        // A positive percent is an absolute hp limit, and a negative one is a share of maxHp: -30
        // with maxHp 200 gives 60. A missing unit counts as true.
        if (percent > 0) {
            if (unit.hp <= percent) {
                return true;
            }
        } else {
            percent = (byte) -percent;
            checkHP = (percent * unit.maxHp * 10000 / 100) / 10000;

            if (unit.hp <= checkHP) {
                return true;
            }
        }

        return false;
    }

	static boolean isFacing(byte unitId, byte dir) {
		Unit unit;

		if ((unit = Unit.getUnit(unitId)) != null && unit.dir == dir) {
			return true;
		}
		return false;
	}

	final boolean isBelow(byte flagID, byte value) {
		if (flags[flagID] < value) {
			return true;
		} else {
			return false;
		}
	}

	final boolean isAbove(byte flagID, byte value) {
		if (flags[flagID] > value) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 进剧情判断，有没可能领取奖励（物品或金钱）
	 */
	final boolean stepAndReward(byte byXcp, byte byYcp, byte byBoxID,
			byte byPassing, short byContent) {
		int nX = units[0].col;
		int nY = units[0].row;
		int i = units[0].dir;

		// 判断是否满足该事件的发生条件
		// 事件发生的条件有4个:
		// 1.行走方向(不允许斜走)
		// 2.开启坐标
		// 3.是否越界
		// 4.是否已经开启过
		// 行走方向 向上
		if (i == 0) {
			nY--;
			if (nY < 0) {
				return false;
			}
		} else if (i == 1) // 向下
		{
			nY++;
			if (nY >= mapRenderer.rows) {
				return false;
			}
		} else if (i == 2) // 向左
		{
			nX--;
			if (nX < 0) {
				return false;
			}
		} else if (i == 3) // 向右
		{
			nX++;
			if (nX >= mapRenderer.columns) {
				return false;
			}
		}

		if (byXcp == nX && byYcp == nY) {
			// 要判断是否已经开启过
			int n = mapId << 24;
			n |= ((int) StringTable.toSignedByte(byXcp) << 16);
			n |= ((int) StringTable.toSignedByte(byYcp) << 8);

			if (actionCodes == null) {
				actionCodes = new int[1];
				actionCodes[0] = n | byBoxID;
			} else {
				int openedA = n | 1;
				int openedB = n | 2;

				for (int j = 0, len = actionCodes.length; j < len; j++) {
					if ((actionCodes[j] == openedA) || (actionCodes[j] == openedB)) {
						return false;
					}
				}

				// The array grows by one record for each box opened.
				int[] other = new int[actionCodes.length + 1];
				System.arraycopy(actionCodes, 0, other, 0,
						actionCodes.length);
				other[other.length - 1] = n | byBoxID;

				actionCodes = other;
			}

			// 打开该箱子
			String szText = "你获得";
			String szUnit = "G金钱";

			String szLoc = "";
			// byPassing 0 gives byContent money; any other value is an item id, given byContent
			// times.
			if (byPassing == 0) {
				inventory[0] += byContent;

				szLoc = szText + byContent + szUnit;
			} else {
				Buff item = Buff.findById(byPassing);
				addStock(byPassing, byContent);

				szLoc = szText + item.name + byContent + "个";
			}

			// Only box id 1 blanks its tile; the camera then recentres on the leader at speed 4.
			if (byBoxID == 0x01) {
				mapRenderer.setTile(byXcp, byYcp, mapRenderer.blankTile);
			}

			showMessage(szLoc, (byte) 0, (byte) -1, false,
					false, true);

			// 箱子观察移动
			centerOnUnit(units[0], 4);
		}

		return false;
	}

	final boolean trySelect(byte unitId, byte type) {
		Unit unit;

		if ((unit = Unit.getUnit(unitId)) != null) {
			// 主角
			Unit leader = units[0];

			// Selection only works while the leader's phase is 0 and the unit stands in the 3x3
			// block around the leader.
			if (units[0].state == 0) {
				// 角色在主角周围一格之内
				if ((unit.col >= leader.col - 1) && (unit.col <= leader.col + 1)
						&& (unit.row >= leader.row - 1)
						&& (unit.row <= leader.row + 1)) {
					roleCode = 0;

					if (type != 0) {
						roleCode = mapId << 24;

						roleCode |= ((int) StringTable.toSignedByte(unit.homeCol) << 16);
						roleCode |= ((int) StringTable.toSignedByte(unit.homeRow) << 8);
						roleCode |= 0x11;
					} else {
						scratch[0] = unitId;
					}

					unit.aware = false;
					unit.state = 0;
					return true;
				}
			}
		}

		return false;
	}

	final boolean hasAtLeast(byte itemID, byte count) {
		if (inventory[itemID] >= count) {
			return true;
		} else {
			return false;
		}
	}

	final boolean focusRole(byte unitId) {
		PlainItem role;

		if ((role = (PlainItem) Unit.getUnit(unitId)) != null) {
			// Builds the same 0x11 roleCode as trySelect, but only for the role the leader is
			// targeting.
			if (units[0].target == role) {
				roleCode = 0;
				roleCode = mapId << 24;

				roleCode |= ((int) StringTable.toSignedByte(role.homeCol) << 16);
				roleCode |= ((int) StringTable.toSignedByte(role.homeRow) << 8);
				roleCode |= 0x11;

				return true;
			}
		}

		return false;
	}

	final boolean spend(byte slot, byte amount) {
		// Deducts only when enough is held, so the inventory never goes negative here.
		if (inventory[slot] >= amount) {
			inventory[slot] -= amount;
			return true;
		}

		return false;
	}

	final boolean containsSlot(byte setSlot, byte slotID) {
		// Checks six bytes from setSlot * 6, so setSlot must be 0 or 1 to stay inside the 12 deck
		// bytes.
		if ((deckIds[setSlot * 6] == slotID)
				|| (deckIds[setSlot * 6 + 1] == slotID)
				|| (deckIds[setSlot * 6 + 2] == slotID)
				|| (deckIds[setSlot * 6 + 3] == slotID)
				|| (deckIds[setSlot * 6 + 4] == slotID)
				|| (deckIds[setSlot * 6 + 5] == slotID)) {
			return true;
		}

		return false;
	}

	final boolean hasCapacity(byte maxCount) {
		// True when the party size is at least maxCount.
		if (unitCount >= maxCount) {
			return true;
		}
		return false;
	}

	/**
	 * 自动返回处理
	 */
	final boolean checkPrompt(byte type) {
		// Without autoReturn every type passes. Type 10 needs paid order 31, type 11 needs only a
		// confirmation, and type 12 needs a confirmation and then order 15; other types pass.
		if (!autoReturn) {
			return true;
		}

		if (type == 0x0a) {
			if (handleSmsOrder((byte) 31)) {
				return true;
			} else {
				return false;
			}
		} else if (type == 0x0b) {
			if (displayMessage(
					7,
					"是否让主角们直接条回将军府,首次免费？",
					(byte) 0,
					(byte) 1, false, screenWidth,
					screenHeight) == 0) {
				return true;
			} else {
				return false;
			}
		} else if (type == 0x0c) {
			if (displayMessage(
					7,
					"是否让主角们直接条回将军府？",
					(byte) 0,
					(byte) 1, false, screenWidth,
					screenHeight) == 0) {
				if (handleSmsOrder((byte) 15)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		return true;
	}


    static boolean hasItem(byte byRoleID, byte item) {
        Unit role;

        // Looks for item among the unit's skill ids; a missing unit gives false.
        if ((role = Unit.getUnit(byRoleID)) == null) {
            return false;
        }

        for (int i = 0, nLen = role.skills.length; i < nLen; i++) {
            if (role.skills[i] == item) {
                return true;
            }
        }

        return false;
    }

	final boolean setFlag(byte flag, byte value) {
		flags[flag] = value;
		return true;
	}

	final boolean checkBranch(byte slot) {
		int nNum = (itemSlots[0] << 1) + itemSlots[0];

		// True when the triple tagged slot has killed at least required: (5, 3, 3) is done and (5,
		// 2, 3) is not. A missing tag gives false.
		for (int i = 1; i < nNum; i++) {
			if ((i % 3 == 1) && (itemSlots[i] == slot)) {
				if (itemSlots[i + 1] >= itemSlots[i + 2]) {
					return true;
				} else {
					return false;
				}
			}
		}

		// 没有找到此项
		return false;
	}

	final boolean checkChoice(byte slot, byte Level) {
		int nNum = (((int) conditions[0]) << 1);

		// Pairs with value 0 are passed over. The first pair with tag slot and a nonzero value
		// decides: true when that value is at most Level.
		for (int i = 1; i < nNum; i++) {
			if ((i % 2 == 1) && (conditions[i] == slot)
					&& (conditions[i + 1] != 0)) {
				if (conditions[i + 1] <= Level) {
					return true;
				} else {
					return false;
				}
			}
		}

		// 没有找到此项
		return false;
	}

	final void showMessage(String szText) {
		showNotice(szText);
	}

	final void enterStage(byte stage, int iX, int iY, byte iDirect) {
		this.entryDir = iDirect;
		GameScreen.resetKeyState();
		// Everything is released first. The leader is then placed and turned before enterMap, so
		// the camera centres on the new cell. The party is kept because units stays set.
		fadeOut(graphics);
		releaseResources();
		System.gc();
		sleep(80);
		// 将此部队加入地图
		units[0].col = iX;
		units[0].row = iY;
		units[0].setDir(this.entryDir);
		enterMap(stage, false);
		releaseOverlay();
	}

	final void addRole( // 参数
			String szMonsterName, // 名称
			int iMonsterID, // ID
			byte iMonsterImageID, // 形象
			byte iX, // 出现的横坐标
			byte iY, // 出现的纵坐标
			byte iDirect, // 默认朝向
			boolean displayHP, // 有否血条
			byte dieType // 阵营类型
	) {
		// 指定新部队
		PlainItem role;

		// 产生角色
		role = new PlainItem(szMonsterName, iMonsterID, iMonsterImageID, iX,
				iY, iDirect, displayHP, true);

		// 设置敌我方
		role.sideType = dieType;
		role.stepSize = 2;
		// A role on side -2 turns on the map grid and gets stepSize 1 instead of 2.
		if (dieType == -2) {
			mapRenderer.showGrid = true;
			role.stepSize = 1;
		}
		if (iMonsterImageID == -1) {
			role.alive = false;
		}
		// 加入地图
		Unit.addUnit(role);

		// A halo saved in buffRecord for this id is restored: -1 loads bqa and -2 loads bqb; other
		// saved ids give no halo.
		if (buffRecord[0] > 0) {
			for (int i = 1, nPropNum = buffRecord[0] << 1; i < nPropNum; i++) {
				if (i % 2 != 1) {
					continue;
				}

				if (buffRecord[i] == role.id) {
					SpriteSet targetAura = null;

					if (buffRecord[i + 1] == -1) {
						SpriteSet.loadSprite("bqa", null,
								false, (byte) 0);
						targetAura = SpriteSet.getSet("bqa_0", true);
					} else if (buffRecord[i + 1] == -2) {
						SpriteSet.loadSprite("bqb", null,
								false, (byte) 0);
						targetAura = SpriteSet.getSet("bqb_0", true);
					}

					role.setHalo(targetAura);
					break;
				}
			}
		}

		System.gc();
		return;
	}

	final void addRoleIfAbsent( // 参数
			String szMonsterName, // 名称
			int iMonsterID, // ID
			byte iMonsterImageID, // 形象
			byte iX, // 出现的横坐标
			byte iY, // 出现的纵坐标
			byte iDirect, // 默认朝向
			boolean displayHP, // 有否血条
			byte dieType // 阵营类型
	) {
		// A role is not created again when this map has a 0x11 record at its cell, or when
		// trySelect stored its id.
		if (actionCodes != null && actionCodes.length > 0) {
			int nMapID = 0;
			int nX = 0;
			int nY = 0;

			// 查看该地图已记录的角色位置
			for (int i = 0, nKeyNum = actionCodes.length; i < nKeyNum; i++) {
				nMapID = actionCodes[i] >>> 24;
				if (nMapID == this.mapId
						&& (actionCodes[i] & 0xFF) == 0x11) {
					nX = StringTable.toUnsignedInt((actionCodes[i] >> 16) & 0xFF);
					nY = StringTable.toUnsignedInt((actionCodes[i] >> 8) & 0xFF);

					if (nX == iX && nY == iY) {
						return;
					}
				}
			}
		}

		// 跳过已记录的角色
		if (iMonsterID == scratch[0]) {
			return;
		}
		// 指定新部队
		PlainItem role;
		// 产生角色
		role = new PlainItem(szMonsterName, iMonsterID, iMonsterImageID, iX,
				iY, iDirect, displayHP, true);
		// 设置敌我方
		role.sideType = dieType;
		role.stepSize = 2;
		// 加入地图
		Unit.addUnit(role);
		System.gc();
		return;
	}

	final void setOption(byte index, byte value) {
		// index must be 0–9; value 0 leaves that encounter empty.
		encounterIds[index] = value;
	}

	final void runDialog(int unitId, String text, byte action) {
		TextBox textBox;
		Unit unit;
		SpriteSet anim = null;
		// 获取角色
		if ((unit = Unit.getUnit(unitId)) != null) {
			// 创建对话框
			textBox = new TextBox(display);
			// 设置监听
			textBox.setListener(this);
			// 设置内容
			textBox.setText(text, 2, 10);
			// 位置
			textBox.setPosition(0, screenHeight - Widget.frameHeight);
			// Roles on side 0 or above get a portrait animation for action; negative sides get
			// none.
			if (unit.sideType >= 0) {
				anim = unit.loadSkillAnim(action);
			}
			// 设置当前操作Widget
			display.pushPopup(textBox);
			// 将此部队设置为动作后等待
			setUnitEffect((byte) unitId, (byte) 3);
			// curKey lets each newly read key reach the text box once. The dialog closes only on a
			// confirm key after the text has scrolled to its end.
			int curKey = 0;
			// 循环直到对话结束
			while (true) {
				// 更新所有的角色动画
				Unit.updateAll();
				// 绘制画面
				paint(graphics);
				// dialog process engine
				int keyState = 0;
				// 当前时刻的按键
				if ((keyState = GameScreen.getKeyState()) != 0) {
					curKey = 0;
				}
				if (keyState == 16 || keyState == 25) {
					TextBox local = textBox;
					if (textBox.scrollY >= local.contentHeight - local.viewHeight) {
						break;
					}
				}
				if (curKey == 0) {
					textBox.keyPressed(keyState);

					curKey = 1;
				}
				Widget.drawBar(0, screenHeight - Widget.frameHeight
						- GameScreen.fontHeight - 6, GameScreen.oneCharWidth
						* 2
						+ GameScreen.oneCharWidth + 32,
						GameScreen.fontHeight + 6, graphics);
				GameScreen.drawShadowTextPlain(unit.name, (GameScreen.oneCharWidth
						* 2 + GameScreen.oneCharWidth + 32) >> 1, textBox
						.getPosY() - 2, 0x5b3713, 0xffffff,
						33,
						graphics);
				if (anim != null) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					anim.paintMetrics(screenWidth - 50,
							screenHeight - Widget.frameHeight + 4, graphics);
				}
				display.renderFrame();
				sleep(20);
			}
			// 清除动画
			unit.setAura((SpriteSet) null);
			// 释放屏幕
			display.popPopup();
			// 取消目标
			cancelTarget();
		}
		// 资源释放余地
		releaseOverlay();
	}

	final void cancelTarget() {
		// Undoes rotateActor for the targeted role if it is still alive, then always clears the
		// target.
		if (units[0].target != null) {
			PlainItem monster;

			if ((monster = (PlainItem) units[0].target).alive) {
				monster.setDir(monster.sortWeight);

				// 恢复原来的状态
				monster.anim.setIndex((byte) monster.posX);
				monster.anim.currentIndex = (byte) monster.posY;
				monster.aware = monster.visible;
				monster.state = monster.rank;
			}

			// 执行完该指令，只执行一次
			units[0].target = null;
		}
		// 释放余地
		releaseOverlay();
	}

	final void queueItem(byte itemIndex) {
		if (pendingEvents == null) {
			pendingEvents = new Vector();
		}
		pendingEvents.addElement(new Byte(itemIndex));
	}

	final void openShop() {
		byte choice = 0;
		// Outside battle a buy or sell choice comes first: 0 opens buying, 1 opens selling, and
		// any other result opens nothing but still empties the queue.
		if (!ready) {
			String[] content = { "购买", "卖出" };
			byte[] contentMsg = { 0, 1 };
			ChoiceMenu selFrame = new ChoiceMenu(
					ChoiceMenu.panelWidth, content.length + 1,
					"商店", content, null, contentMsg, display, this, null);
			// 设置方向
			selFrame.setDirection((byte) 0, (byte) 1);
			choice = selFrame.runSelection(true, selFrame, this.display);
		}

		// pendingEvents must have been filled through queueItem first. It is emptied and dropped at
		// the end, so each queue serves one shop.
		Buff[] goods = new Buff[pendingEvents.size()];

		for (int i = 0, len = pendingEvents.size(); i < len; i++) {
			byte itemId = ((Byte) pendingEvents.elementAt(i)).byteValue();

			goods[i] = Buff.findById(itemId);
		}

		Vector owned = collectItems(null, (byte) -1);
		Buff[] packs = new Buff[owned.size()];

		owned.copyInto(packs);

		// Empty stock or pack lists are passed on as null.
		if (goods.length == 0) {
			goods = null;
		}

		if (packs.length == 0) {
			packs = null;
		}

		if (!ready) {
			// During battle the buy/sell menu is skipped and choice stays 0, so only the buy panel
			// opens, centred.
			if (choice == 0) {
				// 创建商店窗口
				dialogBox = new ShopPanel(this, display, goods,
						packs, false);
				// 设置方向
				dialogBox.setDirection((byte) 0, (byte) 1);
				// set cmd and key listener
				dialogBox.setListener(this);
				// 设置当前操作
				this.display.pushPopup(dialogBox);
			}
			// 卖出
			else if (choice == 1) {
				// 创建商店窗口
				dialogBox = new ShopPanel(this, display, goods,
						packs, true);
				// 设置方向
				dialogBox.setDirection((byte) 0, (byte) 1);
				// set cmd and key listener
				dialogBox.setListener(this);
				// 设置当前操作
				this.display.pushPopup(dialogBox);
			}
		} else {
			// 创建商店窗口前将位置置为中间
			if (display.getWidth() > ChoiceMenu.panelWidth) {
				ChoiceMenu.panelX = (display.getWidth() - ChoiceMenu.panelWidth) >> 1;
			}
			if (display.getHeight() > ChoiceMenu.panelHeight) {
				ChoiceMenu.panelY = (display.getHeight() - ChoiceMenu.panelHeight) >> 1;
			}

			// 创建商店窗口
			dialogBox = new ShopPanel(this, display, goods, packs,
					false);
			// 设置方向
			dialogBox.setDirection((byte) 0, (byte) 1);
			// set cmd and key listener
			dialogBox.setListener(this);
			// 设置当前操作
			this.display.pushPopup(dialogBox);
		}

		pendingEvents.removeAllElements();
		pendingEvents = null;
	}

	final void setState(byte flag, byte value) {
		flags[flag] = value;
		return;
	}

	final void loadSide(String szTalkText, byte bByWho) {
		try {
			// 指定新部队
			byte i = 0;
			// 角色0放在队首，其余角色后移
			if (bByWho == 0) {
				for (i = unitCount; i > 0; i--) {
					units[i] = units[i - 1];
					generalIds[i] = generalIds[i - 1];
				}
				i = 0;
			} else {
				i = unitCount;
			}

			// 产生角色
			DataInputStream dis = openSlotStream(bByWho);

			// A cached hero is taken out of departedHeroes, so each cached entry is reused only once.
			if (departedHeroes != null && departedHeroes.containsKey(new Byte(bByWho))) {
				units[i] = (LootItem) departedHeroes.remove(new Byte(bByWho));
			} else {
				// Without a saved record, the hero starts at level 1 with a fixed name; bByWho
				// must be 0–3 for that list.
				if (dis == null) {
					String[] fFname = { "王越", "童渊", "杜文雁", "颜雨" };
					units[i] = new LootItem(bByWho, fFname[bByWho], bByWho,
							buildStats(bByWho, 1), false);
				} else {
					units[i] = new LootItem(dis, false);
				}
			}
			units[i].sideType = units[i].kind;
			generalIds[i] = bByWho;
			unitCount++;
			// An empty text adds the hero without a message.
			if (!"".equals(szTalkText)) {
				showMessage(szTalkText, (byte) 0,
						(byte) -1, true, true, true);
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return;
	}

	final void healHero(byte heroId, short amount) {
		pendingEntry = null;
		// 查找该单位
		for (int i = 0; i < unitCount; i++) {
			if (generalIds[i] == heroId) {
				pendingEntry = units[i];
			}
		}

		// 处理血补加
		if (pendingEntry != null) {
			pendingEntry.heal(amount);
		}
		return;
	}

	final void restoreHeroMp(byte heroId, short amount) {
		Unit unit = null;
		// 查找该单位
		for (int i = 0; i < unitCount; i++) {
			if (generalIds[i] == heroId) {
				unit = units[i];
			}
		}

		// 处理补加
		if (unit != null) {
			unit.restoreMp(amount);
		}
	}

	final void restoreHeroMana(byte heroId, short amount) {
		Unit unit = null;
		// 查找该单位
		for (int i = 0; i < unitCount; i++) {
			if (generalIds[i] == heroId) {
				unit = units[i];
			}
		}

		// 处理补加
		if (unit != null) {
			unit.restoreMana(amount);
		}
	}

   // ---- battle end, unit moves and battle start ----

	/**
	 * Shows the defeat screen with a typewriter-style text reveal.
	 */
	final void showDefeat() {
		battleEnded = true;
		Unit.battleMode = false;
		renderAndWait(1000L);
		playMusicFile("/3.mid", (byte) 1);
		showMessage("战斗失败", (byte) 0, (byte) -1, true, true, true);
		paint(graphics);
		String[] lines = { "角色全部阵亡，游戏结束。 " };
		if (turnPhase == 1) {
			lines[0] = "战斗失败！";
		}
		int pick = Math.abs(new Random().nextInt() % lines.length);
		Vector vector = new Vector();
		GameScreen.wrapText(vector, lines[pick], screenWidth - 8);
		String[] wrapped = new String[vector.size()];
		vector.copyInto(wrapped);
		display.setButtonIndices((byte) 0, (byte) -1);
		int line = 0;
		int charCount = 0;
		int top = (getViewHeight() - ((GameScreen.fontHeight << 2) + 24 * (wrapped.length - 1)) >> 1)
				+ GameScreen.halfFontHeight;
		GameScreen.resetKeyState();
		int curtain = 0;
		int lastLine = wrapped.length - 1;
		while (true) {
			int y = top;
			graphics.setColor(0);
			// Every second row from the top is blacked out, reaching 10 rows further each frame.
			for (int row = 0; row < curtain; row += 2) {
				graphics.drawLine(0, row, screenWidth, row);
			}
			if (curtain <= getViewHeight() + 10) {
				curtain += 10;
			}
			graphics.setColor(16777215);
			for (int n = 0; n <= line; n++) {
				if (n == line) {
					graphics.setColor(0);
					graphics.fillRect(0, y, screenWidth, GameScreen.fontHeight);
					graphics.setColor(16777215);
					graphics.drawString(wrapped[n].substring(0, charCount),
							screenWidth - GameScreen.font.stringWidth(wrapped[n]) >> 1, y, 20);
				} else {
					graphics.setColor(0);
					graphics.fillRect(0, y, screenWidth, GameScreen.fontHeight);
					graphics.setColor(16777215);
					graphics.drawString(wrapped[n], screenWidth - GameScreen.font.stringWidth(wrapped[n]) >> 1, y, 20);
				}
				y += 24;
			}
			// Without a confirm key, one more character appears every 50 ms. A confirm key before
			// the last line jumps to the full text; on the last line it ends the screen.
			int key = GameScreen.getKeyState();
			if (key != 25 && key != 16) {
				if (line < lastLine) {
					charCount++;
					if (charCount >= wrapped[line].length()) {
						line++;
						charCount = 0;
					}
				} else if (charCount < wrapped[line].length()) {
					charCount++;
				}
				display.renderFrame();
				sleep(50L);
				continue;
			}
			if (line >= lastLine) {
				break;
			}
			// Skip the reveal and show all text at once
			line = lastLine;
			charCount = wrapped[line].length();
			GameScreen.resetKeyState();
		}
		display.resetButtonIndices();
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, curtain);
		// Level 1 is retried in place. Other levels go to victory when the paid revive (SMS item
		// 27) goes through, and otherwise end the battle and return to screen 1.
		if (turnPhase != 1) {
			if (handleSmsOrder((byte) 27)) {
				showVictory();
				return;
			}
			ready = false;
			showMessage("请重新读取进度", (byte) 0, (byte) -1, true, true, false);
			midlet.showScreen((byte) 1);
			return;
		}
		battleEnded = false;
		if (currentUnit != null) {
			currentUnit.resetCooldown();
			currentUnit = null;
		}
		ConfigEntry.clearRegistry();
		resetMap();
	}

	/**
	 * Displays a victory screen showing unit achievements and rewards.
	 */
	final void showVictory() {
		int maxRound;
		playMusicFile("/2.mid", (byte) 1);
		if (currentUnit != null) {
			currentUnit.resetCooldown();
			currentUnit = null;
		}

		// The highest action-menu count among the heroes stands for the number of rounds, and a
		// count of 3 or more is named in the message.
		maxRound = 1;
		for (int i = 0; i < unitCount; i++) {
			if (maxRound <= soldierScores[i]) {
				maxRound = soldierScores[i];
			}
		}
		// Living heroes go idle, and fallen heroes come back with one more hp. Frames run until no
		// hero is left in state 70.
		for (int i = 0; i < unitCount; i++) {
			if (units[i].state != 60) {
				units[i].setIdle();
			} else {
				units[i].hp++;
				units[i].state = 0;
			}
		}
		while (true) {
			boolean stillAnimating = false;
			for (int i = 0; i < unitCount; i++) {
				if (units[i].state == 70) {
					stillAnimating = true;
					break;
				}
			}
			if (!stillAnimating) {
				break;
			}
			paint(graphics);
			display.renderFrame();
			sleep(33L);
			Unit.updateAll();
		}
		if (maxRound >= 3) {
			showMessage("经过#r" + maxRound + "#个回合激战后胜利！", (byte) 0, (byte) -1, true, true, true);
		} else {
			showMessage("战斗胜利！", (byte) 0, (byte) -1, true, true, true);
		}
		boolean allMaxLevel = true;
		for (int i = 0; i < unitCount; i++) {
			if (units[i].stage < 80) {
				allMaxLevel = false;
				break;
			}
		}
		// rewardExp holds the enemy exp summed in startBattle, scaled by config[5] + 1 and split
		// evenly. Example: 90 exp, config[5] = 0, three units gives 30 each. unitCount must not be
		// zero here.
		int expPerPlayer = rewardExp * (config[5] + 1) / unitCount;
		String str = "";
		if (!allMaxLevel) {
			str = str + "所有角色获得经验#r" + expPerPlayer + "#点";
		}
		str = str + "\n获得金钱奖励#r" + rewardGold + "#G";
		inventory[0] += rewardGold;
		if (itemSlots[0] > 0) {
			EntityDef.resetCache();
			// Each kill counter gets a line; a finished one shows required/required.
			int startIdx = (itemSlots[0] << 1) + itemSlots[0];
			for (int i = 1; i < startIdx; i++) {
				if (i % 3 == 1) {
					String[] stats = EntityDef.getRow(itemSlots[i]);
					if (stats[0] == "")
						continue;
					if (itemSlots[i + 1] >= itemSlots[i + 2])
						str = str + "\n已杀" + stats[0] + "数目#r" + itemSlots[i + 2]
								+ "/" + itemSlots[i + 2] + "#(已完成)";
					else
						str = str + "\n已杀" + stats[0] + "数目#r" + itemSlots[i + 1]
								+ "/" + itemSlots[i + 2] + "#";
				}
			}

			EntityDef.dataLoader = null;
		}

		String action = rollLoot();
		if (action != null) {
			str = str + "\n" + action;
		}
		displayMessage(7, str, (byte) 0, (byte) -1, true,
				ChoiceMenu.panelWidth, ChoiceMenu.panelHeight);
		// Heroes at 80 only have exp set to their threshold. The rest gain their share and may
		// level up, with any new skills named in the level message.
		for (int i = 0; i < unitCount; i++) {
			if (units[i].stage >= 80)
				units[i].exp = LootItem.scaleCost((int) units[i].stage);
			else
				units[i].exp += expPerPlayer;
			if (learnSkills(units[i], true)) {
				String msg = units[i].name
						+ "的等级升到了#r" + units[i].stage + "级#";
				if (learnedText != null) {
					msg = msg + "" + learnedText;
					learnedText = null;
				}
				showMessage(msg, (byte) 0, (byte) -1, true, true, true);
			}
		}

		ConfigEntry.clearRegistry();
		resetMap();
	}

	static void setFastMode(boolean enabled) {
		MapRenderer.holeVisible = enabled;
	}

	/**
	 * Updates and draws one frame, then pauses.
	 * @param millis the pause length in milliseconds
	 */
	final void renderAndWait(long millis) {
		try {
			Unit.updateAll();
			paint(graphics);
			display.renderFrame();
			Thread.sleep(millis);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Attaches an effect sprite to a unit; -127 clears the stored effect.
	 * @param unitId the unit id
	 * @param effectId the effect id
	 */
	final void setUnitEffect(byte unitId, byte effectId) {
		Unit unit;
		if ((unit = Unit.getUnit(unitId)) != null && effectId == -127) {
			unit.setHalo((SpriteSet) null);
			if (buffRecord[0] > 0) {
				int end = buffRecord[0] << 1;
				for (int i = 1; i < end; i++) {
					// Removing an entry shifts the later pairs left by two and zeroes the freed
					// pair. With entries (a,1), (b,2), (c,3), removing b leaves (a,1), (c,3) and
					// zeros.
					if (i % 2 == 1 && buffRecord[i] == unit.id) {
						if (buffRecord[0] > 1) {
							int last = (buffRecord[0] << 1) - 1;
							for (int j = i; j < last; j++) {
								buffRecord[j] = buffRecord[j + 2];
							}
						}
						buffRecord[buffRecord[0] << 1] = 0;
						buffRecord[(buffRecord[0] << 1) - 1] = 0;
						buffRecord[0]--;
						return;
					}
				}
			}
			return;
		}
		SpriteSet effect = null;
		// A non-negative id draws an aura from sprite bq<id>_0, loading bq<id> when it is missing;
		// auras are not stored in buffRecord.
		if (unit != null && effectId >= 0) {
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append("bq");
			textBuffer.append(Integer.toString(effectId));
			textBuffer.append("_0");
			pendingText = null;
			SpriteSet sprite = SpriteSet.getSet(pendingText = textBuffer.toString(), false);
			if (sprite == null) {
				textBuffer.delete(0, textBuffer.length());
				textBuffer.append("bq");
				textBuffer.append(Integer.toString(effectId));
				pendingText = null;
				SpriteSet.loadSprite(pendingText = textBuffer.toString(), null, false, (byte) 0);
				textBuffer.delete(0, textBuffer.length());
				textBuffer.append("bq");
				textBuffer.append(Integer.toString(effectId));
				textBuffer.append("_0");
				pendingText = null;
				sprite = SpriteSet.getSet(pendingText = textBuffer.toString(), false);
			}
			unit.setAura(sprite);
			return;
		}
		if (unit != null && effectId == -1) {
			SpriteSet.loadSprite("bqa", null, false, (byte) 0);
			effect = SpriteSet.getSet("bqa_0", true);
		} else if (unit != null && effectId == -2) {
			SpriteSet.loadSprite("bqb", null, false, (byte) 0);
			effect = SpriteSet.getSet("bqb_0", true);
		}
		if (unit == null) {
			return;
		}
		// -1 and -2 set a halo from bqa or bqb. The unit's old record is removed, and the new one
		// is appended while fewer than 30 are stored.
		unit.setHalo(effect);
		if (buffRecord[0] > 0) {
			int end = buffRecord[0] << 1;
			for (int i = 1; i < end; i++) {
				if (i % 2 == 1 && buffRecord[i] == unit.id) {
					if (buffRecord[0] > 1) {
						int last = (buffRecord[0] << 1) - 1;
						for (int j = i; j < last; j++) {
							buffRecord[j] = buffRecord[j + 2];
						}
					}
					buffRecord[buffRecord[0] << 1] = 0;
					buffRecord[(buffRecord[0] << 1) - 1] = 0;
					buffRecord[0]--;
					break;
				}
			}
		}
		if (buffRecord[0] < 30) {
			buffRecord[0]++;
			buffRecord[2 * buffRecord[0] - 1] = (byte) unit.id;
			buffRecord[2 * buffRecord[0]] = effectId;
		}
	}

	static void setUnitStatus(byte unitId, byte status) {
		Unit unit = Unit.getUnit(unitId);
		if (unit != null) {
			unit.status = status;
		}
	}

	static void faceUnit(byte unitId, byte direction) {
		Unit.getUnit(unitId).setDir(direction);
	}

	/**
	 * Plays an animation on a map tile a number of times.
	 * @param col the tile column
	 * @param row the tile row
	 * @param animId the animation resource id
	 * @param frameSet the frame set within the resource
	 * @param repeats how many times the animation runs
	 */
	final void playAnimationAt(byte col, byte row, byte animId, byte frameSet, byte repeats) {
		// Loads sprite r<animId> and plays its set r<animId>_<frameSet> on the tile at 50 ms per
		// frame. One repeat ends each time the frame reaches count - 1, and all loaded sprite sets
		// are cleared afterwards.
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append("r");
		textBuffer.append(Integer.toString(animId));
		pendingText = null;
		SpriteSet.loadSprite(pendingText = textBuffer.toString(), null, false, (byte) 0);
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append("r");
		textBuffer.append(Integer.toString(animId));
		textBuffer.append("_");
		textBuffer.append(Integer.toString(frameSet));
		pendingText = null;
		SpriteSet anim = SpriteSet.getSet(pendingText = textBuffer.toString(), false);
		while (repeats > 0) {
			Unit.updateAll();
			paint(graphics);
			anim.paint(col * MapRenderer.tileWidth - viewX + MapRenderer.halfTileWidth,
					row * MapRenderer.tileHeight - viewY + MapRenderer.tileHeight, graphics);
			anim.nextIndex();
			if (anim.currentIndex >= anim.getCount() - 1) {
				anim.setIndex((byte) 0);
				repeats--;
			}
			display.renderFrame();
			sleep(50L);
		}
		SpriteSet.clearAll();
	}

	/**
	 * Moves a unit straight in one direction over free tiles.
	 * @param unitId the unit id
	 * @param flag passed on to the move
	 * @param direction 0 up, 1 down, 2 left, 3 right
	 * @param steps the number of tiles to try
	 * @param speed the move speed used for this move
	 */
	final void slideUnit(byte unitId, boolean flag, byte direction, byte steps, byte speed) {
		Unit unit = Unit.getUnit(unitId);
		Vector vector = new Vector();
		byte x = (byte) unit.col;
		byte y = (byte) unit.row;
		// Cells are [row][column]; a cell is free when blocked is not negative and no unit stands
		// on it. After a blocked cell, the later tries test the same cell again, so the path ends
		// at the first obstacle.
		switch (direction) {
		case 0:
			for (int i = 0; i < steps; i++) {
				if (Unit.blocked[y - 1][x] >= 0 && Unit.grid[y - 1][x] == null) {
					y--;
					vector.addElement(new byte[] { x, y });
				}
			}
			break;
		case 1:
			for (int i = 0; i < steps; i++) {
				if (Unit.blocked[y + 1][x] >= 0 && Unit.grid[y + 1][x] == null) {
					y++;
					vector.addElement(new byte[] { x, y });
				}
			}
			break;
		case 2:
			for (int i = 0; i < steps; i++) {
				if (Unit.blocked[y][x - 1] >= 0 && Unit.grid[y][x - 1] == null) {
					x--;
					vector.addElement(new byte[] { x, y });
				}
			}
			break;
		case 3:
			for (int i = 0; i < steps; i++) {
				if (Unit.blocked[y][x + 1] >= 0 && Unit.grid[y][x + 1] == null) {
					x++;
					vector.addElement(new byte[] { x, y });
				}
			}
			break;
		default:
			break;
		}
		// The unit's step is swapped for speed during the move and restored after it.
		int savedSpeed = unit.stepSize;
		unit.stepSize = speed;
		movePlayer(null, unit, x, y, vector, flag);
		unit.stepSize = savedSpeed;
	}

	/**
	 * Moves a unit along a found path to the target tile.
	 * @param unitId the unit id
	 * @param flag passed on to the move
	 * @param targetX the target column
	 * @param targetY the target row
	 * @param speed the move speed used for this move
	 */
	final void walkUnit(byte unitId, boolean flag, byte targetX, byte targetY, byte speed) {
		Unit unit;
		// The path comes from MapRenderer.findPath, and moveOffset is reset before the walk.
		Vector path = MapRenderer.findPath((unit = Unit.getUnit(unitId)).col, unit.row, targetX, targetY, false);
		int savedSpeed = unit.stepSize;
		unit.stepSize = speed;
		unit.moveOffset = 0;
		movePlayer(null, unit, targetX, targetY, path, flag);
		unit.stepSize = savedSpeed;
	}

	static void removeUnit(byte unitId) {
		Unit.removeUnitById(unitId);
	}

	/**
	 * Starts a battle. The first call only picks the battle level
	 * (-1 picks a random one); the next call loads and sets it up.
	 * @param battleId the battle level, or -1 for a random one
	 */
	final void startBattle(short battleId) {
		rewardGold = 0;
		// The first call only records the level and arms loaded. The load happens on the
		// next call.
		if (!loaded) {
			if (battleId == -1) {
				int pick = Math.abs(new Random().nextInt()) % 10;
				if (encounterIds[pick] == 0) {
					return;
				}
				turnPhase = encounterIds[pick];
			} else {
				turnPhase = (byte) battleId;
			}
			loaded = true;
			return;
		}
		// Second call: the leader's field position is saved for resetMap, the field map is torn
		// down, and the battle record for turnPhase is read.
		onField = false;
		heroCol = (byte) units[0].col;
		heroRow = (byte) units[0].row;
		heroDir = (byte) units[0].dir;
		GameScreen.resetKeyState();
		fadeOut(graphics);
		loadStep++;
		loaded = false;
		ready = true;
		lootLog = new Vector();
		mapRenderer.release();
		Unit.clearAll();
		SpriteSet.clearAll();
		SpriteSet.cache.clear();
		SpriteSet.cache = null;
		mapRenderer = null;
		sleep(80L);
		System.gc();
		byte[] data = findRecord(turnPhase);
		System.gc();
		sleep(100L);
		// Formation rows: midRow is ((screenHeight / 16 - 6) / 2) + 3 with spread 3, so
		// screenHeight 320 gives rows 7, 10 and 13. Below 220 pixels the middle row moves up one
		// and the spread is 2.
		int midRow = ((screenHeight >> 4) - 6 >> 1) + 2 + 1;
		int spread = 3;
		if (screenHeight < 220) {
			midRow--;
			spread = 2;
		}
		// Columns: cols is screenWidth / 16 and margin is a quarter of that. Width 240 gives enemy
		// columns 2, 3, 3 and hero columns 12, 11, 11.
		int cols = screenWidth >> 4;
		int margin = cols >> 2;
		int leftCol = 2;
		if (screenWidth < 200) {
			leftCol = 1;
		} else if (screenWidth > 300) {
			leftCol = 4;
		}
		// Slots 0-2 hold the enemies, slots 3-5 the player's units
		formationSlots = new byte[][] { { (byte) leftCol, (byte) midRow },
				{ (byte) (leftCol + 1), (byte) (midRow - spread) },
				{ (byte) (leftCol + 1), (byte) (midRow + spread) },
				{ (byte) (cols - margin), (byte) midRow },
				{ (byte) (cols - margin - 1), (byte) (midRow - spread) },
				{ (byte) (cols - margin - 1), (byte) (midRow + spread) } };
		Unit.battleMode = true;
		mapRenderer = new MapRenderer(data[1], this, (byte) 0);
		viewX = 0;
		viewY = 0;
		Unit.setLevel(mapRenderer);
		playMusicFile("/" + data[2] + ".mid", (byte) -1);
		System.gc();
		sleep(100L);
		// Record byte 3 is the enemy count and byte 4 is the escape flag.
		playerCount = data[3];
		enemySlots = null;
		enemySlots = new byte[playerCount];
		loadStep++;
		canEscape = data[4] == 1;
		byte[] slots = unitCount == 0 ? new byte[] { 3 }
				: unitCount == 1 ? new byte[] { 3, 4 } : new byte[] { 3, 4, 5 };
		StringTable layer = ConfigEntry.openDataFile();
		loadStep++;
		livingHeroes = unitCount;
		soldierScores = new int[livingHeroes];
		// Heroes take slots 3, 4 and 5 in party order, and each starts with actTimer 500 and its
		// skills loaded.
		for (int i = 0; i < livingHeroes; i++) {
			units[i].resetCooldown();
			byte slot = slots[i];
			units[i].col = formationSlots[slot][0];
			units[i].row = formationSlots[slot][1];
			units[i].updatePixelPos();
			units[i].loadMoveAnims();
			units[i].target = null;
			Unit.addUnit(units[i]);
			units[i].actTimer = 500;
			ConfigEntry.loadAll(units[i], layer);
			units[i].updateStatText();
			System.gc();
			sleep(2L);
			loadStep++;
		}
		loadStep++;
		icons = new Image[4];
		SpriteSet.loadSprite("warface", null, false, (byte) 0);
		int length = icons.length;
		for (int i = 0; i < length; i++) {
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append("warface_");
			textBuffer.append(Integer.toString(i));
			pendingText = null;
			pendingText = textBuffer.toString();
			icons[i] = SpriteSet.getSet(pendingText, false).createFrameImage();
		}
		if (mapRenderer.overlayImage == null) {
			mapRenderer.overlayImage = Image.createImage(screenWidth, WarMenu.topMargin);
			Graphics g = mapRenderer.overlayImage.getGraphics();
			Widget.drawBar(0, 0, screenWidth, WarMenu.topMargin, g);
		}
		if (mapRenderer.frameImage == null) {
			mapRenderer.frameImage = Image.createImage(screenWidth, WarMenu.bottomMargin);
			Graphics g = mapRenderer.frameImage.getGraphics();
			Widget.drawBar(0, 0, screenWidth, WarMenu.bottomMargin, g);
			int spacing = 58;
			if (screenWidth > 208) {
				spacing = 68;
			}
			for (int i = 0; i < livingHeroes; i++) {
				int x = (screenWidth - spacing * 3 >> 1) + i * spacing;
				g.drawImage(icons[units[i].id], x, 4, 20);
			}
		}
		EntityDef.resetCache();
		for (int i = 0; i < 3; i++) {
			int enemyId;
			// Enemy ids in record bytes 5–7 go to slots 0–2, and 0 leaves a slot empty. The id is
			// raised to the first one not in use, so two enemies of one kind get different ids.
			if ((enemyId = data[i + 5]) != 0) {
				String[] labels = EntityDef.getRow(enemyId);
				byte kind = (byte) enemyId;
				// Find the first free unit id
				for (; Unit.getUnit(enemyId) != null; enemyId++) {
				}
				EntityDef enemy;
				(enemy = new EntityDef((byte) enemyId, kind, labels, formationSlots[i][0], formationSlots[i][1], false))
						.resetCooldown();
				enemy.updatePixelPos();
				enemy.loadMoveAnims();
				Unit.addUnit(enemy);
				// Enemy timers are staggered: 500, 468 and 436 for slots 0, 1 and 2.
				enemy.actTimer = 500;
				enemy.actTimer -= i << 5;
				ConfigEntry.loadAll(enemy, layer);
				// lowHp and midHp are set from each enemy in turn, so the last one placed decides
				// them.
				Unit.lowHp = enemy.maxHp / 3;
				Unit.midHp = enemy.maxHp - Unit.lowHp;
				// Experience, money and loot ids add up across enemies for showVictory.
				rewardExp += enemy.exp;
				rewardGold += enemy.range;
				appendBytes(enemy.lootIds);
				enemy.lootIds = null;
				System.gc();
				sleep(2L);
				loadStep++;
			}
		}
		EntityDef.dataLoader = null;
		loadStep++;
		num3Image = GameScreen.loadImage("/num3.png");
		num4Image = GameScreen.loadImage("/num4.png");
		missImage = GameScreen.loadImage("/miss.png");
		SpriteSet.loadSprite("sysatt", null, false, (byte) 0);
		attHpImage = SpriteSet.getSet("atthp", false).createFrameImage();
		attMpImage = SpriteSet.getSet("attmp", false).createFrameImage();
		loadStep++;
		SpriteSet.loadedNames.remove("warinfo");
		SpriteSet.registry.remove("warinfo");
		SpriteSet.clearAll();
		loadStep = 0;
		fadeIn(graphics, false);
	}

	/**
	 * Leaves the battle and reloads the current map.
	 */
	final void reloadMap() {
		// Rebuilds the current map in menu mode: effectActive is set and soft buttons 0 and 1
		// show. keyPressed then handles keys through the map menu until a confirm or cancel key.
		onField = false;
		heroCol = (byte) units[0].col;
		heroRow = (byte) units[0].row;
		heroDir = (byte) units[0].dir;
		GameScreen.resetKeyState();
		display.resetButtonIndices();
		GameScreen.resetKeyState();
		fadeOut(graphics);
		loaded = false;
		mapRenderer.release();
		Unit.clearAll();
		SpriteSet.clearAll();
		SpriteSet.cache.clear();
		SpriteSet.cache = null;
		mapRenderer = null;
		mapRenderer = new MapRenderer(mapId, this);
		display.setButtonIndices((byte) 0, (byte) 1);
		battleState = 0;
		effectActive = true;
		Unit.setLevel(mapRenderer);
		System.gc();
		sleep(50L);
	}

   // ---- lists, loot, the game loop and further script actions ----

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
        // Fields 3 and 4 of the row give a kill counter's tag and required count; when both are
        // nonzero, adding the item also adds the counter.
        byte first = Byte.parseByte(strings[3]);
        byte second = Byte.parseByte(strings[4]);

        if (add) {
            // 有属性效果时，更新状态列表
            if (first != 0 && second != 0) {
                updateStatusList(true, first, second);
            }

            // 添加到快捷栏：找到第一个空位
            int length = hotbar.length;
            // When the hotbar is full, the item is left out.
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
            // Adding writes the tag and the required count; the killed count between them is the
            // one runMove and handleSmsOrder raise. At most 30 triples are kept.
            if (itemSlots[0] < 30) {
                itemSlots[0]++;
                itemSlots[itemSlots[0] * 3 - 2] = id;
                itemSlots[itemSlots[0] * 3] = value;
                return;
            }
        } else {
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
        // The wall grid is created on first use at the map's size and indexed [row][column]; 0
        // means passable and -1 blocked.
        if (Unit.wall == null) {
            Unit.wall = new byte[mapRenderer.rows][mapRenderer.columns];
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
        // Stops at the first 0, so each enemy's loot list ends with a zero.
        for (int i = 0; i < length && bytes[i] != 0; i++) {
            lootLog.addElement(new Byte(bytes[i]));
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
        int size = lootLog.size();
        // Counts how often each item id dropped in the battle.
        for (int i = 0; i < size; i++) {
            counts[((Byte) lootLog.elementAt(i)).byteValue()]++;
        }
        int length = counts.length;
        for (int i = 0; i < length; i++) {
            if (counts[i] != 0) {
                Buff rule = Buff.findById((byte) i);
                int abs = Math.abs(Unit.rng.nextInt() % 100);
                int multiplier = flags[121] == 1 ? 2 : 1;
                // The chance in percent is the item's category times its count, doubled when
                // flags[121] is 1. Category 10 dropped twice with the flag set gives 40, so rolls
                // 0–39 win. At most one of each id is given per battle.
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
    final Buff getCard(int row, int col) {
        // row is the hero id and col the slot, as in equipItem.
        return Buff.findById(deckIds[row * 3 + col]);
    }

    /**
     * 应用效果给英雄或调整资源。
     * amount<0时移除资源(取绝对值)；target为125时把勇气分给选中的英雄；否则增加资源。
     */
    final void applyEffect(byte target, byte amount) {
        if (amount < 0) {
            removeStock(target, -amount);
            return;
        }
        if (target == 125) {
            if (unitCount <= 1) {
                units[0].restoreMana(amount);
            } else {
                String[] names = getHeroNames();
                byte[] ids = getHeroIds();
                ChoiceMenu menu = new ChoiceMenu(screenWidth >> 1, unitCount + 1, "把勇气分给", names, null, ids, display, null, null);
                menu.setDirection((byte) 0, (byte) 1);
                // The menu returns the chosen hero id; cancelling returns -1, which gives the
                // amount to the leader.
                byte chosen = menu.runSelection(true, menu, display);
                if (chosen == -1) {
                    units[0].restoreMana(amount);
                } else {
                    for (int i = 0; i < unitCount; i++) {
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
            // Example: 10 halves to 5, while 3 halves to 1 and is cleared to 0.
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
        mapRenderer.message = name;
    }

    /**
     * 设置单位名称。
     * 按ID查找单位，并设置其名称。
     *
     * @param unitId 单位ID
     * @param name   名称字符串
     */
    static void setUnitName(byte unitId, String name) {
        Unit unit = Unit.getUnit(unitId);
        if (unit != null) {
            unit.name = name;
        }
    }

    /**
     * 从队伍中移除英雄。
     * 将队伍中ID匹配的英雄移出，缓存到departedHeroes供后续召回，并压缩队伍。
     *
     * @param unitId 要移除的英雄ID
     */
    final void removeMember(byte unitId) {
        int e = 0;
        while (e < unitCount) {
            if (generalIds[e] == unitId) {
                // 清除动画引用
                FrameTimer.units[e].anims = null;
                FrameTimer.units[e].anim = null;
                // 缓存以便后续召回
                if (departedHeroes == null) {
                    departedHeroes = new Hashtable();
                }
                departedHeroes.put(new Byte(unitId), FrameTimer.units[e]);
                String name = FrameTimer.units[e].name;
                FrameTimer.units[e] = null;
                generalIds[e] = -127;
                unitCount--;
                // 压缩队伍
                int k = e;
                for (int z = e + 1; z < unitCount + 1 && FrameTimer.units[z] != null; z++) {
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
        // "A#B#C" gives three options with ids table + 1 to table + 3, and the chosen id is stored
        // in flags[idx]. A text with no '#' gives one option.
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
        menu.setDirection((byte) 0, (byte) -1);
        menu.setPosition(ChoiceMenu.panelX, ChoiceMenu.panelY);
        menu.setOffset(ChoiceMenu.panelWidth, menu.getOffsetY());
        String[] headers = new String[colors.length];
        int e = colors.length;
        for (int z = 0; z < e; z++) {
            headers[z] = title;
        }
        flags[idx] = ChoiceMenu.runWithPopup(true, menu, headers, display, this);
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
        // Example: money 500 against threshold 300 with level 2 stores 4.
        if (inventory[0] >= threshold) {
            flags[id] = (byte) (level + 2);
        } else {
            flags[id] = (byte) (level + 1);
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
        for (int i = 0; i < unitCount; i++) {
            if (units[i].id == unitId) {
                unit = units[i];
                break;
            }
        }
        if (unit == null) {
            return;
        }
        // Only mode -1 removes the skill; other modes do nothing.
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
        // The result is 1..bound, for example 1–6 for bound 6; bound must be nonzero.
        int value = Math.abs(random.nextInt() % (int) bound) + 1;
        flags[slot] = (byte) value;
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
        // Clears holeVisible and asks the screen to switch to scene 1.
        MapRenderer.holeVisible = hidden;
        display.setPendingScene((byte) 1);
    }

    /**
     * 推进单位阶段，推进后阶段须小于80。
     */
    public final void advanceUnitSteps(byte unitId, byte steps) {
        Unit unit;
        // Levels up only when the final stage stays below 80. Each step first sets exp to the
        // threshold of the stage being left, then applies the next level's stats and any new
        // skill. unitId is also used as the stats kind.
        if ((unit = findHeroById(unitId)) != null && unit.stage + steps < 80) {
            int i = 0;
            while (i < steps) {
                unit.exp = Unit.scaleCost((int) unit.stage);
                unit.stage += 1;
                byte[] stats = buildStats((int) unitId, (int) unit.stage);
                unit.applyStats(stats);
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
        Unit unit = Unit.getUnit(unitId);
        if (unit == null) {
            return;
        }
        Vector path = MapRenderer.findPath(unit.col, unit.row, targetCol, targetRow, false);
        int size = path.size();
        int startCol = unit.col;
        int startRow = unit.row;
        unit.turnPending = true;
        unit.stepSize = step;
        unit.nextDir = nextDir;
        // The path is turned into directions, one per cell change, pushed on the unit's move
        // queue. The unit is registered so runTurnLoop can wait for it.
        for (int i = 0; i < size; i++) {
            byte[] cell = (byte[]) path.elementAt(i);
            if (cell[0] != startCol || cell[1] != startRow) {
                int dir = compareDirection((byte) startCol, (byte) startRow, cell[0], cell[1]);
                unit.moveQueue.push(new Byte((byte) dir));
                startCol = cell[0];
                startRow = cell[1];
            }
        }
        if (effectQueue == null) {
            effectQueue = new Vector();
        }
        effectQueue.addElement(unit);
    }

    /**
     * 执行待移动单位的移动。
     * 每帧推进并重绘，直到所有单位移动完毕，然后恢复其默认步长并清空列表。
     */
    final void runTurnLoop() {
        // Must follow at least one moveUnit call.
        isBusy = true;
        while (true) {
            int done;
            scan:
            {
                // This block sets done to 0 while any registered unit still has a turn pending, and
                // to 1 once none do.
                if (effectQueue != null) {
                    int count = effectQueue.size();
                    int k = 0;
                    while (k < count) {
                        Unit unit = (Unit) effectQueue.elementAt(k);
                        if (unit.turnPending) {
                            done = 0;
                            break scan;
                        }
                        k++;
                    }
                }
                done = 1;
            }
            if (done != 0) {
                break;
            }
            // Each frame steps the first registered unit, updates all units and draws the map,
            // about every 17 ms.
            sleep(17L);
            ((Unit) effectQueue.elementAt(0)).tryStep();
            Unit.updateAll();
            paint(graphics);
            display.renderFrame();
        }
        // Expects moveUnit to have registered at least one unit, because effectQueue is read here
        // without a null check.
        int count = effectQueue.size();
        int k = 0;
        while (k < count) {
            Unit unit = (Unit) effectQueue.elementAt(k);
            // Every moved unit goes back to the walking step in config[4].
            unit.stepSize = config[4];
            k++;
        }
        effectQueue.removeAllElements();
        effectQueue = null;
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
        Unit unit = Unit.getUnit(unitId);
        if (unit != null) {
            Unit.moveUnit(unit, col, row);
            unit.updatePixelPos();
        }
    }

    /**
     * 恢复渲染器。
     */
    public final void resumeRendering() {
        if (!isSuspended) {
            return;
        }
        // The buffer graphics are fetched again, and the screen is told to show its resume prompt.
        graphics = display.getBufferGraphics();
        GameScreen.showResumePrompt = true;
        isSuspended = false;
    }

    /**
     * 暂停渲染器。
     */
    public final void suspendRendering() {
        if (isSuspended) {
            return;
        }
        // Repeated calls do nothing until resumeRendering runs.
        MidiPlayer.stopSafely();
        isSuspended = true;
    }

    /**
     * 关闭按键提示，config[0]最低位置位时重启MIDI播放。
     */
    public final void disposeResources() {
        GameScreen.showResumePrompt = false;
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
        int y = screenHeight - GameScreen.fontHeight >> 1;
        int strPixelWidth = GameScreen.measureString(text);
        // The start x is half of screen width plus text width, rounded up to the next multiple of
        // 20, plus half the screen width; width 240 and a 100-pixel text start at 300.
        int x = screenWidth + strPixelWidth >> 1;
        x += 20 - x % 20;
        x += screenWidth >> 1;
        int halfHeight = 0;
        boolean beforePause = true;
        Image barImage = Image.createImage(screenWidth, GameScreen.fontHeight + 4);
        Graphics barGraphics = barImage.getGraphics();
        GameScreen.drawGradientBar(13016173, 6305809, halfHeight, halfHeight, barImage.getWidth(), barImage.getHeight(), 0, 0, true, barGraphics);
        int step = 20;
        do {
            mapRenderer.paintAll(graphics);
            graphics.setClip(0, (screenHeight >> 1) - halfHeight, screenWidth, halfHeight << 1);
            graphics.drawImage(barImage, 0, screenHeight - barImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            graphics.drawLine(0, (screenHeight >> 1) - halfHeight, screenWidth, (screenHeight >> 1) - halfHeight);
            graphics.drawLine(0, (screenHeight >> 1) + halfHeight - 1, screenWidth, (screenHeight >> 1) + halfHeight - 1);
            // The bar first opens by one pixel on each side per frame until it passes half the
            // bar's height; only then does the text move.
            if (beforePause && halfHeight <= GameScreen.fontHeight + 4 >> 1) {
                halfHeight++;
                display.renderFrame();
                sleep(20L);
                continue;
            } else if (x > -strPixelWidth) {
                if (strPixelWidth < screenWidth + 10) {
                    // The text moves 20 pixels per frame, slowing to 5 inside the middle third
                    // before the pause, and pauses for 500 ms once when x equals screenWidth / 2 -
                    // 10. In the example it goes from 300 to 140 in steps of 20, then from 135 to
                    // 110 in steps of 5, pauses centred at 120, and leaves at 20 per frame.
                    if (x > screenWidth / 3 && x < screenWidth - screenWidth / 3) {
                        if (beforePause) {
                            step = 5;
                            if (x == (screenWidth >> 1) - 10) {
                                GameScreen.drawShadowText(text, (screenWidth >> 1) - 5, y, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER, graphics);
                                display.renderFrame();
                                sleep(30L);
                                graphics.setClip(0, y - 2, screenWidth, GameScreen.fontHeight + 4);
                                graphics.drawImage(barImage, 0, screenHeight - barImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                                graphics.setColor(0xffffff);
                                graphics.drawLine(0, (screenHeight >> 1) - halfHeight, screenWidth, (screenHeight >> 1) - halfHeight);
                                graphics.drawLine(0, (screenHeight >> 1) + halfHeight - 1, screenWidth, (screenHeight >> 1) + halfHeight - 1);
                                x = screenWidth >> 1;
                                GameScreen.drawShadowText(text, x, y, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER, graphics);
                                display.renderFrame();
                                sleep(500L);
                                beforePause = false;
                            }
                        } else {
                            step = 20;
                        }
                    } else if (x < screenWidth / 3) {
                        step = 20;
                    }
                    x -= step;
                }
                GameScreen.drawShadowText(text, x, y, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER, graphics);
            } else if (halfHeight > 0) {
                halfHeight--;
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
        mapRenderer.animateBars(graphics, false);
    }

    /**
     * 设置transitionDone后播放地图横条动画。
     */
    final void drawMapFull() {
        MapRenderer.transitionDone = true;
        mapRenderer.animateBars(graphics, true);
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
        // count 3 gives 6 frames of 30 ms. remaining is a byte, so a count of 64 or more makes it
        // 0 or negative and nothing plays.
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
                    mapRenderer.paintAll(graphics);
                    break;
                case 1:
                    if (remaining % 2 == 0) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    mapRenderer.paintSprites(graphics);
                    break;
                case 2:
                    if (remaining % 2 == 0) {
                        graphics.setColor(16711680);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    mapRenderer.paintSprites(graphics);
                    break;
            }
            remaining--;
            display.renderFrame();
            sleep(30L);
        }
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
                SpriteSet.clearAll();
                return;
        }
        // The start x minus screenWidth / 2 is a multiple of 25, so stepping by 25 lands exactly
        // on the centre and the 400 ms pause always happens. Width 240 and a 60-pixel portrait
        // start at 295 and pause at 120.
        int step = 25;
        int x = screenWidth + image.getWidth() >> 1;
        x += step - x % step;
        x += screenWidth >> 1;
        int y = screenHeight >> 2;
        while (running) {
            if (x == screenWidth >> 1) {
                sleep(400L);
            }
            // The slide ends once x passes half the portrait width beyond the left edge.
            if ((x -= step) < -image.getWidth() >> 1) {
                running = false;
            }
            mapRenderer.dimScreen = true;
            paint(g);
            g.setColor(0);
            g.fillRect(0, y, screenWidth, image.getHeight());
            g.setColor(color);
            g.fillRect(0, y, screenWidth, image.getHeight());
            g.drawImage(image, x, y, Graphics.TOP | Graphics.HCENTER);
            display.renderFrame();
            sleep(30L);
        }
        int height = 0;
        // The band then closes from top and bottom, 5 pixels on each side per frame.
        while (height <= image.getHeight() >> 1) {
            g.setColor(color);
            g.fillRect(0, y, screenWidth, image.getHeight());
            g.setColor(0);
            g.fillRect(0, y, screenWidth, height);
            g.fillRect(0, y + image.getHeight() - height, screenWidth, height);
            height = height + 5;
            display.renderFrame();
            sleep(10L);
        }
        mapRenderer.dimScreen = false;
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
        // A col or row beyond the map's size is ignored. The tile is centred and each axis clamped
        // as in centerOnUnit, with short maps centred vertically by a negative top.
        if (col > mapRenderer.columns || row > mapRenderer.rows) {
            return;
        }
        int px = col * MapRenderer.tileWidth;
        int py = row * MapRenderer.tileHeight;
        int left = px - (screenWidth - MapRenderer.tileWidth >> 1);
        int top = py - (screenHeight - MapRenderer.tileHeight >> 1);
        if (left >= 0 && left + screenWidth < mapRenderer.mapWidth && top >= 0 && top + screenHeight < mapRenderer.mapHeight) {
            if (speed > 0) {
                animateCamera(viewX, viewY, left, top, speed);
            }
            mapRenderer.renderTiles(left, top);
        } else {
            int targetX;
            if (left < 0) {
                targetX = 0;
            } else if (left + screenWidth >= mapRenderer.mapWidth) {
                targetX = mapRenderer.mapWidth - screenWidth;
            } else {
                targetX = left;
            }
            int targetY;
            if (top < 0) {
                if (mapRenderer.mapHeight < getViewHeight()) {
                    targetY = mapRenderer.mapHeight - getViewHeight() >> 1;
                } else {
                    targetY = 0;
                }
            } else if (top + getViewHeight() >= mapRenderer.mapHeight) {
                if (mapRenderer.mapHeight < getViewHeight()) {
                    targetY = mapRenderer.mapHeight - getViewHeight() >> 1;
                } else {
                    targetY = mapRenderer.mapHeight - getViewHeight();
                }
            } else {
                targetY = top;
            }
            if (speed > 0) {
                animateCamera(viewX, viewY, targetX, targetY, speed);
            }
            mapRenderer.renderTiles(targetX, targetY);
        }
    }
}
