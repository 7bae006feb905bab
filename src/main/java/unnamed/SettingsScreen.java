/*
 * Builds the settings screens as MIDP forms and writes the user's choices back through AppStore:
 * main settings, account details or credit, timezone and limits, and data usage. showSettings
 * fills its popup groups from stored integer settings and must run before isShareDetails or
 * saveSettings, which read those groups. The other forms are rebuilt on each show and share one
 * Back command, so commandAction decides what to save and where to go from the form that raised
 * it. Changes to sharing, nudges or account details are handed to numbered AppUtil tasks together
 * with the screen to return to.
 */
package unnamed;

import com.jalratro.midp.Jalratro;
import com.jalratro.service.UserDetails;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SettingsScreen implements CommandListener {
   /**
    * Shared by the settings, account details, timezone and data usage forms; commandAction tells
    * them apart by the displayable.
    */
   private Command backCommand = new Command("Back", Command.BACK, 0);
   /**
    * Only on the credit view, so its Back returns to creditReturnScreen without saving anything.
    */
   private Command backCreditCommand = new Command("Back", Command.BACK, 0);
   /**
    * Priorities 1 to 4 rank these item commands for the device's menu.
    */
   private Command accountCommand = new Command("Account", Command.ITEM, 1);
   private Command systemCommand = new Command("System", Command.ITEM, 2);
   private Command dataUsageCommand = new Command("Data usage", Command.ITEM, 3);
   private Command helpCommand = new Command("Help", Command.ITEM, 4);
   /**
    * Shown unchanged on the timezone form each time that form is built.
    */
   public static String serverTime = "";
   private static SettingsScreen instance;
   private Form settingsForm;
   private Form accountForm;
   private Form timezoneForm;
   private Form dataUsageForm;
   private TextField mediaSizeField;
   private TextField suspendTimeoutField;
   private TextField timezoneOffsetField;
   private TextField firstNameField;
   private TextField surnameField;
   private TextField emailField;
   private ChoiceGroup blockUnknownGroup;
   private ChoiceGroup incomingMessagesGroup;
   private ChoiceGroup voiceChatGroup;
   private ChoiceGroup timezoneSignGroup;
   private ChoiceGroup acceptNudgesGroup;
   private ChoiceGroup shareDetailsGroup;
   /**
    * Share flag as it was when the settings form was built, compared on Back to detect a change.
    */
   private boolean sharedBefore;
   /**
    * Screen that Back from the settings form, or a started task, returns to.
    */
   private Displayable settingsReturnScreen;
   private Displayable creditReturnScreen;

   /**
    * Each new instance replaces the static one, so getInstance returns the most recently
    * constructed screen.
    */
   public SettingsScreen() {
      instance = this;
   }

   public static SettingsScreen getInstance() {
      if (instance == null) {
         instance = new SettingsScreen();
      }

      return instance;
   }

   /**
    * Index 1 is "Yes" in the {"No", "Yes"} options; throws NullPointerException until showSettings
    * has built the group.
    */
   public final boolean isShareDetails() {
      return this.shareDetailsGroup.getSelectedIndex() == 1;
   }

   /**
    * Shows an existing form at once, then, when a user is logged in, rebuilds it from stored
    * settings and shows the new one.
    */
   public final void showSettings(Displayable displayable) {
      this.settingsReturnScreen = displayable;
      if (this.settingsForm != null) {
         Jalratro.setScreen(this.settingsForm);
      }

      UserDetails userDetails;
      if ((userDetails = AppUtil.getUserDetails()) == null) {
         Jalratro.showMessage("Oops, You are not logged in", displayable);
      } else {
         this.sharedBefore = userDetails.isShareDetails();
         // Missing settings read as 0, so a first run selects "Speaker", "Audio reply" and "Yes".
         // A stored index outside the options would make setSelectedIndex throw.
         int incomingIndex = AppStore.getIntSetting(AppStore.incomingMessagesKey);
         int storedIndex = AppStore.getIntSetting(AppStore.voiceChatKey);
         this.settingsForm = new Form(Jalratro.appTitle + " - settings");
         String[] blockOptions = new String[]{"Yes", "No"};
         this.blockUnknownGroup = new ChoiceGroup("Block users not in contacts list", Choice.POPUP, blockOptions, null);
         // Popup groups need a selection. "Yes" is always preselected here, and
         // saveSettings stores this index.
         this.blockUnknownGroup.setSelectedIndex(0, true);
         String[] shareOptions = new String[]{"No", "Yes"};
         this.shareDetailsGroup = new ChoiceGroup("Share my details", Choice.POPUP, shareOptions, null);
         if (userDetails.isShareDetails()) {
            this.shareDetailsGroup.setSelectedIndex(1, true);
         }

         String[] incomingOptions = new String[]{"Speaker", "Silent", "Beep"};
         this.incomingMessagesGroup = new ChoiceGroup("Incoming messages", Choice.POPUP, incomingOptions, null);
         this.incomingMessagesGroup.setSelectedIndex(incomingIndex, true);
         String[] voiceChatOptions = new String[]{"Audio reply", "Text reply", "Prompt"};
         this.voiceChatGroup = new ChoiceGroup("Voice Chat", Choice.POPUP, voiceChatOptions, null);
         this.voiceChatGroup.setSelectedIndex(storedIndex, true);
         storedIndex = AppStore.getIntSetting(AppStore.acceptNudgesKey);
         String[] nudgeOptions = new String[]{"Yes", "No"};
         this.acceptNudgesGroup = new ChoiceGroup("Accept Nudges", Choice.POPUP, nudgeOptions, null);
         this.acceptNudgesGroup.setSelectedIndex(storedIndex, true);
         this.settingsForm.append(this.shareDetailsGroup);
         this.settingsForm.append(this.incomingMessagesGroup);
         this.settingsForm.append(this.voiceChatGroup);
         this.settingsForm.append(this.acceptNudgesGroup);
         this.settingsForm.addCommand(this.backCommand);
         this.settingsForm.addCommand(this.accountCommand);
         this.settingsForm.addCommand(this.systemCommand);
         this.settingsForm.addCommand(this.dataUsageCommand);
         this.settingsForm.addCommand(this.helpCommand);
         this.settingsForm.setCommandListener(this);
         Jalratro.setScreen(this.settingsForm);
      }
   }

   public final void showAccount() {
      this.buildAccountForm(true);
      Jalratro.setScreen(this.accountForm);
   }

   public final void showCredit(Displayable displayable) {
      this.creditReturnScreen = displayable;
      this.buildAccountForm(false);
      Jalratro.setScreen(this.accountForm);
   }

   /**
    * Rebuilds accountForm on every call: true adds editable name and email fields, false gives the
    * read-only credit view. User details must exist, and getEmail must not be null, because
    * neither is checked.
    */
   private void buildAccountForm(boolean showDetails) {
      UserDetails userDetails = AppUtil.getUserDetails();
      this.accountForm = new Form(Jalratro.appTitle + " - " + (showDetails ? "Settings" : "Credit"));
      Item item = new StringItem("Zephyr ID", userDetails.getUserName());
      if (showDetails) {
         item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
         this.accountForm.append(item);
         String firstName = "";
         String surname = "";
         String accountEmail = userDetails.getEmail();
         String emailAddress = "";
         int separator;
         // the stored value may hold "<account email>;<email address>"
         if ((separator = accountEmail.indexOf(";")) != -1 && separator + 1 < accountEmail.length()) {
            emailAddress = accountEmail.substring(separator + 1);
            accountEmail = accountEmail.substring(0, separator);
         }

         String fullName;
         if ((fullName = userDetails.getFullName()) != null) {
            int space;
            // Splits at the first space, so "A B C" gives first name "A" and surname "B C"; a name
            // without spaces goes wholly into first name.
            if ((space = fullName.indexOf(" ")) != -1) {
               firstName = fullName.substring(0, space);
               surname = fullName.substring(space + 1);
            } else {
               firstName = fullName;
            }
         }

         // Initial text longer than the 40-character limit makes the TextField constructor throw
         // IllegalArgumentException.
         this.firstNameField = new TextField("First Name", firstName, 40, TextField.ANY);
         this.surnameField = new TextField("Surname", surname, 40, TextField.ANY);
         this.emailField = new TextField("Email Address", emailAddress, 40, TextField.ANY);
         this.accountForm.append(this.firstNameField);
         this.accountForm.append(this.surnameField);
         this.accountForm.append(this.emailField);
         (item = new StringItem("Zephyr Email", accountEmail)).setLayout(Item.LAYOUT_NEWLINE_AFTER);
         this.accountForm.append(item);
      }

      // Index 5 is optional, but indices 0 to 4 are read unconditionally, so getCreditInfo must
      // return at least five entries. Items appear in index order 5, 3, 2, 0, 1, 4.
      if (AppUtil.getCreditInfo().length > 5) {
         (item = new StringItem("Wallet Credit", AppUtil.getCreditInfo()[5])).setLayout(Item.LAYOUT_NEWLINE_AFTER);
         this.accountForm.append(item);
      }

      (item = new StringItem("Voice Chat Expiry Date", AppUtil.getCreditInfo()[3])).setLayout(Item.LAYOUT_NEWLINE_AFTER);
      this.accountForm.append(item);
      (item = new StringItem("Voice Chat Credits", AppUtil.getCreditInfo()[2])).setLayout(Item.LAYOUT_NEWLINE_AFTER);
      this.accountForm.append(item);
      (item = new StringItem("SMS Credit", AppUtil.getCreditInfo()[0])).setLayout(Item.LAYOUT_NEWLINE_AFTER);
      this.accountForm.append(item);
      (item = new StringItem("Callsava Credit", AppUtil.getCreditInfo()[1])).setLayout(Item.LAYOUT_NEWLINE_AFTER);
      this.accountForm.append(item);
      (item = new StringItem("Multi Media Credit", AppUtil.getCreditInfo()[4])).setLayout(Item.LAYOUT_NEWLINE_AFTER);
      this.accountForm.append(item);
      // Only the details view gets backCommand, so commandAction's account branch reads only
      // fields built in that mode.
      if (showDetails) {
         this.accountForm.addCommand(this.backCommand);
         this.accountForm.addCommand(this.helpCommand);
      } else {
         this.accountForm.addCommand(this.backCreditCommand);
      }

      this.accountForm.setCommandListener(this);
   }

   /**
    * Builds a fresh form from stored values each time; from then on saveSettings reads its fields,
    * because mediaSizeField is no longer null.
    */
   public final void showTimezone() {
      String mediaSize = AppStore.getSetting(AppStore.mediaSizeKey);
      String suspendTimeout = AppStore.getSetting(AppStore.suspendTimeoutKey);
      int timezoneOffset = AppStore.getIntSetting(AppStore.timezoneKey);
      String[] signOptions = new String[]{"+", "-"};
      this.timezoneSignGroup = new ChoiceGroup("GMT +/-", Choice.POPUP, signOptions, null);
      // The sign goes in the popup and the field shows the magnitude: stored -5 selects "-" and
      // shows "5".
      if (timezoneOffset < 0) {
         this.timezoneSignGroup.setSelectedIndex(1, true);
         timezoneOffset *= -1;
      }

      StringItem stringItem = new StringItem("Server time", serverTime);
      stringItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
      // Numeric fields limited to 3 characters.
      this.timezoneOffsetField = new TextField("Timezone offset (Hours)", timezoneOffset + "", 3, TextField.NUMERIC);
      // A missing setting gives null text, which the field shows empty; saveSettings then fails to
      // parse it and saves nothing.
      this.mediaSizeField = new TextField("Media size (kb)", mediaSize, 3, TextField.NUMERIC);
      this.suspendTimeoutField = new TextField("Suspend timeout (min)", suspendTimeout, 3, TextField.NUMERIC);
      this.timezoneForm = new Form(Jalratro.appTitle + " - settings");
      this.timezoneForm.append(stringItem);
      this.timezoneForm.append(this.timezoneSignGroup);
      this.timezoneForm.append(this.timezoneOffsetField);
      this.timezoneForm.append(this.mediaSizeField);
      this.timezoneForm.append(this.suspendTimeoutField);
      this.timezoneForm.addCommand(this.backCommand);
      this.timezoneForm.addCommand(this.helpCommand);
      this.timezoneForm.setCommandListener(this);
      Jalratro.setScreen(this.timezoneForm);
   }

   /**
    * Session totals come from Facade, monthly figures from AppUtil.dataUsage, which needs at least
    * two entries: index 1 is shown as data transfer and index 0 as file transfers, each followed
    * by " MB".
    */
   public final void showDataUsage() {
      long sentBytes = Facade.getBytesSent();
      long receivedBytes = Facade.getBytesReceived();
      this.dataUsageForm = new Form(Jalratro.appTitle + " - data");
      StringItem stringItem = new StringItem("Total session data", formatBytes(sentBytes + receivedBytes));
      stringItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
      this.dataUsageForm.append(stringItem);
      String monthlyUsage = AppUtil.dataUsage[1];
      stringItem = new StringItem("Monthly data transfer", monthlyUsage + " MB");
      stringItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
      this.dataUsageForm.append(stringItem);
      monthlyUsage = AppUtil.dataUsage[0];
      stringItem = new StringItem("Monthly file transfers", monthlyUsage + " MB");
      stringItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
      this.dataUsageForm.append(stringItem);
      // Memory figures are truncated to whole kilobytes by integer division.
      long freeMemory = Runtime.getRuntime().freeMemory();
      stringItem = new StringItem("Free memory: ", freeMemory / 1024L + " KB");
      stringItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
      this.dataUsageForm.append(stringItem);
      long totalMemory = Runtime.getRuntime().totalMemory();
      stringItem = new StringItem("Total memory: ", totalMemory / 1024L + " KB");
      stringItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
      this.dataUsageForm.append(stringItem);
      this.dataUsageForm.addCommand(this.backCommand);
      this.dataUsageForm.addCommand(this.helpCommand);
      this.dataUsageForm.setCommandListener(this);
      Jalratro.setScreen(this.dataUsageForm);
   }

   /**
    * Picks the largest unit that is at least one, truncating: 500 gives "500 bytes", 1536 gives "1
    * KB", and 3,500,000 gives "3 MB".
    */
   private static String formatBytes(long bytes) {
      String text = bytes + " bytes";
      if (bytes / 1024L > 0L) {
         text = bytes / 1024L + " KB";
         if (bytes / 1048576L > 0L) {
            text = bytes / 1048576L + " MB";
         }
      }

      return text;
   }

   /**
    * Dispatches on the command and then on the form that raised it, since backCommand is shared by
    * four forms.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.backCreditCommand) {
         Jalratro.setScreen(this.creditReturnScreen);
      } else if (command == this.backCommand) {
         // Leaving the main settings saves first, then decides whether the server-side user
         // details need updating.
         if (displayable == this.settingsForm) {
            this.saveSettings();
            boolean nudgesChanged = false;
            if (this.acceptNudgesGroup != null) {
               int selectedIndex = this.acceptNudgesGroup.getSelectedIndex();
               // The stored nudge index is read before it is overwritten, so nudgesChanged is true
               // only when the user picked a different option.
               nudgesChanged = selectedIndex != AppStore.getIntSetting(AppStore.acceptNudgesKey);
               AppStore.putIntSetting(AppStore.acceptNudgesKey, selectedIndex);
            }

            // With neither sharing nor nudges changed it returns directly; otherwise the new share
            // flag is set and task 29 runs before returning.
            if (this.isShareDetails() == this.sharedBefore && !nudgesChanged) {
               Jalratro.setScreen(this.settingsReturnScreen);
            } else {
               AppUtil.getUserDetails().setShareDetails(this.isShareDetails());
               AppUtil.startTask(29, this.settingsReturnScreen, null);
            }

            // Dropping timezoneForm does not clear mediaSizeField, so later saves keep reading the
            // last timezone form's fields.
            this.timezoneForm = null;
         }

         if (displayable == this.accountForm) {
            String firstName = this.firstNameField.getString();
            String surname = this.surnameField.getString();
            String email = this.emailField.getString();
            String fullName = firstName + " " + surname;
            UserDetails userDetails = AppUtil.getUserDetails();
            // The full name is compared as first + " " + surname, so first "A" with an empty
            // surname gives "A ", which differs from a stored "A" and counts as a change. An empty
            // email field always matches, because indexOf("") returns 0.
            if (fullName.equals(userDetails.getFullName()) && userDetails.getEmail().indexOf(email) != -1) {
               Jalratro.setScreen(this.settingsForm);
               this.saveSettings();
               this.timezoneForm = null;
            } else {
               userDetails.setFullName(firstName + " " + surname);
               String mailbox = userDetails.getEmail();
               int separator;
               // The stored value is "<service mailbox>;<email address>": only the address is replaced.
               if ((separator = mailbox.indexOf(";")) != -1) {
                  mailbox = mailbox.substring(0, separator);
               }
               // An empty email field leaves only the mailbox part: "box;old" with field "new"
               // becomes "box;new", but with an empty field it becomes "box".
               userDetails.setEmail(email.length() > 0 ? mailbox + ";" + email : mailbox);
               AppUtil.startTask(37, this.settingsReturnScreen, null);
            }
         }

         // Both forms go back to the main settings and save, which also stores any edited timezone
         // and limits.
         if (displayable == this.timezoneForm || displayable == this.dataUsageForm) {
            Jalratro.setScreen(this.settingsForm);
            this.saveSettings();
            this.timezoneForm = null;
         }
      } else if (command == this.accountCommand) {
         // Account, System and Data usage open through numbered AppUtil tasks, with the settings
         // form as the screen to return to.
         AppUtil.startTask(28, this.settingsForm, null);
      } else if (command == this.systemCommand) {
         AppUtil.startTask(40, this.settingsForm, null);
      } else if (command == this.dataUsageCommand) {
         AppUtil.startTask(42, this.settingsForm, null);
      } else if (command == this.helpCommand) {
         // Help id 16 is left for the timezone form; the account, settings and data usage forms
         // map to 17, 18 and 19.
         int helpId = 16;
         if (displayable == this.accountForm) {
            helpId = 17;
         }

         if (displayable == this.settingsForm) {
            helpId = 18;
         }

         if (displayable == this.dataUsageForm) {
            helpId = 19;
         }

         HelpScreen.show(helpId, displayable);
      }

   }

   /**
    * Needs the main settings groups built by showSettings; any exception, including a
    * NullPointerException from them, is printed and stops the rest of the save.
    */
   private void saveSettings() {
      try {
         int value;
         if (this.mediaSizeField != null) {
            // A blank or non-numeric media size or suspend timeout throws here and skips every
            // write below, including saveAll.
            value = Integer.parseInt(this.mediaSizeField.getString());
            if (value < 1) {
               value = 1;
            }

            AppStore.putSetting(AppStore.mediaSizeKey, value + "");
            value = Integer.parseInt(this.suspendTimeoutField.getString());
            // Values are only clamped from below: media size to at least 1 KB and suspend timeout
            // to at least 10 minutes; the three-character fields cap both at 999.
            if (value < 10) {
               value = 10;
            }

            AppStore.putSetting(AppStore.suspendTimeoutKey, value + "");

            try {
               value = Integer.parseInt(this.timezoneOffsetField.getString());
               // Offsets above 12 become 0 before the sign is applied, so "15" with "-" is stored
               // as "0", and "5" with "-" as "-5". A parse failure here skips only the timezone.
               if (value > 12) {
                  value = 0;
               }

               if (this.timezoneSignGroup.getSelectedIndex() == 1) {
                  value *= -1;
               }

               AppStore.putSetting(AppStore.timezoneKey, value + "");
               // Marks the inbox screen dirty after a timezone change.
               InboxScreen.getInstance().markDirty();
            } catch (Throwable ignored) {
            }
         }

         // Popup indices are stored as text, matching what showSettings reads back through
         // getIntSetting.
         int selectedIndex = this.blockUnknownGroup.getSelectedIndex();
         AppStore.putSetting(AppStore.blockUsersKey, selectedIndex + "");
         selectedIndex = this.incomingMessagesGroup.getSelectedIndex();
         AppStore.putSetting(AppStore.incomingMessagesKey, selectedIndex + "");
         selectedIndex = this.voiceChatGroup.getSelectedIndex();
         AppStore.putSetting(AppStore.voiceChatKey, selectedIndex + "");
         // Persists everything in AppStore, including the timezone and limit values written above.
         AppStore.saveAll();
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }
}
