/*
 * Builds a Form holding a progress gauge, an optional status line and a cancel command, and offers
 * setters for progress and status.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public final class ProgressForm {
    public Form form;
    public Gauge gauge;
    public StringItem statusItem;
    public Command command = null;

    /**
     * The label becomes a CANCEL command, and callers attach its handler with setCommandListener.
     */
    public ProgressForm(String title, String gaugeName, int maxValue, int initValue, String statusText, String command) {
        this(title, gaugeName, maxValue, initValue, statusText);
        this.command = new Command(command, Command.CANCEL, 1);
        this.form.addCommand(this.command);
    }

    private ProgressForm(String title, String gaugeName, int maxValue, int initValue, String statusText) {
        // An indefinite maximum is replaced by a fixed 0..100 gauge starting at 10.
        if (maxValue == Gauge.INDEFINITE) {
            maxValue = 100;
            initValue = 10;
        }
        // The interactive flag is false, so the user cannot change the value.
        this.gauge = new Gauge(gaugeName, false, maxValue, initValue);
        if (statusText != null) {
            this.statusItem = new StringItem(null, statusText);
        }
        this.form = new Form(title);
        this.form.append(this.gauge);
    	if (this.statusItem != null)
            this.form.append(this.statusItem);
    }

    public final void setProgress(int value) {
    	// Values outside 0..max are ignored rather than passed to the gauge.
    	if (value > this.gauge.getMaxValue() || value < 0) {
    		return;
    	}
    	this.gauge.setValue(value);
    }

    public final void setStatusText(String status) {
    	if (this.statusItem != null) {
    		this.statusItem.setText(status);
    		return;
    	}
    	// When no status item exists, one is created on first use and appended after the gauge.
    	this.statusItem = new StringItem(null, status);
    	this.form.append(this.statusItem);
    }

    public final void showOn(ScreenNavigator navigator) {
    	navigator.show(this.form);
    }

    public final void setCommandListener(CommandListener listener) {
    	if (this.form != null) {
    		this.form.setCommandListener(listener);
    	}
    }
}
