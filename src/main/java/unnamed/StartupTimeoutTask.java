package unnamed;

import alnomex.AlnoMexMobile;

import java.util.TimerTask;

/**
 * Fires when the start screen has been left alone: with auto-login on and a saved login and
 * password it connects the way Options' Connect does; otherwise the screen stays as it is.
 */
public final class StartupTimeoutTask extends TimerTask {
    public final void run() {
        AlnoMexMobile mobile = AlnoMexMobile.instance;
        AppSettings settings = mobile.settings;
        if (settings.autoLogin && settings.account != null && settings.account.length() > 0
                && settings.password != null && settings.password.length() > 0) {
            mobile.commandHandler.commandAction(mobile.connectCommand, null);
        }
    }
}
