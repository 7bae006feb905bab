/*
 * Runs the Facebook tab: a login form that stores name and password as one comma-joined setting, a
 * seven-entry main menu, and the friends, action, status, inbox and message screens reached from
 * it. Network work goes through numbered ServiceTask tasks. A poller thread started with sign-in
 * keeps the menu labels current with online and friend counts, the inbox count and notification
 * totals parsed from the dashboard. Every screen shares this one listener, so commandAction tells
 * them apart by command object; fields such as messageField, selectedAction and selectedMessage
 * hold what the last form or selection left.
 */
package unnamed;

import com.jalratro.midp.Jalratro;
import com.jalratro.service.Contact;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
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
 * Facebook tab: login form, main menu, friends, inbox and status screens.
 */
public final class FacebookScreen implements CommandListener, Runnable,CaptureCallback,TabScreen {
  private Command backCommand = new Command("Back", Command.BACK, 0);
  private Command openCommand = new Command("Open", Command.ITEM, 1);
  private Command writeWallCommand = new Command("Write To My Wall", Command.ITEM, 2);
  private Command refreshCommand = new Command("Refresh", Command.ITEM, 3);
  private Command settingsCommand = new Command("Settings", Command.ITEM, 4);
  private Command helpCommand = new Command("Help", Command.ITEM, 5);
  private List mainList, friendsList, inboxList;
  private Displayable previousScreen;
  /**
   * Filled by ServiceTask.fetchBuddies() in run(). Element 0 is the inbox count; elements 3 and 4
   * are comma lists whose first field is a notification count. Empty until a fetch (Refresh and
   * Connect empty it).
   */
  private String[] dashboardData=new String[0];
  /**
   * -1 means the counts in dashboardData haven't been read yet, and run() reads them on its next
   * pass. Refresh, Connect and clearUnreadCount() set it back to -1.
   */
  private int unreadNotifications=-1;
  private boolean stopped;
  /**
   * The thread that show() or Connect started last. An earlier one ends its loop at its next pass.
   */
  private Thread poller;
  /**
   * The sign-in (task 799) that the poller waits for, so it fetches no dashboard of the login
   * that Connect replaces.
   */
  private Thread signIn;
  private String[] sectionNames={
    "Online", "Friends", "Notifications", "Inbox", "Status", "Upload Photo", "Take & Upload"
  };
  private Image[] sectionIcons={
    Icons.iconFacebookOnline, Icons.iconFacebookFriends, Icons.iconFacebookNotify, Icons.iconFileShareAlt, 
    Icons.iconFacebookStatus, Icons.iconFacebookPhoto1, Icons.iconFacebookPhoto2
  };
  /**
   * Set by the constructor; the static methods act on the last instance built and throw
   * NullPointerException if none exists yet.
   */
  private static FacebookScreen instance;
  private Command connectCommand = new Command("Connect", Command.ITEM, 1);
  private TextField userNameField = new TextField("User name", "", 40, 0);
  private TextField passwordField = new TextField("password", "", 40, TextField.PASSWORD);
  private Form loginForm;
  private Vector contacts;

  public FacebookScreen() {
    instance=this;
  }
    
  /**
   * Null until buildMainList() has run.
   */
  public static final Displayable getMainScreen() {
    return instance.mainList;
  }
  
  /**
   * Resetting to -1 makes the poller re-read the notification counts from the current dashboard on
   * its next pass; refresh errors are only printed.
   */
  public static final void clearUnreadCount() {
    try {
      instance.unreadNotifications=-1;
      ServiceTask.refreshAll();
    } catch (Throwable t) {
      t.printStackTrace(); 
    }
  }
  
  public static final void showInbox(String[] dashInbox) {
    instance.buildInboxList(dashInbox);
  }
  
  public static final void setContacts(Vector contacts) {
    instance.contacts=contacts;
  }
  
  /**
   * Lowers the count and relabels the Notifications entry at once, without waiting for the poller.
   */
  public static final void decrementNotifications() {
    instance.unreadNotifications--;
    instance.setMainItem(2, instance.sectionNames[2]+"- "+instance.unreadNotifications);
  }
  
  public Image getImage() {
    return Icons.iconFacebookContact;
  }
  
  public String getTitle() {
    return "Facebook (beta)";
  }
  
  public void setService(RemoteChatClient service) {
    
  }
  
