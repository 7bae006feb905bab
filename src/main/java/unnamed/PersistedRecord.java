package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public class PersistedRecord implements Persistable {

    public String name;

    public String topic;

    public int categoryId;

    public int[] memberIds;

    public int ownerId;

    public int roomId;

    /**
     * The fields are written in a fixed order that read must decode in exactly the same order. Int
     * fields are boxed, so Serializer can encode them as objects.
     */
    public final byte[] write() throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(Serializer.serialize(this.memberIds));
        buffer.write(Serializer.serialize(new Integer(this.categoryId)));
        buffer.write(Serializer.serialize(this.name));
        buffer.write(Serializer.serialize(new Integer(this.ownerId)));
        buffer.write(Serializer.serialize(this.topic));
        buffer.write(Serializer.serialize(new Integer(this.roomId)));
        return buffer.toByteArray();
    }

    public final void read(DataInputStream stream) throws Exception {
        // Same order as write. A missing or reordered field misaligns every later decode.
        this.memberIds = (int[]) Serializer.deserialize(stream);
        this.categoryId = ((Integer) Serializer.deserialize(stream)).intValue();
        this.name = (String) Serializer.deserialize(stream);
        this.ownerId = ((Integer) Serializer.deserialize(stream)).intValue();
        this.topic = (String) Serializer.deserialize(stream);
        this.roomId = ((Integer) Serializer.deserialize(stream)).intValue();
    }
}
