package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class LootItem extends Unit {
    public LootItem(DataInputStream stream, boolean withAnims) throws IOException {
        super(stream, (byte)0, withAnims);
    }

    /**
     * data[0] is the tier and the last byte is a skill. Hero 0 also gains skill 2, and the whole
     * array then goes to applyStats.
     */
    public LootItem(byte id, String name, byte kind, byte[] data, boolean withAnims) {
        super(id, name, kind, (byte)0, (byte)0, (byte)0, (byte)0, withAnims);
        this.stage = 1;
        this.tier = data[0];
        // Room for 10 skills is allocated before addSkill is called.
        this.skills = new byte[10];
        this.addSkill(data[data.length - 1]);
        switch (id) {
            case 0:
                this.addSkill((byte) 2);
                break;
        }
        this.applyStats(data);
    }

    public final void readSpecific(DataInputStream in) throws IOException {
        super.load(in);
    }
}
