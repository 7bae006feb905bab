/*
 * Full-screen canvas that fetches a static map image for its parameters on a background thread and
 * draws it centred, with commands to go back, zoom and look up the address. paint starts loading
 * while needsLoad is set; loadMap saves the zoom setting and starts run with task 0, which fetches
 * the image and repaints. The Address command starts run with task 1, which queries the remote API
 * and shows the result on a Form whose Back command returns to this canvas.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

final public class MapCanvas extends Canvas implements CommandListener, Runnable {

	// Map zoom level
    private static int zoomLevel;
	// whether we need to load the map
    private boolean needsLoad = true;
    // Whether the map is being loaded at the moment
    private boolean loading;
    // Width of the canvas
    private int canvasWidth;
    // Height of the canvas
    private int canvasHeight;
    // Image of the map
    private Image mapImage;
    // We need these commands
    private Command backCommand = new Command("Back", Command.BACK, 0);
    private Command zoomInCommand = new Command("Zoom in", Command.ITEM, 2);
    private Command zoomOutCommand = new Command("Zoom out", Command.ITEM, 3);
    private Command addressCommand = new Command("Address", Command.ITEM, 1);
    // We need this command on a form
    private Command formBackCommand = new Command("Back", Command.BACK, 0);
	private Displayable parent;
	// Optional parameters for the map
	private String [] mapParams;
	private boolean hasParams;
	/**
	 * Read by run to choose its job: 0 fetches the map image, 1 looks up the address; it is set
	 * just before each thread is started.
	 */
	private int task;
    
    public MapCanvas(Displayable background,String [] params) {
    	this(background); // do the main initialization here
    	mapParams = params;
    	hasParams = true; // this is the flag we are using to disable some stuff
    	// params[2] is drawn in the title bar after params[3]; a value of 18 or more characters is
    	// cut to its first 16, while one of exactly 17 is kept.
    	if (params[2].length() > 17) {
    		params[2] = params[2].substring(0, 16);
    	}
    	if (background instanceof IspyMapCanvas) {
    		// Coming from an IspyMapCanvas screen
    		// we don't need to have the "Address" option
    		removeCommand(addressCommand);
    	}
    }
    
	public MapCanvas(Displayable parent) {
		zoomLevel = AppStore.getIntSetting(AppStore.mzoomKey);
    	// A stored zoom of 0 is treated as unset and replaced by 10.
    	if (zoomLevel == 0) { // initialize the zoom level
    		zoomLevel = 10;
    	}
    	this.parent = parent;
    	
        setCommandListener(this);
        addCommand(backCommand);
        if (!(parent instanceof IspyMapCanvas)) {
        	addCommand(addressCommand);
        }
        addCommand(zoomInCommand);
        addCommand(zoomOutCommand);
    }
    

	final public void paint(Graphics g) {
		// Stored before loadMap below, so the map request asks for an image the size of the
		// current clip.
		canvasWidth = g.getClipWidth();
		canvasHeight = g.getClipHeight();
		int x =  g.getClipX(), y = g.getClipY();
		g.setColor(0);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		
        if (needsLoad) {
        	loadMap();
        }
		if (mapImage != null) {
			// The map is complete
			g.drawImage(mapImage, canvasWidth/2, canvasHeight/2, Graphics.HCENTER | Graphics.VCENTER);
		}
		
		// The bar shows while loading and, whenever parameters were given, always, with the
		// parameter text replacing "Loading...".
		if (loading || (hasParams)) {
			// Title bar: loading state or the map parameters
			Font f = g.getFont();
			g.setColor(0xffffff);
			g.fillRect(0,0, canvasWidth,f.getHeight() + 5);
			g.setColor(0);
			String s = "Loading...";
			if (hasParams) {
				s = new StringBuffer()
					.append(mapParams[3])
					.append(" ")
					.append(mapParams[2]).toString();
			}
			// Centring the string on its left edge plus half its width places the text 5 pixels to
			// the right of the clip's x.
			int px = x+5;
			px += f.stringWidth(s)/2;
			g.drawString(s, px, y+f.getBaselinePosition(), Graphics.HCENTER|Graphics.BASELINE);
		}
	}

	final public void run() {
		try { // catch all, catches everything that might have been missed...
			if (task == 0) {
				// While loading is true, loadMap starts no further fetch thread.
				loading = true;
				repaint();
				// With no parameters given, the values come from GpsScreen instead.
				if (mapParams == null) {
					GpsScreen.getInstance();
					mapParams = GpsScreen.getGpsData();
				}
				byte [] imageBytes = AppUtil.fetchStaticMap(mapParams, zoomLevel, canvasWidth, canvasHeight);
				mapImage = Image.createImage(imageBytes,0, imageBytes.length);
				loading = false;
				repaint();
			} else if (task == 1) {
				ProgressScreen progressScreen = new ProgressScreen();
				progressScreen.showProgress("Requesting address", this);
				try {
					// The result lines are placed after five leading entries so they match the
					// labels in showAddress: entries 0 and 1 are the coordinates, 2 to 4 are blank
					// and so not shown, and result[0] lands at 5, labelled Street.
					String [] result = AppUtil.api.runCommand(AppUtil.sessionId, new String [] {"cf_loc",mapParams[0], mapParams[1]});
					Vector lines = new Vector();
					lines.addElement(mapParams[0]);
					lines.addElement(mapParams[1]);
					lines.addElement("");
					lines.addElement("");
					lines.addElement("");
					for (int i = 0; i < result.length; i++) {
						lines.addElement(result[i]);
					}
					String [] address = new String[lines.size()];
					for (int i = 0; i < address.length; i++) {
						address[i] = (String)lines.elementAt(i);
					}
					showAddress(address);
					progressScreen.stopProgress();
				} catch (Throwable t) {
					// This inner catch keeps an address failure on this canvas instead of the
					// outer message, which returns to parent.
					Jalratro.showMessage("Failed to retrieve address", this);
				}
			}
		} catch (Throwable t) {
			// Any failure in the map fetch shows a message and returns to the parent screen.
			Jalratro.showMessage("Sorry, failed to get map", parent);
		}
	}

	private void loadMap() {
        // Cleared first so that later repaints do not trigger another load; the zoom is saved each
        // time so the next canvas opens at the same level.
        needsLoad = false;
        AppStore.putIntSetting(AppStore.mzoomKey, zoomLevel);
        if (!loading) {
        	task = 0;
        	new Thread(this).start();
        }
        AppStore.saveAll();
	}
	
	// We are handling commands
	final public void commandAction(Command c, Displayable screen) {
		if (c == backCommand) {
			Jalratro.setScreen(parent);
			return;
		}
		if (c == zoomInCommand) {
			// Each step changes the zoom by 2 and reloads at once, for example 10 becomes 12.
			zoomLevel += 2;
			loadMap();
			return;
		}
		if (c == zoomOutCommand) {
			zoomLevel -= 2;
			loadMap();
			return;
		}
		if (c == addressCommand) {
			task = 1;
			new Thread(this).start();
			return;
		}
		// formBackCommand is only on the address Form and returns to this canvas rather than to
		// parent.
		if (c == formBackCommand) {
			Jalratro.setScreen(this);
			return;
		}
	}

	private void showAddress(String [] result) {
		Form form = new Form("GPS");
		String [] wellKnownGeoLabels = new String [] {
			"Latitude",
			"Longitude",
			"Accuracy",
			"TimeStamp",
			
			"CellName",
			"Street",
			"Suburb",
			"Town",
			"LocalMunic",
			"District",
			"Province"
		};
		// The index of each entry picks its label, and empty entries are skipped, so blank lines
		// leave no item on the Form.
		for (int i = 0; i < result.length; i++) {
			if (result[i].length() > 0) {
				StringItem item = new StringItem(wellKnownGeoLabels[i], result[i]);
				item.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.PLAIN);
				form.append(item);
			}
		}
		form.addCommand(formBackCommand);
		form.setCommandListener(this);
		Jalratro.setScreen(form);
	}

}
