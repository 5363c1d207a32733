/*
 * Holds a table loaded from resource 0, with one record per entry; each record has an id, a value
 * and a list of targets, each given as an id, an index and a kind. load must succeed before the
 * getters are used, since until then the arrays are null. newCursor hands this table to a new
 * SequencePlayer.
 */
package unnamed;

import java.io.DataInputStream;

public final class EntityTable
{
    short[] ids;
    short[] values;
    private short[][] targetIds;
    private short[][] targetIndexes;
    private byte[][] targetKinds;

    public EntityTable() {
    }

    /**
     * Layout per record: an id short, a value short and a target count short, then for each target
     * an id short, an index short and a kind byte. A record with 2 targets therefore takes 6 + 2 *
     * 5 = 16 bytes. The fields are replaced only after the whole stream parses, so a failed read
     * keeps the previous table and returns false.
     */
    public final boolean load(final ResourceCache v) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(v.openStream(0));
            final short readShort = dataInputStream.readShort();
            final short[] ids = new short[readShort];
            final short[] values = new short[readShort];
            final short[][] targetIds = new short[readShort][];
            final short[][] targetIndexes = new short[readShort][];
            final byte[][] targetKinds = new byte[readShort][];
            for (int i = 0; i < readShort; ++i) {
                ids[i] = dataInputStream.readShort();
                values[i] = dataInputStream.readShort();
                final short readShort2;
                // A zero or negative count leaves this record's target arrays null, which
                // getTargetCount reports as 0.
                if ((readShort2 = dataInputStream.readShort()) > 0) {
                    targetIds[i] = new short[readShort2];
                    targetIndexes[i] = new short[readShort2];
                    targetKinds[i] = new byte[readShort2];
                    for (int j = 0; j < readShort2; ++j) {
                        targetIds[i][j] = dataInputStream.readShort();
                        targetIndexes[i][j] = dataInputStream.readShort();
                        targetKinds[i][j] = dataInputStream.readByte();
                    }
                }
            }
            dataInputStream.close();
            this.ids = ids;
            this.values = values;
            this.targetKinds = targetKinds;
            this.targetIds = targetIds;
            this.targetIndexes = targetIndexes;
            return true;
        }
        catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    public final SequencePlayer newCursor()
    {
        return new SequencePlayer(this);
    }

    public final int getTargetCount(final int n) {
        if (this.targetIds[n] == null) {
            return 0;
        }
        return this.targetIds[n].length;
    }

    public final int getTargetId(final int n, final int n2) {
        return this.targetIds[n][n2];
    }

    public final int getTargetIndex(final int n, final int n2) {
        return this.targetIndexes[n][n2];
    }

    public final int getTargetKind(final int n, final int n2) {
        return this.targetKinds[n][n2];
    }
}
