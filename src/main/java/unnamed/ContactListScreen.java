/*
 * Manages the contact list screen of a MIDP app. It turns the sorted contacts from AppStore into
 * an implicit List, builds the add, edit, invite and delete screens when they are needed, and
 * sends every command from them through commandAction into handleCommand. Shared fields carry
 * state between these screens: contacts lines up with the list rows by index, selectedIndex and
 * selectedContact hold the row picked before an edit or delete, the text fields belong to
 * whichever form was built last, and deleteMode tells the Yes answer which delete is pending.
 * Saving either changes a Contact in place and calls AppStore.saveAll, stores a new one through
 * storeContact, or starts a numbered task through AppUtil.startTask. Static helpers build pick
 * lists and look up names without needing an instance.
 */
package unnamed;

import com.jalratro.midp.Jalratro;
import com.jalratro.service.Contact;
import com.jalratro.service.UserDetails;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Contact list screen for the MIDP display. It builds the contact List and the add, edit and
 * delete screens, and handles all of their commands. The constructor stores itself in a static
 * field, so getInstance returns the most recently built screen. A positive id marks a
 * Jalratro contact, as the delete choices and edit form treat it.
 */
public final class ContactListScreen implements CommandListener, TabScreen {

    private static ContactListScreen instance;
    /**
     * Null until buildList first runs. Changes build a new List rather than editing this one. Row
     * i always shows contacts element i, so an index from getSelectedIndex is used directly on
     * contacts.
     */
    public List contactList;
    /**
     * Reloaded from AppStore by the constructor, buildList and refreshWithInvite. After a multiple
     * delete it is replaced by the contacts that were kept.
     */
    private Vector contacts;
    /**
     * These fields are reassigned each time showAddForm, showEditForm or showInviteForm builds a
     * form, and the save branches read whichever set was built last. messageField stays null until
     * the invite form has been shown, so getMessage throws a NullPointerException before then.
     */
    private TextField nameField, mobileField, emailField, displayNameField, messageField;
    /**
     * Set from the row at selectedIndex when the user starts a call, an edit or a single delete.
     */
    public Contact selectedContact;
    /**
     * Row index remembered when an edit or delete starts. saveEditCommand uses it later to replace
     * that row, and yesDeleteCommand uses it to remove the contact.
     */
    private int selectedIndex;
    /**
     * Index 0 is "Jalratro ID" and index 1 is "Other". It stays null until showAddForm runs for
     * the first time.
     */
    private ChoiceGroup contactTypeGroup;
    /**
     * Holds the add or edit form. Back, Cancel and New set it to null, and showAddForm builds a
     * new add form only when it is null, so every New starts from an empty form.
     */
    private Form form;
    /**
     * When this is non-null, Edit and row selection are passed on to it instead of opening the
     * edit form.
     */
    private CommandListener parentListener;

    /**
     * handleCommand matches commands by identity, not by label. The priority numbers order the
     * entries inside each command type's menu.
     */
    private Command backCommand = new Command("Back", Command.BACK, 0);
    private Command inviteCommand = new Command("Invite a friend", Command.ITEM, 1);
    private Command editCommand = new Command("Edit", Command.ITEM, 2);
    private Command callCommand = new Command("Call", Command.ITEM, 3);
    private Command newCommand = new Command("New", Command.ITEM, 4);
    private Command searchCommand = new Command("Search", Command.ITEM, 5);
    private Command deleteCommand = new Command("Delete", Command.ITEM, 6);
    private Command deleteMultipleCommand = new Command("Delete multiple", Command.ITEM, 7);
    private Command okCommand = new Command("OK", Command.ITEM, 1);
    private Command importCommand = new Command("Import phone book", Command.ITEM, 7);
    private Command backupCommand = new Command("Back up", Command.ITEM, 8);
    private Command restoreCommand = new Command("Restore", Command.ITEM, 9);

