/*
 * Turns a Vector of Contact objects into a byte array and back, using DataOutputStream and
 * DataInputStream over in-memory buffers. encodeContacts writes the count and passes each element
 * to writeContact, which writes the id and then the four strings through writeString.
 * decodeContacts mirrors this with readContact and readString, so the two sides must change
 * together.
 */
package unnamed;

import com.jalratro.service.Contact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Binary layout: an int contact count, then per contact an int id and four
 * length-prefixed strings. Encoding and decoding must keep the same field order.
 */
public final class ContactCodec {

	/**
	 * Every element must be a Contact, or the cast throws ClassCastException. Example: one contact
	 * with id 7 and all four strings null takes 4 + 4 + 4×4 = 24 bytes.
	 */
	public static byte[] encodeContacts(Vector contacts) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		int count = contacts.size();
		dos.writeInt(count);
		for (int i = 0; i < count; i++) {
			writeContact((Contact) contacts.elementAt(i), dos);
		}
		dos.close();
		return baos.toByteArray();
	}
	
	private static void writeContact(Contact contact, DataOutputStream dos) throws Exception {
		dos.writeInt(contact.getId());
		writeString(contact.getAccountId(), dos);
		writeString(contact.getNickname(), dos);
		writeString(contact.getMobile(), dos);
		writeString(contact.getDisplayName(), dos);
	}

	private static void writeString(String s, DataOutputStream dos) throws Exception {
		if (s == null) {
			// Null and the empty string both write a zero length, and readString returns null for
			// either.
			dos.writeInt(0);
		} else {
			// length prefix counts the encoded bytes, as readString expects
			byte[] bytes = s.getBytes();
			dos.writeInt(bytes.length);
			dos.write(bytes);
		}
	}

	public static Vector decodeContacts(byte[] contactsEncoded) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(contactsEncoded);
		DataInputStream dis = new DataInputStream(bais);
		Vector contacts = new Vector();
		int count = dis.readInt();
		for (int i = 0; i < count; i++) {
			contacts.addElement(readContact(dis));
		}
		return contacts;
	}

	private static Contact readContact(DataInputStream dis) throws Exception {
		Contact contact = new Contact();
		contact.setId(dis.readInt());
		contact.setAccountId(readString(dis));
		contact.setNickname(readString(dis));
		contact.setMobile(readString(dis));
		contact.setDisplayName(readString(dis));
		return contact;
	}

	private static String readString(DataInputStream dis) throws Exception {
		String result = null;
		int length = dis.readInt();
		if (length != 0) {
			byte[] buffer = new byte[length];
			dis.readFully(buffer);
			// Uses the platform default charset, which matches getBytes in writeString.
			result = new String(buffer);
		}
		return result;
	}

}