  /**
   * stopped is cleared so a poller started now keeps running after an earlier Back. With stored
   * credentials the main list shows at once, and sign-in (task 799) and the poller start together.
   */
  public void show(Displayable previous) {
    this.previousScreen=previous;
    stopped=false;
    String userAndPassword=AppStore.getSetting(AppStore.facebookSuffix);
    if (userAndPassword==null) {
      showLogin(userAndPassword, false);
    } else {
      contacts=GlobalEventQueue.getFacebookContacts(true);
      buildMainList();
      signIn=ServiceTask.start(799, mainList, null);
      (poller=new Thread(this)).start();
    } 
  }
  
  /**
   * Stored credentials are split at the first comma, so all after it is the password: "jo,p,w"
   * gives name jo and password p,w. Null credentials clear the fields and always show the form.
   * Adding Connect again has no effect, since MIDP ignores a command already on the screen.
   */
  private void showLogin(String userAndPassword, boolean showForm) {
    if (loginForm==null) {
      loginForm=new Form(Jalratro.appTitle);
      loginForm.append(userNameField);
      loginForm.append(passwordField);
      loginForm.addCommand(backCommand);
      loginForm.setCommandListener(this);
    }
    if (userAndPassword!=null) {
      int i=userAndPassword.indexOf(",");
      String userName=userAndPassword.substring(0, i);
      String password=userAndPassword.substring(i+1);
      userNameField.setString(userName);
      passwordField.setString(password);
      if (!showForm) {
        loginForm.addCommand(connectCommand);
        return;
      }
    } else {
      userNameField.setString("");
      passwordField.setString("");
    }
    loginForm.addCommand(connectCommand);
    Jalratro.setScreen(loginForm);
  }
  
  private void buildMainList() {
    // The list is reused once built, so its labels persist until Connect sets mainList to null and
    // it restarts from the plain section names.
    if (mainList==null) {
      mainList=new List("Facebook", List.IMPLICIT, sectionNames, sectionIcons);
      mainList.addCommand(backCommand);
      mainList.addCommand(openCommand);
      mainList.addCommand(writeWallCommand);  
      mainList.addCommand(refreshCommand);  
      mainList.addCommand(settingsCommand);  
      mainList.addCommand(helpCommand);  
      mainList.setSelectCommand(openCommand);
      mainList.setCommandListener(this);   
    }
    Jalratro.setScreen(mainList);
  }
  
