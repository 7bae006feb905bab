/*
 * Keeps three message folders in memory (index 0 inbox, 1 outbox, 2 drafts) and persists them to
 * one record store, with one record per folder. ensureLoaded loads the folders from the store on
 * first access. addMessage and removeMessage change the in-memory Vectors. saveRecords writes all
 * three folders back and is called by removeMessage and resetFolder, but not by addMessage.
 * serializeFolder and parseFolder share one per-message layout and must stay in step.
 */
package unnamed;

import com.jalratro.service.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class MessageStore
{

	private static String storeName = "p-em4.db";
	private static RecordStore store;
	private static Vector inbox;
	private static Vector outbox;
	private static Vector drafts;
	/**
	 * Record 1 holds folders[0], record 2 holds folders[1] and record 3 holds folders[2].
	 */
	private static Vector[] folders = new Vector[3];

	private static void ensureLoaded()
	{
		if (inbox == null)
		{
			inbox = new Vector();
			outbox = new Vector();
			drafts = new Vector();
			folders[0] = inbox;
			folders[1] = outbox;
			folders[2] = drafts;

			loadRecords();
		}
	}

	public static void resetFolder(int folder)
	{
		folders[folder] = new Vector();
		try
		{
			saveRecords();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static Vector getFolder(int folder)
	{
		ensureLoaded();
		return folders[folder];
	}

	public static int nextId(int folder)
	{
		int max = 0;
		for (int i=0; i < folders[folder].size(); i++)
		{
			Message msg = (Message) folders[folder].elementAt(i);
			int id = msg.getId();
			if (id > max) max = id;
		}
		return max + 1;
	}

	public static String folderLabel(int folder)
	{
		ensureLoaded();
		int size = folders[folder].size();
		if (size == 0)
		{
			return "";
		}
		else if (folder > 0)
		{
			return " (" + size + ")";
		}
		else
		{
			int unread = 0;
			for (int i = 0; i < size; i++)
			{
				Message msg = (Message) folders[folder].elementAt(i);
				if (msg.getPayload() == null)
					unread++;
			}
			return " (" + unread + "/" + size+ ")";
		}
	}

	public static void addMessage(Message msg, int folder)
	{
		ensureLoaded();
		// Only the inbox rejects duplicates, and containsMessage matches on the text or on the
		// payload bytes read as text.
		if (folder == 0)
		{
			if (containsMessage(msg))
				return;
		}

		// Keeps each folder newest first by placing the message before the first entry with an
		// older timestamp. So timestamps 30, 20, 10 plus 25 become 30, 25, 20, 10, and a tie lands
		// after the equal entry. Nothing is saved here.
		int size = folders[folder].size();
		for (int i=0; i < size; i++)
		{
			Message containedMsg = (Message) folders[folder].elementAt(i);
			if (msg.getTimestamp() > containedMsg.getTimestamp())
			{
				folders[folder].insertElementAt(msg, i);
				return;
			}
		}
		folders[folder].addElement(msg);
	}

	private static boolean containsMessage(Message msg)
	{
		int size = folders[0].size();
		for (int i=0; i < size; i++) {
			Message containedMsg = (Message) folders[0].elementAt(i);
			if (containedMsg.getText().equals(msg.getText()))
				return true;
			byte[] payload = containedMsg.getPayload();
			if (payload != null)
			{
				String payloadText = new String(payload);
				if (payloadText.equals(msg.getText()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Removes the first message whose status equals msg's and saves before deleting attachments.
	 * Recipient entries without a "." are parsed as integer ids for MediaStore.deleteItem.
	 */
	public static void removeMessage(Message msg, int folder, boolean deleteAttachment)
	{
		ensureLoaded();
		for (int i=0; i < folders[folder].size(); i++)
		{
			Message stored = (Message) folders[folder].elementAt(i);
			// Matching is by id, and only the first match is removed.
			if (stored.getId() == msg.getId())
			{
				folders[folder].removeElementAt(i);
				try { saveRecords(); } catch (Exception e) { e.printStackTrace(); }

				String[] payloadIds = stored.getRecipients();
				if (payloadIds != null && deleteAttachment)
				{
					for (int r=0; r < payloadIds.length; r++)
					{
						// Entries containing a dot are skipped. Any other entry that is not a
						// plain integer makes parseInt throw NumberFormatException, after the
						// removal and save have already happened.
						if (payloadIds[r].indexOf(".") == -1)
							MediaStore.deleteItem(Integer.parseInt(payloadIds[r]));
					}
				}
				return;
			}
		}
	}

	/* persistence */

	public static void saveRecords() throws Exception
	{
		try
		{
			byte[] recordData1 = serializeFolder(0);
			store = RecordStore.openRecordStore(storeName, true);
			// A fresh store gets its records added in order, which gives ids 1, 2 and 3. An
			// existing store has those three records overwritten in place.
			if (store.getNumRecords() == 0)
			{
				store.addRecord(recordData1, 0, recordData1.length);
				byte[] recordData2 = serializeFolder(1);
				store.addRecord(recordData2, 0, recordData2.length);
				byte[] recordData3 = serializeFolder(2);
				store.addRecord(recordData3, 0, recordData3.length);
			}
			else
			{
				store.setRecord(1, recordData1, 0, recordData1.length);
				byte[] recordData2 = serializeFolder(1);
				store.setRecord(2, recordData2, 0, recordData2.length);
				byte[] recordData3 = serializeFolder(2);
				store.setRecord(3, recordData3, 0, recordData3.length);
			}
		}
		finally
		{
			// Close failures are ignored. Any earlier exception still propagates to the caller
			// once the store is closed.
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Throwable e)
				{
					// ignore
				}
			}
		}
	}

	private static byte[] serializeFolder(int folder) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(folders[folder].size());
		for (int i=0; i < folders[folder].size(); i++)
		{
			Message msg = (Message) folders[folder].elementAt(i);
			dos.writeInt(msg.getId());
			dos.writeInt(msg.getKind());
			// writeUTF needs non-null strings of at most 65535 encoded bytes each, so sender,
			// subject and text must fit those limits.
			dos.writeUTF(msg.getSender());
			dos.writeUTF(msg.getSubject());
			dos.writeUTF(msg.getText());
			dos.writeLong(msg.getTimestamp());
			byte[] payload = msg.getPayload();
			// A null payload and a zero-length one both write 0, and parseFolder leaves the
			// payload null for either, which folderLabel then counts as unread.
			if (payload == null) {
				dos.writeInt(0);
			} else {
				dos.writeInt(payload.length);
				dos.write(payload);
			}
			String[] recipients = msg.getRecipients();
			if (recipients != null) {
				dos.writeInt(recipients.length);
				for (int r=0; r < recipients.length; r++) {
					dos.writeUTF(recipients[r]);
				}
			} else {
				dos.writeInt(0);
			}
		}
		return baos.toByteArray();
	}


	private static void loadRecords()
	{
		try {
			store = RecordStore.openRecordStore(storeName, true);
			// An empty store leaves all three folders empty. Any error is printed and swallowed,
			// and whatever was parsed up to that point is kept.
			if (store.getNumRecords() > 0)
			{
				byte[] recordData;
				recordData = store.getRecord(1);
				parseFolder(recordData, 0);
				recordData = store.getRecord(2);
				parseFolder(recordData, 1);
				recordData = store.getRecord(3);
				parseFolder(recordData, 2);
			}
			store.closeRecordStore();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static void parseFolder(byte[] recordData, int folder) throws Exception
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
		DataInputStream dis = new DataInputStream(bais);
		int size = dis.readInt();
		for (int i=0; i < size; i++)
		{
			Message msg = new Message();
			msg.setId(dis.readInt());
			msg.setKind(dis.readInt());
			msg.setSender(dis.readUTF());
			msg.setSubject(dis.readUTF());
			msg.setText(dis.readUTF());
			msg.setTimestamp(dis.readLong());
			int payloadLength = dis.readInt();
			if (payloadLength > 0)
			{
				byte[] payload = new byte[payloadLength];
				dis.read(payload, 0, payloadLength);
				msg.setPayload(payload);
			}
			int numPayloadIds = dis.readInt();
			if (numPayloadIds > 0)
			{
				String[] ids = new String[numPayloadIds];
				for (int p=0; p < numPayloadIds; p++)
				{
					ids[p] = dis.readUTF();
				}
				msg.setRecipients(ids);
			}
			folders[folder].addElement(msg);
		}
		bais.close();
	}

}
