package unnamed;

import java.util.Hashtable;

/**
 * One effect/skill entry parsed from the data file, with a lazily loaded animation.
 */
public class ConfigEntry {
    public String name;
    public byte level;
    public byte rank;
    public short price;
    public String description;
    public long intervalMs;
    public byte typeFlag;
    public byte frameLimit;
    public long lastTick;
    public SpriteSet anim;
    public byte effectFlag;
    public short cost;
    public byte extraFlag;
    public byte type;
    public byte sizeCode;
    public byte bonus;
    public byte kind;
    public byte loadFlags;
    public static Hashtable cache;
    public static Hashtable registry;

    public ConfigEntry() {
    }

    /**
     * Expects at least 14 fields in fixed order; a short array or non-numeric field throws, which
     * register catches.
     */
    public ConfigEntry(byte b, String[] stringArray) {
        this.loadFlags = (byte)0;
        this.type = b;
        this.name = stringArray[0];
        this.description = stringArray[1];
        this.level = Byte.parseByte(stringArray[2]);
        this.rank = Byte.parseByte(stringArray[3]);
        this.extraFlag = Byte.parseByte(stringArray[4]);
        this.price = Short.parseShort(stringArray[5]);
        this.typeFlag = Byte.parseByte(stringArray[6]);
        this.frameLimit = Byte.parseByte(stringArray[7]);
        this.effectFlag = Byte.parseByte(stringArray[8]);
        this.bonus = Byte.parseByte(stringArray[9]);
        this.cost = Short.parseShort(stringArray[10]);
        this.kind = Byte.parseByte(stringArray[11]);
        // Field 12 is in seconds, stored as milliseconds; e.g. "3" becomes 3000.
        this.intervalMs = (long)(Byte.parseByte(stringArray[12]) * 1000);
        this.sizeCode = Byte.parseByte(stringArray[13]);
    }

    // advances the animation at most once every 90 ms
    public void tick() {
        long l = System.currentTimeMillis();
        // The first tick only records the time, so the first frame advance happens 90 ms later.
        if (this.lastTick == 0L) {
            this.lastTick = l;
        }
        if (l - this.lastTick < 90L) return;
        this.lastTick = l;
        this.anim.advance();
    }

    public void load() {
        if (cache == null) {
            cache = new Hashtable();
        }
        // Sprite set name defaults to "ef" plus the type, e.g. type 7 gives "ef7"; later rules
        // override in order, so the last matching rule wins.
        String string = new StringBuffer().append("ef").append(this.type).toString();
        // some kind/rank combinations use a shared sprite set
        if (this.kind != 0 && this.rank == (byte)1) {
            string = "ef14";
        }
        if (this.kind == (byte)2 && this.rank == (byte)0 && this.typeFlag == (byte)0) {
            string = "ef40";
        }
        if (this.kind == (byte)1 && this.rank == (byte)0 && this.typeFlag == (byte)0) {
            string = "ef45";
        }
        if (this.kind == (byte)0 && this.rank == (byte)1) {
            string = "ef14";
        }
        // Sprites load only for typeFlag 1 or a non-zero kind; otherwise anim stays as it was.
        if (this.typeFlag == (byte)1 || this.kind != (byte)0) {
            SpriteSet.loadSprite(string, cache, false, this.loadFlags);
            this.anim = (SpriteSet)cache.get(new StringBuffer().append(string).append("_0").toString());
        }
        // A frame limit of -1 means use the last frame of the animation.
        if (this.frameLimit == -1 && this.anim != null) {
            this.frameLimit = (byte)(this.anim.count - 1);
        }
        // The cache is emptied after each load; the entry keeps only its own anim reference.
        cache.clear();
    }

    public void unload() {
        this.anim = null;
    }

    public static void clearRegistry() {
        if (registry == null) return;
        registry.clear();
        registry = null;
    }

    public static StringTable openDataFile() {
        try {
            return new StringTable("/s.dat");
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static void loadAll(Unit unit, StringTable stringTable) {
        byte[] byArray;
        int n = (byArray = unit.skills).length;
        int n2 = 0;
        while (n2 < n) {
            byte b = byArray[n2];
            // Skill ids of 0 or below mark empty slots and are skipped.
            if (b > 0) {
                FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
                FrameTimer.textBuffer.append(Integer.toString(b));
                FrameTimer.pendingText = FrameTimer.textBuffer.toString();
                String[] stringArray = stringTable.getStrings(FrameTimer.pendingText);
                // The key buffer is shared and reset before each lookup.
                ConfigEntry.register(b, stringArray);
            }
            ++n2;
        }
    }

    public static void register(byte b, String[] stringArray) {
        try {
            if (registry == null) {
                registry = new Hashtable();
            }
            Byte by = new Byte(b);
            // Duplicate ids keep the first entry; later data for the same id is ignored.
            if (!registry.containsKey(by)) {
                ConfigEntry configEntry = new ConfigEntry(b, stringArray);
                registry.put(by, configEntry);
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    public static ConfigEntry find(byte b) {
        // Id 0 means none and yields null; other ids are looked up through the shared Byte key
        // table, so they must index it.
        if (b != 0) return (ConfigEntry)registry.get(FrameTimer.byteCache[b]);
        return null;
    }

    public static String getName(byte b) {
        // Assumes the id was registered; an unknown id makes the lookup return null and the field
        // access fail.
        ConfigEntry configEntry = (ConfigEntry)registry.get(FrameTimer.byteCache[b]);
        return configEntry.name;
    }

    public static String getPrice(byte b) {
        ConfigEntry configEntry = (ConfigEntry)registry.get(FrameTimer.byteCache[b]);
        return new StringBuffer().append(configEntry.price).append("").toString();
    }

    public static String getDescription(byte b) {
        ConfigEntry configEntry = (ConfigEntry)registry.get(FrameTimer.byteCache[b]);
        return configEntry.description;
    }
}
