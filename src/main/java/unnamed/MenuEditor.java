/*
 * Builds the feature lists from menuClassNames, the handlers table of TabScreen objects and the
 * two stored settings. show first seeds or reloads the stored order, then buildList draws a
 * multiple-choice list whose checks come from the main-menu setting. Order switches the same list
 * to a single-choice mode whose commands reorder menuClassNames in memory. Back from the select
 * mode writes both settings and reloads MainMenu. onMoreShow reads the saved main-menu names and
 * lists only the remaining features. The static handlers table is filled by the constructor, so
 * lookups rely on a MenuEditor having been built first.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Lets the user choose which features appear on the main menu and in what order. It also builds
 * the "more" list of features left off the main menu. Choices are stored as comma-joined class
 * names under AppStore.mainMenuKey and AppStore.menuOrderKey.
 */
public final class MenuEditor extends AbstractFeature implements CommandListener {
	
	/**
	 * Default feature order. show may replace it with the stored order, and the reorder commands
	 * rearrange it. Index i matches row i of menuList, which buildList and the back handler rely
	 * on.
	 */
	private String []menuClassNames = {"com.jalratro.midp.InboxFactory", "com.jalratro.midp.OnlineFactory", "com.jalratro.midp.email.EmailMenu", "com.jalratro.midp.email.MyEmailMenu", "com.jalratro.midp.PushToTalkFactory", "com.jalratro.midp.JabberIMFactory", "com.jalratro.midp.IMFactory", "com.jalratro.midp.facebook.FacebookMenu", "com.jalratro.midp.twitter.TwitterMenu", "com.jalratro.midp.ContactsFactory", "com.jalratro.midp.RechargeFactory", "com.jalratro.midp.GPSFactory", "com.jalratro.midp.CellFindFactory", "com.jalratro.midp.SMSFactory", "com.jalratro.midp.PhoneCallFactory", "com.jalratro.midp.ExtrasFactory", "com.jalratro.midp.common.StatusFactory"};
	
	/**
	 * These are written to the main menu even when unchecked, and buildList adds a locked marker
	 * to their titles.
	 */
	private String []requiredClassNames = {"com.jalratro.midp.InboxFactory", "com.jalratro.midp.OnlineFactory"};
	
	private List menuList;
	
	private Command backCommand 		= new Command("Back", Command.BACK, 0);
	private Command orderCommand 		= new Command("Order", Command.ITEM, 1);
	
	private Command closeCommand		= new Command("Back",Command.BACK, 0);
	private Command upCommand			= new Command("Up",Command.ITEM, 1);
	private Command downCommand			= new Command("Down",Command.ITEM, 2);
	private Command topCommand			= new Command("Top",Command.ITEM, 3);
	private Command bottomCommand		= new Command("Bottom",Command.ITEM, 4);
	
	//--- More stuff
	private List moreList;
	private TabScreen []moreItems;
	private Command moreBackCommand     = new Command("Back", Command.BACK, 0);
	private Command openCommand			= new Command("Open", Command.ITEM, 1);
	private String []mainMenuClassNames;	
	
	/**
	 * Maps each class name in menuClassNames to the object whose title, image and show method are
	 * used for that feature.
	 */
	public static Hashtable handlers = new Hashtable();
	
	/**
	 * Row to highlight when the order list is rebuilt. -1 means none, and it is set to -1 when
	 * Order is chosen.
	 */
	private int selectedIndex;
	
	/**
	 * Each construction puts new instances into the static table, replacing the values stored
	 * under the same keys.
	 */
	public MenuEditor() {
		handlers.put("com.jalratro.midp.InboxFactory", new InboxScreen());
		handlers.put("com.jalratro.midp.OnlineFactory", new OnlineMenuItem());
		handlers.put("com.jalratro.midp.email.EmailMenu", new EmailController());
		handlers.put("com.jalratro.midp.PushToTalkFactory", new VoiceChatController());
		handlers.put("com.jalratro.midp.JabberIMFactory", new MessengerAccounts());
		handlers.put("com.jalratro.midp.IMFactory", new ChatRoomManager());
		handlers.put("com.jalratro.midp.facebook.FacebookMenu", new FacebookScreen());
		handlers.put("com.jalratro.midp.twitter.TwitterMenu", new TwitterController());
		handlers.put("com.jalratro.midp.ContactsFactory", new ContactListScreen());
		handlers.put("com.jalratro.midp.RechargeFactory", new RechargeScreen());
		handlers.put("com.jalratro.midp.GPSFactory", new GpsScreen());
		handlers.put("com.jalratro.midp.CellFindFactory", new ContactLocateScreen());
		handlers.put("com.jalratro.midp.SMSFactory", new SmsFeature());		
		handlers.put("com.jalratro.midp.PhoneCallFactory", new PhoneCallScreen());
		handlers.put("com.jalratro.midp.ExtrasFactory", new ExtrasScreen());
		handlers.put("com.jalratro.midp.email.MyEmailMenu", new EmailSetupScreen());
		handlers.put("com.jalratro.midp.common.StatusFactory", new StatusUpdates());
	}
	
