/*
 * Builds a Unit from a name, id and kind, passing col, row and dir through with fixed values 1 and
 * true, then stores the aware flag. readSpecific reads nothing.
 */
package unnamed;

import java.io.DataInputStream;

public final class PlainItem extends Unit {
    int sortWeight;
    int posX;
    int posY;
    boolean visible;
    byte rank;

    public PlainItem(String name, int id, byte kind, byte col, byte row, byte dir, boolean aware, boolean useItem) {
        super(id, name, kind, col, row, dir, (byte)1, true);
        this.aware = aware;
    }

    public final void readSpecific(DataInputStream in) {
    }
}
