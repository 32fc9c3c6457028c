/*
 * Holds one table-driven entry parsed from a row of string fields, and keeps every registered
 * entry in a static Hashtable keyed by its byte id. loadAll walks a unit's skill ids, fetches each
 * row from a StringTable by the id's decimal text and registers it. find, getName, getPrice and
 * getDescription then read from that registry. An entry's animation is attached by load, which
 * resolves a sprite set name through a temporary cache, and tick then steps that animation on a
 * wall-clock throttle.
 */
package unnamed;

import java.util.Hashtable;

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
     * Expects at least 14 fields in a fixed order; field 12 is whole seconds, so "3" gives
     * intervalMs 3000. An unparsable or out-of-range number throws NumberFormatException, which
     * register catches and prints.
     */
    public ConfigEntry(byte type, String[] fields) {
        this.loadFlags = 0;
        this.type = type;
        this.name = fields[0];
        this.description = fields[1];
        this.level = Byte.parseByte(fields[2]);
        this.rank = Byte.parseByte(fields[3]);
        this.extraFlag = Byte.parseByte(fields[4]);
        this.price = Short.parseShort(fields[5]);
        this.typeFlag = Byte.parseByte(fields[6]);
        this.frameLimit = Byte.parseByte(fields[7]);
        this.effectFlag = Byte.parseByte(fields[8]);
        this.bonus = Byte.parseByte(fields[9]);
        this.cost = Short.parseShort(fields[10]);
        this.kind = Byte.parseByte(fields[11]);
        this.intervalMs = (long)(Byte.parseByte(fields[12]) * 1000);
        this.sizeCode = Byte.parseByte(fields[13]);
    }

    // advances the animation at most once every 90 ms
    public void tick() {
        long now = System.currentTimeMillis();
        // The first call only records the time, so the first frame step comes at least 90 ms
        // later; anim must already have been set by load.
        if (this.lastTick == 0L) {
            this.lastTick = now;
        }
        if (now - this.lastTick < 90L) return;
        this.lastTick = now;
        this.anim.advance();
    }

    public void load() {
        if (cache == null) {
            cache = new Hashtable();
        }
        // Later matches override earlier ones. Rank 1 always yields ef14, whatever kind is. With
        // rank 0 and typeFlag 0, kind 2 gives ef40 and kind 1 gives ef45. Otherwise the name is ef
        // plus the type, e.g. type 7 gives ef7.
        String spriteName = new StringBuffer().append("ef").append(this.type).toString();
        // some kind/rank combinations use a shared sprite set
        if (this.kind != 0 && this.rank == 1) {
            spriteName = "ef14";
        }
        if (this.kind == 2 && this.rank == 0 && this.typeFlag == 0) {
            spriteName = "ef40";
        }
        if (this.kind == 1 && this.rank == 0 && this.typeFlag == 0) {
            spriteName = "ef45";
        }
        if (this.kind == 0 && this.rank == 1) {
            spriteName = "ef14";
        }
        // Sprites are loaded only when typeFlag is 1 or kind is nonzero; otherwise anim keeps
        // whatever it held before. The frame set is read back under the name with "_0" appended.
        if (this.typeFlag == 1 || this.kind != 0) {
            SpriteSet.loadSprite(spriteName, cache, false, this.loadFlags);
            this.anim = (SpriteSet)cache.get(new StringBuffer().append(spriteName).append("_0").toString());
        }
        // A frameLimit of -1 means use the last frame, e.g. a set of 6 frames gives 5.
        if (this.frameLimit == -1 && this.anim != null) {
            this.frameLimit = (byte)(this.anim.count - 1);
        }
        // The cache is emptied after every load; anim keeps its own reference to the set it took
        // out.
        cache.clear();
    }

    public void unload() {
        this.anim = null;
    }

    /**
     * Setting registry to null lets register start a fresh table on its next call.
     */
    public static void clearRegistry() {
        if (registry == null) return;
        registry.clear();
        registry = null;
    }

    /**
     * Returns null, after printing the stack trace, if the data file cannot be opened.
     */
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
        // Ids of zero or below are skipped. Each id becomes its decimal text in the shared
        // FrameTimer.textBuffer, e.g. 12 becomes "12". That text, also left in
        // FrameTimer.pendingText, is the row key.
        for (int i = 0; i < unit.skills.length; i++) {
            byte id = unit.skills[i];
            if (id > 0) {
                FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
                FrameTimer.textBuffer.append(Integer.toString(id));
                FrameTimer.pendingText = FrameTimer.textBuffer.toString();
                String[] fields = stringTable.getStrings(FrameTimer.pendingText);
                ConfigEntry.register(id, fields);
            }
        }
    }

    public static void register(byte id, String[] fields) {
        try {
            if (registry == null) {
                registry = new Hashtable();
            }
            Byte key = new Byte(id);
            // The first registration of an id wins; later calls with the same id keep the existing
            // entry.
            if (!registry.containsKey(key)) {
                ConfigEntry configEntry = new ConfigEntry(id, fields);
                registry.put(key, configEntry);
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    public static ConfigEntry find(byte id) {
        // Id 0 yields null. The key is the element of FrameTimer.byteCache at index id, not a new
        // Byte; Hashtable matches keys with equals, so that element must equal the Byte that
        // register stored.
        if (id != 0) return (ConfigEntry)registry.get(FrameTimer.byteCache[id]);
        return null;
    }

    public static String getName(byte id) {
        // Assumes an entry is registered for id; unlike find, id 0 gets no special case.
        ConfigEntry configEntry = (ConfigEntry)registry.get(FrameTimer.byteCache[id]);
        return configEntry.name;
    }

    public static String getPrice(byte id) {
        ConfigEntry configEntry = (ConfigEntry)registry.get(FrameTimer.byteCache[id]);
        // Appending the short to an empty buffer gives its decimal text, e.g. a price of 150
        // yields "150".
        return new StringBuffer().append(configEntry.price).append("").toString();
    }

    public static String getDescription(byte id) {
        ConfigEntry configEntry = (ConfigEntry)registry.get(FrameTimer.byteCache[id]);
        return configEntry.description;
    }
}
