/*
 * Lets the user enter their own email account, stores it as one comma-joined setting and checks it
 * on a background thread. With no stored account, show() opens a short form (address and password)
 * whose Next asks a remote named command for the server details. With an account, show() opens the
 * inherited folder list and adds a Settings command that opens the full form. commandAction
 * validates the fields, writes the setting and starts run() on a new thread, which picks its
 * branch from the testRequested and saveRequested flags that the last command set.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Setup screen for the user's own email account.
 */
public final class EmailSetupScreen extends EmailController {
  private TextField emailField, userField, setupPasswordField, emailServerField, smtpServerField;
  private ChoiceGroup serverTypeGroup;
  private boolean settingsOpened, saveRequested, testRequested;
  private Form setupForm;
  private Command backCommand = new Command("Back", Command.BACK, 0);
  private Command okCommand = new Command("OK", Command.OK, 1);
  private Command setupNextCommand = new Command("Next", Command.OK, 1);
  private Command setupSettingsCommand = new Command("Settings", Command.ITEM, 2);

   
   public EmailSetupScreen() {
      super.autoSync=false;
   }
	 
   public String getTitle() {
      return "My Email";
   }
  
   public Image getImage() {
      return Icons.iconWrite;
   }
   
   /**
    * The stored account setting decides the screen: null means no account yet, so the short form
    * opens and super.show() is never reached. parentScreen is set first so Back on that form can
    * return to the caller.
    */
   public void show(Displayable previousScreen) {
     this.parentScreen = previousScreen;
     String setting=AppStore.getSetting(AppStore.myEmailKey);
     if (setting == null) {
         showShortForm();
         return;	
     } 
     super.show(previousScreen);
     folderList.setTitle("My Email"); 
     folderList.addCommand(setupSettingsCommand);
   }
   
   /**
    * Every command rewrites both flags, so at most one is true and run() follows the last Next or
    * OK; any other command clears both.
    */
   public final void commandAction(Command command, Displayable displayable) {
      testRequested = command == setupNextCommand;
      saveRequested = command == okCommand;
      if (saveRequested || testRequested) {
         try {
            String s;
            // Both forms hold the email and password fields, so these checks apply to Next and OK
            // alike. Servers are checked only for OK, since the short form never shows them.
            if (emailField.getString().indexOf("@") == -1) {
                throw new Exception("Please enter your email address");
            }	
            if (setupPasswordField.getString().length() == 0) {
                throw new Exception("Please neter you password");
            }	
            if (!testRequested) {
              if (emailServerField.getString().indexOf(".") == -1 || smtpServerField.getString().indexOf(".") == -1) {
                throw new Exception("Please enter both server details");
              }
            } else {
              // Entering an address that differs from the one last stored clears the user, the
              // servers and the server type (back to POP3), so details of the old address don't
              // carry over into the full form.
              s = AppStore.getSetting(AppStore.myEmailAddressKey);
              if (s != null && !s.equals(emailField.getString())) {
                userField.setString("");
                emailServerField.setString("");
                smtpServerField.setString("");
                serverTypeGroup.setSelectedFlags(new boolean[]{true, false});
              }
               AppStore.putSetting(AppStore.myEmailAddressKey, emailField.getString());
            }
            StringBuffer sb = new StringBuffer();
            sb.append(emailField.getString());
            sb.append(",");
            String user = userField.getString();
            if (user.length() > 0) {
               sb.append(userField.getString());
            } else {
               sb.append(emailField.getString());
            }
            sb.append(",");
            sb.append(setupPasswordField.getString());
            sb.append(",");
            sb.append(emailServerField.getString());
            sb.append(",");
            sb.append(smtpServerField.getString());
            int serverType=serverTypeGroup.getSelectedIndex();
            sb.append(","+serverType);
            s = sb.toString();
            AppStore.putSetting(AppStore.myEmailKey, s);
            new Thread(this).start();
         } catch (Throwable t) {
           // Any failure, including the validation messages thrown above, drops the stored
           // account, so show() falls back to the short form next time.
           AppStore.removeSetting(AppStore.myEmailKey);
           Jalratro.showError(t, setupForm);
         }
      } else if (command == backCommand) {
        // Settings opened from the folder list returns there; otherwise the form came from show()
        // and Back goes to the caller.
        if (settingsOpened) {
          Jalratro.setScreen(folderList);
        } else {
          Jalratro.setScreen(parentScreen);  
        }      
      } else if (command == setupSettingsCommand) {
          settingsOpened=true;
          buildForm(true);
      } else {
         super.commandAction(command, displayable);
      }
   }
    
   private void showShortForm() {
      buildForm(false);
   }
   private void showFullForm() {
      buildForm(true);
   }
  
