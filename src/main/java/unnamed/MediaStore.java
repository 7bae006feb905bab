package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the stored items held in a single record of a record store.
 */
public final class MediaStore {

    private static String storeName = "jalratro.mm";

    /**
     * Holds only metadata after load. The payload bytes stay in the record and are fetched on
     * demand by findItem.
     */
    private static Vector items;

    /**
     * Set even if load failed, so a failed load is not retried.
     */
    private static boolean loaded;
    static {
        MediaStore.items = new Vector();
        loaded = false;
    }

    public static String getSummary() {
        Vector messages = getSummaryItems();
        int count = messages.size();
        if (count == 0) {
            return "";
        }
        return new StringBuffer(" (").append(count).append(")").toString();
    }

    /**
     * Loads the record at most once and then returns the shared vector.
     */
    public static Vector getSummaryItems() {
        if (!MediaStore.loaded) {
            load();
            MediaStore.loaded = true;
        }
        return MediaStore.items;
    }

    /**
     * Returns the largest id plus 1, with a floor of 1. Ids 3 and 7 give 8, and an empty store
     * gives 2.
     */
    public static int nextId() {
        int highest = 1;
        int count = MediaStore.items.size();
        for (int i = 0; i < count; i++) {
            IdentifiedItem item = (IdentifiedItem) MediaStore.items.elementAt(i);
            int id = item.getId();
            highest = (id > highest) ? id : highest;
        }
        return highest + 1;
    }

