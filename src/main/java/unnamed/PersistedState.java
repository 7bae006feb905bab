package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

/**
 * Fields are written and read in the same fixed order. Reordering or adding a field makes
 * previously stored bytes decode wrongly.
 */
public class PersistedState implements Persistable {
    public boolean enabled;
    public byte[] token;
    public boolean autoLogin;
    public byte[] iconData;

    @Override
    public final byte[] write2() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(ValueEncoder.encode(new Boolean(this.enabled)));
        b.write(ValueEncoder.encode(this.token));
        b.write(ValueEncoder.encode(new Boolean(this.autoLogin)));
        b.write(ValueEncoder.encode(this.iconData));
        return b.toByteArray();
    }

    @Override
    public final void read(DataInputStream in) throws Exception {
        this.enabled = ((Boolean) ValueEncoder.decode(in)).booleanValue();
        this.token = (byte[]) ValueEncoder.decode(in);
        this.autoLogin = ((Boolean) ValueEncoder.decode(in)).booleanValue();
        this.iconData = (byte[]) ValueEncoder.decode(in);
    }
}
