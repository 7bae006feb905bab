package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * read decodes in the order write2 encodes: contacts, groups, thumbnail, messages, pages.
 * Reordering either side misaligns fields or fails the casts with ClassCastException.
 */
public class StateSnapshot implements Persistable {

	public Vector contacts;
	public Vector groups;
	public byte[] thumbnail;
	public Vector messages;
	public Vector pages;

	public final byte[] write2() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(ValueEncoder.encode(contacts));
		baos.write(ValueEncoder.encode(groups));
		baos.write(ValueEncoder.encode(thumbnail));
		baos.write(ValueEncoder.encode(messages));
		baos.write(ValueEncoder.encode(pages));
		return baos.toByteArray();
	}

	public final void read(DataInputStream dis) throws Exception {
			contacts = (Vector) ValueEncoder.decode(dis);
			groups = (Vector) ValueEncoder.decode(dis);
			thumbnail = (byte[]) ValueEncoder.decode(dis);
			messages = (Vector) ValueEncoder.decode(dis);
			pages = (Vector) ValueEncoder.decode(dis);
	}

}
