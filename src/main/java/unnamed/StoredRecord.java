/*
 * Persistable record with id, sender, recipient, subject, text, payload, size, time and kind
 * fields. write() serializes all eleven fields with Serializer, one value after another, into a
 * single byte array. read() restores them from a DataInputStream in exactly that order. Primitives
 * are boxed as Integer or Long for Serializer and unboxed through casts on read.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public class StoredRecord implements Persistable {

	public int recipientId;

	public int size;

	public String text;

	public String subject;

	public long timestamp;

	public String[] recipients;

	public String sender;

	public byte[] payload;

	public int kind;

	public int senderId, id;

	public StoredRecord() {
	}

	/**
	 * The field order here is the stored format. A new field must go in at the same position in
	 * both write() and read(), or records written earlier will not read back.
	 */
	public final byte[] write() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(Serializer.serialize(payload));
		bos.write(Serializer.serialize(recipients));
		bos.write(Serializer.serialize(sender));
		bos.write(Serializer.serialize(new Integer(senderId)));
		bos.write(Serializer.serialize(new Integer(id)));
		bos.write(Serializer.serialize(text));
		bos.write(Serializer.serialize(new Integer(size)));
		bos.write(Serializer.serialize(subject));
		bos.write(Serializer.serialize(new Long(timestamp)));
		bos.write(Serializer.serialize(new Integer(recipientId)));
		bos.write(Serializer.serialize(new Integer(kind)));
		return bos.toByteArray();
	}

	/**
	 * Reads back in write() order. A mismatch assigns values to the wrong fields or fails on a
	 * cast.
	 */
	public final void read(DataInputStream dis) throws Exception {
		payload = (byte[]) Serializer.deserialize(dis);
		recipients = (String[]) Serializer.deserialize(dis);
		sender = (String) Serializer.deserialize(dis);
		senderId = ((Integer) Serializer.deserialize(dis)).intValue();
		id = ((Integer) Serializer.deserialize(dis)).intValue();
		text = (String) Serializer.deserialize(dis);
		size = ((Integer) Serializer.deserialize(dis)).intValue();
		subject = (String) Serializer.deserialize(dis);
		timestamp = ((Long) Serializer.deserialize(dis)).longValue();
		recipientId = ((Integer) Serializer.deserialize(dis)).intValue();
		kind = ((Integer) Serializer.deserialize(dis)).intValue();
	}

}