    /**
     * There are three distinct Save commands because each one routes differently: saveNewCommand
     * stores or invites, saveChoiceCommand first reads the contact type, and saveEditCommand
     * writes back an edit.
     */
    private Command saveNewCommand = new Command("Save", Command.ITEM, 1);
    private Command saveChoiceCommand = new Command("Save", Command.ITEM, 1);
    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
    private Command saveEditCommand = new Command("Save", Command.SCREEN, 1);
    private Command yesDeleteCommand = new Command("Yes", Command.OK, 0);
    private Command noDeleteCommand = new Command("No", Command.CANCEL, 1);
    /**
     * 0 means delete the single contact at selectedIndex. 1 means delete by the types checked in
     * deleteChoiceGroup. It is set before the confirmation alert is shown and read when Yes
     * arrives.
     */
    private int deleteMode;
    /**
     * Filled by a multiple delete with the contacts taken out of the list.
     */
    public Vector selectedContacts;
    /**
     * Rebuilt each time showDeleteChoice runs, so its boxes always start unchecked.
     */
    private ChoiceGroup deleteChoiceGroup;
    /**
     * Commands of the no-contacts alert. Yes opens the contact search form and No returns to the
     * list.
     */
    private Command yesSearchCommand = new Command("Yes", Command.SCREEN, 0);
    private Command noSearchCommand = new Command("No", Command.SCREEN, 1);
    /**
     * Read only by show. refreshWithInvite shows the no-contacts alert for an empty list whatever
     * this flag holds.
     */
    private boolean showNoContactsHint;

    public final Image getImage() {
        return Icons.iconContacts;
    }

    public final String getTitle() {
        return "Contacts";
    }

    /**
     * Takes no action. This screen keeps no reference to the service.
     */
    public final void setService(RemoteChatClient service) {
    }

    /**
     * Show the contact list screen, but if no contacts exist then ask whether
     * to search for one.
     */
    public final void show(Displayable target) {
        // The list is built on the first show and reused after that, so stored changes appear only
        // after reload or refresh rebuilds it.
        if (contactList == null) {
            buildList();
        }

        Jalratro.setScreen(contactList);

        // The list is made current first, and on an empty list the search prompt is shown over it.
        if (contactList.size() == 0 && showNoContactsHint) {
            showNoContactsAlert();
        }
    }

    public ContactListScreen() {
        instance = this;
        // This early load matters for code that reads contacts before any list exists, such as
        // addContact. buildList loads the contacts again.
        contacts = AppStore.getSortedContacts();
        showNoContactsHint = true;
    }

    public static ContactListScreen getInstance() {
        return instance;
    }

    /**
     * Builds a new List from AppStore but never calls setScreen. A List already on screen stays
     * there until showList or refresh puts up the new one.
     */
    public final void reload() {
        buildList();
    }

    public final void showList() {
        Jalratro.setScreen(contactList);
    }

    /**
     * refresh(false) only shows the existing list. refresh(true) rebuilds it from AppStore first.
     */
    public final void refresh(boolean forceRebuild) {
        refreshWithInvite(forceRebuild, null);
    }

    /**
     * Refresh the list of contacts, optionally with a message indicating an
     * invitation was sent to the given user (returning to the contact list
     * automatically).
     */
    public final void refreshWithInvite(boolean forceRebuild, String invitedUser) {
        try {
            if (forceRebuild || contactList == null) {
                contacts = AppStore.getSortedContacts();
                buildList();
            }

            // An empty list shows the search prompt instead of the list, and any invitedUser
            // message is skipped.
            if (contactList.size() == 0) {
                showNoContactsAlert();
                return;
            }

            Jalratro.setScreen(contactList);

            if (invitedUser == null) {
                return;
            }
            String message = "A message has been sent to \""
                    + invitedUser + "\" inviting the user to add you to their contacts list";

            Jalratro.showMessage(message, contactList);
        } catch (Throwable t) {
            // Any exception or error, including one from buildList, is reported in an alert
            // instead of leaving this method.
            Jalratro.showTitledAlert("Oops!", t + "", contactList);
        }
    }

    /**
     * The alert has no timeout, so it stays until Yes or No is chosen. Both answers come back to
     * this class through handleCommand.
     */
    private void showNoContactsAlert() {
        Alert notice = new Alert("No Contacts");
        notice.setString("Do you want to search for a contact now");
        notice.setType(AlertType.CONFIRMATION);
        notice.setTimeout(Alert.FOREVER);
        notice.addCommand(yesSearchCommand);
        notice.addCommand(noSearchCommand);
        notice.setCommandListener(this);
        Jalratro.showAlert(notice, contactList);
    }

