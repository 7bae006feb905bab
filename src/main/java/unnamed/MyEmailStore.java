package unnamed;

import com.jalratro.service.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Static store for three folders: 0 inbox, 1 outbox, 2 drafts. Each folder is saved as one record
 * (ids 1, 2, 3) and loaded on first access.
 */
public final class MyEmailStore
{
	private static String storeName = "myEmail2.db";
	
	private static RecordStore recordStore;
	
	private static Vector inbox;
	private static Vector outbox;
	private static Vector drafts;
	
	private static Vector[] folders = new Vector[3];

	private static void ensureLoaded()
	{
		// The null inbox marks the first access. loadAll appends to the folders, so running it
		// twice would duplicate messages.
		if (inbox == null)
		{
			inbox = new Vector();
			outbox = new Vector();
			drafts = new Vector();
			
			folders[0] = inbox;
			folders[1] = outbox;
			folders[2] = drafts;
			
			// Load data from storage
			loadAll();
		}
	}
	
	public static void resetFolder(int folderID)
	{
		ensureLoaded();
		
		// Create a new vector for the folder and overwrite the one in storage
		folders[folderID] = new Vector();
		
		// Save all to file
		try
		{
			saveAll();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static Vector getFolder(int folderID)
	{
		ensureLoaded();
		return folders[folderID];
	}
	
	/**
	 * Message status serves as the id, and an empty folder gives 1 (statuses 3 and 7 give 8). This
	 * does not load the store, so another method must have run first.
	 */
	public static int nextId(int folderID)
	{
		// Find the highest id in the folder to get the next available one
		int maxId = 0;
		int status;
        Message msg;
		for (int i = 0; i < MyEmailStore.folders[folderID].size(); i++)
		{
	        msg = (Message)(folders[folderID].elementAt(i));
	        status = msg.getId();
			if (status > maxId)
			{
				maxId = status;
			}
		}
		return maxId + 1;	
	}
	
	public static String folderTitle(int n)
	{
		ensureLoaded();
		
		int size = folders[n].size();
		if (size == 0)
		{
			return "";
		}
		
		// Other folders show " (size)". The inbox shows unread/total, and a message with no
		// payload counts as unread: 2 of 5 gives " (2/5)".
		if (n > 0)
		{
			return " (" + size + ")";
		}

		// Inbox, include unread tally
    	
		int unread = 0;
		for (int ii = 0; ii < size; ii++)
		{
			Message msg = (Message)(folders[n].elementAt(ii));
			if (msg.getPayload() == null)
			{
				unread++;
			}
		}
		return " (" + unread + "/" + size + ")";
	}

	/**
	 * This only changes memory. Call saveAll to persist.
	 */
	public static void addMessage(Message m, int folderID)
	{
		ensureLoaded();
		
		// Check if the message already exists in the inbox
		if (folderID == 0 && isDuplicate(m))
		{
			return;
		}
		
		// Add to the selected folder, sorting newest first
		int size = folders[folderID].size();
		
		// Go through the items from the top down looking for the first message which is older than new message
		for (int ii = 0; ii < size; ii++)
		{
			// At the point where the first older message is found, insert the new one just above it
			Message msg = (Message)(folders[folderID].elementAt(ii));
			// Strict comparison puts a message after existing ones with the same timestamp,
			// keeping the folder newest first.
			if (m.getTimestamp() > msg.getTimestamp())
			{
				folders[folderID].insertElementAt(m, ii);
				return;
			}		
		}
		
		// Add at the bottom since it must be older than any other message
		folders[folderID].addElement(m);
	}
	
	private static boolean isDuplicate(Message m)
	{
		int size = folders[0].size();
		for (int ii = 0; ii < size; ii++)
		{
			Message msg = (Message)(folders[0].elementAt(ii));
			if (msg.getText().equals(m.getText()))
			{
				return true;
			}
			// Compare the payload too
			byte[] payload = msg.getPayload();
			if (payload != null)
			{
				String text = new String(payload);
				if (text.equals(m.getText()))
				{
					return true;
				}					
			}
		}
		return false;	
	}
	
	public static void removeMessage(Message m, int folderID, boolean deleteAttachments)
	{
		ensureLoaded();
		
		for (int ii = 0; ii < folders[folderID].size(); ii++)
		{
			Message msg = (Message)(folders[folderID].elementAt(ii));
			// Only the first message with the same status is removed. The folders are saved before
			// attachments are deleted.
			if (msg.getId() == m.getId())
			{
				// Found message, now delete it
				folders[folderID].removeElementAt(ii);
				try
				{
					saveAll();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				String[] recipients = msg.getRecipients();
				if (recipients != null && deleteAttachments)
				{
					// Remove any attachments, ignoring those that have dots (files) rather than being numeric ID (binary)
					for (int jj = 0; jj < recipients.length; jj++)
					{
						// An entry without a dot must parse as an integer, or
						// NumberFormatException is thrown.
						if (recipients[jj].indexOf(".") == -1)
						{
							MediaStore.deleteItem(Integer.parseInt(recipients[jj]));
						}
					}					
				}
				break;
			}
		} 
	}

	public static void saveAll() throws Exception
	{
		// Write message folders to file
		try
		{
			byte[] inboxData = serializeFolder(0);
			recordStore = RecordStore.openRecordStore(storeName, true);
			// On a fresh store, records are added in folder order so they get ids 1, 2, 3. The
			// setRecord calls below rely on those ids.
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(inboxData, 0, inboxData.length);
				byte[] outboxData = serializeFolder(1);
				recordStore.addRecord(outboxData, 0, outboxData.length);				
				byte[] draftsData = serializeFolder(2);
				recordStore.addRecord(draftsData, 0, draftsData.length);				
			}
			else
			{
				recordStore.setRecord(1, inboxData, 0, inboxData.length);
				byte[] outboxData = serializeFolder(1);
				recordStore.setRecord(2, outboxData, 0, outboxData.length);			
				byte[] draftsData = serializeFolder(2);
				recordStore.setRecord(3, draftsData, 0, draftsData.length);			
			}
		}
		finally
		{
			if (recordStore != null)
			{
				try { recordStore.closeRecordStore(); } catch (Throwable t) {}
			}
		}		
	}	
	
	/**
	 * Record layout: count, then for each message id, kind, sender, subject, text, timestamp,
	 * payload length and bytes, recipient count and recipients. deserializeFolder must read fields
	 * in this order.
	 */
	private static byte[] serializeFolder(int folderType) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        // Save number of items written to file
        dos.writeInt(folders[folderType].size());

        // Save messages, first the header, then the text and optional attachment
        for (int ii = 0; ii < folders[folderType].size(); ii++)
        {
	        Message msg = (Message)(folders[folderType].elementAt(ii));
	        dos.writeInt(msg.getId());
	        dos.writeInt(msg.getKind());
	        dos.writeUTF(msg.getSender());
	        dos.writeUTF(msg.getSubject());
	        dos.writeUTF(msg.getText());
	        dos.writeLong(msg.getTimestamp());

	        byte[] payload = msg.getPayload();
	        if (payload == null)
	        {
	        	// An empty payload is also written as 0, so it loads back as null.
	        	dos.writeInt(0);
	        }
	        else
	        {
	        	dos.writeInt(payload.length);
	            dos.write(payload);
	        }
	        String[] recipients = msg.getRecipients();
	        if (recipients != null)
	        {
	        	dos.writeInt(recipients.length);
		        for (int jj = 0; jj < recipients.length; jj++)
		        {
		        	dos.writeUTF(recipients[jj]);
		        }
	        }
	        else
	        {
	        	dos.writeInt(0);
	        }
        }
		return baos.toByteArray();		
	}
	
	private static void loadAll()
	{
		// Read message folders from file
		try
		{
			recordStore = RecordStore.openRecordStore(storeName, true);
			// An empty store leaves all folders empty. If a folder's read fails, the error is
			// printed, its messages read before it stay loaded, and the next folders still load.
			if (recordStore.getNumRecords() > 0)
			{
				for (int folder = 0; folder < 3; folder++)
				{
					try
					{
						deserializeFolder(recordStore.getRecord(folder + 1), folder);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			recordStore.closeRecordStore();				
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	private static void deserializeFolder(byte[] bytes, int folderType) throws Exception
	{		
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bais);

		int count = dis.readInt();
        for (int i = 0; i < count; i++)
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
	        	byte[] payloadBytes = new byte[payloadLength];
	        	dis.read(payloadBytes, 0, payloadLength);				
	        	msg.setPayload(payloadBytes);
	        }
	        
	        int recipientCount = dis.readInt();
	        if (recipientCount > 0)
	        {
	        	String[] recipients = new String[recipientCount];
				for (int jj = 0; jj < recipientCount; jj++)
	        	{
					recipients[jj] = dis.readUTF();
	        	}
				msg.setRecipients(recipients);
	        }
	        
	        folders[folderType].addElement(msg);
        }
        bais.close();
	}	
}
