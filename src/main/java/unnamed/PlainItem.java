package unnamed;

import java.io.DataInputStream;

/**
 * Unit with no extra serialized data. sortWeight, posX, posY, visible, rank and useItem are never
 * set here.
 */
public final class PlainItem extends Unit {
    int sortWeight;
    int posX;
    int posY;
    boolean visible;
    byte rank;

    public PlainItem(String name, int id, byte faction, byte variant, byte kind, byte level, boolean flag, boolean useItem) {
        super(id, name, faction, variant, kind, level, (byte)1, true);
        this.aware = flag;
    }

    /**
     * Reads nothing, so no bytes beyond the base data are taken from the stream.
     */
    public final void readSpecific(DataInputStream in) {
    }
}