    /**
     * Reloads contacts and makes a new List in which row i shows contact i's AppStore display name
     * and an icon chosen by its id. The commands depend on state read at build time: invite and
     * search appear only when online and outside conference mode, import only with PIM support,
     * and call, delete and backup only when there is at least one contact.
     */
    private void buildList() {
        contacts = AppStore.getSortedContacts();
        int size = contacts.size();


        String[] labels = new String[size];
        Image[] images = new Image[size];
        for (int i = 0; i < size; i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            labels[i] = AppStore.getDisplayName(contact);
            if (contact.getId() > 0) {
                images[i] = Icons.iconJalratro;
            } else {
                images[i] = Icons.iconContacts;
            }
        }

        contactList = new List(Jalratro.appTitle + " - contacts", List.IMPLICIT, labels, images);
        
        contactList.addCommand(backCommand);


        // invite a friend
        if (!Jalratro.offlineMode && !Jalratro.conferenceMode) {
            contactList.addCommand(inviteCommand);
        }


        if (size > 0) {
            contactList.addCommand(editCommand);
            // Edit becomes the select command, so choosing a row acts like the Edit menu entry.
            contactList.setSelectCommand(editCommand);
        }
        contactList.addCommand(newCommand);
        if (!Jalratro.offlineMode && !Jalratro.conferenceMode) {
            contactList.addCommand(searchCommand);
        }
        if (Jalratro.pimSupported) {
            contactList.addCommand(importCommand);
        }

        if (size > 0) {
            contactList.addCommand(callCommand);
            contactList.addCommand(deleteCommand);
            contactList.addCommand(deleteMultipleCommand);
            contactList.addCommand(backupCommand);
            // The first row is preselected so that call, edit and delete have a row to act on
            // right after a build.
            contactList.setSelectedIndex(0, true);
        }

        contactList.addCommand(restoreCommand);

        contactList.addCommand(HelpScreen.helpCommand);
        contactList.setCommandListener(this);
    }

    /**
     * Wraps handleCommand so that any failure appears as an alert over the list instead of leaving
     * this method. The stack trace is printed first.
     */
    public final void commandAction(Command c, Displayable d) {
        try {
            handleCommand(c, d);
        } catch (Throwable t) {
            t.printStackTrace();
            Jalratro.showTitledAlert("Oops!", "ContactFactory: " + t, contactList);
        }
    }

