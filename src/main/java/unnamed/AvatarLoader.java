package unnamed;

import com.jalratro.service.Contact;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Starts its own thread on construction and sets list images in contact order. List index i has to
 * correspond to contacts index i.
 */
final public class AvatarLoader implements Runnable {

    private Vector contacts;
    private List list;
    private volatile boolean cancelled;

    /**
     * Cache shared by all loaders and keyed by account id. This class only adds to it.
     */
    static private Hashtable avatarCache = new Hashtable();

    public AvatarLoader(Vector contacts, List list) {
        this.contacts = contacts;
        this.list = list;
        new Thread(this).start();
    }

    public final void cancel() {
        cancelled = true;
    }

    static public byte[] getCachedAvatar(String address) {
        return (byte[])avatarCache.get(address);
    }

    public final void run() {
        // A cancel takes effect between contacts, not during a download.
        for (int i = 0; !cancelled && i < contacts.size(); i++) {
            try {
                Contact contact = (Contact)contacts.elementAt(i);
                byte[] imageData = (byte[])avatarCache.get(contact.getAccountId());
                if (imageData == null) {
                    String[] addresses = contact.getAddresses();
                    imageData = AppUtil.downloadFile(addresses[1]);
                    // A null download makes Hashtable.put throw. The catch logs it, and that
                    // contact is downloaded again on the next load.
                    avatarCache.put(contact.getAccountId(), imageData);
                }
                if (imageData != null) {
                    Image image = Image.createImage(imageData, 0, imageData.length);
                    // Update the list entry
                    list.set(i, list.getString(i), image);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
