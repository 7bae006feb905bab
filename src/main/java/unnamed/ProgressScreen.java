/*
 * Shows a form with an icon, a progress gauge and a Cancel command, and starts a GaugeAnimator on
 * that gauge. The gauge stays reachable so later calls can change its label or stop the animator.
 * Cancel stops the animator and returns to the screen passed to showProgress.
 */
package unnamed;

import com.jalratro.midp.Jalratro;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

public final class ProgressScreen implements CommandListener {

    private Gauge progressGauge;

    private GaugeAnimator progressThread;
    private Command       cancelCommand;
    private Displayable   returnDisplayable;
    public static long startTime;

    public ProgressScreen() {

        cancelCommand = new Command("Cancel", Command.BACK, 0);
    }



    public final void showProgress(String message, Displayable back) {

        returnDisplayable = back;
        // Non-interactive gauge with a range of 0 to 100, starting at 0; a new gauge replaces any
        // earlier one on each call.
        progressGauge = new Gauge(message, false, 100, 0);

        // expand gauge on its own line
        progressGauge.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_BEFORE);

        Form progressForm = new Form(Jalratro.appTitle);
        progressForm.append(Icons.iconProgress);
        progressForm.append(progressGauge);
        progressForm.addCommand(cancelCommand);
        progressForm.setCommandListener(this);

        Jalratro.setScreen(progressForm);
        progressThread = new GaugeAnimator(progressGauge);
        // The gauge is set to 5 before the animator starts, so it opens already partly filled.
        progressGauge.setValue(5);
        progressThread.start();

        // Static, so it holds the start time of the most recent showProgress call across all
        // instances.
        startTime = System.currentTimeMillis();
    }


    public final void stopProgress() {
        // progressThread is only set by showProgress, so this must follow it.
        progressThread.requestStop();
    }


    public final void setProgressLabel(String message) {
        progressGauge.setLabel(message);
    }


    /**
     * Same effect as setProgressLabel; both replace the gauge label.
     */
    public final void setProgressText(String message) {
        progressGauge.setLabel(message);
    }



    /**
     * <i>Purpose:</i> Stop the progress screen thread and return to the previous screen
     * @param cmd
     * @param s
     */

    public final void commandAction(Command cmd, Displayable s) {

        // Only cancelCommand is added to the form, so any command here stops the animator and goes
        // back.
        stopProgress();
        Jalratro.setScreen(returnDisplayable);
    }
}
