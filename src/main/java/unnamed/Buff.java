/*
 * Loads bonus records from a binary resource into a static table keyed by typeId, and tells
 * whether a record applies to a unit. loadFromResource must run before findById or count return
 * anything. The constructor reads fields in a fixed stream order and, for kinds 1 and 2, extends
 * the description through the shared textBuffer. matches checks a unit's stage against the level
 * requirement and its id against the record's target id set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class Buff {
    /**
     * targetNames and targetIds are parallel: targetIndex picks the same slot in both, so entries
     * must stay aligned.
     */
    private static String[] targetNames = {"全部", "王越", "童渊", "杜文雁", "颜雨", "王越+童渊", "杜文雁+颜雨"};
    /**
     * Each id string lists single-digit unit ids that matches() tests by text containment; for
     * example, unit 2 matches "2", "23" and "0123".
     */
    private static String[] targetIds = {"0123", "0", "1", "2", "3", "01", "23"};
    byte typeId;
    String name;
    String description;
    short points;
    private byte targetIndex;
    private byte minLevel;
    byte kind;
    byte category;
    private short baseBonus;
    short maxCount;
    short extraBonus;
    short threshold;
    short count;
    byte sortOrder;
    private static Hashtable registry = new Hashtable();
    /**
     * Shared static buffer that the constructor clears before and after each use.
     */
    public static StringBuffer textBuffer = new StringBuffer();

    // Reads one record; values the game does not use are read and discarded.
    private Buff(DataInputStream stream) throws IOException {
        this.typeId = stream.readByte();
        this.name = stream.readUTF();
        this.kind = stream.readByte();
        // The read order must follow the resource layout exactly, because dropping any discarded
        // read would shift every later field.
        stream.readByte();
        this.points = stream.readShort();
        this.targetIndex = stream.readByte();
        this.minLevel = stream.readByte();
        this.description = stream.readUTF();
        this.category = stream.readByte();
        this.threshold = stream.readShort();
        this.count = stream.readShort();
        this.maxCount = stream.readShort();
        stream.readShort();
        this.extraBonus = stream.readShort();
        stream.readShort();
        stream.readShort();
        this.baseBonus = stream.readShort();
        stream.readShort();
        stream.readShort();
        stream.readByte();
        this.sortOrder = stream.readByte();
        stream.readByte();
        if (this.kind == 1 || this.kind == 2) {
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(this.description);
            textBuffer.append("；要求:");
            textBuffer.append((int)this.minLevel);
            textBuffer.append("级");
            // A targetIndex of -1 skips the target text here, and matches() returns false for it.
            if (this.targetIndex != -1) {
                textBuffer.append("；适用对象:");
                textBuffer.append(targetNames[this.targetIndex]);
            }

            this.description = textBuffer.toString();
            textBuffer.delete(0, textBuffer.length());
        }

    }

    final boolean matches(Unit participant) {
        boolean result = false;
        // With minLevel 5, stage 5 passes and stage 4 fails.
        if (participant.stage >= this.minLevel) {
            String idText = "" + participant.id;
            if (this.targetIndex != -1 && targetIds[this.targetIndex].indexOf(idText) != -1) {
                result = true;
            }
        }

        return result;
    }

    final short getTotalBonus() {
        // The sum is narrowed to short, so totals above 32767 wrap to negative values.
        return (short)(this.extraBonus + this.baseBonus);
    }

    final short getMaxCount() {
        return this.maxCount;
    }

    public static void loadFromResource() {
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/i.dat"));

        try {
            // The record total is a signed byte, so at most 127 records load, and a negative total
            // loads none.
            byte total = stream.readByte();

            for(byte i = 0; i < total; ++i) {
                Buff buff = new Buff(stream);
                // A duplicate typeId replaces the earlier record.
                registry.put(new Byte(buff.typeId), buff);
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static Buff findById(byte index) {
        // Lookup goes through FrameTimer.byteCache, so index is a position in that array rather
        // than a typeId.
        return (Buff)registry.get(FrameTimer.byteCache[index]);
    }

    public static int count() {
        return registry.size();
    }
}
