package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Receives a screen to show, and onConfirm with no arguments.
 */
public interface FormCallback {
   void showScreen(Displayable screen);

   void onConfirm();
}
