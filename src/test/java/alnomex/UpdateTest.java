package alnomex;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * Job 2 with a newer X-lastversion: the update is offered; Update shows where to get it, Cancel
 * goes on to the start (the account options, with no login saved).
 */
public class UpdateTest {
    @Test
    public void newerVersionOffersUpdateAndCancel() throws Exception {
        Phone.startServers("3.2.3");
        Phone.start();
        Phone.agreeTo("There's a new version available: 3.2.3");
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(Phone.mobile.screens.getCurrent());
        assertTrue(commands.contains(Phone.field(Phone.mobile, "updateNowCommand")));
        assertTrue(commands.contains(Phone.field(Phone.mobile, "updateCancelCommand")));

        Phone.command("updateNowCommand");
        Phone.await("Please visit wap site");
        Phone.command(Phone.mobile.closeCommand);
        Phone.await("There's a new version available");
        Phone.command("updateCancelCommand");
        Phone.await("Account settings");
    }
}