    /**
     * Branches run in order, and the order matters. The parentListener test for Edit comes before
     * the plain Edit branch, and import only matches when PIM is supported. d is the screen that
     * sent the command, and several messages return to it.
     */
    private void handleCommand(Command c, Displayable d) {
        if (c == HelpScreen.helpCommand) {
            HelpScreen.show(9, contactList);
        } else if (c == callCommand) {
            selectedIndex = contactList.getSelectedIndex();
            if (selectedIndex != -1) {
                selectedContact = (Contact) contacts.elementAt(selectedIndex);
                String login = selectedContact.getMobile();
                // A number is dialled only if it is longer than six characters. For example,
                // "4412345" dials "tel:+4412345", while "123456" shows a message instead. The plus
                // sign is added here because storeContact strips it when a contact is stored.
                if (login != null && login.length() > 6) {
                    String cmd = "tel:+" + login;
                    try {
                        boolean ok = Jalratro.getMidlet().platformRequest(cmd);
                        if (ok) {
                            // In MIDP, platformRequest returns true when the MIDlet must exit
                            // before the request can be handled, so the app exits only in that
                            // case.
                            Jalratro.exitApp();
                        }
                    } catch (Throwable e) {
                        Jalratro.showMessage(e.getMessage() + "", contactList);
                    }
                } else {
                    String message = "Contact number withheld by user";
                    // A contact with a positive id is reported as having withheld its
                    // number. Any other contact is reported as having no number.
                    if (selectedContact.getId() < 1) {
                        message = "Sorry, the selected contact has no phone number";
                    }
                    Jalratro.showMessage(message, contactList);
                }
            }
        } else if (c == noSearchCommand) {
            Jalratro.setScreen(contactList);
        } else if (c == backCommand) {
            // Clearing the form here means the next New builds an empty add form.
            form = null;
            MainMenu.getInstance().show();
        } else if (c == cancelCommand) {
            form = null;
            Jalratro.setScreen(contactList);
        } else if (c == editCommand && parentListener != null) {
            parentListener.commandAction(editCommand, d);
        } else if (Jalratro.pimSupported && c == importCommand) {
            Jalratro.showMessage("Contacts import disabled", contactList);
        } else if (c == editCommand) {
            selectedIndex = contactList.getSelectedIndex();
            if (selectedIndex != -1) {
                selectedContact = (Contact) contacts.elementAt(selectedIndex);
                showEditForm(selectedContact);
            }
        } else if (c == newCommand) {
            // Clears the form so showAddForm cannot reuse an edit form or an add form that was
            // half filled in.
            form = null;
            showAddForm();
        } else if (c == saveChoiceCommand) {
            // Index 0 is "Jalratro ID" and opens the invite form, whose Save is saveNewCommand. That
            // command comes back through the branch below with index 0 still selected.
            if (contactTypeGroup.getSelectedIndex() == 0) {
                showInviteForm();
            } else {
                // same as within form save command
                commandAction(saveNewCommand, d);
            }
        } else if (c == saveNewCommand) {
            // This branch is reached from the add form (Other) or from the invite form (Jalratro
            // ID). The name must not be empty and must not equal any existing account id, compared
            // exactly and case-sensitively.
            String user = nameField.getString();
            if (user.length() == 0) {
                Jalratro.showMessage("Contact name missing", form);
                return;
            }
            int size = contacts.size();
            for (int i = 0; i < size; i++) {
                Contact contact = (Contact) contacts.elementAt(i);
                if (contact.getAccountId().equals(user)) {
                    Jalratro.showMessage("A contact with the same name already exists", d);
                    return;
                }
            }
            // The list is rebuilt here, but the field references from the add form are kept, so
            // the values typed in are still read below.
            reload();
            String email = emailField.getString();
            String phone = mobileField.getString();

            // For a Jalratro ID, adding your own user name is refused with an error sound.
            // Otherwise task 4 is started with the name as its only argument, and nothing is
            // stored in this branch.
            if (contactTypeGroup.getSelectedIndex() == 0) {
                if (user.equals(AppStore.getSetting(AppStore.userNameKey))) {
                    Jalratro.playAlertSound(AlertType.ERROR);
                    return;
                }
                Object[] args = { user };
                AppUtil.startTask(4, contactList, args);
            } else {
                // A contact of type Other needs a phone of at least seven characters or an email
                // that contains '@'. For example, phone "12345" with email "bob" is refused, while
                // an empty phone with email "a@b" is accepted.
                if (phone.length() < 7 && email.indexOf("@") == -1) {
                    Jalratro.showMessage("Please enter an email address or phone number", d);
                    return;
                }
                // Id 0 marks the contact as not a Jalratro contact. refresh(true) then reloads
                // from AppStore so that the new row appears.
                storeContact(email, user, phone, 0);
                refresh(true);
            }
        } else if (c == saveEditCommand) {
            // Runs only from the edit form, where selectedContact and selectedIndex were set when
            // Edit was chosen.
            String displayName = displayNameField.getString();
            // A non-empty display name must not equal any other listed contact's account id or
            // display name. An empty one skips the check.
            if (displayName.length() > 0) {
                int size = contacts.size();
                for (int i = 0; i < size; i++) {
                    Contact contact = (Contact) contacts.elementAt(i);
                    if (contact != selectedContact && (displayName.equals(contact.getAccountId()) || displayName.equals(contact.getDisplayName()))) {
                        Jalratro.showMessage("Sorry, the chosen Display Name conflicts with another user", d);
                        return;
                    }
                }
            }
            // The email is stored in the nickname and the phone in the mobile. A Jalratro contact's
            // form has no email field, so its nickname (both addresses) is kept.
            selectedContact.setAccountId(nameField.getString());
            if (selectedContact.getId() < 1) {
                selectedContact.setNickname(emailField.getString());
            }
            selectedContact.setMobile(mobileField.getString());
            selectedContact.setDisplayName(displayName);
            // The row label is the display name when one is set, otherwise the account id.
            String text = selectedContact.getAccountId();
            if (displayName != null && displayName.length() > 0) {
                text = displayName;
            }
            // This changes the current List, but the reload right after replaces contactList with
            // a new List from buildList, and that new List is the one shown.
            contactList.set(selectedIndex, text, selectedContact.getId() > 0 ? Icons.iconPersonContact : Icons.iconContacts);
            reload();
            Jalratro.setScreen(contactList);
            AppStore.saveAll();
        } else if (c == deleteCommand) {
            // Single-delete mode. The row index is remembered now and used when Yes arrives.
            deleteMode = 0;
            int selected = contactList.getSelectedIndex();
            if (selected == -1) {
                return;
            }
            selectedIndex = contactList.getSelectedIndex();
            showDeleteConfirm("Are you sure you want to delete the selected contact");
        } else if (c == inviteCommand) {
            MainMenu.getInstance().showInvite(contactList);
        } else if (c == deleteMultipleCommand) {
            showDeleteChoice();
        } else if (c == okCommand) {
            // No box has to be checked here. If nothing is selected, the Yes branch finds no
            // matches and just shows the list.
            deleteMode = 1;
            showDeleteConfirm("Are you sure you want to delete the selected contacts");
        } else if (c == yesDeleteCommand) {
            // contacts is reloaded from AppStore before removing, so selectedIndex is applied to
            // the freshly sorted vector.
            reload();
            if (deleteMode == 0) {
                selectedContact = (Contact) contacts.elementAt(selectedIndex);
                // The vector without this contact is written back through AppStore.setContacts,
                // and a new list is built before the screen switch.
                contacts.removeElementAt(selectedIndex);
                AppStore.setContacts(contacts);
                buildList();
                Jalratro.setScreen(contactList);
                // Server task 22 is started only for Jalratro contacts.
                if (selectedContact.getId() > 0) {
                    AppUtil.startTask(22, contactList, null);
                }
                // After saving, refresh(true) rebuilds the list again. If the last contact was
                // removed, it shows the search prompt.
                AppStore.saveAll();
                reload();
                refresh(true);
            } else {
                // Flags follow showDeleteChoice: [0] All, [1] Jalratro (positive count), [2] Other
                // (count below 1). A contact matching any checked box is deleted.
                boolean[] selected = new boolean[deleteChoiceGroup.size()];
                deleteChoiceGroup.getSelectedFlags(selected);
                selectedContacts = new Vector();
                Vector unselectedContacts = new Vector();
                int size = contacts.size();
                // Example: with only Jalratro checked and contacts of ids 5, 0 and 12, the
                // contacts with ids 5 and 12 go to selectedContacts and the contact with id 0 is
                // kept.
                for (int i = 0; i < size; i++) {
                    Contact contact = (Contact) contacts.elementAt(i);
                    if (selected[0]) {
                        selectedContacts.addElement(contact);
                    } else if (selected[1] && contact.getId() > 0) {
                        selectedContacts.addElement(contact);
                    } else if (selected[2] && contact.getId() < 1) {
                        selectedContacts.addElement(contact);
                    } else {
                        unselectedContacts.addElement(contact);
                    }
                }
                // When nothing matched, nothing is stored and the unchanged list is shown again.
                if (selectedContacts.size() == 0) {
                    showList();
                } else {
                    // Only the kept contacts are written back, then task 35 is started. The list
                    // is not rebuilt in this branch.
                    contacts = unselectedContacts;
                    AppStore.setContacts(contacts);
                    AppUtil.startTask(35, contactList, null);
                }
            }
        } else if (c == noDeleteCommand) {
            Jalratro.setScreen(contactList);
        } else if (c == backupCommand) {
            // Backup starts task 5 and restore starts task 6. For restore, reload runs as soon as
            // startTask returns.
            AppUtil.startTask(5, contactList, null);
        } else if (c == restoreCommand) {
            AppUtil.startTask(6, contactList, null);
            reload();
        } else if (c == searchCommand || c == yesSearchCommand) {
            // Both the Search command and Yes in the no-contacts alert open the search form, with
            // the contact list as the screen to return to.
            ContactSearchScreen.getInstance().showSearchForm(contactList);
        }
    }

