/*
 * Converts a Vector of ChatRoom objects to a byte array and back, keeping only each room's name.
 * serializeRooms writes an int count followed by one length-prefixed string per room, and
 * deserializeRooms reads that same layout in the same order, so the two sides must change
 * together.
 */
package unnamed;

import com.jalratro.service.ChatRoom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Serialization of ChatRoom data objects
 *
 */
final public class ChatRoomSerializer {

	
	/**
	 * 
	 * @param rooms a list of ChatRoom objects
	 * @return the serialized rooms
	 */
	final public static byte [] serializeRooms(Vector rooms) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bo);
		int size = rooms.size();
		dos.writeInt(size);
		for (int i = 0; i < size; i++) {
			writeRoom((ChatRoom)rooms.elementAt(i), dos);
		}
		
		dos.close();
		return bo.toByteArray();
	}
	private static void writeRoom(ChatRoom r, DataOutputStream dos)
		throws Exception {
		
		writeString(r.getName(), dos);
	}
	
	// Strings are written as 4 bytes for length followed by
	// the bytes in the default character encoding
	private static void writeString(String s, DataOutputStream dos)
		throws Exception {
		// A null name is written as length 0, and so is an empty name, so both come back as null
		// from readString.
		if (s == null) {
			dos.writeInt(0);
			return;
		}
		// getBytes here and new String in readString both use the platform default encoding, so
		// text round-trips only between platforms with the same default.
		byte [] bytes = s.getBytes();
		dos.writeInt(bytes.length);
		dos.write(bytes);
	}


	/**
	 * Deserialize the rooms
	 */
	public static Vector deserializeRooms(byte [] inBytes) throws Exception {
		ByteArrayInputStream bi = new ByteArrayInputStream(inBytes);
		DataInputStream di = new DataInputStream(bi);
		Vector rooms = new Vector();
		int size = di.readInt();
		for (int i = 0; i < size; i++) {
			rooms.addElement(readRoom(di));
		}
		return rooms;
	}

	private static ChatRoom readRoom(DataInputStream di)
		throws Exception {
		ChatRoom r = new ChatRoom();
		r.setName(readString(di));
		return r;
	}

	private static String readString(DataInputStream di)
		throws Exception {
		int length = di.readInt();
		// Length 0 is the null marker written by writeString, so no bytes follow it.
		if (length == 0) {
			return null;
		}
		byte [] b = new byte [length];
		di.readFully(b);
		return new String(b);
	}

	

}
