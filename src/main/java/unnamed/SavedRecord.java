package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public class SavedRecord implements Persistable
{
	public String recordKey;
	public String [] entries;
	public String label;
	public String ownerName;
	public String details;
	public int count;
	
	/**
	 * Field order must match read(). The count is boxed as an Integer for Serializer.
	 */
	public final byte [] write2() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		out.write(Serializer.encode(recordKey));
		out.write(Serializer.encode(entries));
		out.write(Serializer.encode(label));
		out.write(Serializer.encode(ownerName));
		out.write(Serializer.encode(details));
		out.write(Serializer.encode(new Integer(count)));
	
		return out.toByteArray();
	}
	
	/**
	 * Decodes in exactly the order write2 encoded. Each cast expects the type written there.
	 */
	public final void read(DataInputStream in) throws Exception {
	    recordKey = (String) Serializer.decode(in);
	    entries = (String[]) Serializer.decode(in);
	    label = (String) Serializer.decode(in);
	    ownerName = (String) Serializer.decode(in);
	    details = (String) Serializer.decode(in);
	    count = ((Integer) Serializer.decode(in)).intValue(); 
	}		
}
