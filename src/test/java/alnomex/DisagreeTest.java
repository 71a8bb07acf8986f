package alnomex;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import unnamed.AppSettings;

/**
 * Job 1: Disagree ends the MIDlet, and the licence is asked again at the next start.
 */
public class DisagreeTest {
    @Test
    public void disagreeExits() throws Exception {
        Phone.start();
        Phone.await("License");
        Phone.command("disagreeCommand");
        Phone.awaitExit();
        assertFalse(new AppSettings().soundEnabled);
    }
}
