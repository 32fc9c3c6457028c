/*
 * Holds one row of an info table and answers text and kind lookups by byte index, mapped to a key
 * through FrameTimer.byteCache and read from the shared entries table.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Info entry built from a row of string fields; also loads the {@code /mi.dat} table.
 */
public final class InfoEntry {
   String id;
   String label;
   private String text;
   private byte kind;
   byte type;
   static Hashtable entries;

   InfoEntry(byte index, String[] fields) {
      this.id = fields[0];
      this.label = fields[1];
      this.text = fields[2];
      this.kind = Byte.parseByte(fields[3]);
      this.type = Byte.parseByte(fields[4]);
   }

   static StringTable loadTable() {
      try {
         return new StringTable("/mi.dat");
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   static String getText(byte index) {
      // An entry must be stored under that key; otherwise get returns null and the field read
      // throws.
      InfoEntry entry = (InfoEntry)entries.get(FrameTimer.byteCache[index]);
      return entry.text;
   }

   static byte getKind(byte index) {
      InfoEntry entry = (InfoEntry)entries.get(FrameTimer.byteCache[index]);
      return entry.kind;
   }
}
