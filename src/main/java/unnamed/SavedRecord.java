package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public class SavedRecord implements Persistable
{
	public String accountId;
	public String [] addresses;
	public String nickname;
	public String mobile;
	public String displayName;
	public int id;
	
	/**
	 * Field order must match read(). The id is boxed as an Integer for Serializer.
	 */
	public final byte [] write() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		out.write(Serializer.serialize(accountId));
		out.write(Serializer.serialize(addresses));
		out.write(Serializer.serialize(nickname));
		out.write(Serializer.serialize(mobile));
		out.write(Serializer.serialize(displayName));
		out.write(Serializer.serialize(new Integer(id)));
	
		return out.toByteArray();
	}
	
	/**
	 * Decodes in exactly the order write encoded. Each cast expects the type written there.
	 */
	public final void read(DataInputStream in) throws Exception {
	    accountId = (String) Serializer.deserialize(in);
	    addresses = (String[]) Serializer.deserialize(in);
	    nickname = (String) Serializer.deserialize(in);
	    mobile = (String) Serializer.deserialize(in);
	    displayName = (String) Serializer.deserialize(in);
	    id = ((Integer) Serializer.deserialize(in)).intValue(); 
	}		
}