    /**
     * Shared by single and multiple delete. What Yes does depends on the deleteMode the caller set
     * before calling this.
     */
    private void showDeleteConfirm(String message) {
        Alert notice = new Alert("Delete");
        notice.setString(message);
        notice.setType(AlertType.CONFIRMATION);
        notice.setTimeout(Alert.FOREVER);
        notice.addCommand(yesDeleteCommand);
        notice.addCommand(noDeleteCommand);
        notice.setCommandListener(this);
        Jalratro.showAlert(notice, contactList);
    }

    /**
     * Builds a new edit form each time. A Jalratro contact gets read-only items for its ID, phone
     * and emails, with only Display Name editable. Any other contact gets editable name, phone and
     * email fields.
     */
    private void showEditForm(Contact contact) {
        form = new Form(Jalratro.appTitle + " - Edit");
        String nickname = null;
        nameField = new TextField("Contact", contact.getAccountId(), 40, TextField.ANY);
        boolean user = false;
        // A Jalratro contact's ID is shown read-only. Other contacts get an editable name field.
        if (contact.getId() < 1) {
            form.append(nameField);
        } else {
            user = true;
            StringItem userItem = new StringItem("Jalratro ID", contact.getAccountId());
            userItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            form.append(userItem);
        }
        // A null display name is shown as an empty field.
        String display = contact.getDisplayName();
        if (display == null) {
            display = "";
        }
        String email = "";
        nickname = contact.getNickname();
        if (nickname != null) {
            int pos = nickname.indexOf(";");
            if (pos != -1 && pos + 1 < nickname.length()) {
                email = nickname.substring(pos + 1);
                nickname = nickname.substring(0, pos);
            } else if (nickname.indexOf("@jalratro") == -1) {
                email = nickname;
            }
        }
        displayNameField = new TextField("Display Name", display, 40, TextField.ANY);
        form.append(displayNameField);

        String mobile = contact.getMobile();
        // Both text fields are built even for Jalratro contacts, because saveEditCommand reads
        // mobileField for every contact. A null mobile gives an empty field, so it is saved back
        // as "".
        mobileField = new TextField("Phone", mobile, 25, TextField.ANY);
        emailField = new TextField("Email Address", email, 50, TextField.ANY);
        if (user) {
            mobile = contact.getMobile();
            if (mobile == null || mobile.length() == 0) {
                mobile = "Private";
            }
            // A missing nickname, an empty one or the literal text "null" is all shown as
            // "Private".
            if (nickname == null || nickname.length() == 0 || nickname.equals("null")) {
                nickname = "Private";
            }
            StringItem mobileItem = new StringItem("Phone", mobile);
            mobileItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            form.append(mobileItem);

            StringItem emailItem = new StringItem("Jalratro Email", nickname);
            emailItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            form.append(emailItem);

            // The personal email is shown only when the parsing above produced one.
            if (email.length() > 0) {
                emailItem = new StringItem("Personal Email", email);
                emailItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                form.append(emailItem);
            }
        } else {
            form.append(mobileField);
            form.append(emailField);
        }
        form.addCommand(cancelCommand);
        form.addCommand(saveEditCommand);
        form.setCommandListener(this);
        Jalratro.setScreen(form);
    }

