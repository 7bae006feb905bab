package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Encoded as three ValueEncoder values in a fixed order: entries, keys, ids. read must decode them
 * in the same order that write2 writes them.
 */
public class ChatSnapshot implements Persistable {
    public Vector entries;
    public Vector keys;
    public int[] ids;

    public final byte[] write2() throws Exception {

        ByteArrayOutputStream  bas;


        bas = new ByteArrayOutputStream();
        bas.write(ValueEncoder.encode(entries));
        bas.write(ValueEncoder.encode(keys));
        bas.write(ValueEncoder.encode(ids));

        return bas.toByteArray();
    }

    public final void read(DataInputStream in) throws Exception {

        entries = (Vector)ValueEncoder.decode(in);
        keys    = (Vector)ValueEncoder.decode(in);
        ids     = (int[])ValueEncoder.decode(in);
    }
}
