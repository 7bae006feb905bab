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
     * fields are boxed, so Serializer can encode them as objects.
     */
    public final byte[] write() throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(Serializer.serialize(this.intValues));
        buffer.write(Serializer.serialize(new Integer(this.intValue)));
        buffer.write(Serializer.serialize(this.stringValue));
        buffer.write(Serializer.serialize(new Integer(this.sizeValue)));
        buffer.write(Serializer.serialize(this.textValue));
        buffer.write(Serializer.serialize(new Integer(this.flagsValue)));
        return buffer.toByteArray();
    }

    public final void read(DataInputStream stream) throws Exception {
        // Same order as write. A missing or reordered field misaligns every later decode.
        this.intValues = (int[]) Serializer.deserialize(stream);
        this.intValue = ((Integer) Serializer.deserialize(stream)).intValue();
        this.stringValue = (String) Serializer.deserialize(stream);
        this.sizeValue = ((Integer) Serializer.deserialize(stream)).intValue();
        this.textValue = (String) Serializer.deserialize(stream);
        this.flagsValue = ((Integer) Serializer.deserialize(stream)).intValue();
    }
}
