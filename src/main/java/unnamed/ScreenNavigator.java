package unnamed;

import alnomex.AlnoMexMobile;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ScreenNavigator {
    public ScreenNavigator(Display display, AlnoMexMobile mobile) {
        this.mobile = mobile;
        this.display = display;
    }

    /**
     * Also records the screen as the app's return screen when a AlnoMexMobile is attached;
     * showDirect changes the screen without touching that.
     */
    public final void show(Displayable displayable)
    {
        if(mobile != null)
            mobile.setReturnScreen(displayable);
        display.setCurrent(displayable);
    }

    public final Displayable getCurrent()
    {
        return display.getCurrent();
    }

    public final void runLater(Runnable runnable)
    {
        // The runnable runs later on the UI event thread, after pending paint and input events.
        display.callSerially(runnable);
    }

    public final void showDirect(Displayable displayable)
    {
        display.setCurrent(displayable);
    }

    public Display display;
    public AlnoMexMobile mobile;
}
