package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class StringTable {
    Hashtable table;

    public StringTable() {
    }

    // Arith convertion function unsigned 8 bit to signed 8 bit
    public static byte toSignedByte(int ubyte) {
        return (byte)((ubyte > 127) ? -(256 - ubyte) : ubyte);
    }

    // Arith convertion function signed 8 bit to unsigned 8 bit
    public static int toUnsignedInt(int n) {
        return (n < 0) ? 256 + n : n;
    }

    public StringTable(String path) throws IOException {
        table = new Hashtable();

        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));

        readTable(dis);
    }

    // Reads entries of a key followed by a counted list of strings
    void readTable(DataInputStream dis) throws IOException {
        int ncontent = toUnsignedInt(dis.readByte());
        // Clears the shared FrameTimer.textBuffer as a side effect of reading.
        FrameTimer.textBuffer.delete(0, FrameTimer.textBuffer.length());
        for (int r = 0; r < ncontent; r++) {
            String key = dis.readUTF();

            int nvalue = toUnsignedInt(dis.readByte());
            String[] values = new String[nvalue];
            for (int m = 0; m < nvalue; m++) {
              values[m] = dis.readUTF();
            }

            table.put(key, values);
        }
        dis.close();
    }

    /**
     * Returns null for an unknown key.
     */
    public String[] getStrings(String key) {
        return (String[])table.get(key);
    }
}
