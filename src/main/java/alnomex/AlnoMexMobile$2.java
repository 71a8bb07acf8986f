package alnomex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class AlnoMexMobile$2 implements CommandListener {
    /**
     * AlnoMexMobile access
     */
    private AlnoMexMobile mobile;

    public final void commandAction(Command c, Displayable d) {
        synchronized (mobile.lock) {
            mobile.lock.notifyAll();
        }
    }

}
