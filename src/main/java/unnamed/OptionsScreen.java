/*
 * Drives the options menu as a state machine. setState stores a state number, and dispatchState
 * builds the matching screen and shows it through the ScreenNavigator taken from
 * AlnoMexMobile.instance. commandAction handles each command by the current state: it copies
 * edited values into the shared AppSettings, calls save, and returns to the main list with
 * setState(0). Most form widgets are cached in fields and reused until clearFields or the contacts
 * handler drops them. The constructor reads AlnoMexMobile.instance.screens, so that instance must
 * exist first.
 */
package unnamed;

import alnomex.AlnoMexMobile;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class OptionsScreen implements CommandListener {
    public OptionsScreen(AppSettings settings)
    {
        this.settings = settings;
        navigator = AlnoMexMobile.instance.screens;
        okCommand = new Command("Ok", Command.SCREEN, 2);
        closeCommand = new Command("Close", Command.BACK, 10);
        cancelCommand = new Command("Cancel", Command.BACK, 10);
        connectCommand = new Command("Connect", Command.OK, 1);
    }

    /**
     * Maps state to a screen: 0 is the main list, 1 account, 4 network, 5 contacts and 9
     * information; any other value shows nothing.
     */
    private void dispatchState()
    {
        switch(state)
        {
            case 0: // STATE_MAIN
                showOptions();
                break;
            case 1: // STATE_ACCOUNT
                showAccountSettings();
                break;
            case 4: // STATE_NETWORK
                showNetworkSettings();
                break;
            case 5: //STATE_CONTACTS:
                showContactSettings();
                break;
            case 9: // STATE_INFO:
                // An information request whose text is null or only whitespace goes back to the
                // main list instead.
                if(infoMessage == null || infoMessage.trim().length() <= 0)
                {
                    setState(0); // STATE_MAIN
                    return;
                }
                showInfo(infoMessage);
                break;
        }
    }

    /**
     * contactsChoice is built once, with index 0 (Show) selected when showOffline is true and 1
     * (Hide) when false; the state 5 handler drops it, so the next visit reads the setting again.
     */
    private void showContactSettings()
    {
        Form form = new Form("Contact list settings");
        if(contactsChoice == null) {
            contactsChoice = new ChoiceGroup("Show/hide offline contacts", ChoiceGroup.EXCLUSIVE);
            contactsChoice.append("Show", null);
            contactsChoice.append("Hide", null);
            contactsChoice.setSelectedIndex(settings.showOffline ? 0 : 1, true);
        }
        form.append(contactsChoice);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        navigator.show(form);
    }

    /**
     * infoMessage is cleared after showing, so a later setState(9) without new text returns to the
     * main list.
     */
    private void showInfo(String message)
    {
        Form form = new Form("Information");
        form.append(message);
        form.addCommand(okCommand);
        form.setCommandListener(this);
        navigator.show(form);
        infoMessage = null;
    }

    /**
     * The login and password fields are created once from settings and then reused, so earlier
     * typing survives a Cancel until clearFields runs on Close; the mail checkbox is rebuilt from
     * checkGmail on every visit.
     */
    private void showAccountSettings()
    {
        Form form = new Form("Account settings");

        if(loginField == null)
            loginField = new TextField(null, settings.account, 50, TextField.ANY);
        if(passwordField == null)
            passwordField = new TextField(null, settings.password, 50, TextField.ANY | TextField.PASSWORD);

        form.append(new StringItem(null, "Login (if you have other than @gmail.com domain please append it like login@googlemail.com): "));
        form.append(loginField);
        form.append(new StringItem(null, "Password: "));
        form.append(passwordField);

        gmailChoice = new ChoiceGroup("Check GMail for new mail", ChoiceGroup.MULTIPLE);
        gmailChoice.append("Enable", null);
        gmailChoice.setSelectedIndex(0, settings.checkGmail);
        form.append(gmailChoice);

        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        // Connect is added only while AlnoMexMobile.instance.talkClient is null.
        if(AlnoMexMobile.instance.talkClient == null)
            form.addCommand(connectCommand);
        navigator.show(form);
    }

    private void showNetworkSettings()
    {
        Form form = new Form("Network settings");
        // Index 0 is socket mode and index 1 HTTP mode, matching useHttp false and true.
        if(connectionChoice == null) {
            connectionChoice = new ChoiceGroup("Connection mode: ", ChoiceGroup.EXCLUSIVE);
            connectionChoice.append("Socket mode", null);
            connectionChoice.append("Http (WAP) mode", null);
            connectionChoice.setSelectedIndex(settings.useHttp ? 1 : 0, true);
            }

        form.append(connectionChoice);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        navigator.show(form);
    }

    private void showOptions()
    {
        // The list is created once; setTicker(null) removes any ticker before each showing.
        if(optionsList == null) {
            optionsList = new List("Options", List.IMPLICIT);
            optionsList.append("Account...", null);
            optionsList.append("Contact list...", null);
            optionsList.append("Network...", null);
            optionsList.addCommand(closeCommand);
            optionsList.setCommandListener(this);
        }
        optionsList.setTicker(null);
        navigator.show(optionsList);
    }

    /**
     * Dispatches on state, not on which screen d is. In state 0, Close clears the cached widgets
     * and calls refreshDisplay(2048), and SELECT on the list opens index 0 account, 1 contacts or
     * 2 network. Form states remove Ok and Cancel, save on Ok, clear the form and fall through to
     * setState(0); unknown states do nothing.
     */
    public final void commandAction(Command c, Displayable d)
    {
        switch(state) {
        case 0:
            if(c == closeCommand) {
                clearFields();
                AlnoMexMobile.instance.refreshDisplay(2048);
            } else {
                if(c == List.SELECT_COMMAND)
                    if(d instanceof List) {
                        int i = ((List)d).getSelectedIndex();
                        if(0 == i)
                        {
                            setState(1); // STATE_ACCOUNT
                            return;
                        }
                        if(1 == i)
                        {
                            setState(5); //STATE_CONTACTS;
                            return;
                        }
                        if(2 == i)
                            setState(4); //STATE_NETWORK;
                    }
            }
            return;

        case 1:
            ((Form)d).removeCommand(okCommand); //STATE_ACCOUNT
            ((Form)d).removeCommand(cancelCommand);
            // Connect also stores and saves what was typed, before connecting.
            if(c == okCommand || c == connectCommand) {
                settings.account = loginField.getString();
                settings.password = passwordField.getString();
                // getSelectedFlags needs an array at least as long as the group, here one slot for
                // the single Enable entry.
                boolean[] gmailSelected = new boolean[1];
                gmailChoice.getSelectedFlags(gmailSelected);
                settings.checkGmail = gmailSelected[0];
                settings.save();
            }
            FormUtils.clearForm((Form)d);
            // When Connect is chosen and still no client exists, the app's connect command goes to
            // its command handler and the method returns without showing the main list.
            if(c == connectCommand) {
                // command: connect
                if(AlnoMexMobile.instance.talkClient == null) {
                    AlnoMexMobile.instance.commandHandler.commandAction(AlnoMexMobile.instance.connectCommand, null);
                    return;
                }
            }
            break;

        case 4: // STATE_NETWORK
            ((Form)d).removeCommand(okCommand);
            ((Form)d).removeCommand(cancelCommand);

            if(c == okCommand) {
                // Only index 1 selects HTTP; any other index, including -1 when nothing is
                // selected, means socket mode.
                settings.useHttp = (connectionChoice.getSelectedIndex() == 1);
                settings.save();
            }
            FormUtils.clearForm((Form)d);
            break;

        case 5: //STATE_CONTACTS
            ((Form)d).removeCommand(okCommand);
            ((Form)d).removeCommand(cancelCommand);
            if(c == okCommand) {
                settings.showOffline = (contactsChoice.getSelectedIndex() == 0);
                settings.save();
                // Saving a new offline setting also redraws the contact list, when there is one.
                AlnoMexMobile.instance.redrawRoster();
            }
            FormUtils.clearForm((Form)d);
            // Dropped so the next contacts visit rebuilds the choice from the saved showOffline
            // value.
            contactsChoice = null;
            break;

        case 9: // STATE_INFO
            break;

        default:
            return;
        }
        // Every form state, and state 9, ends here and goes back to the main options list.
        setState(0); // STATE_MAIN
    }

    /**
     * Drops the cached widgets so the next visits rebuild them from settings; contactsChoice is
     * dropped separately after its own form closes.
     */
    private void clearFields()
    {
        loginField = null;
        passwordField = null;
        connectionChoice = null;
        gmailChoice = null;
    }

    /**
     * If building a screen throws, state becomes 0 and the main list is shown; an exception from
     * that second attempt reaches the caller.
     */
    public final void setState(int value)
    {
        state = value;
        try {
            dispatchState();
            return;
        } catch(Throwable e)
        {
            state = 0; // STATE_MAIN, should reset form
        }
        dispatchState();
    }

    /**
     * Current screen number; dispatchState lists the values in use.
     */
    public int state = 0; // STATE_MAIN
    public List optionsList;
    private Command okCommand;
    private Command closeCommand;
    private Command cancelCommand;
    private Command connectCommand;
    private TextField loginField;
    private TextField passwordField;
    private ChoiceGroup connectionChoice;
    private ChoiceGroup gmailChoice;
    private ChoiceGroup contactsChoice;
    /**
     * Text for state 9; set it before calling setState(9), because showInfo clears it again.
     */
    public String infoMessage = null;
    public AppSettings settings;
    private ScreenNavigator navigator;
}
