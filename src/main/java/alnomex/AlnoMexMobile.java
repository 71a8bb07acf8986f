/*
 * Runs a mobile chat client as a MIDlet. It builds its commands and start screen once, checks an
 * update server on a background thread, and then drives the connect, contact list, compose,
 * status, rename, block, feedback and alert screens from a single commandAction chain. Incoming
 * messages and presence events are queued in displayItems and stored per bare JID in
 * messagesByJid. refreshScreen takes the head of that queue and picks the next screen, guided by
 * the displayFlags bit set that updateDisplayFlags maintains. Forms register commandHandler as
 * their listener, and screens are shown through screens.
 */
package alnomex;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ChatForm;
import unnamed.AppSettings;
import unnamed.CommandDispatcher;
import unnamed.Contact;
import unnamed.FormUtils;
import unnamed.JabberForm;
import unnamed.Message;
import unnamed.MessageList;
import unnamed.OptionsScreen;
import unnamed.PendingEvent;
import unnamed.PostcardScreen;
import unnamed.ProgressForm;
import unnamed.RecordStoreHolder;
import unnamed.Roster;
import unnamed.ScreenNavigator;
import unnamed.StartupTimeoutTask;
import unnamed.VibrationTask;

/**
 * Runs as both the MIDlet and the Runnable for the update thread: startUpdateThread passes this to
 * a Thread, and run() then calls back into startApp through restart.
 */
