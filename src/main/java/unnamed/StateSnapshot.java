package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * read decodes in the order write encodes: contacts, groups, thumbnail, messages, pages.
 * Reordering either side misaligns fields or fails the casts with ClassCastException.
 */
public class StateSnapshot implements Persistable {

	public Vector contacts;
	public Vector groups;
	public byte[] thumbnail;
	public Vector messages;
	public Vector pages;

	public final byte[] write() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(Serializer.serialize(contacts));
		baos.write(Serializer.serialize(groups));
		baos.write(Serializer.serialize(thumbnail));
		baos.write(Serializer.serialize(messages));
		baos.write(Serializer.serialize(pages));
		return baos.toByteArray();
	}

	public final void read(DataInputStream dis) throws Exception {
			contacts = (Vector) Serializer.deserialize(dis);
			groups = (Vector) Serializer.deserialize(dis);
			thumbnail = (byte[]) Serializer.deserialize(dis);
			messages = (Vector) Serializer.deserialize(dis);
			pages = (Vector) Serializer.deserialize(dis);
	}

}
