package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Encoded as three Serializer values in a fixed order: entries, keys, ids. read must decode them
 * in the same order that write writes them.
 */
public class ChatSnapshot implements Persistable {
    public Vector entries;
    public Vector keys;
    public int[] ids;

    public final byte[] write() throws Exception {

        ByteArrayOutputStream  bas;


        bas = new ByteArrayOutputStream();
        bas.write(Serializer.serialize(entries));
        bas.write(Serializer.serialize(keys));
        bas.write(Serializer.serialize(ids));

        return bas.toByteArray();
    }

    public final void read(DataInputStream in) throws Exception {

        entries = (Vector)Serializer.deserialize(in);
        keys    = (Vector)Serializer.deserialize(in);
        ids     = (int[])Serializer.deserialize(in);
    }
}
