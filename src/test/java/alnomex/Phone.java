package alnomex;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import standin.ChatPeer;
import standin.StandInServer;

/**
 * Test harness: the MIDlet started in MicroEmulator with its JAD, as the program starts it, driven
 * through its own commands, with the screen read from its Display. One MIDlet per JVM.
 */
public final class Phone {
    public static final int XMPP_PORT = 5322;
    public static AlnoMexMobile mobile;
    private static Process prosody;
    public static StandInServer standIn;
    public static File state;

    /**
     * Starts the emulator with the MIDlet and waits for its first screen.
     */
    public static AlnoMexMobile start() throws Exception {
        final String[] args = {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", new File("target/AlnoMexMobile.jad").getAbsolutePath(), "alnomex.AlnoMexMobile"};
        Thread emulator = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        long end = System.currentTimeMillis() + 20000;
        while ((AlnoMexMobile.instance == null || AlnoMexMobile.instance.screens == null
                || AlnoMexMobile.instance.screens.getCurrent() == null) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        mobile = AlnoMexMobile.instance;
        return mobile;
    }

    /**
     * Starts the licence, agrees and waits for the start screen (or the screen given).
     */
    public static void agreeTo(String screen) throws Exception {
        await("License");
        command("agreeCommand");
        await(screen);
    }

    /**
     * Prosody with alice and bob, and the stand-in update, feedback and tunnel server.
     */
    public static void startServers(String lastVersion) throws Exception {
        state = new File("target/state-" + System.nanoTime());
        prosody = new ProcessBuilder("bash", "stubs/prosody/start.sh", state.getAbsolutePath(), "" + XMPP_PORT)
                .redirectErrorStream(true).redirectOutput(new File(state.getPath() + ".log")).start();
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                new Socket("127.0.0.1", XMPP_PORT).close();
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        standIn = StandInServer.start(8321, XMPP_PORT, lastVersion, new File(state, "feedback.log").getPath());
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                prosody.destroy();
                try {
                    prosody.waitFor();
                } catch (InterruptedException e) {
                }
            }
        });
    }

    /**
     * Logs in as alice from the account options that open after Agree, with their Connect.
     */
    public static void connect(String password) throws Exception {
        Object options = field(mobile, "optionsScreen");
        ((TextField) field(options, "loginField")).setString("alice@localhost");
        ((TextField) field(options, "passwordField")).setString(password);
        command((Command) field(options, "connectCommand"));
    }

    /**
     * Starts the servers and the MIDlet, agrees and logs in as alice.
     */
    public static void loginAsAlice() throws Exception {
        startServers("3.2.2");
        start();
        agreeTo("Account settings");
        connect("alicepass");
        await("On mobile using");
    }

    /**
     * Bob comes online on alice's list, then a message goes each way: from the composer to bob
     * (within timeoutMillis), and from bob into the conversation that opens.
     */
    public static ChatPeer chatWithBob(long timeoutMillis) throws Exception {
        ChatPeer bob = new ChatPeer("127.0.0.1", XMPP_PORT, "bob", "bobpass");
        await("Bob is online");
        await("Bob - Available");
        command(unnamed.Roster.selectCommand);
        ((TextBox) await(TextBox.class)).setString("hello bob");
        command("composeOkCommand");
        if (bob.await("hello bob", timeoutMillis) == null) {
            throw new AssertionError("bob did not receive the message");
        }
        await("hello bob");
        command("hideCommand");
        await("Bob - Available");
        bob.sendMessage("alice@localhost", "hi alice");
        await("hi alice");
        return bob;
    }

    /**
     * Leaves the account options that open after Agree for the start screen.
     */
    public static void toStartScreen() throws Exception {
        Object options = field(mobile, "optionsScreen");
        command((Command) field(options, "cancelCommand"));
        await("Contact list...");
        command((Command) field(options, "closeCommand"));
        await("Choose \"Connect\" from menu to start.");
    }

    public static Object field(Object owner, String name) throws Exception {
        for (Class c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    public static Command command(String name) throws Exception {
        return command((Command) field(mobile, name));
    }

    /**
     * Hands the command to the current screen's listener, as a key press does.
     */
    public static Command command(Command c) throws Exception {
        Displayable d = mobile.screens.getCurrent();
        ((javax.microedition.lcdui.CommandListener) field(d, "listener")).commandAction(c, d);
        return c;
    }

    /**
     * Title and text of the current screen.
     */
    public static String text() {
        Displayable d = mobile.screens.getCurrent();
        if (d == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer().append(d.getTitle()).append('\n');
        if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                if (item.getLabel() != null) {
                    sb.append(item.getLabel());
                }
                if (item instanceof StringItem) {
                    sb.append(((StringItem) item).getText());
                }
                sb.append('\n');
            }
        } else if (d instanceof List) {
            List list = (List) d;
            for (int i = 0; i < list.size(); i++) {
                sb.append(list.getString(i)).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Waits until the MIDlet has ended and the emulator has gone back to its launcher.
     */
    public static void awaitExit() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (org.microemu.MIDletBridge.getCurrentMIDlet() == mobile) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not end, it shows:\n" + text());
            }
            Thread.sleep(50);
        }
    }

    /**
     * Waits until the current screen is of the type.
     */
    public static Displayable await(Class type) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!type.isInstance(mobile.screens.getCurrent())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen never was a " + type.getName() + ", it shows:\n" + text());
            }
            Thread.sleep(50);
        }
        return mobile.screens.getCurrent();
    }

    /**
     * Waits until the current screen shows the text; fails with what it shows.
     */
    public static String await(String needle) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        String text = text();
        while (text.indexOf(needle) == -1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen never showed \"" + needle + "\", it shows " + mobile.screens.getCurrent() + ":\n" + text);
            }
            Thread.sleep(50);
            text = text();
        }
        return text;
    }
}
