package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public class StoredRecord implements Persistable {

	public int version;

	public int code;

	public String text;

	public String source;

	public long timestamp;

	public String[] labels;

	public String label;

	public byte[] payload;

	public int flags;

	public int count, limit;

	public StoredRecord() {
	}

	/**
	 * Fields are written in a fixed order that read() must follow exactly. New fields must go at
	 * the same position in both methods. Primitives are boxed to pass through Serializer.
	 */
	public final byte[] write() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(Serializer.serialize(payload));
		bos.write(Serializer.serialize(labels));
		bos.write(Serializer.serialize(label));
		bos.write(Serializer.serialize(new Integer(count)));
		bos.write(Serializer.serialize(new Integer(limit)));
		bos.write(Serializer.serialize(text));
		bos.write(Serializer.serialize(new Integer(code)));
		bos.write(Serializer.serialize(source));
		bos.write(Serializer.serialize(new Long(timestamp)));
		bos.write(Serializer.serialize(new Integer(version)));
		bos.write(Serializer.serialize(new Integer(flags)));
		return bos.toByteArray();
	}

	/**
	 * Reads back in write() order. A mismatch assigns values to the wrong fields or fails on a
	 * cast.
	 */
	public final void read(DataInputStream dis) throws Exception {
		payload = (byte[]) Serializer.deserialize(dis);
		labels = (String[]) Serializer.deserialize(dis);
		label = (String) Serializer.deserialize(dis);
		count = ((Integer) Serializer.deserialize(dis)).intValue();
		limit = ((Integer) Serializer.deserialize(dis)).intValue();
		text = (String) Serializer.deserialize(dis);
		code = ((Integer) Serializer.deserialize(dis)).intValue();
		source = (String) Serializer.deserialize(dis);
		timestamp = ((Long) Serializer.deserialize(dis)).longValue();
		version = ((Integer) Serializer.deserialize(dis)).intValue();
		flags = ((Integer) Serializer.deserialize(dis)).intValue();
	}

}
