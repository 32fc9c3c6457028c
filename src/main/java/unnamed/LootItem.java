package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class LootItem extends Unit {
    public LootItem(DataInputStream stream, boolean flag) throws IOException {
        super(stream, (byte)0, flag);
    }

    /**
     * data[0] is the tier and the last byte is a skill. Type 0 also gains skill 2, and the whole
     * array then goes to applyStats.
     */
    public LootItem(byte type, String name, byte faction, byte[] data, boolean flag) {
        super(type, name, faction, (byte)0, (byte)0, (byte)0, (byte)0, flag);
        this.stage = 1;
        this.tier = data[0];
        // Room for 10 skills is allocated before addSkill is called.
        this.skills = new byte[10];
        this.addSkill(data[data.length - 1]);
        switch (type) {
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