public class AlnoMexMobile
extends MIDlet
implements
    CommandListener,
    Runnable
{
    
    /**
     * Built in initialize; several of these are compared by identity in commandAction, so each
     * must be created exactly once and shared by every form that adds it.
     */
    private Command exitCommand, optionsCommand, mainOptionsCommand;    
    /**
     * Added to the start screen; commandAction opens the options screen when the account or
     * password is empty, and otherwise creates the chat connection form and calls connect.
     */
    public Command connectCommand;
    // Main screen of the client
    public final Command closeCommand = new Command("Close", Command.OK, 0);
    /**
     * Shared by the roster and each connection form; handling it closes the roster, disconnects,
     * clears talkClient and returns to the start screen with flag 64.
     */
    public Command disconnectCommand;
    
    /**
     * Each of these is matched by reference in commandAction, so two commands with the same label
     * ("OK", "Cancel") still lead to different branches.
     */
    private Command okCommand, sendCommand, updateCommand,
    // Mail check
    checkMailCommand,
    // My status...
    myStatusCommand,
    messageOkCommand,
    sendMessageCommand,
    composeOkCommand,
    composeCancelCommand,
    minimizeCommand,
    // Invite a friend
    inviteCommand,
    cancelInviteCommand,
    addFriendCommand;
    
    // Invite
    private TextField jidField, contactNameField;
    /**
     * yesCommand and noCommand answer the request carried by selectedMessage through
     * respondSubscription; the block-form commands drive the remove-and-block confirmation.
     */
    private Command yesCommand, noCommand,
    // Remove, remove & block
    removeBlockCommand, removeCommand, cancelBlockCommand;
    
    /**
     * Wraps the Display; show, showDirect and getCurrent are the only ways this class changes or
     * inspects the visible screen.
     */
    public ScreenNavigator screens;
    
    /**
     * Built once by createStartScreen and reused whenever flag 64 is set or the user disconnects.
     */
    private Displayable startScreen;

    /**
     * Created lazily on the first rename and then reused, with item 1 replaced for each newly
     * selected contact.
     */
    private Form renameForm = null;
    private Command renameOkCommand, renameCancelCommand;
    private TextField renameField;
    
    /**
     * Created lazily on the first feedback request; later requests only clear its text field.
     */
    private Form feedbackForm;
    private ChoiceGroup feedbackTypeChoice;
    /**
     * The selected index of feedbackTypeChoice indexes this array directly in sendFeedback, so the
     * two must keep the same order and length.
     */
    private String[] feedbackTypes = {
        "How to...?",
        "I have an error",
        "I've found a bug!",
        "I need new feature!",
        "Other..."
    };
    
    /**
     * feedbackCommand sits on the roster and feedbackMenuCommand on the start screen; both open
     * the same form.
     */
    private Command feedbackCommand, feedbackMenuCommand, 
            feedbackSendCommand, feedbackCancelCommand;
    private TextField feedbackTextField;
    // Update commands
    private Command updateNowCommand, updateCancelCommand;
    
    /**
     * Exists only while the update check runs; restart sets it and updateForm back to null.
     */
    private Gauge progressGauge;
    private Form updateForm; 
    // Persistent settings
    public AppSettings settings = null;
    // Communication channel
    public JabberForm talkClient = null;
    // Contact list view
    public Roster roster = null;
    
    private OptionsScreen optionsScreen = null;
    private TextBox composeBox = null;
    private Command statusOkCommand = null, 
            statusCancelCommand = null;
    private TextField statusTextField = null;
    private ChoiceGroup statusChoice = null;
    private Form statusForm = null;
    
    private Command agreeCommand = null;
    private Command disagreeCommand = null;
    
    private Command renameContactCommand;
    private Command discardCommand, saveCommand;
    
    /**
     * Current status line, restored from settings.statusMessage in beginSession and changed
     * through setStatusText.
     */
    public String statusText = "";
    /**
     * Index into statusChoice: 0 is "Available" and 1 is "Busy"; the value 1 makes outgoing
     * presence carry "dnd".
     */
    private int statusIndex;
    
    
    private Command openInboxCommand = null;
    private Command loadCommand, loadCancelCommand;
    
    
    /**
     * Queue of Message and PendingEvent objects waiting to be shown; refreshScreen consumes the
     * head, and countUnread and formatTitle count it.
     */
    public Vector displayItems;
    /**
     * The message being composed; set before showComposer and cleared after sending or cancelling.
     */
    public Message outgoingMessage;
    
    
    private Image infoIcon;
    
    
    /**
     * The message shown by showMessage; the yes, no and send-message commands read its sender.
     */
    public Message selectedMessage;
    public String version = "3.2.2";
    private String updateUrl;
    /**
     * Indexed by presence code (0 to 4); filled by loadImages and passed to the Roster.
     */
    public Image[] statusIcons;
    /**
     * Overridden by the "wap-update-foruser" application property; shown in upper case in the
     * update alerts.
     */
    private static String wapHost = "wap.messenger.example";
    
    /**
     * Scheduled in beginSession with an 11-second StartupTimeoutTask; the first command the user
     * issues cancels it.
     */
    public Timer startupTimer;
    
    private static String feedbackUrl;
    
    private Form blockForm;
    /**
     * Maps a bare JID (resource stripped) to its MessageList; it is created only in switchScreen
     * state 1, so the methods that read it need that login step to have run first.
     */
    private Hashtable messagesByJid;
    private Command replyCommand, hideCommand;
    
    /**
     * Bare JID of the conversation being viewed or composed to; receiveMessage skips vibration for
     * messages from it, and clearing bit 2 of the display flags resets it.
     */
    private String currentJid = null;
    // Message view
    private Form messageForm = null;
    
    
    /**
     * Static handle set in initialize; the static showAlert and the alert timer task reach the
     * MIDlet through it.
     */
    public static AlnoMexMobile instance;
    /**
     * Attachment data of the outgoing message
     */
    private byte[] attachmentData = null;
    private String attachmentName = null;
    
    
    /**
     * Image attached to the outgoing message
     */
    private Image pendingImage = null;
    public Command backCommand;/**
     * Progress dialog
     */
    public ProgressForm popup;
    /**
     * Last command
     */
    public Command pendingCommand;
    /**
     * When non-zero, the send and select commands re-dispatch pendingCommand instead of opening
     * the composer.
     */
    private int pendingCommandDepth = 0;
    
    public CommandDispatcher commandHandler;
    
    /**
     * Set true while the update thread runs and set false only after both update URLs fail;
     * beginSession reads it to decide whether to warn about the connection.
     */
    private boolean updateRunning;
    /**
     * Maps capability keys such as "canSupportJpeg" or "hasMmapi" to TRUE_VALUE; a key that is
     * absent means the capability was not detected.
     */
    public Hashtable capabilities;
    public final static Boolean TRUE_VALUE = new Boolean(true);
    /**
     * Bit set read by refreshScreen; it starts at 64 so the first refresh shows the start screen.
     */
    public int displayFlags = 64;
    /**
     * Screen that refreshScreen returns to while bit 2 is set; any flag value without bit 2 clears
     * it.
     */
    public Displayable returnScreen = null;
    
    /**
     * True until beginSession runs once; initialize returns early afterwards, so restart can call
     * startApp again without rebuilding anything.
     */
    public boolean firstStart = true;
    
    /**
     * Monitor that lockListener notifies; threads waiting on it wake on any command from a screen
     * that uses lockListener.
     */
    public final Object lock = new Object();
    
    /**
     * Wakes the threads waiting on lock when a command arrives.
     */
    public final CommandListener lockListener = new CommandListener() {
        // Ignores which command arrived: every command just wakes all waiters.
        public final void commandAction(Command c, Displayable d) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    };
    
    public final Command confirmYesCommand = new Command("Yes", Command.OK, 1);
    public final Command confirmNoCommand = new Command("No", Command.BACK, 2);
    
    public static Image infoImage = null;
    /**
     * Becomes true in switchScreen state 3 and false on disconnect or destroy; it guards against
     * building the roster twice.
     */
    private boolean connected = false;
    
    public VibrationTask vibrationTask;
    
    
    /**
     *  Midlet initialization, therefore do not create new threads here
     */
    private void initialize(){
        // Restarts reach this method through restart and startApp, and this early return keeps the
        // commands, the settings and the start screen from being rebuilt.
        if (!firstStart) {
            return;
        }
        
        // instance must be set before anything below calls the static showAlert or hands
        // instance.commandHandler to a form.
        instance = this;
        // Persistent settings
        settings = new AppSettings();

        // ScreenNavigator and CommandDispatcher are built before createStartScreen, because the
        // start screen registers commandHandler as its listener.
        screens = new ScreenNavigator(Display.getDisplay(this), this);
        
        commandHandler = new CommandDispatcher(this);

        String host = getAppProperty("wap-update-foruser");
        
        if (null != host) {
            wapHost = host;
        }
        String url = getAppProperty("feedbackurl");
        if (url != null) {
            feedbackUrl = url;
        }
        
        // Images must be loaded before statusChoice is built below, since its entries use
        // statusIcons[4] and [3].
        loadImages();
        connectCommand = new Command("Connect", Command.OK, 1);
        mainOptionsCommand = new Command("Options...", Command.OK, 2);
        updateCommand = new Command("Update", Command.OK, 3);
        feedbackMenuCommand = new Command("Feedback...", Command.OK, 4);
        exitCommand = new Command("Exit", Command.EXIT, 100);
        
        backCommand = new Command("Back", Command.BACK, 1);
        openInboxCommand = new Command("Open Inbox", Command.SCREEN, 0);
        okCommand = new Command("OK", Command.OK, 2);
        
        cancelInviteCommand = new Command("Cancel", Command.BACK, 1);
        inviteCommand = new Command("Invite friend", Command.OK, 0);
        
        loadCommand = new Command("Load", Command.OK, 1);
        loadCancelCommand = new Command("Cancel", Command.BACK, 2);
        sendCommand = new Command("Send...", Command.OK, 1);
        optionsCommand = new Command("Options...", Command.SCREEN, 2);
        renameContactCommand = new Command("Rename contact...", Command.SCREEN, 4);
        removeBlockCommand = new Command("Remove & block...", Command.SCREEN, 5);
        myStatusCommand = new Command("My status...", Command.SCREEN, 3);

        addFriendCommand = new Command("Add new friend...", Command.SCREEN, 7);
        
        checkMailCommand = new Command("Check new mail", Command.SCREEN, 8);
        
        feedbackCommand = new Command("Feedback...", Command.SCREEN, 9);
        
        disconnectCommand = new Command("Disconnect", Command.EXIT, 11);
        minimizeCommand = new Command("Minimize", Command.BACK, 12);
        
        discardCommand = new Command("Discard", Command.BACK, 1);
        saveCommand = new Command("Save", Command.OK, 2);
        
        // Only two states are offered, so statusIndex is always 0 or 1 when it comes from this
        // choice.
        statusChoice = new ChoiceGroup("My status", Choice.EXCLUSIVE);
        statusChoice.append("Available", statusIcons[4]); 
        statusChoice.append("Busy", statusIcons[3]);
     
        statusTextField = new TextField("Status text", statusText, 30, TextField.ANY);
        statusOkCommand = new Command("OK", Command.OK, 1);
        statusCancelCommand = new Command("Cancel", Command.BACK, 2);
        //
        messageOkCommand = new Command("OK", Command.OK, 1);
        sendMessageCommand = new Command("Send", Command.SCREEN, 1);
        
        replyCommand = new Command("Reply", Command.SCREEN,1);
        hideCommand = new Command("Hide", Command.BACK, 2);
        //
        composeOkCommand = new Command("OK", Command.OK, 1);
        composeCancelCommand = new Command("Cancel", Command.BACK, 2);
        
    
            yesCommand = new Command("Yes", Command.OK, 0);
            noCommand = new Command("No", Command.BACK, 1);    

        
        updateCancelCommand = new Command("Cancel", Command.BACK, 2);
        updateNowCommand = new Command("Update", Command.OK, 1);        
        
        removeCommand = new Command("Remove", Command.OK, 1);
        cancelBlockCommand = new Command("Cancel", Command.BACK, 0);
        
        feedbackSendCommand = new Command("Send", Command.OK, 1);
        feedbackCancelCommand = new Command("Cancel", Command.BACK, 2);
        
        //
        displayItems = new Vector(15);
        
        // Runs after every command used by the start screen has been created; MIDP's addCommand
        // rejects a null command.
        startScreen = createStartScreen();
        
        // Runs last because it only fills capabilities and does not depend on the screens.
        detectCapabilities();
    }
    
    /**
     * Builds capabilities from application properties and from probes: a test image load decides
     * JPEG support, and a Class.forName lookup decides whether the mobile media API is present.
     */
    private void detectCapabilities() {
        capabilities = new Hashtable();
        
        // Check phone capabilities
        // Photomade
        String snaps = getAppProperty("video.snapshot.encodings");
        // Any non-null encodings property counts, even an empty one.
        if (snaps != null) {
            capabilities.put("canMadePhotos", TRUE_VALUE);
        }
        // Supports JPEG
        try {
            // The result is discarded: if the resource loads without throwing, JPEG is taken to be
            // supported, and any Throwable leaves the key absent.
            Image.createImage("/test.jpg");
            capabilities.put("canSupportJpeg", TRUE_VALUE);
        } catch(Throwable err) {
        }
        
        // For example "encoding=amr encoding=pcm" sets supports_amr and captures_amr but not
        // supports_amr-nb; an upper-case "AMR" sets the first two, but only a lower-case "amr-nb"
        // sets the third.
        String audioEncodings = getAppProperty("audio.encodings");
        if (audioEncodings != null) {
            if ((audioEncodings.indexOf("amr") != -1) ||
                    (audioEncodings.indexOf("AMR") != -1)) {
                capabilities.put("supports_amr", TRUE_VALUE);
                if (audioEncodings.indexOf("amr-nb") != -1) {
                    capabilities.put("supports_amr-nb", TRUE_VALUE);
                }
                capabilities.put("captures_amr", TRUE_VALUE);
            }
        }
        
        try {
            // Only whether the class resolves is tested; no media object is created.
            Class.forName("javax.microedition.media.Manager");
            capabilities.put("hasMmapi", TRUE_VALUE);
        } catch (Throwable err) {
        }
    }
    
    /**
     * Called by the platform at launch and by restart after the update check; initialize does
     * nothing after the first run.
     */
    public void startApp() {
        initialize();
        
        if (settings.soundEnabled) {
            beginSession();
        } else {
            showLicense();
        }
    }
    
    /**
     * Form whose Agree command sets settings.soundEnabled, the flag startApp tests before skipping
     * this form; Disagree destroys the MIDlet.
     */
    private void showLicense() {
        Form licForm = new Form("License");
        this.agreeCommand = new Command("Agree", Command.OK, 0);
        this.disagreeCommand = new Command("Disagree", Command.BACK, 0);
        licForm.append("Choosing \"Agree\" button, you confirm that you have read, understood and agreed with all the terms of usage, mentioned in the Licensing Agreement and on http://www.messenger.example/termsofservice.html Otherwise, you should choose \"Disagree\" button and then delete the program from your cell-phone and all the other sources.");
        licForm.setCommandListener(commandHandler);
        licForm.addCommand(agreeCommand);
        licForm.addCommand(disagreeCommand);
        screens.show(licForm);
    }
    
    /**
     * The first call shows the update progress form and starts the update thread; later calls
     * arrive through restart once that thread finishes or is cancelled, and they route the user.
     */
    private void beginSession() {
        // firstStart is cleared before the thread starts, so restart's call back into startApp
        // takes one of the later branches.
        if (firstStart) {
            firstStart = false;
            showUpdateCheck();
            startUpdateThread();
        } else if (roster == null) {
            // updateRunning is false only after both update URLs failed, so this warning appears
            // when the update server could not be reached.
            if (!updateRunning) {
                showAlert("Warning",
                           "The connection to server was not successfull. Possible reasons are:\n" +
                           "- you do not have the GRPS Internet connection\n"+
                           "- possibly have wrong GPRS settings\n"+
                           "- do not have enough money to use GPRS.\n"+
                           "If you have wrong GPRS settings you may contact " +
                           "your Cell Operator support service and ask to help you setting " +
                           "up Internet GPRS for J2ME applications.\n"+

                           "Thank you!",
                          AlertType.WARNING, startScreen);
            } else if ((null == settings.account) || (settings.account.length() == 0) || (
                    settings.password == null) || (settings.password.length() == 0)) {
                // Flag 0x1 is handed to OptionsScreen.setState when the account or password is
                // missing.
                showOptions(0x1);
            } else {
                // Reached when the update check succeeded and credentials exist.
                screens.show(startScreen);
            }
            // Restore message
            statusText = settings.statusMessage;
            // Restored before any connect, so switchScreen state 3 sends the saved status and the
            // "dnd" choice.
            statusIndex = settings.statusIndex;
            
            // A new Timer is made on each later call; commandAction cancels and clears it on the
            // first user command.
            startupTimer = new Timer();
            startupTimer.schedule(new StartupTimeoutTask(), 11000);
        } else {
            // The roster already exists, so the session is resumed by showing it.
            screens.show(roster);
        }
        firstStart = false;
    }
    
    /**
     * Fills statusIcons indices 0 to 4 with the presence images and loads the info balloon icon
     * used on message forms.
     */
    private void loadImages() {
        // Load images
        statusIcons = new Image[5];
        // All five loads share one try, so a failure leaves that slot and every later slot null;
        // for example, if "/away.png" fails then indices 1, 3 and 0 stay null as well.
        try {
            statusIcons[4] = Image.createImage("/online.png");
            statusIcons[2] = Image.createImage("/away.png");
            statusIcons[1] = Image.createImage("/xa.png");
            statusIcons[3] = Image.createImage("/dnd.png");
            statusIcons[0] = Image.createImage("/offline.png");
        } catch (Throwable err) {
        }
        
        // infoIcon may end up null, and showConversation and showMessage check it before
        // appending.
        try {
            infoIcon = Image.createImage("/info.png");
        } catch (Throwable err) {
            err.printStackTrace();
            System.out.println("cannot load baloon(info)");
            infoIcon = null;
        }
    }
    
    /**
     * The gauge runs from 0 to 100; checkForUpdate advances it through 10, 20, 50, 90 up to 100.
     */
    private void showUpdateCheck(){
        progressGauge = new Gauge("Progress", false, 100, 0);
        updateForm = new Form("Checking for the new version...");
        updateForm.append(progressGauge);
        updateForm.append("Please wait! It usually takes a few seconds.");
        screens.show(updateForm);
    }
    
    /**
     * The update check performs network I/O, so it runs off the event thread.
     */
    private void startUpdateThread() {
        new Thread(this).start();
    }
    
    
    public void pauseApp() {
    }
    
    /**
     * Disconnects, saves settings, closes the record store and then calls notifyDestroyed; it is
     * also called directly by the Exit and Disagree commands with false.
     */
    public void destroyApp(boolean b) throws MIDletStateChangeException {
        if (talkClient != null) {
            talkClient.disconnect();
        }
        if (settings != null) {
            settings.save();
        }
        try {
            RecordStoreHolder.closeStore();
        } catch (Throwable err) {
        }
        connected = false;
        notifyDestroyed();
    }
    
    /**
     * Dispatches on command identity; most branches end by calling refreshDisplay or by showing a
     * form after setting the display flags with updateDisplayFlags.
     */
    public void commandAction(Command c, Displayable d) {
        // The timer is copied to a local and the field is nulled before cancel, so a second
        // command does not cancel it again.
        if(startupTimer != null) {
            Timer timer = startupTimer;
            startupTimer = null;
            timer.cancel();
        }
        // Close only counts when it comes from the visible screen; the alert timer task relies on
        // this by passing alertForm as the source.
        if (c == closeCommand && screens.getCurrent() == d) {
            // With no return screen, flag 2048 lets updateDisplayFlags choose between the start
            // screen and the roster.
            if (alertReturnScreen == null) {
                refreshDisplay(2048);
            } else {
                screens.show(alertReturnScreen);
                alertReturnScreen = null;
                alertForm = null;
            }
        }
        // Dismissing the progress popup refreshes through flag 2048 as well.
        if (popup != null && c == popup.command) {
            refreshDisplay(2048);
        }
        
        // The thrown exception always lands in the catch, so this command only shows the alert
        // naming wapHost.
        if (c == updateNowCommand) {
            try {
                throw new Exception("Cannot launch WAP browser. MIDP1.0.");
            } catch (Throwable err) {
                showAlert("Update", "Please visit wap site: " + wapHost.toUpperCase() + " to get the latest version.", AlertType.INFO);
            }
                        
            return;
        }
        
        // Cancel on the new-version form continues startup through restart, as if no update
        // existed.
        if (c == updateCancelCommand) {
            restart();
            return;
        }
        if (c == exitCommand) {
            try {
                destroyApp(false);
            } catch (MIDletStateChangeException e) {
            }
            return;
        }
        
        
        // As with the update command, the throw always reaches the catch and only the alert is
        // shown.
        if(c == openInboxCommand) {
            try {
                throw new Exception("Cannot launch WAP browser. MIDP1.0.");
            } catch (Throwable err) {
                showAlert("Open Google Mail", 
                        "Please go to WAP site:\nhttp://M.GMAIL.COM\n" +
                        "using your phone's WAP browser." , AlertType.INFO);
            }
            return;
        }
        
                
        if (c == connectCommand) {
            // Credentials are checked here as well as in beginSession, because the Options screen
            // can clear them after startup.
            if ((null == settings.account) || (settings.account.length() == 0) || (
                    settings.password == null) || (settings.password.length() == 0)) {
                showOptions(0x1);
            } else {
                // A new connection form is built on each Connect; the previous talkClient is
                // replaced, not reused.
                talkClient = new JabberForm(instance);
                talkClient.addCommand(disconnectCommand);
                talkClient.setCommandListener(instance.commandHandler);
                screens.show(talkClient);
                // connect runs after show so the form is visible while it connects.
                talkClient.connect(settings.getDomain());
            }
        } else if(c == updateCommand) {
            try {
                throw new Exception("Cannot launch WAP browser, MIDP 1.0.");
            } catch (Throwable err) {
                showAlert("Update", "Please visit wap site: " + wapHost.toUpperCase() + " to get the latest version." , AlertType.INFO);
            }
        } else if (c == checkMailCommand) {
            // Requires talkClient to be non-null; this command is only added to the roster, which
            // exists only after connecting.
            talkClient.requestMailCheck(true);
        } else if(c == addFriendCommand) {
            showAddFriend();
        } else if (c == cancelInviteCommand) {
            refreshDisplay(1);
        } else if (c == inviteCommand) {
            // The JID field starts with a domain suffix, so the user types the local part in front
            // of it.
            String invitedName = jidField.getString();
            String invitedNick = contactNameField.getString();
            talkClient.addContact(invitedName, invitedNick);
            refreshDisplay(1);
        } else if (c == saveCommand) {
            showAlert("Sorry", "Saving of images is not implemented yet. Sorry for inconvenience!", AlertType.INFO);
        } else if (c == discardCommand) {
            refreshScreen();
        } else if (c == myStatusCommand) {
            // Set type of status, exc. auto status
            try {
                // A new form and text field (up to 512 characters) are built on each open, so
                // nothing typed and cancelled survives to the next open.
                statusForm = new Form("Change my status");
                String currValue = this.statusText;
                
                statusTextField = new TextField(null,
                        currValue,
                        512,
                        TextField.ANY);
                statusForm.append(statusTextField);
                // Pre-selects the stored index so cancelling and reopening shows the last saved
                // choice.
                statusChoice.setSelectedIndex(statusIndex, true);
                statusForm.append( statusChoice );
                
                statusForm.addCommand(statusOkCommand);
                statusForm.addCommand(statusCancelCommand);
                statusForm.setCommandListener(instance.commandHandler);
                // Flag 258 has bit 2 set, so returnScreen and currentJid survive while the form is
                // open.
                updateDisplayFlags(258);
                screens.show(statusForm);
            } catch (Throwable err) {
                err.printStackTrace();
            }
        } else if(c == statusOkCommand) {
            // The text must be read before clearForm empties the form below.
            String selectedText = statusTextField.getString();
            // The index is also written to settings so beginSession can restore it on the next
            // start.
            statusIndex = statusChoice.getSelectedIndex();
            settings.statusIndex = statusIndex;
            
            // Detaching the listener first stops a late command on the discarded form from
            // reaching this method.
            statusForm.setCommandListener(null);
            
            FormUtils.clearForm(statusForm);
            statusForm = null;
            setStatusText(selectedText);
            // Index 1 ("Busy") sends the "dnd" show value, and any other index sends an empty one.
            talkClient.sendPresence("",
                                    (statusIndex == 1) ? "dnd" : "",
                                    selectedText);
            // Flag 1 clears the start-screen bit and lets refreshScreen show the roster or the
            // next queued item.
            refreshDisplay(1);
        } else if(c == statusCancelCommand) {
            statusForm.setCommandListener(null);
            FormUtils.clearForm(statusForm);
            statusForm = null;
            refreshDisplay(1);
        } else if (c == renameOkCommand || c == renameCancelCommand) {
            // Both commands share the cleanup, but only OK sends the new name for the selected
            // JID.
            if (c == renameOkCommand) {
                talkClient.updateContact(roster.getSelectedJid(),
                        renameField.getString());
            }
            renameField.setString("");
            // Pairs with the pause issued when the rename form opened.
            talkClient.resume();
            refreshDisplay(1);
        } else if(c == renameContactCommand) {
            try {
                // The client is paused while the form is open; the OK and Cancel branches resume
                // it.
                talkClient.pause();
                // First use builds the form as label (item 0), JID (item 1) and field (item 2);
                // later uses only swap item 1 and refill the field.
                if (renameForm == null) {
                    renameOkCommand = new Command("Rename", Command.OK, 1);
                    renameCancelCommand = new Command("Cancel", Command.BACK, 2);
                    renameForm = new Form("Rename contact");
                    renameForm.addCommand(this.renameOkCommand);
                    renameForm.addCommand(this.renameCancelCommand);
                    renameForm.setCommandListener(instance.commandHandler);
                    renameForm.append("Rename contact:\n");
                    renameForm.append(roster.getSelectedJid()+"\n");
                    renameField = new TextField(null, roster.getNickname(roster.getSelectedJid()), 150, TextField.ANY);
                    renameForm.append(renameField);
                } else {
                    // Item 1 is the JID label, so its index depends on the append order above.
                    renameForm.set(1,
                            new StringItem(
                            null,
                            roster.getSelectedJid()+"\n")
                            );
                    renameField.setString(roster.getNickname(roster.getSelectedJid()));
                }
                // Flag 514 keeps bit 2, so the return screen survives.
                updateDisplayFlags(514);
                screens.show(renameForm);
            } catch (Throwable err) {
            }
        } else if (c == removeBlockCommand) {
            // Paused here and resumed in both the remove and cancel branches.
            talkClient.pause();
      String contact = roster.getNickname(roster.getSelectedJid());
            // The form holds two items; deleting index 1 before index 0 keeps the second index
            // valid.
            if(blockForm == null) {
                blockForm = new Form("Block & remove contact");
                //
                blockForm.addCommand(removeCommand);
                blockForm.addCommand(cancelBlockCommand);
                blockForm.setCommandListener(instance.commandHandler);
            } else {
                blockForm.delete(1);
                blockForm.delete(0);
            }
            blockForm.append("Remove & block contact: "+contact+"?");
            blockForm.append("After blocking contact, you won't be able to talk " +
                    "with this person until you remove them from you Blocked list " +
                    "in Settings of Google Account or GTalk. You will " +
                    "always appear offline on their contact list.");
            // Flag 1026 keeps bit 2.
            updateDisplayFlags(1026);
            screens.show(blockForm);
        } else if (c == cancelBlockCommand){
            talkClient.resume();
            refreshDisplay(1);
        } else if(c == removeCommand) {
            talkClient.removeContact(roster.getSelectedJid());
            talkClient.resume();
            refreshDisplay(1);
        } else if(c == minimizeCommand) {
            // Shows null through the navigator, which moves the application to the background in
            // MIDP.
            screens.show(null);
        } else if(c == disconnectCommand) {
            // Cleared first so that switchScreen state 3 rebuilds the roster on the next
            // connection.
            connected = false;
            if (roster != null) {
                // The TLS setting selects between closing this roster and Roster.closeAll.
                if (settings.useTls) {
                    roster.close();
                } else {
                    Roster.closeAll();
                    
                }
                roster = null;
            }
            if (talkClient != null) {
                talkClient.disconnect();
            }
            updateDisplayFlags(64);
            screens.show(startScreen);
            talkClient = null;
        } else if(c == okCommand) {
            
            // OK on the connection form returns to the roster only when a live session exists;
            // otherwise it tears down the client exactly as Disconnect does.
            if (connected && roster != null) {
                updateDisplayFlags(1);
                screens.show(roster);
            } else {
                if (talkClient != null) {
                    talkClient.disconnect();
                }
                updateDisplayFlags(64);
                screens.show(startScreen);
                talkClient = null;
            }
            
        } else if(c == sendCommand || c == Roster.selectCommand) {
            // A non-zero depth turns this press into a replay of pendingCommand with the same
            // source screen.
            if (pendingCommandDepth != 0) {
                commandAction(pendingCommand, d);
            } else {
                // With no stored history for the contact a new message is composed; otherwise a
                // PendingEvent is queued so refreshScreen opens the existing conversation.
                String jid = roster.getSelectedJid();
                // Keys are bare JIDs, so "a@x/phone" and "a@x/pc" share one history.
                if(!messagesByJid.containsKey(Contact.stripResource(jid))) {
                    outgoingMessage = new Message(jid);
                    showComposer();
                } else {
                    displayItems.addElement(
                            new PendingEvent(
                            Contact.stripResource(jid)));
                    refreshScreen();
                }
            }
        } else if(c == messageOkCommand) {
            messageForm = null;
            refreshDisplay(2048);
        } else if(c == sendMessageCommand) {
            // Replies to the sender of the message shown by showMessage.
            Message message = selectedMessage;
            
            outgoingMessage = new Message(message.from);
            showComposer();
        } else if(c == replyCommand) {
            // Reply in a conversation addresses currentJid, the bare JID that showConversation
            // set.
            outgoingMessage = new Message(currentJid);
            showComposer();
        } else if(c == hideCommand) {
            currentJid = null;
            messageForm = null;
            refreshDisplay(1);
        }
        
        else if(c == yesCommand) {
            // Accepts the request carried by the shown message, keyed by its sender.
            Message message = selectedMessage;
            String jid = message.from;
            
            // The answer goes out before the refresh; flag 1 then returns to the roster flow.
            talkClient.respondSubscription(jid, true);
            refreshDisplay(1);
        } else if(c == noCommand) {
            Message message = selectedMessage;
            String jid = message.from;
            
            talkClient.respondSubscription(jid, false);
            refreshDisplay(1);
        } else if(c == composeOkCommand) {
            try {
                // A Throwable anywhere in this branch is ignored and leaves the composer on screen
                // with its text.
                String text = composeBox.getString();
                
                outgoingMessage.setText(text);
                // Message(jid) stores the recipient in from, so the local copy is filed under the
                // recipient's history.
                String bareJid = outgoingMessage.from;
                // An attached image is kept in history as a separate copy from "Me" with
                // imageState 4, which buildMessageItems draws from m.image; otherwise a text-only
                // copy is stored.
                if (outgoingMessage.imageState == 1) {
                    Message msg = new Message("Me");
                    msg.image = pendingImage;
                    pendingImage = null;
                    msg.imageState = 4;
                    msg.setText(outgoingMessage.text);
                    storeMessage(bareJid, msg);
                } else {
                    storeNewMessage(bareJid, "Me", text);
                }
                
                // attachmentData selects sendFile over sendMessage, and it is cleared after a file
                // send so the next message goes out as plain text.
                if(attachmentData == null) {
                    talkClient.sendMessage(outgoingMessage);
                } else {
                    talkClient.sendFile(outgoingMessage, attachmentData, attachmentName);
                    attachmentData = null;
                }

                // Putting the event at the head makes the following refreshDisplay(1) reopen this
                // conversation: flag 1 clears the start bit, and refreshScreen takes a
                // non-outgoing PendingEvent to showConversation.
                PendingEvent pendingEvent = new PendingEvent(bareJid);
                // contains relies on PendingEvent's equals, so a duplicate event for the same
                // contact is not queued twice.
                if(!displayItems.contains(pendingEvent)) {
                    displayItems.insertElementAt(pendingEvent, 0);
                }
                
                // The box is emptied and kept, so composeCancelCommand can still reset its title.
                composeBox.setString("");
                composeBox.setTitle(null);
                
                outgoingMessage = null;
                currentJid = null;
                refreshDisplay(1);
            } catch (Throwable err) {
            }
        } else if(c == composeCancelCommand) {
            
            // Null once a previous cancel has run, hence the check.
            if(composeBox != null) {
                composeBox.setTitle(null);
            }
            
            // All draft state is dropped so the next compose starts empty.
            attachmentData = null;
            pendingImage = null;
            outgoingMessage = null;
            
            Object e;
            // When a conversation with stored messages was open, an event for it is queued at the
            // head so the refresh returns to that conversation instead of the roster.
            if ((currentJid != null) && (e = messagesByJid.get(currentJid)) != null) {
                if (((MessageList)e).getCount() > 0) {
                    PendingEvent pendingEvent = new PendingEvent(currentJid);
                    currentJid = null;
                    if(!displayItems.contains(pendingEvent)) {
                        displayItems.insertElementAt(pendingEvent, 0);
                    }
                }
            }
            refreshDisplay(1);
            composeBox = null;
        } else if(c == feedbackCommand || c == feedbackMenuCommand) {
            // Built on first use and registered with commandHandler; later opens only clear the
            // text.
            if (feedbackForm == null) {
                feedbackForm = new Form("Feedback");
                feedbackTextField = new TextField("Your message", null, 512, TextField.ANY);
                feedbackTypeChoice = new ChoiceGroup("Type of message", Choice.EXCLUSIVE);
                
                for (int i = 0; i < feedbackTypes.length; i++){
                    feedbackTypeChoice.append(feedbackTypes[i], null);
                }
                feedbackForm.append(feedbackTypeChoice);
                feedbackForm.append(feedbackTextField);
                feedbackForm.addCommand(feedbackSendCommand);
                feedbackForm.addCommand(feedbackCancelCommand);
                feedbackForm.setCommandListener(instance.commandHandler);
            } else {
                feedbackTextField.setString("");
            }
            // Flag 18 keeps bit 2.
            updateDisplayFlags(18);
            screens.show(feedbackForm);
        } else if(c == feedbackSendCommand) {
            // Clearing returnScreen means the alert's later close does not return to a stale
            // screen.
            returnScreen = null;
            // size() is the number of characters in the field, so an empty message only produces
            // the 3-second warning that returns to feedbackForm.
            if (feedbackTextField.size() > 0) {
                // The 5000 ms timeout with a null return makes the alert task issue closeCommand,
                // which refreshes with flag 2048.
                showAlert("Thank you!", "Thank you for providing feedback!", AlertType.INFO, null, 5000);
                // The HTTP post runs on this thread after the alert has been shown.
                sendFeedback(feedbackTextField.getString());
            } else {
                showAlert("Warning", "You did not write anything as feedback text. If you want to cancel, please choose Cancel command from the menu.", AlertType.WARNING, feedbackForm, 3000);
            }
        } else if(c == feedbackCancelCommand) {
            // Flag 1 returns to the roster when connected; flag 64 returns to the start screen.
            if (connected) {
                refreshDisplay(1);
            } else {
                refreshDisplay(64);
            }         
        } else if(c == optionsCommand || c == mainOptionsCommand) {
            showOptions(0);
        }
        else if(c == agreeCommand) {
            // Set on Agree; startApp tests this flag to decide whether the license form is shown.
            settings.soundEnabled = true;
            beginSession();
        } else if(c == disagreeCommand) {
            try {
                destroyApp(false);
            } catch (MIDletStateChangeException e) {
            }
        }
    }
    
    /**
     * Pauses the client around the roster refresh and does nothing before a session exists.
     */
    public final void redrawRoster() {
        if (talkClient != null && roster != null) {
            talkClient.pause();
            roster.refresh();
            talkClient.resume();
        }
    }
    /**
     * Percent-encodes the UTF-8 bytes of non-ASCII and control characters and drops '&'.
     */
    private static String sanitizeText( String input )
    {
        // Worked example: "é&a\n" becomes "%c3%a9a%0a": 'é' encodes as the UTF-8 bytes C3 A9, '&'
        // is dropped, 'a' is kept, and the newline becomes a zero-padded "%0a".
        StringBuffer buffer = new StringBuffer(input.length() );
        
        for( int loop = 0 ; loop < input.length() ; loop++ )
        {
            char c = input.charAt(loop);
            // Chars 32 to 127 pass through except '&', which is dropped so it cannot split the
            // form body.
            if ((c > 127) || (c < 32)) {
                try {
                    // Each char is encoded on its own, so the two halves of a surrogate pair are
                    // encoded separately.
                    byte[] bytes = input.substring(loop, loop + 1).getBytes("UTF-8");
                    for (int i = 0; i < bytes.length; i++) {
                        // Integer.toHexString gives lower-case digits without padding, hence the
                        // "%0" prefix for bytes below 16.
                        buffer.append((bytes[i] & 0xff) < 16 ? "%0" : "%").append(Integer.toHexString(bytes[i] & 0xff));
                    }
                } catch (IOException err) {
                }
            } else if ('&' != c) {
                // Spaces and other ASCII punctuation are appended unchanged.
                buffer.append(c);
            }
        }
        
        return buffer.toString();
    }
    
    public final void sendFeedback(String text) {
        // Sanitizing comes before the blank check, so text made only of '&' characters ends up
        // empty and sends nothing.
        text = sanitizeText(text);
        HttpConnection conn = null;

        String id;
        // Falls back to a fixed label when no account local part is set.
        if((id = settings.getLocalPart()) == null) {
            id = "J2ME/Not-Logged-In";
        }
        
        // Returns silently when no feedback URL came from the application properties.
        if(feedbackUrl == null || text == null || text.trim().length() == 0) {
            return;
        }
        
        OutputStream os = null;
        try {
            // A failure here or in the write lands in the catch, which shows an alert that returns
            // to feedbackForm.
            conn = (HttpConnection)Connector.open(feedbackUrl, Connector.READ_WRITE);
            conn.setRequestMethod("POST");
            StringBuffer query = new StringBuffer();
            // The e-mail and message values are sent both as request headers and in the form body.
            conn.setRequestProperty("email", id);
            // Worked example of the body: "email=bob&message=[Type: Other...][J2ME][3.2.2] [build:
            // <jar url>]hi", plus "[HTTP-ERR=...]" when settings.httpError is non-empty.
            query.append("email=").append(id);
            conn.setRequestProperty("message", text);
            query.append('&')
                    .append("message=");
            // -1 means no type is selected, and the tag is then left out.
            int typeIdx = feedbackTypeChoice.getSelectedIndex();
            // The selected index indexes feedbackTypes directly; both follow the append order of
            // the form.
            if (typeIdx != -1) {
                query.append("[Type: "+feedbackTypes[typeIdx]+"]");
            }
            // Write body!
            query.append("[J2ME]");
            if(settings.httpError != null && settings.httpError.length() > 0) {
                query.append("[HTTP-ERR=").append(settings.httpError).append(']');
            }
            if (version != null) {
                query.append("[").append(version).append("]");
            }
            // Appends the MIDlet-Jar-URL property unencoded; a missing property is written as
            // "null".
            query.append(" [build: ")
            .append(getAppProperty("MIDlet-Jar-URL"))
            .append("]");
            // The user's text comes last, after all of the tags.
            query.append(text);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            os = conn.openOutputStream();
            // getBytes() uses the platform default encoding, but the text already holds only ASCII
            // after sanitizeText.
            os.write(query.toString().getBytes());
            os.flush();
            os.close();
            os = null;
            // Reading the response code completes the request; its value is not checked.
            conn.getResponseCode();
        } catch (Throwable err) {
            // Any Throwable, including a security denial of network access, shows this alert.
            showAlert("Sorry", "Sorry, cannot connect to internet for sending feedback. You may also send feedback via our site: www.messenger.example (from PC). Please check Internet GPRS settings.", AlertType.WARNING, feedbackForm);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException err) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException err) {
                }
            }
        }
    }
    
    /**
     * Static entry for callers without a reference; it returns to whatever screen is current.
     */
    public static void showAlert(String title, String message, AlertType type) {
        Displayable d = instance.screens.getCurrent();
        instance.showAlert(title, message, type, d);
    }
    
    /**
     * The single pending auto-close task; each new timed alert cancels the previous one.
     */
    public TimerTask alertTask;
    /**
     * Created on the first timed alert and reused afterwards.
     */
    public Timer alertTimer;
    /**
     * One form is reused for every alert and set to null when an alert returns to its screen, so
     * the next alert rebuilds it.
     */
    public Form alertForm;
    /**
     * Where closing the alert returns; null means refresh through flag 2048 instead.
     */
    public Displayable alertReturnScreen;
    
    /**
     * Uses timeout -2, so the alert stays until closed.
     */
    public final void showAlert(String title, String message, AlertType type,
            Displayable returnScreen) {
        showAlert(title, message, type, returnScreen, 
                -2);
    }
    
    /**
     * Fills the shared alert form, shows it if hidden and plays the type's sound; a timeout other
     * than -2 schedules its automatic close.
     */
    public final void showAlert(String title, String message, AlertType type, 
            Displayable returnScreen, int timeout) {
        // Loaded lazily; if the load fails, infoImage stays null and the retry happens on the next
        // alert.
        if (infoImage == null) {
            try {
                infoImage = Image.createImage("/info.png");
            } catch (Throwable err) {
            }
        }
        
        // A new form gets closeCommand and the listener once; a reused one keeps them and only has
        // its items replaced.
        if (alertForm == null) {
            alertForm = new Form(title);
            alertForm.append(infoImage);
            alertForm.append(message);
            alertForm.addCommand(closeCommand);
            alertForm.setCommandListener(commandHandler);
        } else {
            // Removes the old image and message before the new ones are appended.
            clearForm(alertForm);
            alertForm.setTitle(title);
            alertForm.append(infoImage);
            alertForm.append(message);
            alertForm.setTicker(null);
        }
        // Set on every call, so a second alert replaces the first alert's return screen.
        alertReturnScreen = returnScreen;
        // showDirect is skipped while the form is visible, so a second alert only changes its
        // contents.
        if (!alertForm.isShown()) {
            screens.showDirect(alertForm);
        }
        // Called on the parameter, so a null type throws here.
        type.playSound(screens.display);
        
    // -2 leaves the alert on screen until it is closed
    if (timeout != -2) {
        // Only one auto-close task is live at a time; for example, a 5000 ms alert followed by a
        // 3000 ms one closes 3000 ms after the second.
        if (alertTask != null) {
            alertTask.cancel();
            alertTask = null;
        }
        
        alertTask = new TimerTask() {
            public void run() {
                // The task does nothing when the user already closed the alert or another screen
                // replaced it.
                if (alertForm == null || !alertForm.isShown()) {
                    return;
                }
                // Without a return screen the task reuses the Close handling; alertForm is passed
                // as the source so commandAction's current-screen check passes.
                if (alertReturnScreen == null) {
                    // Runs commandAction on the timer thread.
                    AlnoMexMobile.instance.commandAction(closeCommand, alertForm);
                } else {
                    alertForm = null;
                    screens.show(alertReturnScreen);
                    alertReturnScreen = null;
                }
            }
        };
        // One Timer thread serves every alert.
        if (alertTimer == null) {
            alertTimer = new Timer();
        }
        // timeout is in milliseconds.
        alertTimer.schedule(alertTask, timeout);
    } else {
            // Untimed alerts cancel a pending close so that an earlier timed alert cannot dismiss
            // this one.
            if (alertTask != null) {
                alertTask.cancel();
            }
        }
    }
    
    /**
     * Reacts to client states: -1 shows the connection form, 1 starts a fresh message store and
     * logs in, 3 builds the roster once and sends presence; any other state does nothing.
     */
    public final void switchScreen(int state) {
        switch(state) {
            case -1: {
                screens.show(talkClient);
                return;
            }
            
            // A new Hashtable on each login drops the conversation history of the previous
            // session.
            case 1: {
                // This is the only place messagesByJid is created, so it must run before any
                // command or message reaches the history code.
                messagesByJid = new Hashtable();
                talkClient.login(settings.getLocalPart(),
                        settings.password, settings.resource);
                return;
            }
                
            // connected guards against building a second roster when state 3 is reported again.
            case 3: {
                // The roster is built with the current status text and the icons from loadImages.
                if (!connected) {
                    connected = true;
                    roster = new Roster(this.statusText, statusIcons);
                    roster.setCommandListener(commandHandler);
                    roster.addCommand(this.sendCommand);
                    
                    roster.addCommand(renameContactCommand);
                    roster.addCommand(removeBlockCommand);

                    roster.addCommand(addFriendCommand);
                    
                    roster.addCommand(checkMailCommand);
                    
                    roster.addCommand(myStatusCommand);
                    roster.addCommand(optionsCommand);
                    roster.addCommand(minimizeCommand);
                    
                    roster.addCommand(feedbackCommand);
                    roster.addCommand(disconnectCommand);
                    
                    talkClient.addCommand(okCommand);
                    
                    // Without TLS the roster is always requested; with TLS only when the roster
                    // reports it is not ready.
                    if (!settings.useTls || !roster.isReady()) {
                        talkClient.requestRoster();
                    }
                    // Index 1 in the status choice maps to "dnd", the same rule as
                    // statusOkCommand.
                    talkClient.sendPresence("", (statusIndex == 1) ? "dnd" : "",
                            statusText);
                }
                break;
            }
            
            default:
                break;
        }
    }
    
    /**
     * Contact list update
     */
    public final void refreshRoster() {
        // Ignored before a roster exists.
        if(roster != null) {
            roster.reload();
        }
    }
    
    /**
     * A null nickname means the JID is not in the roster yet, so it is added; otherwise it is
     * updated.
     */
    public final void updateContact(String name, String jid) {
        if(roster != null) {
            // Adds and updates are dropped while roster is null.
            if(roster.getNickname(jid) == null) {
                roster.addItem(name, jid);
            } else {
                roster.updateItem(name, jid);
            }
        }
    }
    
    /**
     * Requires roster to be non-null; roster.update runs only when accept reports a change.
     */
    public final boolean acceptPresence(String from, int presence) {
        if(roster.accept(from, presence)) {
            roster.update();
            return true;
        }
        return false;
    }
    
    /**
     * Removes only JIDs the roster has a nickname for.
     */
    public final void dropContact(String jid) {
        if((roster != null) && (roster.getNickname(jid) != null)) {
            roster.remove(jid);
        }
    }
    
    /**
     * Queues an outgoing PendingEvent when a contact moves into code 4 (the slot of the online
     * icon) from any other code, if online alerts are enabled.
     */
    public final void onPresenceChanged(String jid, int newKind, int oldKind) {
        // A repeated report of code 4 does nothing, because oldKind must differ from 4.
        if(settings.showOnlineAlerts && oldKind != 4 &&
                newKind == 4) {
            // outgoing makes refreshScreen show the online alert instead of the conversation, and
            // 20000 is the event's timeout in ms, after which removeExpiredItems drops it.
            PendingEvent pending = new PendingEvent(jid);
            
            pending.outgoing = true;
            pending.timeoutMillis = 20000;
            // One pending online event per contact, as judged by PendingEvent's equals.
            if(!displayItems.contains(pending)) {
                displayItems.addElement(pending);
            }
            refreshScreen();
        }
    }
    
    /**
     * Returns settings.statusText.
     */
    public final String getAccountEmail() {
        return settings.statusText;
    }
    
    /**
     * Adds to each byte its distance from the end; "abc" (97, 98, 99, length 3) becomes 100, 100,
     * 100. Sums above 127 wrap in byte arithmetic, and the array from getBytes is changed in place
     * and returned.
     */
    public static byte[] encodeBytes(String in) {
        byte[] result = in.getBytes();
        
        // The offset runs from length down to 1, so the last byte gets +1.
        for(int i = 0; i < result.length; i++) {
            result[i] += result.length - i;
        }
        return result;
    }
    
    /**
     * Vibrates only for new, unseen messages when the setting is on; each call starts a new thread
     * on the same VibrationTask.
     */
    private void showNotification(boolean messageAlert) {
        if(messageAlert && settings.vibrateOnMessage) {
            if(vibrationTask == null) {
                vibrationTask = new VibrationTask();
            }
            new Thread(vibrationTask).start();
        }
    }
    
    
    /**
    * Display new message.
    */
    public final void receiveMessage(Message message) {
        // changed ends up true only when something new was queued and is not from the open
        // conversation; it decides the vibration.
        boolean changed = false;
        
        // Kind 0 without imageState 5 is stored in history and queued as a PendingEvent; kinds 1,
        // 2 and 3 and imageState 5 are queued as the Message object itself.
        if(message.kind == 0 && message.imageState != 5) {
            changed = true;
            
            // Messages from the open conversation are stored and queued but do not vibrate.
            if(message.bareJid.equals(currentJid)) {
                changed = false;
            }
            prepareMessage(message);
            PendingEvent pendingEvent = new PendingEvent(message);
            
            // An older event for the same sender is removed first, so the sender moves to the tail
            // of the queue.
            if(displayItems.contains(pendingEvent)) {
                displayItems.removeElement(pendingEvent);
            }
            displayItems.addElement(pendingEvent);
        } else if(message.kind == 1 || message.kind == 3 || message.kind == 2 || message.imageState == 5) {
            // A message equal to one already queued is not queued twice and does not vibrate.
            if(!displayItems.contains(message)) {
                displayItems.addElement(message);
                changed = true;
            }
        } else {
            // Other kinds return without a refresh or a notification.
            return;
        }
        // The refresh comes before the notification, so the new screen is already up when it
        // vibrates.
        refreshScreen();
        showNotification(changed);
    }
    
    
    /**
     * Appends the message to the bare JID's MessageList, creating the list with it as the first
     * entry.
     */
    private void storeMessage(String bareJid, Message message) {
        // Stripping the resource makes every resource of one contact share a single history.
        bareJid = Contact.stripResource(bareJid);
        if(!messagesByJid.containsKey(bareJid)) {
            messagesByJid.put(bareJid, new MessageList(message));
        } else {
            MessageList messageList = (MessageList)messagesByJid.get(bareJid);
            
            messageList.addMessage(message);
        }
    }
    
    /**
     * Wraps plain text as a Message from the given sender and stores it under bareJid.
     */
    private void storeNewMessage(String bareJid, String from, String text){
        Message message = new Message(from);
        message.setText(text);
        storeMessage(bareJid, message);
    }
    
    /**
     * For kind 3 the file id and size are appended to the text before storing; the message is
     * filed under its sender.
     */
    private void prepareMessage(Message message) {
        String text = message.text;
        
        if(message.kind == 3) {
            text += "\nFile ID: " + message.caption +
                    "\nSize: " + message.dataLength;
        }
        message.setText(text);
        storeMessage(message.from, message);
    }
    
    /**
     * Sets the screen used while bit 2 of the display flags is set.
     */
    public final void setReturnScreen(Displayable scr) {
        returnScreen = scr;
    }
    
    /**
     * Sets the display flags and returns the previous ones.
     * 64 keeps the start screen, 1 selects the roster, 2 keeps the return
     * screen; 2048 picks the start screen or the roster.
     */
    public final synchronized int updateDisplayFlags(int flags){
        // Worked example: with displayFlags 64, a call with 258 keeps returnScreen (bit 2 set),
        // returns 64, and stores 322 because the start bit survives any value without bit 1; a
        // later call with 1 then stores plain 1.
        int startFlag = 0;
        // 2048 never reaches displayFlags itself; it is resolved to 64 or 1 here.
        if(flags == 2048) {
            if ((displayFlags & 64) != 0) {
                flags = 64;
            } else {
                if (connected) {
                    flags = 1;
                } else {
                    if (roster != null && talkClient != null) {
                        flags = 1;
                    } else {
                        flags = 64;
                    }
                }
            }
        }
        
        // Every value without bit 2 forgets the return screen and the open conversation.
        if ((flags & 2) == 0) {
            returnScreen = null;
            currentJid = null;
        }
        
        int retFlags = displayFlags;
        
        // Bit 64 sticks until a value with bit 1 arrives.
        if ((displayFlags & 64) != 0 &&
                (flags & 1) == 0) {
            startFlag = 64;
        }
        
        // The previous bits are returned so a caller can see the state it replaced.
        displayFlags = startFlag | flags;
        
        return retFlags;
    }
    
    /**
     * Sets the flags first because refreshScreen reads displayFlags to choose the screen.
     */
    public final void refreshDisplay(int flags) {
        updateDisplayFlags(flags);
        
        refreshScreen();
    }
    
    /**
     * Takes the head of displayItems, drops expired events, then shows the start screen, returns
     * to returnScreen, shows the roster, or shows the item according to displayFlags; the finally
     * block removes the head item unless a branch cleared mayRemove.
     */
    public final void refreshScreen() {
        // The head is captured before removeExpiredItems runs, so it may be an expired event that
        // was just removed.
        Object pendingObject = null;
        boolean mayRemove = false;
        
        // With an empty queue, message and pendingEvent stay null and the roster branch can apply.
        if(displayItems.size() > 0) {
            pendingObject = displayItems.firstElement();
        }
        try {
            // Resumes the client, which is paused by the rename, block and roster refresh paths.
            if(talkClient != null) {
                talkClient.resume();
            }
            // Pruning happens before the decision so later branches see only live events.
            removeExpiredItems();
            
            Message message = null;
            PendingEvent pendingEvent = null;
            
            // A PendingEvent contributes its message field as well, which may be null.
            if(pendingObject != null) {
                mayRemove = true;
                if(pendingObject instanceof Message) {
                    message = (Message)pendingObject;
                } else {
                    pendingEvent = (PendingEvent)pendingObject;
                    message = pendingEvent.message;
                }
            }
            
            // The start screen wins over everything else while bit 64 is set.
            if((displayFlags & 64) != 0) {
                updateDisplayFlags(64);
                screens.show(startScreen);
            }else {
                // A null current screen, combined with bit 2, means the application was hidden and
                // should return to returnScreen or fall back to flag 1.
                Displayable current = screens.getCurrent();
                
                // Return to the roster or chat form.
                if ((displayFlags & 2) != 0 && current == null) {
                    // Without a return screen the flags fall back to 1, which clears bit 2 so the
                    // later branches take the roster path.
                    if(returnScreen != null) {
                        screens.show(returnScreen);
                    } else {
                        returnScreen = null;
                        updateDisplayFlags(1);
                    }
                }
                // While a return screen is kept, the head item is re-queued rather than shown;
                // since removeElement drops the first equal element, [A, B] becomes [A, B, A] and
                // then [B, A].
                if ((displayFlags & 2) != 0) {
                    // Bit 4 is set by showConversation (flag 6); the check applies only when the
                    // item is from the conversation on screen.
                    if((displayFlags &
                            4) != 0 &&
                            message != null && currentJid != null &&
                            currentJid.equals(message.bareJid)) {
                        // Inside a ChatForm, only a kind 3 message is opened; other kinds stay
                        // shown in the chat.
                        if(returnScreen != null &&
                                returnScreen instanceof ChatForm) {
                            if (message.kind == 3) {
                                showMessage(message);
                            }
                        }
                        else {
                                // Otherwise the item is put back at the head.
                                displayItems.insertElementAt(new PendingEvent(message), 0);
                    }
                    } else {
                        // While the roster is visible, the item is dropped by the finally block
                        // instead of being re-queued.
                        if (current != this.roster) {
                            if(pendingEvent != null) {
                                displayItems.addElement(pendingEvent);
                            } else if (message != null) {
                                if (message.kind == 0) {
                                    displayItems.addElement(new PendingEvent(message));
                                } else {
                                    displayItems.addElement(message);
                                }
                            } else {
                                // Reached when the head was neither an event nor a message, that
                                // is an empty queue.
                                screens.show(returnScreen);
                                if (pendingEvent == null && message != null) {
                                    displayItems.addElement(message);
                                } else if (pendingEvent != null) {
                                    displayItems.addElement(pendingEvent);
                                }
                            }
                        }
                        
                    }
                } else if(displayItems.size() == 0 && message == null &&
                        pendingEvent == null) {
                    // Nothing is pending, so the roster becomes the screen with flag 1.
                    updateDisplayFlags(1);
                    screens.show(roster);
                } else if(pendingEvent == null && message != null) {
                    // Kind 0 opens a postcard for imageState 5 and otherwise the conversation;
                    // other kinds open showMessage.
                    if(message.kind == 0) {
                        if (message.imageState == 5) {
                            showPostcard(message);
                        } else {
                            showConversation(message.bareJid);
                        }
                    } else {
                        showMessage(message);
                    }
                } else if(pendingEvent != null && pendingEvent.isTimedOut()) {
                    // Already removed here, so the finally block must not remove it again; the
                    // recursive call looks at the next item.
                    mayRemove = false;
                    displayItems.removeElement(pendingEvent);
                    refreshScreen();
                } else if(pendingEvent != null) {
                    // Outgoing events come from onPresenceChanged and show an online alert only if
                    // the contact still has code 4.
                    if(pendingEvent.outgoing) {
                        System.out.println("jid("+pendingEvent.jid+") status="+roster.getPresenceCode(pendingEvent.jid));
                        // Prints the roster's presence code to the console before testing it.
                        if(roster.getPresenceCode(pendingEvent.jid) == 4) {
                            showOnline(Contact.stripResource(pendingEvent.jid));
                        } else {
                            // A contact that went offline again is dropped and the next item is
                            // handled.
                            mayRemove = false;
                            displayItems.removeElement(pendingEvent);
                            refreshScreen();
                        }
                    } else {
                        showConversation(pendingEvent.jid);
                    }
                }
            }
        } catch (Throwable err) {
        } finally {
            // Removes the first element equal to the captured head, not necessarily the element at
            // index 0.
            if(mayRemove && pendingObject != null) {
                displayItems.removeElement(pendingObject);
            }
        }
    }
    
    /**
     * Shows the image screen for the message data; on failure it falls back to flag 1 and shows an
     * alert whose close refreshes through flag 2048.
     */
    private void showPostcard(Message msg) {
        try {
            // 4098 keeps bit 2, so the return screen and currentJid persist.
            updateDisplayFlags(4098);
            screens.show(PostcardScreen.create(msg.imageData));
            // currentJid is set only after the screen opened without throwing.
            currentJid = msg.from;
        } catch (Exception err) {
            updateDisplayFlags(1);
            showAlert("Sorry", "Sorry, cannot load postcard :-(.\nDetails: "+err.getMessage(), AlertType.WARNING, null);
        }
        
    }
    
    
    /**
     * Drops every PendingEvent whose isTimedOut is true; Message items are never removed here.
     */
    private void removeExpiredItems() {
        // From last to first, so a removal does not skip the next item.
        for(int i = displayItems.size() - 1; i >= 0; i--) {
            Object item = displayItems.elementAt(i);
            
            if(item instanceof PendingEvent) {
                PendingEvent pendingEvent = (PendingEvent)item;
                
                if(pendingEvent.isTimedOut()) {
                    displayItems.removeElementAt(i);
                }
            }
        }
    }
    
    /**
     * Prefixes the title with the count from countUnread, replacing a leading "(n)" prefix that is
     * already there.
     */
    private String formatTitle(String title, String id) {
        // The title's own JID is excluded from the count, so its conversation is not counted as
        // another unread contact.
        int unread = countUnread(id);
        int idx;
        
        if(title == null) {
            title = "";
        }
        // Worked example: "(2) Bob" with 3 unread becomes "(3) Bob", and with 0 unread becomes
        // "Bob"; a title without a leading "(" just gets the prefix.
        if(title.indexOf("(") == 0 && (idx = title.indexOf(")")) != -1) {
            title = new StringBuffer().append(unread != 0 ?
                "(" + unread + ") " :
                "").
                append(title.substring(idx + 1).trim()).toString();
        } else {
            title = new StringBuffer().append(unread != 0 ?
                "(" + unread + ") " :
                "").append(title).toString();
        }
        return title;
    }
    
    /**
     * Shows "<name> is online" with the roster's status label, or "Online", as a 5-second alert.
     */
    private void showOnline(String id) {
        // Sets bit 2 (32770 = 32768 + 2) when it is clear, so refreshScreen treats the alert as a
        // temporary screen; the null return screen makes the alert's close refresh through flag
        // 2048.
        if((displayFlags & 2) == 0) {
            updateDisplayFlags(32770);
		}
        String bareJid = id,
                name = roster.getNickname(bareJid),
                statusText = roster.getStatusLabel(bareJid);
        
        // Falls back to the bare JID when the roster has no name for it.
        if(name == null) {
            name = bareJid;
        }
        if(statusText == null) {
            statusText = "Online";
        }
        showAlert(
                formatTitle(name + " is online", id),
                statusText, AlertType.INFO, null, 5000);
    }
    
    
    /**
     * Builds the text-only start form with the connect, options, update, feedback and exit
     * commands.
     */
    private Displayable createStartScreen() {
        Form startForm = new Form("AlnoMexMobile");
        // The thrown exception always lands in the catch, so the form is returned from there
        // without an image.
        try {
            throw new Exception("MIDP1 shouldn't use images.");
        } catch (Throwable err) {
            startForm.append("AlnoMexMobile (beta) - client for Google Talk IM. Choose \"Connect\" from menu to start.");
            startForm.append("For updates please visit WAP.MESSENGER.EXAMPLE");
            startForm.addCommand(updateCommand);
            startForm.addCommand(this.exitCommand);
            startForm.addCommand(connectCommand);
            startForm.addCommand(mainOptionsCommand);
            startForm.addCommand(feedbackMenuCommand);
            startForm.setCommandListener(commandHandler);
            return startForm;
        }
    }
    
    /**
     * Rebuilds a ChatForm from the stored history of the bare JID, sets currentJid, and shows it
     * with flag 6, which keeps bit 2 and sets bit 4.
     */
    private void showConversation(String jid) {
        // The stored history is keyed by bare JID, so the resource must go first.
        jid = Contact.stripResource(jid);
        currentJid = jid;
        String name = roster.getNickname(jid);
        
        if(name == null) {
            name = jid;
        }
        
        // The title carries the unread count for other contacts.
        ChatForm chatForm = new ChatForm(formatTitle(name, jid));
        if (infoIcon != null) {
            chatForm.append(infoIcon);
        }
        
                // With no history the form holds only the icon and its commands.
                if(messagesByJid.containsKey(jid)) {
                    MessageList list = (MessageList)messagesByJid.get(jid);
                    int size = list.getCount();
                    Item[] buff;
                    
                    // Messages are appended from the highest index down to 0.
                    for(int i = size - 1; i > -1; i--) {
                        buff = buildMessageItems(list.getMessage(i));
                        if (buff.length == 1) {
                            chatForm.append(buff[0]);
                        } else {
                            for (int k = 0; k < buff.length; k++) {
                                chatForm.append(buff[k]);
                                buff[k] = null;
                            }
                        }
                    }
                }
        
        chatForm.addCommand(replyCommand);
        chatForm.addCommand(hideCommand);
        chatForm.setCommandListener(commandHandler);
        // The previous form is emptied before the reference moves to the new one.
        if(messageForm != null) {
            clearForm(messageForm);
        }
        messageForm = chatForm;
        // Bit 4 lets refreshScreen recognise new items from this contact while the chat is open.
        updateDisplayFlags(6);
        screens.show(messageForm);
    }
    
    /**
     * Builds a new invite form on each call; inviteCommand reads jidField and contactNameField
     * from it.
     */
    private void showAddFriend() {
        Form addForm = new Form(formatTitle("Add friend", null));
        // The JID field allows 30 characters, including the preset suffix.
        jidField = new TextField("Enter e-mail (JID): ",
                                 "@gmail.com", 30, TextField.EMAILADDR);
        contactNameField = new TextField("Contact name: ", null, 30, TextField.ANY);
        addForm.append("Send an invitation to the people you like to communicate with.");
        addForm.addCommand(inviteCommand);
        addForm.addCommand(cancelInviteCommand);
        addForm.append(jidField);
        addForm.append(contactNameField);
        addForm.setCommandListener(instance.commandHandler);
         // Flag 130 keeps bit 2.
         updateDisplayFlags(130);
         screens.show(addForm);
    }
    /**
     * Message elements, appropriate for presentation in
     * forms.
     */
    
    public final Item[] buildMessageItems(Message m) {
        // Only kind 0 produces items; every other kind yields an empty array, so showConversation
        // appends nothing for it.
        String text = m.text;
        // Falls back to the bare JID when the roster has no nickname for it.
        String from = roster.getNickname(Contact.stripResource(m.from));
        Item[] retArr;
        
        if(from == null) {
            from = Contact.stripResource(m.from);
        }
        // With times enabled the label becomes "<formatted time> <name>".
        if(settings.showTime) {
            // Insert time
            from = new StringBuffer()
            .append(FormUtils.formatTime(m.timestamp)).append(" ").append(from).toString();
            }
        // Item buffer.
        Vector vector = new Vector();
        
        // Each kind 0 message yields a "name: " label and its text followed by a newline, plus an
        // image item for imageState 1 or 4 (4 only when m.image is set) or a labelled copy of the
        // text for imageState 2.
        if(m.kind == 0) {
            
            
            vector.addElement(new StringItem(null, new StringBuffer().append(from).append(": ").toString()));
            vector.addElement(new StringItem(null, new StringBuffer().append(text).append("\n").toString()));
            
            // State 1 draws m.getImage(), while state 4, the local copies made on send, draws the
            // stored m.image.
            if(m.imageState == 1) {
                vector.addElement(new ImageItem(new StringBuffer().append(from).append(": ").toString(), m.getImage(), ImageItem.LAYOUT_CENTER, null));
            } else if(m.imageState == 4) {
                if(m.image != null) {
                    vector.addElement(new ImageItem(new StringBuffer().append(from).append(": ").toString(), m.image, ImageItem.LAYOUT_CENTER, null));
                }
            } else if(m.imageState == 2) {
                vector.addElement(new StringItem(new StringBuffer().append(from).append(": ").toString(), text));
            }
            // copyInto needs an array of exactly the vector's size.
            retArr = new Item[vector.size()];
            vector.copyInto(retArr);
        } else {
            // Other kinds return an empty array, not null.
            retArr = new Item[0];
        }
        vector.removeAllElements();
        return retArr;
    }
    
    /**
     * Counts every queued Message plus one per distinct bare JID other than jid; for example,
     * [Message a, Event b, Event a] with jid "c" gives 1 + 1 (a) + 1 (b) = 3.
     */
    private int countUnread(String jid) {
        int count = 0, j = 0;
        Vector jids = new Vector();
        
        // A null jid matches no entry, so every distinct sender is counted.
        for(int i = 0; i < displayItems.size(); i++) {
            Object e = displayItems.elementAt(i);
            boolean isMessage;
            String messageJid;
            
            if(e instanceof Message) {
                messageJid = ((Message)e).bareJid;
                isMessage = true;
            } else if(e instanceof PendingEvent) {
                messageJid = Contact.stripResource(((PendingEvent)e).jid);
                isMessage = false;
            } else {
                continue;
            }
            // Each Message adds one even when its sender was already seen.
            if(isMessage) {
                count++;
            }
            // The JID list makes each contact count once, however many events it has.
            if(!jids.contains(messageJid)) {
                if(!messageJid.equals(jid)) {
                    count++;
                }
                jids.addElement(messageJid);
            }
        }
        jids.removeAllElements();
        return count;
    }
    
    /**
     * Shows a single message with the commands that fit its kind.
     */
    private void showMessage(Message m) {
        // Records the message so that the yes, no and send-message commands can read its sender.
        selectedMessage = m;
        
        String from = m.from;
        String text = m.text;
        String nick = roster.getNickname(from);
        
        if(nick == null) {
            nick = from;
        }
        // Each call builds a new form; unlike showConversation, this local form does not replace
        // the messageForm field.
        Form messageForm = new Form(formatTitle(nick, from));

        if (infoIcon != null) {
            messageForm.append(infoIcon);
        }

        // The kind picks the commands: 0 gets send and OK, 2 gets open-inbox and OK, 1 gets yes
        // and no, and 3 gets load and cancel.
        if(m.kind == 0) {
            Image img = m.getImage();

            if(img != null) {
                messageForm.append(img);
            }
            messageForm.append(text);
            
            messageForm.addCommand(this.sendMessageCommand);
            messageForm.addCommand(this.messageOkCommand);
        } else if(m.kind == 2) {
            // 16386 keeps bit 2, so OK returns to the saved screen.
            messageForm.append(text);
            messageForm.addCommand(this.openInboxCommand);
            messageForm.addCommand(this.messageOkCommand);
            
            // Kind 0 leaves the flags unchanged.
            updateDisplayFlags(16386);
        } else if(m.kind == 1) {
            // Yes and No feed this message's sender to respondSubscription.
            messageForm.append(text);
            messageForm.addCommand(this.yesCommand);
            messageForm.addCommand(this.noCommand);
            // 130 keeps bit 2.
            updateDisplayFlags(130);
        } else if(m.kind == 3) {
            // Kind 3 shows the text, the type label, the subject as file name and a positive size.
            messageForm.append(new StringItem("Message: ", text));
            String filetype = m.getTypeLabel();
            
            if (filetype != null) {
                messageForm.append(new StringItem("Attachment is: ", filetype));
            }
            String subject = m.subject;
            
            if(subject != null) {
                messageForm.append(new StringItem("File: ", subject));
            }
            
            // A size of 0 or less is not shown.
            if(m.dataLength > 0) {
                messageForm.append(new StringItem("Size: ", new StringBuffer().append("").append(m.dataLength).toString()));
            }
            messageForm.addCommand(loadCommand);
            messageForm.addCommand(loadCancelCommand);
            
            // 8194 keeps bit 2.
            updateDisplayFlags(8194);
        }
        
        messageForm.setCommandListener(commandHandler);
        screens.show(messageForm);
    }
    
    /**
     * Creates the options screen once around the shared settings and passes the flags to setState;
     * flag 0x1 comes from the missing-credential paths and 0 from the menu.
     */
    private void showOptions(int flags) {
        if (optionsScreen == null) {
            optionsScreen = new OptionsScreen(settings);
        }
        // The flags are applied on each call, so the same screen opens in different modes.
        optionsScreen.setState(flags);
        updateDisplayFlags(10);
    }
    
    /**
     * Opens a new 512-character TextBox addressed to outgoingMessage.from, titled with the
     * nickname or "To: <jid>", and sets currentJid to the recipient.
     */
    public final void showComposer() {
        // outgoingMessage must be set before this call; it is read here without a check.
        String title = roster.getNickname(outgoingMessage.from);
        
        if(title == null) {
            title = new StringBuffer().append("To: ").append(outgoingMessage.from).toString();
        }
        composeBox = new TextBox(title, null, 512, TextField.ANY);
        composeBox.setCommandListener(commandHandler);
        composeBox.addCommand(composeOkCommand);
        composeBox.addCommand(composeCancelCommand);
        
        composeBox.setTicker(null);
        // currentJid tells composeCancelCommand which conversation to return to.
        currentJid = outgoingMessage.from;
        // 34 keeps bit 2.
        updateDisplayFlags(34);
        screens.show(composeBox);
    }
    
    /**
     * Checks the update server for a newer version and server settings.
     */
    private int checkForUpdate(String url) {
        // Returns 0 when no newer version is announced, 1 on any failure including a status other
        // than 200, and 2 after filling updateForm with the new-version prompt.
        progressGauge.setValue(10);
        // This local shadows the version field and holds the MIDlet-Version property sent to the
        // server.
        String version = getAppProperty("MIDlet-Version");
        progressGauge.setValue(20);
        HttpConnection con = null;
        try {
            // The true argument asks Connector for timeout exceptions, which would land in the
            // catch and return 1.
            con = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
            con.setRequestMethod("GET");
            con.setRequestProperty("X-version", version);
            con.setRequestProperty("X-phone-model", System.getProperty("microedition.platform") != null ? System.getProperty("microedition.platform") : "NA");
            progressGauge.setValue(50);
            int code = con.getResponseCode();
            // Any code other than 200 is turned into an exception so the catch returns 1.
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("Cannot connect to update server.");
            }
            progressGauge.setValue(90);
            // Check mainserver port/host headers

            String host = con.getHeaderField("X-mainserver");
                String port = con.getHeaderField("X-mainport");
                
                progressGauge.setValue(92);
            
            // Server addresses come from response headers; each pair present is stored as
            // "host:port" and saved right away.
            if (port != null && host != null) {
                try {
                        // Position 0 for the main server; the backups use 100 and 101.
                        settings.insertHost(new StringBuffer().append(host).append(":").append(port).toString(), 0);
                } catch (Exception err) {}
                
                settings.save();
            }
            
            // Check backupserver port/host headers

            host = con.getHeaderField("X-backupserver");
            port = con.getHeaderField("X-backupport");
            progressGauge.setValue(94);            
            if (port != null && host!= null) {
                // Unlike the main entry, an exception here is not caught locally and ends the
                // whole check with 1.
                settings.insertHost(new StringBuffer().append(host).append(":").append(port).toString(), 100);
                
                settings.save();
            }
            
            host = con.getHeaderField("X-backupserver1");
            port = con.getHeaderField("X-backupport1");
            progressGauge.setValue(95);            
            if (port != null && host!= null) {
                settings.insertHost(new StringBuffer().append(host).append(":").append(port).toString(), 101);
                settings.save();
            }
            // HTTP URLs follow the same pattern, with positions 0 and 100.
            host = con.getHeaderField("X-httpserver");
            if (host != null) {
                try {
                        settings.insertUrl(host, 0);
                } catch (NumberFormatException err) {};
                
                settings.save();
            }
            progressGauge.setValue(96);            
            host = con.getHeaderField("X-caturl");
            if (host != null) {
                settings.catalogUrl = host;
            }
            con.getHeaderField("X-caturl2");
            host = con.getHeaderField("X-caturl-res");
            if (host != null) {
                settings.shopUrl = host;            
            }
            con.getHeaderField("X-caturl-res2");
            
            host = con.getHeaderField("X-backuphttpserver");
            if (host != null) {
                try {
                    settings.insertUrl(host, 100);
                } catch (NumberFormatException err) {};
                
                settings.save();
            }
            
            String description = con.getHeaderField("X-description");
            
            progressGauge.setValue(98);            
            // Version checking            
            String latestVersion;
            // A missing X-lastversion header counts as no update and returns 0.
            if ((latestVersion = con.getHeaderField("X-lastversion")) != null) {
                
                latestVersion = latestVersion.trim();

                // String comparison, character by character: "3.3" is newer than "3.2.2" because
                // '3' > '2' at index 2.
                if(latestVersion.compareTo(version) > 0) {
                    // Update exists
                    clearForm(updateForm);
                    updateForm.append("There's a new version available: "
                            + latestVersion + " (currently you have '"+version+"'). " +
                            "We recommend you to upgrade - it's fast and easy, all your settings are saved if possible (just answer 'Yes' to 'Save application data?' while installing). Launch an update now?\n");
                    if(description != null) {
                        updateForm.append("Changes in new version: " + description);
                    }
                    updateForm.addCommand(updateNowCommand);
                    updateForm.addCommand(updateCancelCommand);
                    updateForm.setCommandListener(commandHandler);
                    // Returns before the gauge reaches 100; the form stays up until the user picks
                    // Update or Cancel.
                    return 2;
                }
            }
            progressGauge.setValue(100);
        } catch (Throwable err) {
            // Any error, including from the gauge or settings calls, returns 1 so run() tries the
            // backup URL.
            return 1;
        } finally {
            if(con != null) {
                try {
                    con.close();
                } catch (IOException err) {
                }
            }
        }
        // Reached only after a successful check found no newer version.
        return 0;
    }
    
    /**
     * Runs the update check on a separate thread.
     */
    public void run() {
        // Tries Update-URL and then Update-URL-Backup, continuing startup through restart unless a
        // newer version was announced.
        int check;
        
        try {
            // Set first so that, on success, beginSession checks credentials instead of warning
            // about the connection.
            updateRunning = true;
            
            updateUrl = getAppProperty("Update-URL");
            String backupUrl = getAppProperty("Update-URL-Backup");
            // Result 1 from the primary URL falls through to the backup; a missing property skips
            // straight to it.
            if(updateUrl != null) {
                check = checkForUpdate(updateUrl);
                // Result 0 continues startup; result 2 returns and leaves the new-version form
                // visible.
                if(check == 0) {
                    System.out.println("update ok, no new version");
                    restart();
                    return;
                }else if(check == 2) {
                    System.out.println("new version");
                return;
            }
            }
            // The backup is tried only after the primary failed or was not configured.
            if(backupUrl != null) {
                System.out.println("checking backup update server");
                check = checkForUpdate(backupUrl);
                if(check == 0) {
                    System.out.println("update backup ok, no new version");
                    restart();
                    return;
                }else if(check == 2) {
                    System.out.println("new version");
                    return;
                }
            }
            // Both sources failed or were missing, so updateRunning goes false and beginSession
            // shows the connection warning.
            System.out.println("update failed.");
            // Must be cleared before restart, because beginSession reads the flag.
            updateRunning = false;
            restart();
        } catch (Exception err) {
        }
    }
    
    /**
     * Re-enters startApp; initialize returns early and beginSession takes its later branch.
     */
    private void restart() {
                startApp();
                // Releases the update form and gauge after startApp has shown the next screen.
                updateForm = null;
                progressGauge = null;
    }
// Clear form items
    private static void clearForm(Form form) {
        // Deletes from the end, once per item, so every remaining index stays valid; a five-item
        // form sees deletes at 4, 3, 2, 1 and 0.
        int size = form.size();
        for (int i = 0; i < size; i++) {
            // Always the current last index, so deleting never skips an item.
            form.delete(form.size() - 1);
        }
    }
    
    public final void setStatusText(String text) {
        // Stores its own copy of the text, then passes the text to settings and to the roster when
        // one exists.
        statusText = new String(text);
        settings.setStatusMessage(text);
        if (roster != null) {
            roster.setStatus(statusText);
        }
    }
    
    /**
     * Roster items
     */
    public final void updateContactStatus(String jid, String status) {
        // Ignored before a session has built the roster.
        if (roster != null) {
            roster.setContactStatus(jid, status);
        }
    }
    
}
