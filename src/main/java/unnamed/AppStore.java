/*
 * Keeps the app's settings, contacts and chat rooms in memory and persists them in one MIDP record
 * store. The constructor opens the store and, when it holds records, loadRecords fills the
 * settings table from record 1, contacts from record 2 and chat rooms from record 3. Callers read
 * and change the in-memory data through static methods that reach the single instance. saveAll
 * writes the three records back in that same order, sorting chat rooms first. A failed settings
 * write recreates the store empty and turns every later saveAll into a no-op.
 */
package unnamed;

import com.jalratro.service.ChatRoom;
import com.jalratro.service.Contact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class AppStore {
   /**
    * Keys into the settings table; each maps to a String value that serializeSettings writes into
    * record 1.
    */
   public static String userIdKey = "uid";
   public static String userNameKey = "usn";
   public static String passwordKey = "pwk";
   public static String ackKey = "ack";
   public static String mediaSizeKey = "msk";
   public static String readReceiptKey = "rrk";
   public static String mcLnKey = "mcln";
   public static String phoneLnKey = "087ln";
   public static String upkKey = "upk";
   public static String itkKey = "itk";
   public static String blockUsersKey = "blky";
   public static String incomingMessagesKey = "icky";
   public static String voiceChatKey = "pttky";
   public static String suspendTimeoutKey = "susky";
   public static String timezoneKey = "tzoff";
   public static String acceptNudgesKey = "anudge";
   public static String over18Key = "o18";
   public static String pcon1Key = "pcon1";
   public static String pcact1Key = "pcact1";
   public static String voipKey = "pvoip";
   /**
    * Name of the MIDlet record store; a different name opens a separate store, so data saved under
    * this one would not be loaded.
    */
   private static String storeName = "jalratro3_2.db";
   public static String facebookSuffix = "_fb2";
   public static String msnSuffix = "_msn";
   public static String gtalkSuffix = "_gtalk";
   public static String yahooSuffix = "_yah";
   public static String icqSuffix = "_icq";
   public static String aimSuffix = "_aim";
   public static String twitterSuffix = "_twitt3";
   public static String statusHistorySuffix = "_stHis";
   public static String gpsAlertKey = "gpsal";
   public static String gpsEnabledKey = "gpse";
   public static String mzkUrlKey = "mzkUrl";
   public static String ctUrlKey = "ctUrl";
   public static String mzoomKey = "mzoom";
   public static String photoDirKey = "photo.dir";
   public static String emailSignatureKey = "e-sig";
   public static String faxNumberKey = "faxnum";
   public static String twitterPrefsKey = "twitp";
   public static String moybKey = "moybp";
   public static String callForwardAclKey = "cfacl";
   public static String callForwardRegKey = "cf-reg";
   public static String callForwardFavsKey = "cffavs";
   public static String callForwardPromptKey = "cfprompt";
   public static String mainMenuKey = "mMenu1";
   public static String menuOrderKey = "mmOrd1";
   public static String myEmailKey = "myEml5";
   public static String myEmailAddressKey = "myEmAdd";
   public static String emailProtocolKey = "emProt";
   public static String emailEntryKey = "eeEml6";
   public static String emailOptionsKey = "eeEmOpt2";
   public static String transportKey = "pTransport";
   /**
    * Record IDs give each record its role: 1 settings, 2 contacts, 3 chat rooms. The write methods
    * choose between adding and overwriting from the current record count.
    */
   private RecordStore recordStore;
   /**
    * String keys to String values; putSetting only accepts Strings, which serializeSettings relies
    * on when it casts each value.
    */
   private Hashtable settings = new Hashtable();
   /**
    * saveContact keeps this in display-name order, while setContacts and loadRecords install a
    * list as given.
    */
   private Vector contacts = new Vector();
   /**
    * Re-sorted by name into a new Vector on each saveAll.
    */
   private Vector chatRooms = new Vector();
   /**
    * Every static accessor except getInstance dereferences this directly, so getInstance must run
    * first or they throw NullPointerException.
    */
   private static AppStore instance;
   /**
    * Set after a failed settings write; once true, saveAll does nothing for the rest of this
    * instance's life.
    */
   private boolean storeClosed;

   public static void putSetting(String key, String value) {
      instance.settings.put(key, value);
   }

   public static String getSetting(String key) {
      return (String)instance.settings.get(key);
   }

   public static void putIntSetting(String key, int value) {
      putSetting(key, value + "");
   }

   /**
    * Missing keys give 0. The parameter is reused to hold the stored text, so a non-numeric value
    * makes Integer.parseInt throw NumberFormatException; for example -3 stored through
    * putIntSetting as "-3" reads back as -3.
    */
   public static int getIntSetting(String key) {
      int value = 0;
      if ((key = getSetting(key)) != null) {
         value = Integer.parseInt(key);
      }

      return value;
   }

   public static void removeSetting(String key) {
      instance.settings.remove(key);
   }

   public static AppStore getInstance() {
      if (instance == null) {
         instance = new AppStore();
      }

      return instance;
   }

   /**
    * Returns the live Vector, not a copy. saveAll swaps in a newly sorted Vector, so a reference
    * held across a save no longer sees later changes.
    */
   public static Vector getChatRooms() {
      return instance.chatRooms;
   }

   public static void setContacts(Vector contacts) {
      instance.contacts = contacts;
   }

   /**
    * Keeps existing entries whose getId() is 0, then merges each incoming contact using
    * the previous list for display names.
    */
   public static void updateContacts(Vector updated) {
      // Only contacts with id 0 survive the refresh; every other old entry is dropped and returns
      // only if updated contains it.
      Vector kept = new Vector();
      int size = instance.contacts.size();

      Contact contact;
      for(int index = 0; index < size; ++index) {
         if ((contact = (Contact)instance.contacts.elementAt(index)).getId() == 0) {
            kept.addElement(contact);
         }
      }

      // The old list is set aside so matchContactId can still copy display names from it after
      // instance.contacts points at the kept entries.
      Vector previous = instance.contacts;
      instance.contacts = kept;
      size = updated.size();

      for(int index = 0; index < size; ++index) {
         contact = (Contact)updated.elementAt(index);
         matchContactId(contact, previous);
         // Because kept holds only id 0 entries, a positive-id merge happens only when updated
         // repeats an id; the later copy then overwrites the earlier one's nickname and mobile.
         saveContact(contact);
      }

   }

   /**
    * Entries with an equal non-zero getId() are treated as the same contact, and the
    * first match's display name is copied.
    */
   private static void matchContactId(Contact contact, Vector previous) {
      if (contact.getId() != 0) {
         int size = previous.size();

         for(int index = 0; index < size; ++index) {
            Contact old;
            if ((old = (Contact)previous.elementAt(index)).getId() == contact.getId()) {
               contact.setDisplayName(old.getDisplayName());
               break;
            }
         }
      }

   }

   /**
    * A positive getId() matching an existing entry updates its nickname and mobile in
    * place. Otherwise the contact is inserted in name order, so zero values never merge.
    */
   public static void saveContact(Contact contact) {
      if (contact.getId() > 0) {
         int size = instance.contacts.size();

         for(int index = 0; index < size; ++index) {
            Contact existing;
            if ((existing = (Contact)instance.contacts.elementAt(index)).getId() == contact.getId()) {
               existing.setNickname(contact.getNickname());
               existing.setMobile(contact.getMobile());
               return;
            }
         }
      }

      insertContactSorted(contact, instance.contacts);
   }

   /**
    * Builds a new Vector holding the same Contact objects in name order; the stored list keeps its
    * own order.
    */
   public static Vector getSortedContacts() {
      return sortContacts(instance.contacts);
   }

   /**
    * The order matters: each write adds its record only when the count shows the earlier ones
    * exist, so settings, contacts and rooms land on IDs 1, 2 and 3.
    */
   public static void saveAll() {
      if (!instance.storeClosed) {
         instance.saveSettings(instance.settings);
         instance.writeContactsRecord();
         sortChatRooms();
         instance.writeChatRoomsRecord();
      }
   }

   /**
    * Private, so getInstance is the only creator. A new or empty store leaves all three
    * collections empty, and any error while opening or loading is swallowed, keeping whatever had
    * already been read.
    */
   private AppStore() {
      try {
         this.recordStore = RecordStore.openRecordStore(storeName, true);
         if (this.recordStore.getNumRecords() <= 0) {
            return;
         }

         this.loadRecords();
      } catch (Throwable ignored) {
      }

   }

   private void resetStore() {
      try {
         // deleteRecordStore refuses a store this MIDlet still has open, so it is closed first;
         // recreating the store lets the next adds take IDs 1, 2 and 3 again.
         this.recordStore.closeRecordStore();
         RecordStore.deleteRecordStore(storeName);
         this.recordStore = RecordStore.openRecordStore(storeName, true);
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   private void saveSettings(Hashtable values) {
      try {
         this.writeSettingsRecord(values);
      } catch (Throwable e) {
         e.printStackTrace();
         // After a failed settings write the store is recreated empty and then closed, and
         // saveAll writes no more.
         this.resetStore();

         try {
            this.recordStore.closeRecordStore();
         } catch (Throwable ignored) {
         }
         this.storeClosed = true;
      }

   }

   private void writeSettingsRecord(Hashtable values) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreFullException, RecordStoreException {
      byte[] data = serializeSettings(values);
      // With no records the add creates ID 1; otherwise record 1 is taken to hold settings and is
      // overwritten.
      if (this.recordStore.getNumRecords() == 0) {
         this.recordStore.addRecord(data, 0, data.length);
      } else {
         this.recordStore.setRecord(1, data, 0, data.length);
      }
   }

   private void writeContactsRecord() {
      try {
         byte[] data = ContactCodec.encodeContacts(this.contacts);
         // Exactly one record means only settings exist, so the add becomes ID 2; with two or
         // three records, ID 2 is overwritten.
         if (this.recordStore.getNumRecords() == 1) {
            this.recordStore.addRecord(data, 0, data.length);
         } else {
            this.recordStore.setRecord(2, data, 0, data.length);
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   private void writeChatRoomsRecord() {
      try {
         byte[] data = ChatRoomSerializer.serializeRooms(this.chatRooms);
         // Exactly two records means rooms were never saved, so the add becomes ID 3; otherwise ID
         // 3 is overwritten. Exceptions are only printed.
         if (this.recordStore.getNumRecords() == 2) {
            this.recordStore.addRecord(data, 0, data.length);
         } else {
            this.recordStore.setRecord(3, data, 0, data.length);
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   /**
    * Layout is a two-byte count followed by writeUTF key/value pairs. For example {"uid" -> "42"}
    * gives 2 bytes of count, 5 for "uid" and 4 for "42", 11 bytes in all.
    */
   private static byte[] serializeSettings(Hashtable values) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);

      try {
         output.writeChar(values.size());
         Enumeration keys = values.keys();

         while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = (String)values.get(key);
            output.writeUTF(key);
            output.writeUTF(value);
         }

         output.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      return bytes.toByteArray();
   }

   private void loadRecords() {
      try {
         byte[] record = this.recordStore.getRecord(1);
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream input = new DataInputStream(bytes);
         // Reads the two-byte count written by serializeSettings, then that many key and value
         // pairs in the same order.
         char count = input.readChar();

         for(int index = 0; index < count; ++index) {
            this.settings.put(input.readUTF(), input.readUTF());
         }

         try {
            // Contacts load when at least two records exist, but rooms load only when there are
            // exactly three.
            if (this.recordStore.getNumRecords() >= 2) {
               this.contacts = ContactCodec.decodeContacts(this.recordStore.getRecord(2));
            }

            if (this.recordStore.getNumRecords() != 3) {
               return;
            }

            this.chatRooms = ChatRoomSerializer.deserializeRooms(this.recordStore.getRecord(3));
         } catch (Throwable e) {
            System.out.println("Error accessing database");
            this.resetStore();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * A missing account id always gives "unknown user". Otherwise the display name wins only when
    * longer than one character: account "a1" with display name "J" shows "a1".
    */
   public static String getDisplayName(Contact contact) {
      String name;
      if ((name = contact.getAccountId()) == null) {
         return "unknown user";
      }

      String displayName;
      if ((displayName = contact.getDisplayName()) != null && displayName.length() > 1) {
         name = displayName;
      }

      return name;
   }

   private static Vector sortContacts(Vector source) {
      Vector sorted = new Vector();
      int size = source.size();

      for(int index = 0; index < size; ++index) {
         insertContactSorted((Contact)source.elementAt(index), sorted);
      }

      return sorted;
   }

   /**
    * Linear insertion before the first entry whose lowercased name compares greater, so equal
    * names go after existing ones. For example, inserting "Bob" into "ann", "carl" lands at index
    * 1.
    */
   private static void insertContactSorted(Contact contact, Vector sorted) {
      String name = getDisplayName(contact).toLowerCase();
      int size = sorted.size();

      for(int index = 0; index < size; ++index) {
         Contact other = (Contact)sorted.elementAt(index);
         String otherName = getDisplayName(other).toLowerCase();
         if (otherName.compareTo(name) > 0) {
            sorted.insertElementAt(contact, index);
            return;
         }
      }

      sorted.addElement(contact);
   }

   private static void sortChatRooms() {
      Vector sorted = new Vector();
      int size = instance.chatRooms.size();

      for(int index = 0; index < size; ++index) {
         insertRoomSorted((ChatRoom)instance.chatRooms.elementAt(index), sorted);
      }

      instance.chatRooms = sorted;
   }

   /**
    * Same insertion rule as contacts, keyed on the lowercased room name.
    */
   private static void insertRoomSorted(ChatRoom room, Vector sorted) {
      int size = sorted.size();

      for(int index = 0; index < size; ++index) {
         ChatRoom other = (ChatRoom)sorted.elementAt(index);
         String otherName = other.getName().toLowerCase();
         if (otherName.compareTo(room.getName().toLowerCase()) > 0) {
            sorted.insertElementAt(room, index);
            return;
         }
      }

      sorted.addElement(room);
   }

   /**
    * Duplicates are found by exact, case-sensitive name, so "Room" and "room" can both be added. A
    * duplicate returns false without saving; a new room is appended and saveAll sorts and persists
    * it.
    */
   public static boolean addChatRoom(ChatRoom room) {
      int size = instance.chatRooms.size();

      for(int index = 0; index < size; ++index) {
         ChatRoom existing;
         if ((existing = (ChatRoom)instance.chatRooms.elementAt(index)).getName().equals(room.getName())) {
            return false;
         }
      }

      instance.chatRooms.addElement(room);
      saveAll();
      return true;
   }

   /**
    * Removes only the first room with an equal name and saves even when nothing matched.
    */
   public static void removeChatRoom(ChatRoom room) {
      int size = instance.chatRooms.size();

      for(int index = 0; index < size; ++index) {
         ChatRoom existing;
         if ((existing = (ChatRoom)instance.chatRooms.elementAt(index)).getName().equals(room.getName())) {
            instance.chatRooms.removeElementAt(index);
            break;
         }
      }

      saveAll();
   }
}
