/*
 * The user sets, clears or changes a parental-control password for public chatrooms through one
 * shared form. show builds the form when needed and displays it. commandAction checks the OK input
 * on the UI thread and then starts run on a new thread, which sends the array from buildRequest
 * through AppUtil.api.runCommand behind a progress screen. changeMode picks both the fields that
 * buildForm adds and the request that buildRequest makes. validateId separately checks a 13-digit
 * ID for age 18 and its check digit.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import java.util.Calendar;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * run is started only on a new thread from commandAction, so the request is not sent on the thread
 * that delivered the command.
 */
public final class ParentalControlForm implements CommandListener, Runnable {
   /**
    * Created on first use by getInstance and held statically, so the same form and its typed
    * values are reused between shows.
    */
   private static ParentalControlForm instance;
   private Form form;
   private TextField passwordField;
   private TextField confirmField;
   private ChoiceGroup enableChoice;
   private Command backCommand = new Command("Back", Command.BACK, 0);
   private Command okCommand = new Command("OK", Command.ITEM, 1);
   private Command changePasswordCommand = new Command("Change password", Command.ITEM, 2);
   /**
    * True when the built form changes the password; commandAction, buildRequest and run all branch
    * on it.
    */
   private boolean changeMode;
   /**
    * Screen restored by Back and used for the error message when run fails.
    */
   private Displayable returnScreen;

   public static ParentalControlForm getInstance() {
      if (instance == null) {
         instance = new ParentalControlForm();
      }

      return instance;
   }

   /**
    * In change mode this returns "32", the old password and the new password. Otherwise it returns
    * five entries: "30", the password, two empty strings and the enable flag, which run stores
    * after a successful send.
    */
   private String[] buildRequest() {
      String[] request;
      if (this.changeMode) {
         request = new String[3];
         request[0] = "32";
         request[1] = this.passwordField.getString();
         request[2] = this.confirmField.getString();
         return request;
      } else {
         // Yes is at index 0, so Yes gives "1" and No gives "0".
         int enable = this.enableChoice.getSelectedIndex() == 0 ? 1 : 0;
         request = new String[5];
         request[0] = "30";
         request[1] = this.passwordField.getString();
         request[2] = "";
         request[3] = "";
         request[4] = new StringBuffer().append(enable).toString();
         return request;
      }
   }

   /**
    * changeMode follows changePassword even when the existing form is reused, so switching modes
    * needs reBuild true, as the change-password command passes.
    */
   public final void show(boolean reBuild, boolean changePassword, Displayable returnScreen) {
      this.changeMode = changePassword;
      this.returnScreen = returnScreen;
      if (this.form == null || reBuild) {
         this.buildForm(changePassword);
      }

      Jalratro.setScreen(this.form);
   }