    /**
     * Opened from the Jalratro ID choice. Its Save is saveNewCommand, which reads nameField from
     * the add form that was built earlier. getMessage exposes the message typed here.
     */
    private void showInviteForm() {
        Form inviteForm = new Form(Jalratro.appTitle);
        messageField = new TextField("Message to contact", "", 240, TextField.ANY);
        StringItem help = new StringItem("Help", "Type your own message or leave blank");
        help.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
        inviteForm.append(messageField);
        inviteForm.append(help);
        inviteForm.addCommand(cancelCommand);
        inviteForm.addCommand(saveNewCommand);
        inviteForm.setCommandListener(this);
        Jalratro.setScreen(inviteForm);
    }

    /**
     * Reuses form when it is not null. handleCommand clears it before each New, so a fresh form is
     * built then.
     */
    private void showAddForm() {
        if (form == null) {
            nameField = new TextField("Name", "", 40, TextField.ANY);
            emailField = new TextField("Email", "", 50, TextField.EMAILADDR);
            mobileField = new TextField("Mobile (optional)", "", 25, TextField.PHONENUMBER);
            String[] types = {"Jalratro ID", "Other"};
            contactTypeGroup = new ChoiceGroup("Contact type", ChoiceGroup.EXCLUSIVE, types, null);
            form = new Form(Jalratro.appTitle + " - Add");
            // In offline or conference mode the type chooser is hidden and Other is preselected,
            // so Save goes straight to the saveNewCommand path.
            if (!Jalratro.offlineMode && !Jalratro.conferenceMode) {
                form.append(contactTypeGroup);
            } else {
                contactTypeGroup.setSelectedIndex(1, true);
            }
            form.append(nameField);
            form.append(mobileField);
            form.append(emailField);
            form.addCommand(cancelCommand);
            form.addCommand(saveChoiceCommand);
            form.setCommandListener(this);
        }
        Jalratro.setScreen(form);
    }

    /**
     * Skips any contact whose account id is already listed. Existing contacts with a null account
     * id never match. Otherwise the contact is stored with its own id, and its nickname is used as
     * the email. The list is rebuilt but not shown.
     */
    public final void addContact(Contact newContact) {
        int size = contacts.size();
        for (int i = 0; i < size; i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (contact.getAccountId() != null && contact.getAccountId().equals(newContact.getAccountId())) {
                return;
            }
        }
        String email = newContact.getNickname();
        String phone = newContact.getMobile();
        storeContact(email, newContact.getAccountId(), phone, newContact.getId());
        buildList();
        reload();
    }

