package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public class StoredRecord2 implements Persistable {

	public int kind;
	public String[] fields;
	public int count;
	public String label;
	public long timestamp;

	/**
	 * Fields are written in a fixed order (kind, fields, count, label, timestamp). read() must
	 * consume them in that same order.
	 */
	public final byte[] write() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(Serializer.serialize(new Integer(kind)));
		os.write(Serializer.serialize(fields));
		os.write(Serializer.serialize(new Integer(count)));
		os.write(Serializer.serialize(label));
		os.write(Serializer.serialize(new Long(timestamp)));
		return os.toByteArray();
	}
	
	public final void read(DataInputStream dis) throws Exception {
		kind = ((Integer)Serializer.deserialize(dis));
		fields = (String[])Serializer.deserialize(dis);
		count = ((Integer)Serializer.deserialize(dis));
		label = ((String)Serializer.deserialize(dis));
		timestamp = ((Long)Serializer.deserialize(dis));
	}	  
}