    public static void deleteItem(int id) {
        int count = MediaStore.items.size();
        for (int i = 0; i < count; i++) {
            IdentifiedItem item = (IdentifiedItem) MediaStore.items.elementAt(i);
            if (item.getId() == id) {
                // Removes only the first match. If saving fails the error is only printed, and the
                // item stays removed in memory.
                MediaStore.items.removeElementAt(i);
                try {
                    save();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    /**
     * Everything lives in record 1. A char count comes first, then for each item a char tag ('P',
     * 'A', or anything else read as 'F') and that type's fields.
     */
    private static void load() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(MediaStore.storeName, true);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return;
            }
            // The data bytes are read and thrown away to reach the next item, so only metadata
            // stays in memory.
            byte[] buffer = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream input = new DataInputStream(bais);
            char count = input.readChar();
            for (int i = 0; i < count; i++) {
                char type = input.readChar();
                int size = 0;
                if (type == 'P') {
                    MediaBlob blob = new MediaBlob();
                    MediaStore.items.addElement(blob);
                    blob.id = input.readInt();
                    blob.name = input.readUTF();
                    blob.compressed = input.readBoolean();
                    // For 'P' items the length is kept in the blob: the number of data bytes that
                    // follow.
                    size = (blob.length = input.readInt());
                    input.readFully(new byte[size]);
                } else if (type == 'A') {
                    MediaItem audio = new MediaItem();
                    audio.id = input.readInt();
                    audio.name = input.readUTF();
                    audio.type = input.readUTF();
                    size = input.readInt();
                    input.readFully(new byte[size]);
                    MediaStore.items.addElement(audio);
                } else {
                    IndexedItem file = new IndexedItem();
                    file.index = input.readInt();
                    file.name = input.readUTF();
                    size = input.readInt();
                    input.readFully(new byte[size]);
                    MediaStore.items.addElement(file);
                }
            }
            input.close();
            rs.closeRecordStore();
        } catch (Throwable th) {
            // On any read error the whole store is deleted and recreated empty, and all stored
            // items are discarded, those already read too.
            MediaStore.items.removeAllElements();
            try {
                System.out.println("Corrupt record store: flusing");
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(MediaStore.storeName);
                rs = RecordStore.openRecordStore(MediaStore.storeName, true);
                rs.closeRecordStore();
            } catch (Throwable th2) {
            }
        }
    }

    /**
     * Opens the store and scans the record for the item with the given id. It returns the item
     * with its data attached, or null when the store is empty or nothing matches.
     */
    public static IdentifiedItem findItem(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(MediaStore.storeName, true);
        if (rs.getNumRecords() == 0) {
            rs.closeRecordStore();
            return null;
        }
        byte[] buffer = rs.getRecord(1);
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        DataInputStream input = new DataInputStream(bais);
        // The layout is the same as in load, but here the data bytes are kept.
        char count = input.readChar();
        for (int i = 0; i < count; i++) {
            char type = input.readChar();
            IdentifiedItem item = null;
            int size = 0;
            if (type == 'P') {
                MediaBlob blob = new MediaBlob();
                blob.id = input.readInt();
                blob.name = input.readUTF();
                blob.compressed = input.readBoolean();
                size = (blob.length = input.readInt());
                item = blob;
            } else if (type == 'A') {
                MediaItem audio = new MediaItem();
                audio.id = input.readInt();
                audio.name = input.readUTF();
                audio.type = input.readUTF();
                item = audio;
                size = input.readInt();
            } else if (type == 'F') {
                IndexedItem file = new IndexedItem();
                file.index = input.readInt();
                file.name = input.readUTF();
                size = input.readInt();
                item = file;
            }
            byte[] data = new byte[size];
            input.readFully(data);
            if (item.getId() == id) {
                input.close();
                item.setData(data);
                rs.closeRecordStore();
                return item;
            }
        }
        input.close();
        rs.closeRecordStore();
        return null;
    }

    /**
     * Rewrites the whole store as one record. Items whose data is not held in memory get it from
     * the current record through findItem.
     */
    public static void save() throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(baos);
        int count = MediaStore.items.size();
        // The count is written as a 16-bit char, so it only holds up to 65535 items.
        output.writeChar(count);
        for (int i = 0; i < count; i++) {
            Object obj = MediaStore.items.elementAt(i);
            if (obj instanceof MediaBlob) {
                // 80, 65 and 70 are the chars 'P', 'A' and 'F' that load and findItem test for.
                output.writeChar(80);
                MediaBlob blob = (MediaBlob) obj;
                output.writeInt(blob.id);
                output.writeUTF(blob.name);
                output.writeBoolean(blob.compressed);
                output.writeInt(blob.length);
                byte[] data = blob.data;
                if (data == null) {
                    // Each lookup reads the old record. The record is overwritten only after the
                    // whole buffer is built, so those bytes are still there.
                    IdentifiedItem stored = findItem(blob.id);
                    if (stored == null) {
                        throw new Exception(new StringBuffer("Unable to save ").append(blob.name).append("[")
                                .append(blob.id).append("]").toString());
                    }
                    data = stored.getData();
                }
                // No length prefix is written here. load uses the item's length as the byte
                // count, so data.length must equal it.
                output.write(data);
            } else if (obj instanceof MediaItem) {
                output.writeChar(65);
                MediaItem audio = (MediaItem) obj;
                output.writeInt(audio.id);
                output.writeUTF(audio.name);
                output.writeUTF(audio.type);
                byte[] data = audio.data;
                if (data == null) {
                    IdentifiedItem stored = findItem(audio.id);
                    if (stored == null) {
                        throw new Exception(new StringBuffer("Unable to save ").append(audio.name).append("[")
                                .append(audio.id).append("]").toString());
                    }
                    data = stored.getData();
                }
                output.writeInt(data.length);
                output.write(data);
            } else if (obj instanceof IndexedItem) {
                output.writeChar(70);
                IndexedItem file = (IndexedItem) obj;
                output.writeInt(file.index);
                output.writeUTF(file.name);
                byte[] data = file.data;
                if (data == null) {
                    IdentifiedItem stored = findItem(file.index);
                    if (stored == null) {
                        throw new Exception(new StringBuffer("Unable to save ").append(file.name).append("[")
                                .append(file.index).append("]").toString());
                    }
                    data = stored.getData();
                }
                output.writeInt(data.length);
                output.write(data);
            }
        }
        output.close();
        RecordStore rs = null;
        try {
            byte[] newbuffer = baos.toByteArray();
            rs = RecordStore.openRecordStore(MediaStore.storeName, true);
            if (rs.getNumRecords() == 0) {
                // An empty store gets its first record, which load and findItem expect to find as
                // record 1.
                rs.addRecord(newbuffer, 0, newbuffer.length);
            } else {
                rs.setRecord(1, newbuffer, 0, newbuffer.length);
            }
        } catch (Throwable th) {
            // Any storage failure is rethrown as one Exception, and the finally block still closes
            // the store.
            throw new Exception(new StringBuffer("Error writing data to device: ").append(th.getMessage()).toString());
        } finally {
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
    }
}