  public final void commandAction(Command c, Displayable d) {
    if (c == backCommand) {
      // Setting stopped ends the poller at its next loop check.
      stopped = true;
      AppUtil.startTask(751, previousScreen, new Object[]{"fb"});
      return;
    } 
    if (c==settingsCommand) {
      showLogin(AppStore.getSetting(AppStore.facebookSuffix), true);
      return;
    }
    if (c==connectCommand) {
      // A name or password shorter than 3 characters is refused with an error sound, and nothing
      // is stored.
      if (userNameField.getString().length()<3 || passwordField.getString().length()<3) {
         Jalratro.playAlertSound(AlertType.ERROR); 
         return;
      }
      AppStore.putSetting(AppStore.facebookSuffix, userNameField.getString()+","+passwordField.getString());
      contacts=GlobalEventQueue.getFacebookContacts(true);
      // Emptying the dashboard and inbox and resetting the count makes the new poller fetch and
      // parse everything for the new login; a fresh main list drops the old counts from the
      // labels.
      dashboardData=inboxMessages=new String[0];
      unreadNotifications=-1;
      mainList=null;
      buildMainList();
      // Replacing signIn and poller makes any older poller leave its loop, since it is no longer
      // the current poller.
      signIn=ServiceTask.start(799, mainList, null);
      (poller=new Thread(this)).start();
      return;    
    }
    if (c==openCommand) {
      String s;
      int index=mainList.getSelectedIndex();
      if (index==-1) return;
      // Cases follow the sectionNames order.
      switch (index) {
        case 0 :
          // Online is judged by the event queue's count, not by the contacts vector.
          if (GlobalEventQueue.countFacebookContacts()==0) {
            Jalratro.showMessage("None of your contacts are online", mainList);
            return;
          }
          new FacebookForm(contacts);
          return;
        case 1 :
          if (contacts.size()==0) {
            Jalratro.showMessage("Your friends list is empty", mainList);
            return;
          }
          buildContactsList();
          return;
        case 2 :
          // Both -1 (counts not read yet) and 0 report no notifications.
          if (unreadNotifications>0) {
            new FriendsInviteMenu(dashboardData, mainList);
          } else {
            Jalratro.showMessage("You have no notifications", mainList);    
          }
          return;
        case 3 :
          // When the dashboard reports a nonzero inbox count and no messages are loaded yet, task
          // 802 fetches them. Messages loaded since the last Refresh are listed directly.
          if (dashboardData.length>0 && Integer.parseInt(dashboardData[0])!=0 && inboxMessages.length==0) {
            ServiceTask.start(802, mainList, new Object[]{dashboardData[0]});
          } else if (inboxMessages.length>0) {
            buildInboxList(inboxMessages);
          } else {
            Jalratro.showMessage("There are no messages in your inbox", mainList);    
          }
          return;
        case 4 :
          buildStatusForm();
          return;
        case 5 :
          if (!Jalratro.fileSupported) {
            Jalratro.showMessage("Sorry, this option is not available on your mobile", mainList);
          } else {
            new FileBrowser("", mainList, true);
          }
          return;
        case 6 :
          // supports.video.capture is the standard MMAPI system property; anything but "true",
          // null included, counts as unsupported.
          s=System.getProperty("supports.video.capture");
          boolean supported=s!=null && s.equals("true");
          if (supported) {
             new PhotoCapture(this, mainList);
          } else {
            Jalratro.showMessage("Sorry, this option is not available on your mobile", mainList);
          } 
      }      
      return;
    }
    if (c==writeWallCommand) {
      // -1 marks the action form as a post to the user's own wall; the OK and Back handlers for
      // that form branch on it.
      selectedAction=-1;
      buildActionForm(selectedAction);
      return;
    }
    if (c==helpCommand) {
      HelpScreen.show(20, mainList);
      return;
    }
    if (c==refreshCommand) {
      // Same reset as Connect but for the current login; the poller refetches the dashboard on its
      // next pass over the main list.
      dashboardData=inboxMessages=new String[0];
      unreadNotifications=-1;
      ServiceTask.start(810, mainList, null);
      return;
    }
    // Shared Back of the friends list, the status form and the inbox list.
    if (c==this.backToContactsCommand) {
      Jalratro.setScreen(mainList);
      return;
    }
    if (c==this.backFromActionCommand) {
      if (selectedAction==-1) {
        Jalratro.setScreen(mainList);    
      } else {
        Jalratro.setScreen(friendsList);
      }
      return;
    }
    // A command's position in contactActionCommands becomes selectedAction, and the list index
    // picks the contact; this works because buildContactsList() builds the list in contacts order.
    for (int i=0;i<contactActionCommands.length;i++) {
      if (c==contactActionCommands[i]) {
        int index=friendsList.getSelectedIndex();    
        if (index==-1) {
          Jalratro.playAlertSound(AlertType.ERROR);
          return;
        }   
        selectedContact=(Contact)contacts.elementAt(index);
        selectedAction=i;
        buildActionForm(selectedAction);
        return;  
      }
    }
    if (c==okActionCommand) {
      if (selectedAction==-1) {
        ServiceTask.start(809, mainList, new Object[]{messageField.getString()});
      } else if (selectedAction<4) {
        String action=contactActionNames[selectedAction];
        String accountId=selectedContact.getAccountId();
        int i=accountId.indexOf("@");
        if (i!=-1) {
          String message=action+" "+accountId.substring(0, i)+" "+messageField.getString();
          ServiceTask.start(800, friendsList, new Object[]{message, new Boolean(true)});
        } else {
          Jalratro.showMessage("Error in username: "+accountId, friendsList);
        }
      } else if (selectedAction==4) {
        String subject=subjectField.getString();
        if (subject.length()==0) {
          subject="<no subject>";  
        }
        ServiceTask.start(801, friendsList, new Object[]{messageField.getString(), selectedContact, subject});
      }
      return;
    }
    if (c==favoritesCommand) {
      new StatusHistoryScreen(messageField, d);
      return;    
    }
    if (c==okStatusCommand) {
      // The status goes out as a set.status command through task 800 and is also recorded in the
      // status history.
      String message="set.status "+messageField.getString();
      ServiceTask.start(800, mainList, new Object[]{message, new Boolean(true)});
      StatusHistoryScreen.recordStatus(messageField.getString());
      return;  
    }
    if (c==backFromMessageCommand) {
      Jalratro.setScreen(inboxList);
      return;
    }
    if (c==openMessageCommand) {
      int index=inboxList.getSelectedIndex();    
      if (index==-1) {
        return;
      }   
      // Remembered so that More, Cancel and Reply act on the same inbox record.
      selectedMessage=index;
      buildMessageDetail(index, null);
      return;
    }
    // Cancel on the reply form takes the same path as More: task 803 gets field 0 of the selected
    // record and its index.
    if (c==moreCommand || c==this.cancelCommand) {
      String[] split=AppUtil.split(inboxMessages[selectedMessage], ",");
      ServiceTask.start(803, inboxList, new Object[]{split[0],new Integer(selectedMessage)});
      return;
    }
    if (c==replyCommand) {
      String[] split=AppUtil.split(inboxMessages[selectedMessage], ",");
      // Field 3 is the sender's display name; the reply goes to the matching contact's account id.
      replyTo=accountIdFor(split[3]);
      buildReplyForm(split[3], split[1]);
      return; 
    }
    if (c==sendReplyCommand) {
      // A bare Contact carries only the account id that was chosen when Reply was pressed.
      Contact contact=new Contact();
      contact.setAccountId(replyTo);
      ServiceTask.start(801, inboxList, new Object[]{messageField.getString(), contact, subjectField.getString()});
      return;
    }
  }
  
