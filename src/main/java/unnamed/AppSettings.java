/*
 * Holds the account, connection and display settings as public fields that other classes read and
 * change directly, and persists most of them through save and load. save writes the fields with
 * DataOutputStream and load reads them back in exactly the same order, so the two sequences must
 * change together. The constructor sets defaults before load runs, and load ends by building
 * statusText from useHttp, debugLog and three application properties. The host and URL vectors are
 * filled only through insertHost and insertUrl, which clamp the insert position.
 */
package unnamed;

import alnomex.AlnoMexMobile;

import java.io.IOException;

/**
 * All settings are kept in one record of the RMS store "gotalkmobile"; socketAddresses,
 * httpAddresses, the URL fields and the mail and socket counters are not persisted.
 */
public final class AppSettings
{
    static {
        "WPSELECTED".getBytes();
        "THSELECTED".getBytes();
        "SNDSELECTED".getBytes();
    }

    /**
     * Defaults are applied first, then load overrides whatever it can read. load always
     * dereferences AlnoMexMobile.instance, so that must be set before construction.
     */
    public AppSettings()
    {
        // These vectors and account, autoLogin and password are set only here; resetDefaults never
        // touches them, so they keep these values unless load reads them from the record.
        socketAddresses = new java.util.Vector();
        httpAddresses = new java.util.Vector();
        account = "@gmail.com";
        autoLogin = true;
        password = "";
        // load assigns fields one at a time and stops at the first failure, so every field it did
        // not reach keeps the default set here.
        resetDefaults();
        load();
    }

    /**
     * Resets every persisted field except account, autoLogin, password and version; load also
     * calls it when a record carries a bad status index.
     */
    private void resetDefaults()
    {
        checkMail = true;
        checkGmail = true;
        vibrate = false;
        soundEnabled = false;
        showAvatars = true;
        notifyEnabled = true;
        nickname = "";

        rememberPassword = true;
        domain = "gmail.com";
        port = 5224;
        // The resource name is "mobile" followed by the current millisecond count, and load skips
        // the stored resource, so each start uses a new one.
        resource = new StringBuffer().append("mobile").append(System.currentTimeMillis()).toString();// append current time
        useTls = false;
        useHttp = false;
        statusMessage = "On mobile using AlnoMexMobile.\nhttp://www.chatclient.example/";
        httpError = "";

        lastUpdate = 0;
        statusIndex = 0;
        showMode = 0;
        showOffline = false;
        vibrateOnMessage = true;
        lastSeen = 0;
        maxContacts = 100;
        showOnlineAlerts = true;
        sortMode = 0;
        showTime = true;
        pollInterval = 0;
        serverOverride = "";
        debugLog = false;
        signature = "";
        language = "";
    }

    public String account;
    public boolean checkGmail;
    public boolean showAvatars;

    public final String getLocalPart()
    {
        int at = account.indexOf('@');
        if(at == -1)
            return account.toLowerCase();
        return account.substring(0, at).toLowerCase();
    }

    public final String getDomain()
    {
        int at = account.indexOf('@');
        if(at == -1)
            return "gmail.com";
        return account.substring(at + 1);
    }

    public String password;
    public String domain;
    public int port;
    public String resource;
    public boolean useTls;
    public String statusMessage;
    public int statusIndex;
    public long lastSeen;
    public boolean autoLogin;
    public long lastUpdate;
    public String nickname;
    public int showMode;
    public boolean showOffline;
    public String httpError;
    public boolean vibrateOnMessage;
    public int maxContacts;
    public boolean showTime;
    public boolean debugLog;
    public String serverOverride;
    public String signature;
    public int pollInterval;
    public boolean useHttp;
    public boolean checkMail = true;
    public boolean showOnlineAlerts;
    public boolean vibrate;
    public boolean soundEnabled;
    public int sortMode;
    public boolean notifyEnabled;
    public boolean rememberPassword;
    /**
     * Written and read as the 30th value of the record; resetDefaults leaves it unchanged, so it
     * stays 1 unless a record supplies it.
     */
    public int version = 1;
    public String language;
    public String catalogUrl = "http://203.0.113.1/catalog_test/";
    public String shopUrl = "http://203.0.113.1/shop_test/load/";
    /**
     * Set at the end of every load, even a failed one: useHttp, debugLog and the three property
     * values joined by single spaces.
     */
    public String statusText;