   /**
    * Rebuilds every field and the form on each call, so commandAction() and run() read the fields
    * of the form now shown. The short form still creates the user and server fields; it just
    * doesn't append them.
    */
   private void buildForm(boolean fullForm) {
     String email="", user="", password="", emailServer="", smtpServer="";
     String setting=AppStore.getSetting(AppStore.myEmailKey);
     boolean imap=false;
     if (setting != null) {
        // stored as email,user,password,email server,SMTP server,server type
        String[] parts = splitAccount(setting);
        email=parts[0];
        user=parts[1];
        password=parts[2];
        emailServer=parts[3];
        smtpServer=parts[4];
        // Type "1" selects index 1, which is IMAP in the choices below.
        imap=parts[5].equals("1");
     }    
     emailField = new TextField("Email address", email, 60, TextField.EMAILADDR);
     String userLabel="User";
     if (user.length()==0) {
       userLabel="User [blank if same as email]";
     }
     userField = new TextField(userLabel, user, 60, TextField.ANY);
     setupPasswordField = new TextField("Password", password, 60, TextField.PASSWORD);
     emailServerField = new TextField("Email server", emailServer, 60, TextField.ANY);
     smtpServerField = new TextField("SMTP server", smtpServer, 60, TextField.ANY);
  
     String[] choices={"POP3", "IMAP"};
     serverTypeGroup = new ChoiceGroup("Server Type", ChoiceGroup.POPUP, choices, null);
     if (imap) serverTypeGroup.setSelectedIndex(1, true);
     
     setupForm = new Form("Email setup"
     );
     setupForm.append(emailField);
     if (fullForm) setupForm.append(userField);
     
     if (fullForm) {
        setupForm.append(setupPasswordField);
        setupForm.append(serverTypeGroup);
        setupForm.append(emailServerField);
        setupForm.append(smtpServerField);
        setupForm.addCommand(okCommand);        
     } else {
        setupForm.append(setupPasswordField);   
        StringItem si=new StringItem("Gmail", "To access Gmail you must first enable IMAP access");
        si.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        setupForm.append(si);      
        si=new StringItem("Hotmail", "To access Hotmail you must first enable POP3 access");
        si.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        setupForm.append(si);
        setupForm.addCommand(setupNextCommand);
     }
     setupForm.setCommandListener(this);
     setupForm.addCommand(backCommand);
     
     Jalratro.setScreen(setupForm);
   }
  
   public void run() {
      // OK path: fetching new messages with the stored setting is the test. Only after it succeeds
      // are the folder list shown, the store saved and the address, servers and type index sent
      // through saveEmailSetup.
      if (saveRequested) {
         ProgressScreen ps = new ProgressScreen();
         ps.showProgress("Testing", setupForm);
         try {   
           fetchNewMessages();
           super.show(parentScreen);
           folderList.addCommand(setupSettingsCommand);
           AppStore.saveAll();   
           String[] params={emailField.getString(),emailServerField.getString(), smtpServerField.getString(), serverTypeGroup.getSelectedIndex()+""};
           AppUtil.api.runNamedCommand(0, "saveEmailSetup", params);
         } catch (Throwable t) {
            Jalratro.showError(t, setupForm);
         } finally {
            ps.stopProgress();
            // Cleared in finally, so a later run() with neither flag set goes to the inherited
            // run().
            saveRequested = false;
         }
      } else if (testRequested) {
          ProgressScreen ps = new ProgressScreen();
          ps.showProgress("Testing", setupForm);
          try {   
            String[] params={emailField.getString()};
            // A null or empty reply means no details are known for this address, and the full form
            // opens for manual entry.
            Vector v=AppUtil.api.runNamedCommand(0, "getEmailSetup", params);
            if (v!=null && v.size()!=0) {
              // Same six-field setting, with the address also as the user name; reply elements 1,
              // 3 and 6 supply the servers and the type.
              StringBuffer sb = new StringBuffer();
              sb.append(emailField.getString()); //email address
              sb.append(",");
                 sb.append(emailField.getString());
              sb.append(",");
              sb.append(setupPasswordField.getString());
              sb.append(",");
              sb.append(v.elementAt(1)); //email server
              sb.append(",");
              sb.append(v.elementAt(3)); //SMTP server
              sb.append(","+v.elementAt(6)); //server type
              String s = sb.toString();
              AppStore.putSetting(AppStore.myEmailKey, s);
               // Folders 0 and 1 are emptied before fetching, so messages of an earlier account
               // aren't kept.
               MyEmailStore.resetFolder(0);
               MyEmailStore.resetFolder(1);
              ps.setProgressText("Checking email");
              fetchNewMessages();
              reloadFolderCounts();
              super.show(parentScreen);
              folderList.addCommand(setupSettingsCommand);
              AppStore.saveAll();   
           } else {
              showFullForm();
           }
         } catch (Throwable t) {
           // testRequested is still true here because finally runs after this block, so a failed
           // test always lands on the full form before the error is shown over it.
           if (testRequested) {
            testRequested = false;
            buildForm(true);
          } 
          Jalratro.showError(t, setupForm);
         } finally {
            ps.stopProgress();
             testRequested = false;
         }
      } else {
          super.run();
      }
   }
}