  // falls back to the given name when no contact has that display name
  private String accountIdFor(String name) {
    String accountId=name;
    int size=contacts.size();
    // The first contact with an equal display name wins.
    for (int i=0;i<size;i++) {
      Contact c=(Contact)contacts.elementAt(i);  
      if (c.getDisplayName().equals(name)) {
        accountId=c.getAccountId();
        break;
      }
    }
    return accountId;
  }
  
  /**
   * Polls until stopped or a newer poller starts: every 5 s while another screen is current, every
   * 1 s on the main list. A queued error ends the loop, reopens the login form with the stored
   * credentials and logs out.
   */
  public void run() {
    // Four minutes from start; after that, an empty friend list is labelled N/A.
    long endTime=System.currentTimeMillis()+4*60*1000;
    setMainItem(1, sectionNames[1]+" (loading)");
    try {
      // Blocks until the sign-in thread ends, whatever its outcome, before the loop starts.
      signIn.join();
      while (!stopped && poller==Thread.currentThread()) {
        // Nothing updates while another screen is current or before login, so labels change only
        // when they can be seen.
        if (Jalratro.getCurrentScreen()!=mainList || !ServiceTask.loggedIn) {
          Thread.sleep(5000);  
          continue;  
        }
        if (GlobalEventQueue.hasErrors()) {
          throw GlobalEventQueue.popError();
        } 
        setMainItem(0, sectionNames[0]+" - "+GlobalEventQueue.countFacebookContacts());
        // Contacts are reloaded only when the queue reports a roster change.
        if (GlobalEventQueue.consumeRosterChanged()) {
          contacts=GlobalEventQueue.getFacebookContacts(true);
        }
        if (contacts.size()>0) {
          setMainItem(1, sectionNames[1]+" - "+contacts.size());
        }
        // An empty dashboard is fetched; a later pass reads the counts from it. E.g.
        // "2,..." in element 3 and "1,..." in element 4 gives 3 unread notifications.
        if (dashboardData.length==0) {
          dashboardData=ServiceTask.fetchBuddies();
        } else if (unreadNotifications==-1) {
          setMainItem(3, sectionNames[3]+" - "+dashboardData[0]);
          String[] split=AppUtil.split(dashboardData[3], ",");
          // parseInt throws on a non-numeric field, which also ends the poller through the catch.
          unreadNotifications=Integer.parseInt(split[0]);
          split=AppUtil.split(dashboardData[4], ",");
          unreadNotifications+=Integer.parseInt(split[0]);
          if (unreadNotifications>0) {
            setMainItem(2, sectionNames[2]+" - "+unreadNotifications);
          }
          
        }
        if (System.currentTimeMillis()>endTime && contacts.size()==0) {
          setMainItem(1, sectionNames[1]+" - N/A");
        }
        Thread.sleep(1000);
      }
    } catch (Throwable e) {
      // Any exception lands here, including InterruptedException from join or sleep; the login
      // form then opens prefilled before logout.
      e.printStackTrace();
				showLogin(AppStore.getSetting(AppStore.facebookSuffix), true);
      Jalratro.showMessage(e.getMessage(), loginForm);
      ServiceTask.logout();
    }
  }
  