   /**
    * Each call makes a new Form and new fields, so earlier input is dropped.
    */
   private void buildForm(boolean changePassword) {
      this.changeMode = changePassword;
      this.form = new Form(Jalratro.appTitle);
      StringItem desc = new StringItem("Parental Control", "Please complete this form to activate or deactivate parental control of public chatrooms");
      if (changePassword) {
         desc.setText("Enter your old and new password then select OK");
      }

      desc.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
      this.form.append(desc);
      // Both fields are masked and hold at most 10 characters; commandAction also requires at
      // least 4.
      this.passwordField = new TextField("Password", "", 10, TextField.PASSWORD);
      this.confirmField = new TextField("Confirm Password", "", 10, TextField.PASSWORD);
      if (changePassword) {
         this.passwordField.setLabel("Old password");
         this.confirmField.setLabel("New password");
      }

      this.form.append(this.passwordField);
      this.form.append(this.confirmField);
      if (!changePassword) {
         this.enableChoice = new ChoiceGroup("Enable Parental Control", ChoiceGroup.POPUP, new String[]{"Yes", "No"}, null);
         this.form.append(this.enableChoice);
      }

      this.form.addCommand(this.backCommand);
      this.form.addCommand(this.okCommand);
      // Change password is offered only once pcact1Key holds 1, which commandAction stores the
      // first time matching passwords are confirmed.
      if (!changePassword && AppStore.getIntSetting(AppStore.pcact1Key) == 1) {
         this.form.addCommand(this.changePasswordCommand);
      }

      this.form.setCommandListener(this);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.backCommand) {
         Jalratro.setScreen(this.returnScreen);
      } else {
         if (command == this.okCommand) {
            // The 4-character minimum applies in both modes; in change mode it checks the old
            // password.
            if (this.passwordField.getString().length() < 4) {
               Jalratro.showMessage("Password is too short", displayable);
               return;
            }

            // Only setting requires the two fields to match; in change mode the second field is
            // the new password.
            if (!this.changeMode) {
               if (!this.passwordField.getString().equals(this.confirmField.getString())) {
                  Jalratro.showMessage("Passwords do not match", displayable);
                  return;
               }

               // The flag is saved before the request is sent, so a rebuilt form offers Change
               // password even if the request then fails.
               if (AppStore.getIntSetting(AppStore.pcact1Key) == 0) {
                  AppStore.putSetting(AppStore.pcact1Key, "1");
                  AppStore.saveAll();
               }
            }

            (new Thread(this)).start();
            return;
         }

         if (command == this.changePasswordCommand) {
            // Rebuilds in change mode and keeps the current return screen, so Back still leads to
            // the same place.
            this.show(true, true, this.returnScreen);
            return;
         }
      }

   }

   /**
    * Returns true or throws with a user-facing message for a wrong length, an age under 18, or a
    * bad check digit. Non-digits are dropped first, so "800101-5009-087" counts as 13 digits.
    * featureFlags entries 0 to 2 must be numeric.
    */
   public static boolean validateId(String id) throws Exception {
      String lastDigit = null;
      StringBuffer buf = new StringBuffer();
      char[] array = id.toCharArray();

      for(int i = 0; i < array.length; ++i) {
         if (Character.isDigit(array[i])) {
            buf.append(array[i]);
         }
      }

      id = buf.toString();
      Calendar dob;
      if (id.length() != 13) {
         throw new Exception("ID must have 13 digits");
      } else {
         id.substring(0, 6);
         String year = id.substring(0, 2);
         String month = id.substring(2, 4);
         String day = id.substring(4, 6);
         // two-digit years above the server year's last two digits are taken as 19xx, the rest
         // as 20xx
         int y = Integer.parseInt(year);
         // For example, if featureFlags[2] is "2015", the limit is 15, so "80" becomes 1980 and
         // "10" becomes 2010.
         if (y > Integer.parseInt(AppUtil.featureFlags[2]) % 100) {
            y += 1900;
         } else {
            y += 2000;
         }

         dob = Calendar.getInstance();
         // MONTH is zero-based, hence the minus one.
         dob.set(Calendar.YEAR, y);
         dob.set(Calendar.MONTH, Integer.parseInt(month) - 1);
         dob.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
         Calendar cutoff = Calendar.getInstance();
         // The cutoff is the date in featureFlags (day, month from 1, year at indices 0, 1, 2)
         // moved back 18 years; a non-numeric entry makes parseInt throw.
         cutoff.set(Calendar.YEAR, Integer.parseInt(AppUtil.featureFlags[2]) - 18);
         cutoff.set(Calendar.MONTH, Integer.parseInt(AppUtil.featureFlags[1]) - 1);
         cutoff.set(Calendar.DAY_OF_MONTH, Integer.parseInt(AppUtil.featureFlags[0]));
         System.out.println(new StringBuffer().append("DOB ").append(dob.getTime()).toString());
         System.out.println(new StringBuffer().append("Now -18 ").append(cutoff.getTime()).toString());
         System.out.println(new StringBuffer().append("Valid Age: ").append(dob.before(cutoff)).toString());
         if (dob.before(cutoff)) {
            // check digit: digits at even positions are summed, the number formed by the
            // odd positions is doubled and its digits added; the last digit must be 10 minus
            // the last digit of that total
            int evenSum = 0;
            array = id.toCharArray();

            int value;
            // The loop stops before the last index, so indices 0, 2 and on up to 10 are summed and
            // the check digit at index 12 is left out.
            for(value = 0; value < array.length - 1; value += 2) {
               evenSum += Integer.parseInt(new StringBuffer().append(array[value]).toString());
            }

            String oddDigits = "";

            // Indices 1, 3 and on up to 11 form a six-digit number; for example, "234567" doubles
            // to 469134, whose digits sum to 27.
            for(int k = 1; k < array.length; k += 2) {
               oddDigits = new StringBuffer().append(oddDigits).append(array[k]).toString();
            }

            value = Integer.parseInt(oddDigits);
            int doubled = value * 2;
            array = new StringBuffer().append(doubled).toString().toCharArray();
            int digitSum = 0;

            for(int i = 0; i < array.length; ++i) {
               digitSum += Integer.parseInt(new StringBuffer().append(array[i]).toString());
            }

            int total = evenSum + digitSum;
            String checkDigit = new StringBuffer().append(total).toString();
            array = checkDigit.toCharArray();
            digitSum = Integer.parseInt(new StringBuffer().append(array[array.length - 1]).toString());
            checkDigit = new StringBuffer().append(10 - digitSum).toString();
            // A total ending in 0 gives "10", which is trimmed to "0"; a total of 37 gives 3.
            if (checkDigit.length() > 1) {
               checkDigit = checkDigit.substring(1);
            }

            lastDigit = new StringBuffer().append(id.charAt(id.length() - 1)).toString();
            if (lastDigit.equals(checkDigit)) {
               return true;
            } else {
               throw new Exception("Invalid ID #");
            }
         } else {
            throw new Exception("Sorry, You have to be 18 or older to enter these chat rooms");
         }
      }
   }

   /**
    * A success message returns to the screen that was current when the thread started. A failure
    * shows the exception's message and returns to returnScreen instead.
    */
   public final void run() {
      Displayable currentScreen = Jalratro.getCurrentScreen();
      ProgressScreen progressScreen;
      (progressScreen = new ProgressScreen()).showProgress("Connecting", currentScreen);

      try {
         String[] param = this.buildRequest();
         AppUtil.api.runCommand(AppUtil.sessionId, param);
         if (!this.changeMode) {
            // Only a set request carries the flag at index 4; a password change stores nothing
            // locally.
            AppStore.putSetting(AppStore.pcon1Key, param[4]);
            AppStore.saveAll();
         }

         Jalratro.showMessage("Parental Control Updated", currentScreen);
         progressScreen.stopProgress();
      } catch (Throwable e) {
         progressScreen.stopProgress();
         Jalratro.showMessage(e.getMessage(), this.returnScreen);
      }

   }
}
