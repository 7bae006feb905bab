/*
 * Keeps a short history of status texts as one "|"-joined setting and lets the user copy an entry
 * back into a text field. The constructor builds and displays the list at once; Copy or Back then
 * returns to the given screen.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class StatusHistoryScreen implements CommandListener
{
	private TextField targetField;
	private Displayable returnScreen;
    private List historyList;
    private Command backCommand = new Command("Back", Command.BACK, 0);
    private Command copyCommand = new Command("Copy", Command.SCREEN, 1);

	public StatusHistoryScreen(TextField targetField, Displayable returnScreen){
		this.targetField = targetField;
		this.returnScreen = returnScreen;
		populateHistory();
	}
	
	private void populateHistory(){
		String history = AppStore.getSetting(AppStore.statusHistorySuffix);
		// With no history only a message is shown and historyList stays null with no listener, so
		// commandAction is never reached.
		if (history == null){
			Jalratro.showMessage("No previous status available.", returnScreen);
			return;
		}
		String [] historyArray = AppUtil.split(history, "|");
		historyList = new List(Jalratro.appTitle, List.IMPLICIT, historyArray, null);
		historyList.setFitPolicy(List.TEXT_WRAP_ON);
		historyList.setCommandListener(this);
		historyList.addCommand(backCommand);
		historyList.addCommand(copyCommand);
		historyList.setSelectCommand(copyCommand);
		Jalratro.setScreen(historyList);
	}
	
	public final  void commandAction(Command command, Displayable displayable) {
		 if (command == backCommand){
	    		Jalratro.setScreen(this.returnScreen);
	    } else if (command == copyCommand){
	    	int index = historyList.getSelectedIndex();
	    	if (index == -1) return;
	    	targetField.setString(historyList.getString(index));
		   	Jalratro.setScreen(this.returnScreen);
	    	
	    }
	}

	/**
	 * Skips texts containing "Latitude" and any text already found inside the history, even as
	 * part of a longer entry. Past five entries the oldest is dropped: adding f to "a|b|c|d|e"
	 * leaves "b|c|d|e|f". Errors are printed and otherwise ignored.
	 */
	static public  void recordStatus(String statusText){
	    try {
	    	//do not bother with GPS positioning updates
	    	if (statusText.indexOf("Latitude") != -1) return;
	    	String existingHistory = AppStore.getSetting(AppStore.statusHistorySuffix);
	    	String updatedHistory;
	    	if ((existingHistory != null) && (existingHistory.indexOf(statusText) != -1)) return;
	    	
	    	if (existingHistory == null){
	    		updatedHistory = statusText;
	    	} else {
	    		updatedHistory = existingHistory + "|" + statusText;
	    	}
	    	String [] historyArray = AppUtil.split(updatedHistory, "|");
	    	if (historyArray.length > 5){
	    		StringBuffer buf  = new StringBuffer();
	    		for (int i = 1; i < historyArray.length; i++) {
					buf.append(historyArray[i]);
					if (i < historyArray.length - 1) buf.append("|");
				}
	    		updatedHistory = buf.toString();
	    	}
	    	AppStore.putSetting(AppStore.statusHistorySuffix, updatedHistory);
	    } catch (Throwable t){
	    	t.printStackTrace();
	    }
	}		
}
