/*
 * Part of the stand-in gateway (see Gateway): one registered user and the state the gateway keeps
 * for them.
 */
package gateway;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.jalratro.service.Contact;
import com.jalratro.service.IMMessage;
import com.jalratro.service.Message;
import com.jalratro.service.UserDetails;

public final class User {
    /** A session that has not polled for this long counts as offline. */
    static final long POLL_TIMEOUT = 30000;

    public final int uid;
    public final String name;
    public String password;
    /** The activation PIN, "sent" by SMS at registration. */
    public String pin;
    public boolean activated;
    public String first = "";
    public String surname = "";
    public String personalEmail = "";
    public String msisdn = "";
    /** Dialling code put before local numbers. */
    public String countryCode = "27";
    public boolean shareDetails;
    public int acceptNudges;

    /** The server-side contact list: user ids. */
    public final Set<Integer> contacts = new LinkedHashSet<>();
    public final List<Message> inbox = new ArrayList<>();
    /** Changes whenever the inbox changes; never 0, so the first poll fetches the inbox. */
    public byte inboxVersion = 1;
    /** The Inbox version the last poll told the phone. */
    byte inboxTold;
    /** Voice messages already heard (op 9 state 1). */
    public final Set<Integer> heard = new HashSet<>();
    /** Instant messages waiting for the next poll. */
    public final List<IMMessage> pending = new ArrayList<>();

    public boolean loggedOn;
    public long lastPoll;
    /** The online contacts last sent with a poll; null until the session's first poll. */
    List<Integer> rosterSent;
    /** Bytes reported at log-off, and bytes of files sent, for data usage. */
    public long dataBytes;
    public long fileBytes;

    User(int uid, String name, String password) {
        this.uid = uid;
        this.name = name;
        this.password = password;
    }

    public boolean online() {
        return loggedOn && System.currentTimeMillis() - lastPoll < POLL_TIMEOUT;
    }

    /** The chat address others see: the name with '_' for spaces, in the jalratro domain. */
    public String address() {
        return name.replace(' ', '_') + "@jalratro.example";
    }

    /**
     * The service mailbox, then the personal address after ';' when there is one. A personal address
     * at the company mail domain (system property gateway.workDomain) comes first: a work account.
     */
    public String email() {
        String mail = name.replace(' ', '_') + "@chatline-mail.example";
        if (personalEmail.toLowerCase().endsWith("@" + System.getProperty("gateway.workDomain", "").toLowerCase())) {
            return personalEmail + ";" + mail;
        }
        return personalEmail.length() == 0 ? mail : mail + ";" + personalEmail;
    }

    public String fullName() {
        return (first + " " + surname).trim();
    }

    /** This user as a contact of another: the e-mail and phone only when shared. */
    public Contact contact() {
        Contact c = new Contact();
        c.setAccountId(name);
        c.setId(uid);
        c.setNickname(shareDetails ? email() : name.replace(' ', '_') + "@chatline-mail.example");
        c.setMobile(shareDetails ? msisdn : "");
        c.setDisplayName(fullName().length() > 0 ? fullName() : name);
        c.setAddresses(new String[] {address()});
        return c;
    }

    /** This user in another's online list: the chat address as the account id. */
    public Contact rosterContact() {
        Contact c = contact();
        c.setAccountId(address());
        return c;
    }

    public UserDetails details() {
        UserDetails d = new UserDetails();
        d.userId = uid;
        d.userName = name;
        d.fullName = fullName();
        d.email = email();
        d.msisdn = msisdn;
        d.countryCode = countryCode;
        d.shareDetails = shareDetails;
        return d;
    }

    /** Puts a message into the Inbox; the next poll tells the phone. */
    public void deliver(Message m) {
        inbox.add(m);
        inboxChanged();
    }

    public void inboxChanged() {
        inboxVersion = (byte) (inboxVersion % 127 + 1);
    }
}