    public final String getName() {
        return nameField.getString();
    }

    public final String getMessage() {
        return messageField.getString();
    }

    /**
     * status becomes the stored contact's id. The phone is normalised, then the contact is dropped
     * if its email or positive id is already known; otherwise it is saved through
     * AppStore.saveContact. Examples: "+4412345" becomes "4412345", "004412345" becomes "4412345",
     * and "0123456" becomes the country code followed by "123456".
     */
    private void storeContact(String email, String user, String phone, int status) {
        if (phone != null) {
            // normalize away stuff like '+' or '00'
            if (phone.startsWith("+")) {
                phone = phone.substring(1);
            }
            if (phone.startsWith("00")) {
                phone = phone.substring(2);
            }
            // The length test leaves short numbers alone. For example, "01234" (five characters)
            // is kept as it is.
            if (phone.startsWith("0") && phone.length() > 5) {
                UserDetails details = AppUtil.getUserDetails();
                phone = details.getCountryCode() + phone.substring(1);
            }
        }
        // check if this email is a different record to existing record
        int size = contacts.size();
        String lcEmail;
        if (email != null && (lcEmail = email.toLowerCase()).length() > 0) {
            for (int i = 0; i < size; i++) {
                Contact contact = (Contact) contacts.elementAt(i);
                String emailAddress = contact.getNickname();
                if (emailAddress == null) {
                    continue;
                }
                if (emailAddress.toLowerCase().equals(lcEmail)) {
                    contact.setId(status);
                    return;
                }
                String oldEmail = extractEmail(emailAddress);
                String newEmail = extractEmail(lcEmail);
                if (oldEmail.equals(newEmail)) {
                    // they are the same, nothing changed
                    return;
                }
            }
        }
        // A positive id that is already present is not stored a second time. Id 0 never matches
        // this test, so two Other contacts with different emails are both stored.
        for (int i = 0; i < size; i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (status > 0 && contact.getId() == status) {
                return;
            }
        }
        Contact contact = createContact(status, email, user, phone);
        // The list is not rebuilt here. The callers rebuild it afterwards.
        AppStore.saveContact(contact);
    }

    private static Contact createContact(int status, String email, String user, String phone) {
        Contact contact = new Contact();
        contact.setId(status);
        if (user != null) {
            contact.setAccountId(user);
        } else {
            int pos = email.indexOf("@");
            if (pos != -1) {
                contact.setAccountId(email.substring(0, pos));
            } else {
                contact.setAccountId(email);
            }
        }
        if (phone == null) {
            phone = "";
        }
        if (email == null) {
            email = "";
        }
        contact.setMobile(phone);
        contact.setNickname(email);
        return contact;
    }

    /**
     * Extract an email address from a user string containing a name and email
     * address. If there is no space, the lowercased text is returned.
     */
    private String extractEmail(String lower) {
        final String other = "+@_.-0123456789";
        final String validChars = other + "abcdefghijklmnopqrstuvwxyz";
        lower = lower.toLowerCase();
        try {
            int lastSpace = lower.lastIndexOf(' ');
            // Text with no space is returned whole, already lowercased.
            if (lastSpace == -1) {
                return lower;
            }
            char[] array = lower.toCharArray();
            // the address may run to the end of the text
            int startEmail = -1, endEmail = array.length;
            for (int i = lastSpace + 1; i < array.length; i++) {
                char c = array[i];
                boolean ok = validChars.indexOf(c) != -1;
                if (ok) {
                    if (startEmail == -1) {
                        startEmail = i;
                    }
                } else {
                    if (startEmail != -1) {
                        endEmail = i;
                        break;
                    }
                }
            }
            // If no allowed character follows the last space, as in "ann <>" or "ann ", startEmail
            // is still -1. substring then throws, and the catch below shows an alert and returns
            // the lowercased text.
            return lower.substring(startEmail, endEmail);
        } catch (Throwable t) {
            Jalratro.showTitledAlert("Extract email", t + "", contactList);
            return lower;
        }
    }

    /**
     * Contacts are appended to the caller's users vector, which keeps them afterwards. The single
     * image replaces the online and offline icons.
     */
    public static List createImageList(Vector users, String title, boolean multiple, Image image) {
        // Includes Jalratro contacts and any contact with a phone, then gives every row the same
        // image.
        List list = buildContactList(users, title, multiple, true);
        for (int i = 0; i < list.size(); i++) {
            list.set(i, list.getString(i), image);
        }
        return list;
    }

