/*
 * Turns a record of two ints, an address array, a body and a timestamp into bytes through
 * Serializer, and reads it back from a stream.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public class StoredRecord2 implements Persistable {

	public int contactId;
	public String[] addresses;
	public int senderId;
	public String body;
	public long timestamp;

	/**
	 * Fields are written in a fixed order (contactId, addresses, senderId, body, timestamp).
	 * read() must consume them in that same order.
	 */
	public final byte[] write() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(Serializer.serialize(new Integer(contactId)));
		os.write(Serializer.serialize(addresses));
		os.write(Serializer.serialize(new Integer(senderId)));
		os.write(Serializer.serialize(body));
		os.write(Serializer.serialize(new Long(timestamp)));
		return os.toByteArray();
	}
	
	public final void read(DataInputStream dis) throws Exception {
		// Each cast must match what write() stored at that position; the Integer and Long results
		// are unboxed, so a null value throws NullPointerException.
		contactId = ((Integer)Serializer.deserialize(dis));
		addresses = (String[])Serializer.deserialize(dis);
		senderId = ((Integer)Serializer.deserialize(dis));
		body = ((String)Serializer.deserialize(dis));
		timestamp = ((Long)Serializer.deserialize(dis));
	}	  
}
