package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public class PersistedRecord implements Persistable {

    public String stringValue;

    public String textValue;

    public int intValue;

    public int[] intValues;

    public int sizeValue;

    public int flagsValue;

    /**
     * The fields are written in a fixed order that read must decode in exactly the same order. Int
     * fields are boxed, so ValueEncoder can encode them as objects.
     */
    public final byte[] write2() throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(ValueEncoder.encode(this.intValues));
        buffer.write(ValueEncoder.encode(new Integer(this.intValue)));
        buffer.write(ValueEncoder.encode(this.stringValue));
        buffer.write(ValueEncoder.encode(new Integer(this.sizeValue)));
        buffer.write(ValueEncoder.encode(this.textValue));
        buffer.write(ValueEncoder.encode(new Integer(this.flagsValue)));
        return buffer.toByteArray();
    }

    public final void read(DataInputStream stream) throws Exception {
        Object obj = null;
        // Same order as write2. A missing or reordered field misaligns every later decode.
        this.intValues = (int[]) (int[]) ValueEncoder.decode(stream);
        this.intValue = ((Integer) ValueEncoder.decode(stream)).intValue();
        this.stringValue = (String) ValueEncoder.decode(stream);
        this.sizeValue = ((Integer) ValueEncoder.decode(stream)).intValue();
        this.textValue = (String) ValueEncoder.decode(stream);
        this.flagsValue = ((Integer) ValueEncoder.decode(stream)).intValue();
    }
}