    /**
     * The given image replaces the online and offline status icons on every row.
     */
    public static List createIconList(Vector users, String title, boolean multiple, Image image) {
        // Only Jalratro contacts are included, each shown with the given image.
        List list = createList(users, title, multiple);
        for (int i = 0; i < list.size(); i++) {
            list.set(i, list.getString(i), image);
        }
        return list;
    }

    /**
     * Lists Jalratro contacts only, each with its online or offline icon.
     */
    public static List createList(Vector users, String title, boolean multiple) {
        return buildContactList(users, title, multiple, false);
    }

    /**
     * Appends matching contacts to users and builds one row per element of users. Elements already
     * in the vector keep their place first, so passing the same vector twice lists the contacts
     * twice. multiple chooses a checkable MULTIPLE list over an IMPLICIT one.
     */
    private static List buildContactList(Vector users, String title, boolean multiple, boolean all) {
        Vector contacts = AppStore.getSortedContacts();
        int size = contacts.size();
        for (int i = 0; i < size; i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (all) {
                String phone = contact.getMobile();
                if (contact.getId() > 0 || (phone != null && phone.length() > 0)) {
                    users.addElement(contact);
                }
            } else if (contact.getId() > 0) {
                users.addElement(contact);
            }

        }
        size = users.size();
        String[] labels = new String[size];
        Image[] images = new Image[size];
        for (int i = 0; i < size; i++) {
            Contact contact = (Contact) users.elementAt(i);
            labels[i] = contact.getAccountId();
            String displayName = contact.getDisplayName();
            if (displayName != null && displayName.length() > 0) {
                labels[i] = displayName;
            }
            // The online icon is used when GlobalEventQueue.hasContact returns true for the
            // contact's id.
            images[i] = GlobalEventQueue.hasContact(contact.getId()) ? Icons.iconOnlineStatus : Icons.iconOffline;
        }
        List list = new List(Jalratro.appTitle + " - " + title, multiple ? List.MULTIPLE : List.IMPLICIT, labels, images);
        if (size > 0) {
            list.setSelectedIndex(0, true);
        }
        return list;
    }

    /**
     * Loads the sorted contacts from AppStore on every call and scans them in order.
     */
    public static boolean hasContactWithId(int id) {
        Vector contacts = AppStore.getSortedContacts();
        int size = contacts.size();
        for (int i = 0; i < size; i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            // An id of zero or less always returns false.
            if (contact.getId() > 0 && contact.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * The local Form hides the form field, so an add form kept there is left untouched. OK sets
     * single-delete mode off, and Cancel returns to the list.
     */
    private void showDeleteChoice() {
        String[] types = {"All", "Jalratro", "Other"};
        deleteChoiceGroup = new ChoiceGroup("Delete Contacts", ChoiceGroup.MULTIPLE, types, null);
        Form form = new Form(Jalratro.appTitle + " - delete");
        form.append(deleteChoiceGroup);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        Jalratro.setScreen(form);
    }

    /**
     * Example: for "ann", a Jalratro contact with account id "ann" and display name "Annie" gives
     * "Annie".
     */
    public static String displayNameFor(String accountId) {
        Vector contacts = AppStore.getSortedContacts();
        int size = contacts.size();
        for (int i = 0; i < size; i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            // Only Jalratro contacts match. Without a match, or with an empty display name, the
            // account id is returned unchanged.
            if (contact.getId() > 0 && contact.getAccountId().equals(accountId)) {
                String displayName = accountId;
                String name = contact.getDisplayName();
                if (name != null && name.length() > 0) {
                    displayName = name;
                }
                return displayName;
            }
        }
        return accountId;
    }

    /**
     * Unlike displayNameFor, this matches any id, including 0 or below, and the first match in
     * sorted order wins. It returns the display name if set, else the account id, and "user" when
     * no id matches.
     */
    public static String userNameFor(int id) {
        Vector contacts = AppStore.getSortedContacts();
        int size = contacts.size();
        for (int i = 0; i < size; i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (contact.getId() == id) {
                String user = contact.getAccountId();
                String displayName = contact.getDisplayName();
                if (displayName != null && displayName.length() > 0) {
                    user = displayName;
                }
                return user;
            }
        }
        return "user";
    }
}
