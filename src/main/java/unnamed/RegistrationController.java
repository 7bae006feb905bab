/*
 * Builds the registration screens: a register form for user name, password and optionally mobile
 * numbers, a mobile-number form, an activation PIN form and an optional-details form. One shared
 * instance comes from getInstance, and commandAction handles every form's commands by comparing
 * command identity. It validates the input, then passes a task number and a screen to
 * AppUtil.startTask. The show methods create new TextFields each time, so the getters read
 * whichever form was built last. formMode and mobileFieldsAdded record what currentForm holds, so
 * forms are reused or rebuilt correctly.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class RegistrationController implements CommandListener {

    /**
     * Created lazily by getInstance on first use.
     */
    private static RegistrationController instance;

    private TextField firstNameField,
                      surnameField,
                      userNameField,
                      passwordField,
                      referenceField,
                      mobileNumberField,
                      confirmMobileField,
                      emailField;

    private Form      currentForm, optionalInfoForm;

    /**
     * commandAction matches commands by reference, so the separate OK instances tell the flows
     * apart even though they share a label.
     */
    private Command   registerOkCommand  = new Command("OK", Command.SCREEN, 1),
                      confirmOkCommand   = new Command("OK", Command.SCREEN, 1),
                      activateOkCommand  = new Command("OK", Command.SCREEN, 1),
                      mobileOkCommand    = new Command("OK", Command.SCREEN, 1),
                      exitCommand        = new Command("Exit", Command.EXIT, 0),
                      backCommand        = new Command("Back", Command.BACK, 0),
                      mobileBackCommand  = new Command("Back", Command.BACK, 0);

    /**
     * previousDisplayable is the target of backCommand and is passed on with the mobile task;
     * parentDisplayable is where mobileBackCommand returns.
     */
    private Displayable previousDisplayable, parentDisplayable;
    /**
     * True once mobile fields are on the register form; it stops addMobileFields from appending
     * twice and turns on the mobile length check.
     */
    private boolean mobileFieldsAdded;
    /**
     * 0 marks currentForm as the register form, 1 as the mobile-number or activation form, and 2
     * marks the optional-info form; showRegisterForm reuses currentForm only while this is 0.
     */
    private int formMode;


    public static RegistrationController getInstance() {

        if (instance == null) {instance = new RegistrationController();}
        return instance;
    }

    
    
    
    
    /**
     * <i>Purpose:</i> shows form for registering the mobile number
     * @param appName
     * @param previousDisplayable
     * @param parentDisplayable
     */
    
    public final void showMobileRegistration(String appName, Displayable previousDisplayable, Displayable parentDisplayable) {

        // Kept for the back commands and for the task started by mobileOkCommand.
        this.previousDisplayable = previousDisplayable;
        this.parentDisplayable = parentDisplayable;

        // Any mode other than 0 makes a later showRegisterForm build a fresh register form instead
        // of reusing this one.
        formMode = 1;
        currentForm = new Form(Jalratro.appTitle);

        // Replaces the shared field references, so getMobileNumber and the match check now read
        // these fields.
        mobileNumberField       = new TextField("Mobile number", "", 40, TextField.PHONENUMBER);
        confirmMobileField      = new TextField("Confirm Mobile number", "", 40, TextField.PHONENUMBER);

        StringItem aboutItem = new StringItem(appName,
                                              "To use the selected service you first need to register your mobile number.");
        aboutItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);

        StringItem helpItem = new StringItem("Help", "Enter your full international mobile number");
        helpItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);

        currentForm.append(mobileNumberField);
        currentForm.append(confirmMobileField);
        currentForm.append(aboutItem);
        currentForm.append(helpItem);

        currentForm.setCommandListener(this);
        currentForm.addCommand(mobileBackCommand);
        currentForm.addCommand(mobileOkCommand);
        Jalratro.setScreen(currentForm);
    }

    
    
    
    /**
     * <i>Purpose:</i> shows form for entering the activation PIN
     */
    
    public final void showActivationForm() {

        // passwordField is reused for the PIN below, so getPassword returns the PIN once this form
        // is shown.
        formMode = 1;
        currentForm = new Form(Jalratro.appTitle + " - activate");

        passwordField = new TextField("PIN", "", 10, TextField.NUMERIC);

        StringItem helpItem = new StringItem("Help:",
        		"Registration successful. Please enter the activation PIN that has just been sent by SMS to your phone.");
        helpItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);

        currentForm.append(passwordField);
        currentForm.append(helpItem);

        currentForm.addCommand(activateOkCommand);
        currentForm.addCommand(exitCommand);

        currentForm.setCommandListener(this);
        Jalratro.setScreen(currentForm);
    }

    
    
    
    
    /**
     * <i>Purpose:</i> shows form for adding user account details
     * @param previousDisplayable
     */
    
    public final void showRegistrationForm(Displayable previousDisplayable) {

        // The register form is reused as it stands if it is still the current form.
        this.previousDisplayable = previousDisplayable;
        showRegisterForm();
    }

    
    /**
     * Expects currentForm to be a register form built with distributorBuild set. There, item 2 is
     * the note, unless conference mode is on and it was never added.
     */
    public final void addMobileFields() {
    	if (mobileFieldsAdded) {return;}
    	// Index 2 holds the note that followed the user name and password (none in conference
    	// mode). It is removed and appended again so that it stays after the new mobile fields.
    	if (!Jalratro.conferenceMode) {currentForm.delete(2);}
    	// Appends the mobile field instances that showRegisterForm already created, so anything
    	// typed into them is kept.
    	currentForm.append(mobileNumberField);
    	currentForm.append(confirmMobileField);

        if (!Jalratro.conferenceMode) {
            StringItem aboutItem = new StringItem("Please note",
                                                  "Your user name will be used to create your Jalratro Email address.");
            aboutItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
            currentForm.append(aboutItem);
        }
    	
        mobileFieldsAdded = true;
    }
    
    private void showRegisterForm() {

        // Reuse keeps whatever the user has already typed.
        if (currentForm != null && formMode == 0) {
            Jalratro.setScreen(currentForm);
            return;
        }
        formMode = 0;
        mobileFieldsAdded = false;
        userNameField           = new TextField("Jalratro User name", "", 40, TextField.ANY);
        passwordField           = new TextField("Jalratro Password",  "", 40, TextField.PASSWORD);
        // Created even when they are not appended, so the getters and the match check never see
        // null. Two empty fields compare equal.
        mobileNumberField       = new TextField("Mobile number", "", 40, TextField.PHONENUMBER);
        confirmMobileField      = new TextField("Confirm Mobile number", "", 40, TextField.PHONENUMBER);

        currentForm = new Form (Jalratro.appTitle + " - Register");
        StringItem aboutItem = new StringItem("Please note",
                                              "Your user name will be used to create your Jalratro Email address.");
        aboutItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);

        currentForm.append(userNameField);
        currentForm.append(passwordField);
        // With distributorBuild set, the mobile fields are left out and can be added later through
        // addMobileFields.
        if (!Jalratro.distributorBuild) {
            // Without distributorBuild the mobile fields are on the form from the start, so the
            // length check in commandAction applies.
            mobileFieldsAdded = true;
        	currentForm.append(mobileNumberField);
        	currentForm.append(confirmMobileField);
        }
        if (!Jalratro.conferenceMode) {currentForm.append(aboutItem);}

        currentForm.addCommand(registerOkCommand);
        currentForm.addCommand(exitCommand);

        currentForm.setCommandListener(this);
        Jalratro.setScreen(currentForm);
    }


    
    /**
     * Shows form for collecting optional user details
     */

    public final void showOptionalInfoForm() {

        // Once built, this form is reused and formMode is not changed again.
        if (optionalInfoForm != null) {
            Jalratro.setScreen(optionalInfoForm);
            return;
        }
        
        // Mode 2 makes the next showRegisterForm rebuild the register form, discarding its
        // entries.
        formMode = 2;
        firstNameField      = new TextField("First name (optional)", "", 40, TextField.ANY);
        surnameField        = new TextField("Surname (optional)", "", 40, TextField.ANY);
        emailField          = new TextField("Email Address (optional)", "", 40, TextField.ANY);

        optionalInfoForm = new Form (Jalratro.appTitle + " - Register");
        optionalInfoForm.append(firstNameField);
        optionalInfoForm.append(surnameField);
        optionalInfoForm.append(emailField);

        StringItem helpItem = new StringItem("Help", "Enter the optional information above " +
                                             "and the select OK to continue");
        helpItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        optionalInfoForm.append(helpItem);

        optionalInfoForm.addCommand(registerOkCommand);
        optionalInfoForm.addCommand(exitCommand);
        optionalInfoForm.setCommandListener(this);

        Jalratro.setScreen(optionalInfoForm);
    }


    
    /**
     * <i>Purpose:</i> handle display events
     * @param command
     * @param displayable
     */
    
    public final void commandAction(Command command, Displayable displayable) {

        // State is saved before exiting, whichever form raised the command.
        if (command == exitCommand) {
            AppStore.saveAll();
            Jalratro.exitApp();
            return;
        }

        if (command == backCommand) {
            // From the optional form, back goes to currentForm rather than previousDisplayable.
            if (displayable == optionalInfoForm) {
                Jalratro.setScreen(currentForm);
                return;
            }

            Jalratro.setScreen(previousDisplayable);
            return;
        }

        if (command == mobileBackCommand) {
            Jalratro.setScreen(parentDisplayable);
            return;
        }

        if (command == mobileOkCommand) {

            // The raw entries are compared before any stripping, so "+0123" and "123" count as
            // different.
            if (!mobileNumberField.getString().equals(confirmMobileField.getString())) {
                String errorMessage = "Mobile numbers do not match";
                Jalratro.showMessage(errorMessage, currentForm);
                return;
            }

            String mobileNumber = mobileNumberField.getString();

            // strip a leading '+' and any leading zeros
            if (mobileNumber.startsWith("+")) {
                // Only one leading '+' is removed; the loop below then removes every leading zero.
                // Example: "+0012345678901" becomes "0012345678901" and then "12345678901", which
                // is 11 characters.
                mobileNumber = mobileNumber.substring(1);
            }
            while (mobileNumber.startsWith("0")) {
                mobileNumber = mobileNumber.substring(1);
            }

            // The normalized number is written back so the field shows the value that is checked
            // and sent.
            mobileNumberField.setString(mobileNumber);

            // The length is measured after stripping, so leading zeros and '+' do not count toward
            // the 10-digit minimum.
            if (mobileNumber.length() < 10) {
                String errorMessage = "Mobile number too short, please enter your full international mobile number";
                Jalratro.showMessage(errorMessage, currentForm);
                return;
            }

            // The stripped number and the screen to return to are bundled for the task;
            // currentForm is passed separately.
            Object [] obj = {mobileNumber, previousDisplayable};
            AppUtil.startTask(1001, currentForm, obj);
            return;
        }

        // register new user
        
        if (command == registerOkCommand) {

        	// registerOkCommand is on both the register form and the optional form, so the source
        	// displayable decides the flow.
        	if (displayable == optionalInfoForm) {
        		// No optional info. Go straight to activation
        		if (firstNameField.getString().length() == 0 &&
        			surnameField.getString().length() == 0 &&
        			emailField.getString().length() == 0) {
        			showActivationForm();
        		} else {
        			// Save the optional info.
        			AppUtil.startTask(32,
        					displayable, null);
        		}
        		
        		return;
        	}

            // Replacing apostrophes does not change the length, so any name of 3 characters or
            // fewer is rejected.
            if (getUserName().length() < 4) {
            	String errorMessage = "User name too short. Must be at least 4 characters.";
            	Jalratro.showMessage(errorMessage, currentForm);
            	return;
        	}

        	if (mobileFieldsAdded) {
        		// Unlike the mobile-only form, no '+' or zeros are stripped here, so "+123456789"
        		// counts as 10 and passes.
        		if (getMobileNumber().length() < 10) {
        			String errorMessage = "Mobile number too short, please enter your full international mobile number";
        			Jalratro.showMessage(errorMessage, currentForm);
        			return;
        		}
        	}

        	// This runs even when the mobile fields are absent; both are then empty and equal, so
        	// the check passes.
        	if (!mobileNumberField.getString().equals(confirmMobileField.getString())) {
        		String errorMessage = "Mobile numbers do not match";
        		Jalratro.showMessage(errorMessage, currentForm);
        		return;
        	}

            AppUtil.startTask(1,
                                 currentForm,
                                 null);

            return;
        }

        
        if (command == activateOkCommand) {
        	// Starts task 3 with the activation form as the screen to use.
        	AppUtil.startTask(3,
                                 displayable, null);
        	return;
        }
        
        
        if (command == confirmOkCommand) {
            // Starts task 2 with the screen that raised the command.
            AppUtil.startTask(2, displayable, null);
            return;
        }
    }


    
    
    
    /**
     * <i>Purpose:</i> get first name form field
     */
    
    public final String getFirstName() {
        // Returns "" before the optional form is built. The value is lowercased with apostrophes
        // turned into hyphens, so "O'Neil" becomes "o-neil".
        if (firstNameField == null) return "";
        return firstNameField.getString().toLowerCase().replace('\'', '-');
    }

    
    
    
    /**
     * <i>Purpose:</i> get surname from field
     */
    
    public final String getSurname() {
        if (surnameField == null) return "";
        return surnameField.getString().toLowerCase().replace('\'', '-');
    }

    
    
    
    /**
     * <i>Purpose:</i> get user name from field
     */
    
    public final String getUserName() {
        // userNameField is only set by showRegisterForm, so this must follow it. Apostrophes
        // become spaces here, not hyphens.
        return userNameField.getString().toLowerCase().replace('\'', ' ');
    }

    
    
    
    /**
     * <i>Purpose:</i> get password from field
     */
    
    public final String getPassword() {
        // Apostrophes become spaces, but case is kept because passwords keep their case.
        return passwordField.getString().replace('\'', ' ');
    }


    
    
    
    /**
     * <i>Purpose:</i> get mobile phone number from field
     */
    
    public final String getMobileNumber() {
        // Returns the field text as is; only mobileOkCommand writes a normalized value back to it
        // first.
        return mobileNumberField.getString();
    }

    
    
    
    /**
     * <i>Purpose:</i> get email address from field
     */
    
    public final String getEmailAddress() {
    	// Returns "" until showOptionalInfoForm has created the field.
    	if (emailField == null) return "";
        return emailField.getString().toLowerCase().replace('\'', ' ');
    }

    
    
    
    /**
     * <i>Purpose:</i> get reference from field
     */
    
    public final String getReference() {
        return referenceField.getString();
    }
}
