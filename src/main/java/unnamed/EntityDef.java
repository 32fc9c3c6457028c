/*
 * Turns a row of text fields into a unit definition and keeps one shared string table, loaded from
 * /m.dat, from which rows are fetched by numeric id; resetCache must succeed before getRow is
 * called.
 */
package unnamed;

import java.io.DataInputStream;

public final class EntityDef extends Unit {
   byte[] colorA;
   byte[] lootIds;
   static StringTable dataLoader;

   public final void readSpecific(DataInputStream stream) {
   }

   /**
    * Expects at least 17 fields: 0 and 1 go to the superclass, 2 to 10 become stats with fields[3]
    * setting both hp and maxHp, 11 to 13 are skill ids and 14 to 16 loot ids; a short row or
    * non-numeric field throws.
    */
   public EntityDef(byte kind, byte tag, String[] fields, byte x, byte y, boolean flag) {
      super(kind, fields[0], Byte.parseByte(fields[1]), x, y, (byte)0, (byte)2, false);
      this.tag = tag;
      this.tier = Byte.parseByte(fields[2]);
      this.hp = Short.parseShort(fields[3]);
      this.maxHp = Short.parseShort(fields[3]);
      this.mp = Short.parseShort(fields[4]);
      this.atk = Short.parseShort(fields[5]);
      this.maxSpeed = Short.parseShort(fields[6]);
      this.def = Short.parseShort(fields[7]);
      this.range = Short.parseShort(fields[8]);
      this.regen = Short.parseShort(fields[9]);
      this.exp = Short.parseShort(fields[10]);
      this.skills = new byte[3];
      this.skills[0] = Byte.parseByte(fields[11]);
      this.skills[1] = Byte.parseByte(fields[12]);
      this.skills[2] = Byte.parseByte(fields[13]);
      this.lootIds = new byte[3];
      this.lootIds[0] = Byte.parseByte(fields[14]);
      this.lootIds[1] = Byte.parseByte(fields[15]);
      this.lootIds[2] = Byte.parseByte(fields[16]);
   }

   static void resetCache() {
      try {
         // Cleared first so a failed load leaves the table null rather than the previous one.
         dataLoader = null;
         dataLoader = new StringTable("/m.dat");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   static String[] getRow(int id) {
      // The id becomes its decimal text, so 42 looks up key "42".
      return dataLoader.getStrings(new StringBuffer().append("").append(id).toString());
   }
}
