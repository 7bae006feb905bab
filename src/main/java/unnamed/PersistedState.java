/*
 * Saves four settings as one byte record and restores them. write passes enabled, token, autoLogin
 * and iconData through Serializer in that order, and read must take them from the stream in the
 * same order. The Boolean and byte[] casts assume this layout, so a record in another layout fails
 * with an exception.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public class PersistedState implements Persistable {
    public boolean enabled;
    public byte[] token;
    public boolean autoLogin;
    public byte[] iconData;

    @Override
    public final byte[] write() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(Serializer.serialize(new Boolean(this.enabled)));
        b.write(Serializer.serialize(this.token));
        b.write(Serializer.serialize(new Boolean(this.autoLogin)));
        b.write(Serializer.serialize(this.iconData));
        return b.toByteArray();
    }

    @Override
    public final void read(DataInputStream in) throws Exception {
        this.enabled = ((Boolean) Serializer.deserialize(in)).booleanValue();
        this.token = (byte[]) Serializer.deserialize(in);
        this.autoLogin = ((Boolean) Serializer.deserialize(in)).booleanValue();
        this.iconData = (byte[]) Serializer.deserialize(in);
    }
}