    /**
     * Names of three application properties, passed through AlnoMexMobile.encodeBytes before the
     * lookup at the end of load.
     */
    private String firstAppPropertyKey = "?<8a[k%C[m)RPK";
    private String secondAppPropertyKey = ">;7`Zj$BZl(Ofxd";
    private String thirdAppPropertyKey = "?<8a[k%O_mofmm";
    public java.util.Vector socketAddresses;
    public java.util.Vector httpAddresses;
    public int socketFailureCount;
    public long lastMailTime;
    public String lastMailTid = "";
    public int unreadMailCount;

    public final String getConnectionUrl()
    {
        return new StringBuffer().append("socket://").append(domain).append(":").append(port).toString();
    }

    /**
     * Serializes 34 values into one byte array and stores it as the store's single record. To add
     * a setting, append it here and append the matching read at the same position in load.
     * Exceptions are caught and ignored, so the caller gets no signal about whether the write
     * happened.
     */
    public final void save()
    {
        java.io.ByteArrayOutputStream outByteStream = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream output = new java.io.DataOutputStream(outByteStream);
        javax.microedition.rms.RecordStore recordStore = null;
        try {
            // Passing true creates the store on the first save.
            recordStore = javax.microedition.rms.RecordStore.openRecordStore("gotalkmobile", true);

            output.writeUTF(account);
            output.writeBoolean(autoLogin);
            // The password is stored only while it is to be remembered.
            output.writeUTF(rememberPassword ? password : "");
            output.writeBoolean(rememberPassword);
            output.writeUTF(domain);
            output.writeInt(port);
            output.writeUTF(resource);
            output.writeBoolean(useTls);
            output.writeLong(lastSeen);
            output.writeUTF(statusMessage);
            output.writeInt(statusIndex);
            output.writeBoolean(soundEnabled);
            output.writeLong(lastUpdate);
            output.writeBoolean(useHttp);
            output.writeUTF(nickname);
            output.writeInt(showMode);
            output.writeBoolean(showOffline);
            output.writeUTF(httpError);
            output.writeBoolean(notifyEnabled);
            output.writeBoolean(vibrateOnMessage);
            output.writeInt(maxContacts);
            output.writeBoolean(vibrate);
            output.writeBoolean(showOnlineAlerts);
            output.writeInt(sortMode);
            output.writeBoolean(showTime);
            output.writeBoolean(debugLog);
            output.writeUTF(serverOverride);
            output.writeBoolean(checkMail);
            output.writeInt(pollInterval);
            output.writeInt(version);
            output.writeBoolean(checkGmail);
            output.writeUTF(signature);
            output.writeUTF(language);
            output.writeBoolean(showAvatars);

            byte[] arr = outByteStream.toByteArray();
            // An empty store receives the record through addRecord; the first record added to a
            // new RMS store gets ID 1, which is the ID that setRecord here and getRecord in load
            // use.
            if(recordStore.getNumRecords() > 0)
                recordStore.setRecord(1, arr, 0, arr.length);
            else
                recordStore.addRecord(arr, 0, arr.length);
        }
        catch(Exception e) {
        } finally {
            // Runs after success and failure alike; an error while closing is ignored.
            try {
                recordStore.closeRecordStore();
                output.close();
            } catch(Exception e) {
            }
        }
    }