  /**
   * Sets the entry only when its text changes, so the once-a-second loop doesn't redraw unchanged
   * labels; the icon stays the section's own.
   */
  private void setMainItem(int i, String s) {
    if (!mainList.getString(i).equals(s)) {
      mainList.set(i, s, sectionIcons[i]);
    }
  }
  
  /**
   * Titles of the action form, indexed like contactActionCommands.
   */
  private String[] contactActionLabels={
    "Post to Wall", "Wall to Wall", "Poke", "Notification", "Send Message"
  };
  
    private Command backToContactsCommand=new Command("Back", Command.BACK, 0);
  
  private void buildContactsList() {
    // A new list is built each time from the current contacts, index for index, which the action
    // commands rely on when they call contacts.elementAt().
    String[] items=new String[contacts.size()]; 
    Image[] images=new Image[items.length]; 
    for (int i=0,n=contacts.size();i<n;i++) {
      Contact contact=(Contact)contacts.elementAt(i);  
      items[i]=FacebookForm.getDisplayName(contact);
      images[i]=Icons.iconFacebookPhoto1;
    }
    friendsList=new List("Facebook", List.IMPLICIT, items, images);
    friendsList.setCommandListener(this);
    friendsList.addCommand(backToContactsCommand);
    friendsList.addCommand(postToWallCommand);
    friendsList.addCommand(wallToWallCommand);
    friendsList.addCommand(pokeCommand);
    friendsList.addCommand(sendNotificationCommand);
    friendsList.addCommand(sendMessageCommand);
    Jalratro.setScreen(friendsList);
  }
   
  private Command backFromActionCommand=new Command("Back", Command.BACK, 0);
  private Command okActionCommand=new Command("OK", Command.ITEM, 1);
  private Contact selectedContact;
  private TextField messageField, subjectField;
  private int selectedAction;
  
