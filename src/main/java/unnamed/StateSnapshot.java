/*
 * Bundles five pieces of client state into one byte array by appending each field's Serializer
 * output back to back, and restores them from a stream.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * read decodes in write's order: voiceMessages, facebookContacts, status, messages, roster.
 * Reordering either side misaligns fields or fails the casts with ClassCastException.
 */
public class StateSnapshot implements Persistable {

	public Vector voiceMessages;
	public Vector facebookContacts;
	public byte[] status;
	public Vector messages;
	public Vector roster;

	public final byte[] write() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(Serializer.serialize(voiceMessages));
		baos.write(Serializer.serialize(facebookContacts));
		baos.write(Serializer.serialize(status));
		baos.write(Serializer.serialize(messages));
		baos.write(Serializer.serialize(roster));
		return baos.toByteArray();
	}

	/**
	 * No count or separator is written between fields, so each deserialize call must consume
	 * exactly the bytes its matching serialize call produced.
	 */
	public final void read(DataInputStream dis) throws Exception {
			voiceMessages = (Vector) Serializer.deserialize(dis);
			facebookContacts = (Vector) Serializer.deserialize(dis);
			status = (byte[]) Serializer.deserialize(dis);
			messages = (Vector) Serializer.deserialize(dis);
			roster = (Vector) Serializer.deserialize(dis);
	}

}