	public Image getImage() {
		return Icons.iconJalratro;
	}
	
	public String getTitle() {
		return "Edit Menu";
	}
	
	public void show(Displayable prevScreen) {
		super.show(prevScreen);
		// With no stored order yet, the default array is written. Otherwise loadOrder replaces the
		// array with the stored order if its length matches.
		if(AppStore.getSetting(AppStore.menuOrderKey) == null)
			saveOrder();
		else
			loadOrder();
		buildList(true);
	}
	
	public void onMoreShow(Displayable prevScreen) {
		// screen comes from AbstractFeature, and moreBackCommand returns to it.
		this.screen = prevScreen;
		mainMenuClassNames = AppUtil.split(AppStore.getSetting(AppStore.mainMenuKey), ",");
		// Example: 17 known features with 5 on the main menu gives 12 rows in the more list. When
		// none are left over, nothing is shown and the current screen stays.
		int count = menuClassNames.length - this.mainMenuClassNames.length;
		if(count == 0)
			return;
		this.moreItems = new TabScreen[count];
		String []titles = new String [count];
		Image []images = new Image[count];
		TabScreen listener;
		// k counts only names off the main menu, so moreItems[k] matches row k of moreList, which
		// openCommand relies on.
		for(int i = 0,k=0; i < menuClassNames.length; i++) {
			if(this.isOnMainMenu(menuClassNames[i]) == false) {
				listener = (TabScreen)handlers.get(menuClassNames[i]);
				this.moreItems[k] = listener;
				titles[k] = listener.getTitle();
				images[k] = listener.getImage();
				++k;
			}
		}
		
		// IMPLICIT list with openCommand as its select command, so pressing an item opens that
		// feature.
		moreList = new List(Jalratro.appTitle + " - more", List.IMPLICIT, titles, images);
		moreList.setCommandListener(this);
		moreList.addCommand(moreBackCommand);
		moreList.addCommand(openCommand);
		moreList.setSelectCommand(openCommand);
		
		Jalratro.setScreen(moreList);
	}
	
	private void buildList(boolean selectMode) { 
		// Re-read on every build, so the checks in select mode come from the stored setting.
		mainMenuClassNames = AppUtil.split(AppStore.getSetting(AppStore.mainMenuKey), ",");  
		String []titles = new String[menuClassNames.length];
		Image []images = new Image[menuClassNames.length];
		boolean []flags = new boolean[menuClassNames.length];
		for(int i = 0; i < menuClassNames.length; i++) {
			// If one feature fails, a message is shown and that row's title, image and flag keep
			// their array defaults.
			try {
				TabScreen listener = (TabScreen)handlers.get(menuClassNames[i]);
				titles[i] = listener.getTitle();
				if(isRequired(menuClassNames[i]))
					titles[i] += " [locked]";
				images[i] = listener.getImage();
				flags[i] = isOnMainMenu(menuClassNames[i]);
			} catch(Throwable t) {
				Jalratro.showMessage("Unable to load menu items", screen);
			}
		}
		// selectMode picks a MULTIPLE list for choosing features or an IMPLICIT list for
		// reordering them. Both modes reuse menuList, so commandAction reads whichever list is
		// current.
		menuList = new List(Jalratro.appTitle, selectMode ? List.MULTIPLE : List.IMPLICIT, titles, images); 
		menuList.setCommandListener(this);
		
		if(selectMode) {
			menuList.setSelectedFlags(flags);
			menuList.addCommand(backCommand);
			menuList.addCommand(orderCommand);
		} else {
			if(selectedIndex != -1)
				menuList.setSelectedIndex(selectedIndex, true);
			menuList.addCommand(closeCommand);
			menuList.addCommand(upCommand);
			menuList.addCommand(downCommand);
			menuList.addCommand(topCommand);
			menuList.addCommand(bottomCommand);
		}
		
		Jalratro.setScreen(menuList);
	}
	
	private boolean isOnMainMenu(String fname) {
		for(int i = 0; i < mainMenuClassNames.length; i++) 
			if(mainMenuClassNames[i].equals(fname))
				return true;
		return false;
	}
	
