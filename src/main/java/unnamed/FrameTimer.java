package unnamed;

import talradex.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameTimer implements WidgetListener, Runnable, CanvasListener {
   private String currencyName = "huangjin";
   private boolean autoReturn = false;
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
   GameScreen display;
   private GameMIDlet midlet;
   private MapRenderer battleField = null;
   private static byte screenMode = 0;
   static int screenWidth;
   static int screenHeight;
   int viewX;
   int viewY;
   private ChatLog battleField2 = null;
   private InfoPanel infoPanel;
   private DialogBox dialogBox;
   private Graphics graphics = null;
   static LootItem[] units;
   private byte[] generalIds;
   byte unitCount = 1;
   private byte[] flags = new byte[128];
   byte[] hotbar = new byte[128];
   byte[] itemSlots = new byte[64];
   private byte[] buffRecord = new byte[64];
   byte[] conditions = new byte[64];
   private int[] actionCodes;
   private byte[] scratch;
   int[] inventory = new int[128];
   byte[] deckIds = new byte[12];
   static byte currentKind = -1;
   static String[] labels = new String[]{"无", "无", "无"};
   static byte[] config = new byte[]{17, 0, 0, 0, 2, 0, 0};
   public static boolean autoPlay = false;
   public static StringBuffer textBuffer = new StringBuffer();
   public static String pendingText;
   public static Byte[] byteCache;
   private static byte lastAction;
   private static byte currentTurn;
   private static String musicName;
   private boolean paused;
   int frameCount = 0;
   private boolean running;
   private byte startMap = 1;
   private byte mapId;
   private boolean dialogOpen;
   private String dialogText;
   private boolean inputLocked;
   private Scene scene;
   private static Vector eventQueue;
   public static boolean exitRequested;
   private byte selectedIndex = -1;
   private int selectedValue;
   private boolean menuVisible;
   private Unit currentUnit;
   private String statusText = "";
   byte menuRow;
   byte menuCol;
   SpriteSet sprites;
   private long startTime;
   private long lastTime;
   private byte[] normalSteps = new byte[]{1, 2, 4, 8};
   private byte[] doubleSteps = new byte[]{2, 2, 4, 16};
   private byte[] shortSteps = new byte[]{1, 1, 16};
   private byte[] quickSteps = new byte[]{4, 2, 4, 8};
   private byte[][] stepTables = new byte[][]{normalSteps, doubleSteps, shortSteps, quickSteps};
   private int[] statValues = new int[9];
   private long tickTime;
   private int tickCount;
   private int tickLimit;
   private String actingSuffix = " 行动中";
   private static Unit pendingEntry;
   private String[] optionLabels;
   private byte lastKey = -1;
   private long keyTime;
   private String[] lastTargetName = new String[]{
           "补给药品可以从杂货店或酒馆购买",
           "使用武器能大大提高个人战斗力",
           "使用玄冥石能提升技能等级",
           "使用装备能减少战斗时所受到的伤害",
           "武器、装备可以从商店购买"};
   private byte tipIndex;
   private int focusIndex = -1;
   private Image frameImage;
   private int rowCount = 5;
   private int columnCount = 8;
   private static int globalCounter;
   private int scrollOffset;
   boolean needsRepaint;
   private int animFrame = 0;
   private byte pageIndex;
   private byte[] choiceBuffer = new byte[10];
   private Vector pendingEvents = null;
   private Hashtable cache2;
   boolean battleEnded = false;
   private byte battleState = 0;
   public static boolean ready;
   private static boolean loaded;
   private byte turnPhase;
   int playerCount;
   byte[] mapData;
   private int moveCounter;
   private byte cursorRow;
   private byte cursorCol;
   private byte cursorLayer;
   private boolean cursorVisible;
   Image logoImage;
   Image iconImage;
   Image background;
   private int scrollX;
   private int scrollY;
   int[] colorTable;
   private Vector animQueue;
   private SpriteSet effect;
   private Image[] icons;
   private Image attHpImage;
   private Image attMpImage;
   byte effectFrame = 0;
   private boolean effectActive;
   private static boolean stageDone;
   byte[][] mapLayers;
   private Vector effectQueue;
   boolean isBusy;
   private boolean finished;

   static {
      // Boxed Byte values for 0 to 126, indexed by the value itself.
      byteCache = new Byte[127];
      int length = byteCache.length;

      for (byte value = 0; value < length; value++) {
         byteCache[value] = new Byte(value);
      }

      currentTurn = -1;
      eventQueue = null;
      byte[][] offsets = new byte[][]{{-6, -20}, {-6, -20}, {0, 0}, {0, 0}, {22, 0}, {-62, 35}, {22, 0}};
      byte[][] offsetsCopy = new byte[][]{{-6, -20}, {-6, -20}, {0, 0}, {0, 0}, {22, 0}, {-62, 35}, {22, 0}};
      stageDone = false;
   }

   public FrameTimer() {
      // Entry 0 stays 0 while entries 1 to 3 get -127. loadSlot then overwrites only the first
      // unitCount entries.
      this.generalIds = new byte[4];

      for (int index = 1; index < 4; index++) {
         this.generalIds[index] = -127;
      }

      // A loaded slot restores its saved state here. Without one, config[5] is reset to 0.
      if (currentKind != -1) {
         this.loadSlot(currentKind);
      } else {
         config[5] = 0;
      }

      this.autoReturn = true;
   }

   /**
    * Maps each id to its entry in menuLabels, keeping order, so ids must be valid indexes into
    * that array.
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
    * Builds six stat bytes for a unit kind at a level: [0] level, [1..3] base plus level minus 1,
    * [4] base plus level/5, [5] skill id. Example: base 10 at level 12 gives 21 in slots 1 to 3,
    * while slot 4 gets base plus 2.
    */
   private static byte[] buildStats(int kind, int level) {
      byte[] stats = new byte[6];
      stats[0] = (byte) level;
      stats[1] = (byte) (Unit.statTable[kind][0] + stats[0] - 1);
      stats[2] = (byte) (Unit.statTable[kind][1] + stats[0] - 1);
      stats[3] = (byte) (Unit.statTable[kind][2] + stats[0] - 1);
      stats[4] = (byte) (Unit.statTable[kind][3] + stats[0] / 5);
      // Level 1 always gets skill 1. Only levels 5, 15, 25 and 35 pick a skill from dirTable;
      // every other level leaves slot 5 at 0.
      if (stats[0] == 1) {
         stats[5] = 1;
      } else if (stats[0] <= 35) {
         switch (level) {
            case 5:
               System.out.println("5级学习第一招技能");
               // Kind 0 gets nothing at level 5, and only kind 0 gets a skill at 25. At 35, kind 0
               // takes its fourth dirTable entry and other kinds their third.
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

   /**
    * Settings layout: marker byte 15, a count, that many config bytes, then three UTF labels. The
    * count is taken from the stream as written.
    */
   public static void loadSettings(DataInputStream input) {
      try {
         byte value;
         if ((value = input.readByte()) == 15) {
            value = input.readByte();

            for (byte index = 0; index < value; index++) {
               config[index] = input.readByte();
            }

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
      // Bit 0 of config[0] is the music switch; the other bits are ignored here.
      return (config[0] & 1) != 0;
   }

   public static boolean isHardMode() {
      // True only when the move step stored in config[4] is 8, the value initialize passes to
      // setMoveSpeed.
      return config[4] == 8;
   }

   public static void setMusicEnabled(byte value, boolean fromFile) {
      config[0] = value;
      RecordStoreUtil.openAndFillRecords("talradex03", 1, (byte[]) null);
      saveSettings();
      RecordStoreUtil.closeStore();
      // With music on and autoPlay set, the last piece restarts: fromFile picks the remembered
      // file name, otherwise the remembered track number. Either way the remembered loop count is
      // reused.
      if ((config[0] & 1) != 0 && autoPlay) {
         if (fromFile) {
            playMusicFile(musicName, currentTurn);
         } else {
            playMusicTrack(lastAction, currentTurn);
         }
      } else {
         int level = 10;
         MidiPlayer.stop();
      }

   }

   private static void setAutoBattleEnabled(byte value) {
      config[5] = 1;
      RecordStoreUtil.openAndFillRecords("talradex03", 1, (byte[]) null);
      saveSettings();
      RecordStoreUtil.closeStore();
   }

   private static void enableOption6(byte value) {
      config[6] = 1;
      RecordStoreUtil.openAndFillRecords("talradex03", 1, (byte[]) null);
      saveSettings();
      RecordStoreUtil.closeStore();
   }

   public static void setMoveSpeed(byte step) {
      config[4] = step;
      RecordStoreUtil.openAndFillRecords("talradex03", 1, (byte[]) null);
      saveSettings();
      RecordStoreUtil.closeStore();
      // The new step goes to every unit except PlainItem instances, which keep their own step.
      if (Unit.units != null) {
         Enumeration all = Unit.units.elements();

         while (all.hasMoreElements()) {
            Unit unit;
            if (!((unit = (Unit) all.nextElement()) instanceof PlainItem)) {
               unit.step = step;
            }
         }
      }

   }

   /**
    * Track and loop count are remembered even while music is off, so setMusicEnabled can resume
    * them. Track 3 plays "/3.mid".
    */
   public static void playMusicTrack(byte track, byte loopCount) {
      lastAction = track;
      currentTurn = loopCount;
      if ((config[0] & 1) != 0) {
         MidiPlayer.play("/" + track + ".mid", loopCount);
      }

   }

   private static void playMusicFile(String file, byte loopCount) {
      musicName = file;
      currentTurn = loopCount;
      if ((config[0] & 1) != 0) {
         MidiPlayer.play(file, loopCount);
      }

   }

   public static void stopMusic(byte value) {
      MidiPlayer.stop();
   }

   /**
    * Slot stores are named from currencyName and the slot, e.g. "huangjin_slot2". Record 1 holds
    * the fields below, read in exactly the order saveSlot writes them.
    */
   private void loadSlot(int slot) {
      try {
         int limit = 0;
         int pos = 0;
         String key = currencyName + "_" + "slot" + slot;
         RecordStoreUtil.openAndFillRecords(key, 5, (byte[]) null);
         DataInputStream input;
         byte version;
         if ((version = (input = RecordStoreUtil.readRecordStream(1)).readByte()) == 1) {
            // The map id saved by saveSlot comes back as the start map.
            this.startMap = input.readByte();
            limit = this.flags.length;

            for (pos = 0; pos < limit; pos++) {
               this.flags[pos] = input.readByte();
            }

            // Only the count of leading nonzero hotbar bytes was saved, so the rest of hotbar
            // keeps its current contents.
            limit = input.readByte();

            for (pos = 0; pos < limit; pos++) {
               this.hotbar[pos] = input.readByte();
            }

            this.itemSlots[0] = input.readByte();
            if (this.itemSlots[0] > 0) {
               // itemSlots[0] counts triples stored from index 1. With a count of 2 the limit is
               // 6, pos visits 1 and 4, and indexes 1 to 6 are filled.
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
               // conditions and buffRecord hold pairs after their count. A count of 3 gives limit
               // 6, pos 1, 3 and 5, and indexes 1 to 6.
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

            if (EventRule.count() == 0) {
               EventRule.loadFromResource();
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

            // The action code count is read unsigned, so up to 255 codes fit in the single byte
            // that saveSlot writes.
            pos = StringTable.toUnsignedInt(input.readByte());
            if (pos > 0) {
               this.actionCodes = new int[pos];

               for (limit = 0; limit < pos; limit++) {
                  this.actionCodes[limit] = input.readInt();
               }
            }
         } else {
            // Any version other than 1 is treated as no loaded slot.
            currentKind = -1;
         }

         RecordStoreUtil.closeStore();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Extra records start at 2 because record 1 holds the main slot data. Returns null when no slot
    * is loaded, or when the record is missing or has one byte or less.
    */
   private DataInputStream openSlotStream(byte record) {
      if (currentKind == -1) {
         return null;
      } else {
         RecordStoreUtil.openAndFillRecords(currencyName + "_" + "slot" + currentKind, 5, (byte[]) null);
         byte[] data = RecordStoreUtil.readRecord(record + 2);
         RecordStoreUtil.closeStore();
         return data == null ? null : (data.length <= 1 ? null : new DataInputStream(new ByteArrayInputStream(data)));
      }
   }

   private void saveSlot(int slot) {
      // config[slot + 1] == 1 marks the slot as used. An answer of 1 to the overwrite prompt skips
      // the save.
      if (config[slot + 1] != 1 || this.showMessage("你确定要覆盖原来的记录吗?", (byte) 0, (byte) 1, true, true, true) != 1) {
         try {
            // With no loaded slot a fresh store is created. Saving to a different slot copies the
            // loaded slot's store first, so records not rewritten below carry over.
            if (currentKind == -1) {
               RecordStoreUtil.openWithDefaults(currencyName + "_" + "slot" + slot, 5);
            } else if (currentKind != slot) {
               RecordStoreUtil.copyStore(currencyName + "_" + "slot" + currentKind, currencyName + "_" + "slot" + slot);
            } else {
               RecordStoreUtil.openAndFillRecords(currencyName + "_" + "slot" + slot, 5, (byte[]) null);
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

            pos = 0;
            limit = this.hotbar.length;

            // Counts leading nonzero hotbar bytes; the first zero ends the saved list.
            for (int i = 0; i < limit && this.hotbar[i] != 0; i++) {
               ++pos;
            }

            out.writeByte(pos);
            limit = this.hotbar.length;

            for (int j = 0; j < limit && this.hotbar[j] != 0; j++) {
               out.writeByte(this.hotbar[j]);
            }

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

            if (this.actionCodes == null) {
               out.writeByte(0);
            } else {
               // Written as a signed byte so loadSlot's unsigned read gives back the length for up
               // to 255 codes.
               out.writeByte(StringTable.toSignedByte(this.actionCodes.length));
               limit = this.actionCodes.length;

               for (pos = 0; pos < limit; pos++) {
                  out.writeInt(this.actionCodes[pos]);
               }
            }

            RecordStoreUtil.writeRecord(bytes.toByteArray(), 1);

            ByteArrayOutputStream unitBytes;
            DataOutputStream unitOut;
            // Each unit and each cached item goes to record 2 plus its size field, the numbering
            // openSlotStream reads through its record + 2 lookup.
            for (pos = 0; pos < this.unitCount; pos++) {
               unitBytes = new ByteArrayOutputStream();
               unitOut = new DataOutputStream(unitBytes);
               units[pos].save(unitOut);
               RecordStoreUtil.writeRecord(unitBytes.toByteArray(), 2 + units[pos].size);
            }

            if (this.cache2 != null) {
               Enumeration items = this.cache2.elements();

               while (items.hasMoreElements()) {
                  LootItem item = (LootItem) items.nextElement();
                  unitBytes = new ByteArrayOutputStream();
                  item.save(new DataOutputStream(unitBytes));
                  RecordStoreUtil.writeRecord(unitBytes.toByteArray(), 2 + item.size);
               }
            }

            RecordStoreUtil.closeStore();
            // The slot is marked used and labelled only after its records are written. Slots index
            // the three labels, so only 0 to 2 fit.
            config[slot + 1] = 1;
            RecordStoreUtil.openAndFillRecords("talradex03", 1, (byte[]) null);
            String[] slotLabels = labels;
            TimeZone zone;
            Calendar now;
            // The label uses GMT+8 time as "h:m:s y-m-d" without zero padding, so 9 hours and 5
            // minutes read "9:5". All four branches append the same text.
            String year = String.valueOf((now = Calendar.getInstance(zone = TimeZone.getTimeZone("GMT+8:00"))).get(1));
            String month = String.valueOf(now.get(2) + 1);
            String day = String.valueOf(now.get(5));
            String stamp = String.valueOf(now.get(11));
            String minute = String.valueOf(now.get(12));
            String second = String.valueOf(now.get(13));
            stamp = stamp + ":" + minute + ":" + second + " ";
            if (now.get(2) + 1 <= 9 && now.get(5) <= 9) {
               stamp = stamp + year + "-" + month + "-" + day;
            } else if (now.get(2) + 1 > 9 && now.get(5) > 9) {
               stamp = stamp + year + "-" + month + "-" + day;
            } else if (now.get(2) + 1 <= 9 && now.get(5) > 9) {
               stamp = stamp + year + "-" + month + "-" + day;
            } else if (now.get(2) + 1 > 9 && now.get(5) <= 9) {
               stamp = stamp + year + "-" + month + "-" + day;
            }

            slotLabels[slot] = stamp;
            saveSettings();
            RecordStoreUtil.closeStore();
            this.showMessage("记录已经保存!", (byte) 0, (byte) -1, true, true, true);
            // currentKind moves to the new slot only after a save that did not throw.
            currentKind = (byte) slot;
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }
   }

   public final void initialize(GameScreen screen) {
      this.display = screen;
      this.graphics = screen.getBufferGraphics();
      this.midlet = (GameMIDlet) screen.getMidlet();
      screenWidth = GameScreen.getScreenWidth();
      screenHeight = GameScreen.getScreenHeight();
      this.battleField2 = new ChatLog(screen);
      // Besides setting the step on all units, this rewrites the settings record.
      setMoveSpeed((byte) 8);
      if (EventRule.count() == 0) {
         EventRule.loadFromResource();
      }

      // The map is entered only on the first call, while no MapRenderer exists.
      if (this.battleField == null) {
         this.enterMap(this.startMap, false);
      }

      screen.resetButtonIndices();
      screen.setButtonIndices((byte) 3, (byte) 2);
   }
}