    /**
     * Reads record 1 and assigns fields in save's order. A missing record, a record that is too
     * short or a bad status index throws, and the Throwable is caught, so the fields read so far
     * keep their stored values and the rest keep their defaults.
     */
    private void load()
    {
        javax.microedition.rms.RecordStore recordStore = null;
        java.io.DataInputStream input = null;
        try {
            // Opening with create set to true means a first start finds an empty store;
            // getRecord(1) then throws and every default stays.
            recordStore = javax.microedition.rms.RecordStore.openRecordStore("gotalkmobile", true);
            byte[] recordData = recordStore.getRecord(1);
            input = new java.io.DataInputStream(new java.io.ByteArrayInputStream(recordData));

            account = input.readUTF();
            autoLogin = input.readBoolean();
            password = input.readUTF();
            rememberPassword = input.readBoolean();
            domain = input.readUTF();
            input.readInt(); // stored port is not restored
            input.readUTF(); // stored resource is not restored
            useTls = input.readBoolean();
            lastSeen = input.readLong();
            statusMessage = input.readUTF();
            statusIndex = input.readInt();
            // A status index outside 0 to 3 marks the record as unusable: defaults are restored
            // and the rest is skipped.
            if(statusIndex < 0 || statusIndex > 3) {
                // account, autoLogin and password were already read from the record and
                // resetDefaults leaves them, so only those three keep stored values; the throw
                // skips every later field.
                resetDefaults(); // invalid record: back to defaults
                throw new java.io.IOException();
            }
            soundEnabled = input.readBoolean();
            lastUpdate = input.readLong();
            useHttp = input.readBoolean();
            nickname = input.readUTF();
            showMode = input.readInt();
            showOffline = input.readBoolean();
            httpError = input.readUTF();
            notifyEnabled = input.readBoolean();
            vibrateOnMessage = input.readBoolean();
            maxContacts = input.readInt();
            vibrate = input.readBoolean();
            showOnlineAlerts = input.readBoolean();
            sortMode = input.readInt();
            showTime = input.readBoolean();
            debugLog = input.readBoolean();
            serverOverride = input.readUTF();
            checkMail = input.readBoolean();
            pollInterval = input.readInt();

            // These five values come last, so a shorter record throws EOFException here and leaves
            // them at their defaults, with version still 1.
            version = input.readInt();
            checkGmail = input.readBoolean();
            signature = input.readUTF();
            language = input.readUTF();
            showAvatars = input.readBoolean();
        }
        catch(Throwable e) {
        } finally {
            // input stays null when opening the store or getRecord failed, hence the check.
            try {
                if(input != null)
                    input.close();
            } catch(IOException e) {
            }
            try {
                recordStore.closeRecordStore();
            } catch(Exception e) {
            }
        }

        // Runs even when loading failed. The three property names come from
        // AlnoMexMobile.encodeBytes; an absent property appends "null".
        statusText = new StringBuffer().append(useHttp).append(" ").append(debugLog).append(" ").append(AlnoMexMobile.instance.getAppProperty(new String(AlnoMexMobile.encodeBytes(firstAppPropertyKey)))).append(" ").append(AlnoMexMobile.instance.getAppProperty(new String(AlnoMexMobile.encodeBytes(secondAppPropertyKey)))).append(" ").append(AlnoMexMobile.instance.getAppProperty(new String(AlnoMexMobile.encodeBytes(thirdAppPropertyKey)))).toString();
    }

    /**
     * Stores a separate String copy of s; a null s throws NullPointerException.
     */
    public final void setStatusMessage(String s)
    {
        statusMessage = new String(s);
    }

    /**
     * Clamps pos to 0..size before inserting: pos 7 on a 3-element vector appends at index 3, and
     * pos -2 inserts at the front.
     */
    public final void insertHost(String s, int pos)
    {
        if(pos > socketAddresses.size())
            pos = socketAddresses.size();
        if(pos < 0)
            pos = 0;
        socketAddresses.insertElementAt(s, pos);
    }

    public final void insertUrl(String s, int pos)
    {
        if(pos > httpAddresses.size())
            pos = httpAddresses.size();
        if(pos < 0)
            pos = 0;
        if(!s.startsWith("http://"))
            httpAddresses.insertElementAt(new StringBuffer().append("http://").append(s).toString(), pos);
        else
            httpAddresses.insertElementAt(s, pos);
    }
}