  /**
   * index -1 is the own-wall post; 0 to 4 are the friend actions. New message and subject fields
   * are made on each call, so OK reads what this form holds. Only Send Message (4) gets a subject;
   * Poke (2) shows no message field and sends the preset text "poke".
   */
  private void buildActionForm(int index) {
    messageField=new TextField("Message", "", 200, 0);
    subjectField=new TextField("Subject", "", 50, 0);
    Form actionForm=new Form("Facebook");
    if (index==4) {
      actionForm.append(subjectField);
    }
    if (index==-1) {
      actionForm.append("Post to My Wall");    
    } else {
      StringItem si=new StringItem(contactActionLabels[index], "("+selectedContact.getDisplayName()+")");
      si.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER);
      actionForm.append(si);  
    }
    if (index!=2) {
      actionForm.append(messageField);
    } else {
      messageField.setString("poke");
    }
    actionForm.setCommandListener(this);
    actionForm.addCommand(backFromActionCommand);
    actionForm.addCommand(okActionCommand);
    Jalratro.setScreen(actionForm); 
  }
  
  private void buildReplyForm(String senderName, String subject) {
    messageField=new TextField("Message", "", 200, 0);
    // The subject is prefilled with "re: " and the original subject.
    subjectField=new TextField("Subject", "re: "+subject, 50, 0);
    Form replyForm=new Form("Facebook");
      replyForm.append(new StringItem("Reply to: ", senderName));  
      replyForm.append(subjectField);
    replyForm.append(messageField);
    replyForm.setCommandListener(this);
    replyForm.addCommand(cancelCommand);
    replyForm.addCommand(sendReplyCommand);
    Jalratro.setScreen(replyForm); 
  }
  
  private Command okStatusCommand=new Command("OK", Command.ITEM, 1);
  private Command favoritesCommand=new Command("Favorites", Command.ITEM, 2);
  private Command sendReplyCommand=new Command("Send", Command.OK, 1);
  private Command cancelCommand=new Command("Cancel", Command.CANCEL, 0);
  private String replyTo;

  private void buildStatusForm() {
    messageField=new TextField("Status Message", "", 200, 0);
    Form statusForm=new Form("Facebook");
    statusForm.append(messageField);
    // Its Back is backToContactsCommand, which returns to the main list.
    statusForm.addCommand(backToContactsCommand);
    statusForm.addCommand(okStatusCommand);
    statusForm.addCommand(favoritesCommand);
    statusForm.setCommandListener(this);
    Jalratro.setScreen(statusForm); 
  }
  
  /**
   * Comma-separated inbox records: field 3 is shown as From, 1 as Subject, 4 as Date, 5 as preview
   * text, and 0 is passed to task 803. Refresh and Connect empty it, so the next Inbox open
   * fetches again.
   */
  private String[] inboxMessages=new String[0];
    
  private void buildInboxList(String[] dashInbox) {  
    // Kept so that later Open, More and Reply index into the same array the list was built from.
    inboxMessages=dashInbox;
    String[] items=new String[dashInbox.length];
    Image[] images=new Image[items.length];
    for (int i=0;i<dashInbox.length;i++) {
      String[] split=AppUtil.split(dashInbox[i], ",");
      items[i]=split[3]+" - "+split[1];
      images[i]=Icons.iconMail;
    }
    inboxList=new List("Facebook", List.IMPLICIT, items, images);
    inboxList.setCommandListener(this);
    inboxList.addCommand(backToContactsCommand);
    inboxList.addCommand(openMessageCommand);
    inboxList.setSelectCommand(openMessageCommand);
    Jalratro.setScreen(inboxList);  
  }
  
  private Command openMessageCommand=new Command("Open", Command.ITEM, 1);
  private int selectedMessage;
  private Command backFromMessageCommand=new Command("Back", Command.BACK, 0);
  private Command moreCommand=new Command("More", Command.ITEM, 1);
  private Command replyCommand=new Command("Reply", Command.ITEM, 2);

  /**
   * A null or empty message shows field 5 as a preview and adds More; a full text passed through
   * showMessage() is shown without More.
   */
  private void buildMessageDetail(int selectedIndex, String message) {
    String[] split=AppUtil.split(inboxMessages[selectedIndex], ",");
    Form messageForm=new Form("Facebook");
      StringItem si=new StringItem("From", split[3]);
      si.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER);
      messageForm.append(si);
      si=new StringItem("Subject", split[1]);
      si.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER);
      messageForm.append(si);
      si=new StringItem("Date", split[4]);
      si.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER);
      messageForm.append(si);
      boolean preview=false;
      if (message==null || message.length()==0) {
        message=split[5];
        preview=true;
      }
      si=new StringItem("Message", message);
      si.setLayout(Item.LAYOUT_2|Item.LAYOUT_NEWLINE_AFTER);
      messageForm.append(si);
    messageForm.setCommandListener(this);
    messageForm.addCommand(backFromMessageCommand);  
    if (preview) messageForm.addCommand(moreCommand);
    messageForm.addCommand(replyCommand);
    Jalratro.setScreen(messageForm);     
  }

  /**
   * Shows record selectedMessage with the given text in place of the preview.
   */
  public static void showMessage(int selectedMessage, String message) {
    instance.buildMessageDetail(selectedMessage, message);
  }
  
  private Command postToWallCommand=new Command("Post to Wall", Command.ITEM, 1);
  private Command wallToWallCommand=new Command("Wall to Wall", Command.ITEM, 2);
  private Command pokeCommand=new Command("Poke", Command.ITEM, 3);
  private Command sendNotificationCommand=new Command("Send Notification", Command.ITEM, 4);
  private Command sendMessageCommand=new Command("Send Messsage", Command.ITEM, 5); 
    
  /**
   * Order matters: a command's index here is its selectedAction value and its index into
   * contactActionLabels and contactActionNames.
   */
  private Command[] contactActionCommands={
    postToWallCommand, wallToWallCommand, pokeCommand, sendNotificationCommand, sendMessageCommand
  };
  
  /**
   * Empty for Send Message, which goes through task 801 instead of a command line.
   */
  private String[] contactActionNames={
    "post.to.wall", "wall.to.wall", "do.poke", "send.notification", ""
  };
  
  /**
   * Capture failures are reported over the main list.
   */
  public void onError(Throwable t) {
    Jalratro.showMessage(t.getMessage(), mainList);
  }
  
  public void onImage(byte[] png, Image image, String name) {
    // Task 804 receives the PNG bytes.
    ServiceTask.start(804, mainList, new Object[]{png});
  }
  
}