	/**
	 * Writes every name followed by a comma, so the stored string ends with a trailing comma.
	 */
	private void saveOrder() {
		StringBuffer buff = new StringBuffer();
		for(int i = 0; i < menuClassNames.length; i++) {
			buff.append(menuClassNames[i]).append(",");
		}
		AppStore.putSetting(AppStore.menuOrderKey, buff.toString());
	}
	
	private void loadOrder() {
		// A stored order whose length differs from the current array is ignored, and the current
		// order stays.
		String []storedOrder = AppUtil.split(AppStore.getSetting(AppStore.menuOrderKey), ",");
		if(storedOrder.length != menuClassNames.length)
			return;
		menuClassNames = storedOrder;
	}
	
	public void commandAction(Command cmd, Displayable d) {
		if(cmd == backCommand) {
			// Unchecked rows are still written if required. The names are written in the current
			// menuClassNames order. The order is then saved, MainMenu reloads its factories, and
			// all settings are persisted.
			boolean []flags = new boolean[menuClassNames.length];
			menuList.getSelectedFlags(flags);
			StringBuffer buff = new StringBuffer();
			for(int i = 0; i < menuClassNames.length; i++) {
				if(flags[i] || isRequired(menuClassNames[i]))
					buff.append(menuClassNames[i]).append(",");
			}
			AppStore.putSetting(AppStore.mainMenuKey, buff.toString());
			saveOrder();
			MainMenu.getInstance().reloadFactories();
			AppStore.saveAll();
			return;
		} else if(cmd == orderCommand) {
			this.selectedIndex = -1;
			buildList(false);
			return;
		} else if(cmd == closeCommand) {
			buildList(true);
			return;
		} else if(cmd == upCommand) {
			// Swaps the highlighted row with the one above. Example: rows A,B,C with B highlighted
			// become B,A,C, and the highlight moves to row 0 with B.
			int selected = this.menuList.getSelectedIndex();
			if(selected == -1 || selected == 0)
				return;
			String temp = menuClassNames[selected];
			menuClassNames[selected] = menuClassNames[selected - 1];
			menuClassNames[selected - 1] = temp;
			selectedIndex = selected - 1;
			buildList(false);
			return;
		} else if(cmd == downCommand) {
			int selected = this.menuList.getSelectedIndex();
			if(selected == -1 || selected == menuClassNames.length - 1)
				return;
			String temp = menuClassNames[selected];
			menuClassNames[selected] = menuClassNames[selected + 1];
			menuClassNames[selected + 1] = temp;
			selectedIndex = selected + 1;
			buildList(false);
			return;
		} else if(cmd == topCommand) {
			int selected = this.menuList.getSelectedIndex();
			// A value below 1 covers both no selection (-1) and the first row. Example: A,B,C,D
			// with C selected becomes C,A,B,D, copying the other names in their order after it.
			if(selected < 1)
				return;
			String []list = new String[this.menuClassNames.length];
			list[0] = menuClassNames[selected];
			for(int i = 0, a = 1; i < list.length; i++) {
				if(i == selected)
					continue;
				list[a++] = menuClassNames[i];
			}
			menuClassNames = list;
			selectedIndex = 0;
			buildList(false);
			return;
		} else if(cmd == bottomCommand) {
			int selected = this.menuList.getSelectedIndex();
			if(selected == -1 || selected == menuClassNames.length - 1)
				return;
			
			// Example: A,B,C,D with B selected becomes A,C,D,B. The loop fills from index 0 and
			// skips the chosen name, which already sits in the last slot.
			String []list = new String[this.menuClassNames.length];
			list[list.length - 1] = menuClassNames[selected];
			for(int i = 0, a = 0; i < menuClassNames.length; i++) {
				if(i == selected)
					continue;
				list[a++] = menuClassNames[i];
			}
			menuClassNames = list;
			selectedIndex = menuClassNames.length - 1; 
			buildList(false);
			return;
		} else if(cmd == moreBackCommand) {
			Jalratro.setScreen(screen);
			return;
		} else if(cmd == openCommand) {
			// Row index maps straight to moreItems, which onMoreShow filled in the same order as
			// the titles.
			int selected = this.moreList.getSelectedIndex();
			if(selected == -1)
				return;
			// moreList is passed as the screen the feature returns to.
			moreItems[selected].show(this.moreList);
			return;
		}
	}
	
	/**
	 * Plain linear match against the required names.
	 */
	private boolean isRequired(String classname) {
		for(int i = 0; i < requiredClassNames.length; i++) 
			if(classname.equals(requiredClassNames[i]))
				return true;
		return false;
	}
}
