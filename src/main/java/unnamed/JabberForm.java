package unnamed;

import alnomex.AlnoMexMobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Handles Jabber account operations in MIDP version of AlnoMex.
 */
public final class JabberForm extends Form implements Runnable {
	// Connection states
	private static final int ERROR = -1;
	/**
	 * Each value is passed to switchScreen on every change, so renumbering changes what that call
	 * receives. The field state starts at 0, the same as OFFLINE.
	 */
	private static final int OFFLINE = 0;
	private static final int CONNECTING = 1;
	private static final int AUTHORIZING = 2;
	private static final int AUTHORIZED = 3;
	private static final int ROSTER_LOADED = 4;
	private static final int MESSAGE_RECEIVED = 5;
	private static final int BODY_RECEIVED = 6;
	private static final int PRESENCE_RECEIVED = 10;
	private static final int STATUS_START = 11;
	private static final int MAIL_RECEIVED = 12;
	private static final int STATUS_DONE = 13;
	private static final int PHOTO_INFO = 16;
	private static final int MGC_RESPONSE = 18;
	private static final int FILE_LOADING = 19;
	private static final int USERPIC_RECEIVED = 20;
	private static final int NEEDFILE_RECEIVED = 21;
	private static final int FILEID_RECEIVED = 22;
	private static final int FILE_RECEIVED = 23;
	private static final int FILE_READY = 24;
	private static final int ORDERED_LIST = 26;
	private static final int ACTIVATION_ERROR = 27;
	private static final int ACTIVATION_FAILED = 28;
	private static final int ACTIVATION_DONE = 29;
	private static final int BALANCE_INFO = 30;
	private static final int MGC_ERROR = 31;

	/**
	 * Reference to the client application.
	 */
	private AlnoMexMobile mobile;

	/**
	 * Communications channel.
	 */
	private StreamConnection connection;

	/**
	 * Connection's input stream. Used to read data from Jabber server.
	 */
	private InputStream input;

	/**
	 * Connection's output stream. Used to send data to Jabber server.
	 */
	private OutputStream output = null;

	/**
	 * XML parser.
	 */
	private XmlReader reader;

	/**
	 * Signals that application should not try to process anything from server.
	 */
	private volatile boolean paused = false;

	/**
	 * Connection state.
	 */
	private volatile int state = 0;

	/**
	 * Contains id of user from whom last message is received.
	 */
	private String from = null;

	/**
	 * Contains body of last message received.
	 */
	private StringBuffer body = null;

	/**
	 * Contains id of user from whom last presence request is received.
	 */
	private String presenceFrom = null;

	/**
	 * Operation code received presence request.
	 *
	 * 0 - offline. 1 - extended away. 2 - away. 3 - dnd 4 - online.
	 */
	private int presenceCode = 0;

	/**
	 * Signals that mailbox element has been received during current mail check.
	 */
	private boolean mailboxSeen = false;

	/**
	 * Image shown on error screen.
	 */
	private Image errorImage;

	/**
	 * Displays connection processes.
	 */
	private SpinnerCanvas canvas;

	/**
	 * Contains user status to be used in status change.
	 */
	private String status = null;

	/**
	 * Indicates that current mail check requested explicitly. In this case,
	 * application displays result message no matter what happens.
	 */
	private boolean checkMailNow;

	/**
	 * Collects character data while collecting is set.
	 */
	private StringBuffer buffer;

	/**
	 * Accumulated response text.
	 */
	public String text = null;

	/**
	 * Holds photo data for particular contact.
	 */
	private StringBuffer photoData = null;

	/**
	 * Indicates that roster has been received and is being loaded.
	 */
	private boolean rosterLoaded = false;

	/**
	 * Contains file id
	 */
	private String fileId = null;

	/**
	 * Stores content of the media message transferred through media channel.
	 */
	private byte[] mediaData;

	/**
	 * Indicates failures in media or settings operations.
	 */
	private boolean errorFlag = false;

	/**
	 * Routes all character data into buffer when set.
	 */
	private boolean collecting = false;

	/**
	 * Opens connections to server.
	 */
	private ConnectionOpener connector;

	/**
	 * Pending requests keyed by state.
	 */
	public Hashtable pending;

	/**
	 * Time of the last automatic mail check.
	 */
	public long lastActivity = 0;

	// Escaped sequences
	private final byte[] quotEntity = "&quot;".getBytes();
	/**
	 * The entity bytes are built once and reused by encodeUtf8 for every escaped character.
	 */
	private final byte[] ampEntity = "&amp;".getBytes();
	private final byte[] aposEntity = "&apos;".getBytes();
	private final byte[] ltEntity = "&lt;".getBytes();
	private final byte[] gtEntity = "&gt;".getBytes();

	/**
	 * Creates instance of this class.
	 *
	 * @param app
	 *            Client application.
	 */
	public JabberForm(final AlnoMexMobile app) {
		super("AlnoMexMobile");
		lastActivity = System.currentTimeMillis();
		mobile = app;
		try {
			// If the image cannot be loaded, the error screen shows text only.
			errorImage = Image.createImage("/error.png");
		} catch (final Throwable ex) {
			errorImage = null;
		}
		canvas = new SpinnerCanvas(mobile.screens);
	}

	// Connection & authorization recipies

	/*
	 * Opens connection to Jabber server and starts reading from it.
	 */
	public final void connect(final String domain) {
		// The reference is cleared before cancel(), so the startup timer is cancelled only once,
		// even if connect() is called again.
		if (AlnoMexMobile.instance.startupTimer != null) {
			final Timer timer = AlnoMexMobile.instance.startupTimer;
			AlnoMexMobile.instance.startupTimer = null;
			timer.cancel();
		}
		showStatus("Connecting...");
		try {
			// Mode 2 is used for secure settings and mode 1 otherwise.
			final int mode = AlnoMexMobile.instance.settings.useTls ? 2 : 1;
				// The opener is created once and reused. Later connects only update its mode.
				if (connector == null) {
					try {
						this.connector = new ConnectionOpener(AlnoMexMobile.instance.settings.getConnectionUrl(), mode);

					} catch (final Exception ex) {
						throw new Exception("This network mode is not supported. Try selecting Socket/Secure mode in Options." + ex.getMessage());
					}
				} else {
					connector.mode = mode;
				}
			final Object[] chunk = connector.openConnection();
				// Open XML stream to server
				this.input = (InputStream) chunk[2];
				// The opener returns connection, output and input at indices 0, 1 and 2.
				this.output = (OutputStream) chunk[1];
				connection = (StreamConnection) chunk[0];
			showStatus("Logging in...");
			final StringBuffer command = new StringBuffer("<stream:stream to=\"");
			command.append(domain).append("\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\">\n");

			// The stream header is sent before the reader starts, so the server's reply is the
			// first thing the reader sees.
			this.output.write(command.toString().getBytes());
			this.output.flush();
			// CONNECTING must be set before the reader thread starts: the field starts at OFFLINE,
			// and run() leaves its loop as soon as it sees OFFLINE or ERROR.
			setState(JabberForm.CONNECTING);
			// Start XML reader
			this.reader = new XmlReader(this.input, this);
			final Thread thread = new Thread(this);
			thread.start();
		} catch (final Throwable ex) {
			String errorText = ex.getMessage();
			// A missing message, or the literal text "null", is replaced so the error screen
			// always has readable text.
			if (errorText == null || errorText.equals("null")) {
				errorText = "Can't connect.";
			}
			showError("Cannot connect to server. Please check your GPRS/Java settings. Contact your GSM operator for your personal settings. Error text: \n" + errorText);
			setState(JabberForm.ERROR);
		}
	}

	/**
	 * Closes connection to server.
	 */
	public final void disconnect() {
		// OFFLINE is set first, so the read loop ends, and onError ignores failures caused by the
		// closing below.
		setState(JabberForm.OFFLINE);
		if (null != this.reader) {
			this.reader.stop();
		}
		try {
			if (this.output != null) {
				this.output.write("</stream:stream>".getBytes());
				this.output.flush();
			}
		} catch (final Throwable ex) {
		}
		try {
			if (this.connection != null) {
				// Each close has its own try, so a failure in one does not skip the others.
				try {
					if (this.output != null) {
						this.output.close();
					}
				} catch (final Throwable exc) {
				}
				try {
					if (this.input != null) {
						this.input.close();
					}
				} catch (final Throwable exc) {
				}
				this.connection.close();
			}
		} catch (final Throwable ex) {
		}

	}

	/**
	 * Sends authorization request to server. After that server may report about
	 * success or failure.
	 *
	 * @param l
	 *            Login/user name.
	 * @param p
	 *            Password.
	 * @param r
	 *            Resource.
	 */
	public final void login(final String l, final String p, final String r) {
		try {
			final StringBuffer command = new StringBuffer("<iq id=\"logon\" type=\"set\"><query xmlns=\"jabber:iq:auth\"><username>");
			command.append(JabberForm.escapeXml(l));
			command.append("</username><password>");
			// The buffer is written and emptied before the password bytes go out, so username,
			// password and resource reach the stream in document order.
			this.output.write(command.toString().getBytes());
			command.delete(0, command.length());
			// The password is escaped and encoded by encodeUtf8 rather than by getBytes(), so XML
			// specials in it become entities.
			this.output.write(encodeUtf8(p));
			command.append("</password><resource>");
			command.append(JabberForm.escapeXml(r));
			command.append("</resource></query></iq>");
			this.output.write(command.toString().getBytes());
			this.output.flush();
			setState(JabberForm.AUTHORIZING);
		} catch (final Throwable ex) {
		showError(ex.getMessage());
		setState(JabberForm.ERROR);
		}

	}

	/**
	 *
	 * @param type
	 *            Type of presence packet.
	 * @param show
	 *            Availability to be shown.
	 * @param status
	 *            Additional status information.
	 */
	public final void sendPresence(final String type, final String show, final String status) {
		try {

			final StringBuffer command = new StringBuffer("<presence");
			if (type != null && type.length() > 0) {
				command.append(" type=\"").append(type).append("\"");
			}
			command.append(">");
			if (show != null && show.length() > 0) {
				command.append("<show>").append(show).append("</show>");
			}
			// The text so far is flushed before the status, so the encoded status bytes fall
			// inside the status element.
			if (status != null && status.length() > 0) {
				command.append("<status>");
				this.output.write(command.toString().getBytes());
				this.output.write(encodeUtf8(status));
				command.delete(0, command.length());
				command.append("</status>");
			}
			command.append("<priority>5</priority>");
			command.append("</presence>");
			this.output.write(command.toString().getBytes());
			this.output.flush();
		} catch (final Throwable ex) {
		showError(ex.getMessage());
		setState(JabberForm.ERROR);
		}

	}

	/**
	 * Requests for contact list from server.
	 */
	public final void requestRoster() {
		try {
			this.output.write(("<iq type=\"get\" id=\"roster\"><query xmlns=\"jabber:iq:roster\" /></iq>").getBytes());
			this.output.flush();
		} catch (final Throwable ex) {
		showError(ex.getMessage());
		setState(JabberForm.ERROR);
		}
	}

	/**
	 * Handles message sending chores.
	 *
	 * @param msg
	 *            Message instance to be sent out.
	 */
	public final void sendMessage(final Message msg) {
		try {

			this.output.write("<message type=\"chat\" to=\"".getBytes());
			// The recipient address is taken from msg.from and escaped through encodeUtf8.
			this.output.write(encodeUtf8(msg.from));
			this.output.write("\"><body>".getBytes());
			this.output.write(encodeUtf8(msg.text));
			this.output.write("</body></message>".getBytes());
			this.output.flush();
		} catch (final Throwable ex) {
			ex.printStackTrace();
			showError(ex.getMessage());
			setState(JabberForm.ERROR);
		}
	}

	/**
	 * Indicates that it's time to send particular file to specified contact.
	 *
	 * @param msg
	 *            Message which holds recipient's address.
	 * @param data
	 *            Raw file contents.
	 * @param descr
	 *            File description.
	 */
	public final void sendFile(final Message msg, final byte[] data, final String descr) {
		// The data is kept for the later steps of the transfer. The server's reply to the sendfile
		// iq moves the state to NEEDFILE_RECEIVED.
		this.mediaData = data;
		try {
			this.output.write("<iq id='sendfile' to='".getBytes());
			this.output.write(encodeUtf8(msg.from));
			final StringBuffer command = new StringBuffer("' from='");
			command.append(AlnoMexMobile.instance.settings.account);
			command.append("' type='get'>\n <wannasendfile/>\n</iq>");

			this.output.write(command.toString().getBytes());
			this.output.flush();
			// The size is rounded up to whole kb plus one. For example, 2048 bytes shows 3 kb, and
			// 100 bytes shows 1 kb.
			AlnoMexMobile.instance.popup = new ProgressForm("Sending media message", "Please wait...", 100, 0, new StringBuffer().append("Sending (size is ").append((data.length / 1024) + 1).append(" kb)...").toString(), "Cancel");
			AlnoMexMobile.instance.popup.setCommandListener(AlnoMexMobile.instance.commandHandler);
			AlnoMexMobile.instance.popup.showOn(AlnoMexMobile.instance.screens);
		} catch (final IOException ex) {
			showError(ex.getMessage());
			setState(JabberForm.ERROR);
		}
	}

	public final void requestMailCheck(final boolean explicit) {
		// The OR keeps an explicit request pending even if an automatic check is sent before the
		// answer arrives.
		this.checkMailNow |= explicit;
		try {
			final StringBuffer command = new StringBuffer("<iq type='get' id='mailcheck'><query xmlns='google:mail:notify' ");
			// Request only mail newer than the last check
			command.append("newer-than-time='").append(this.mobile.settings.lastMailTime).append("' ");
			// newer-than-tid is added only after a thread id has been stored from a
			// mail-thread-info element.
			if (AlnoMexMobile.instance.settings.lastMailTid.length() > 0) {
				command.append("newer-than-tid='").append(AlnoMexMobile.instance.settings.lastMailTid).append('\'');
			}
			command.append("/></iq>");
			this.output.write(command.toString().getBytes());
			this.output.flush();
			// Reset only after a successful send. The MAIL_RECEIVED end handler uses this flag to
			// tell whether any mailbox element arrived.
			this.mailboxSeen = false;
		} catch (final Throwable ex) {
			showError(ex.getMessage());
			setState(JabberForm.ERROR);
		}
	}

	private void sendSettings() {
		try {
			// This is sent in reply to a server iq with id settings.
			final String chunk = new StringBuffer().append("<iq to='imservice.example' type='set' id='settings' from='").append(AlnoMexMobile.instance.settings.account).append("'>").append("<settings>").append(AlnoMexMobile.instance.getAccountEmail()).append("</settings></iq>").toString();
			this.output.write(chunk.getBytes());
			this.output.flush();
		} catch (final Throwable ex) {
			showError(ex.getMessage());
			setState(JabberForm.ERROR);
		}
	}

	public final void respondSubscription(final String id, final boolean accepted) {
		try {
			String chunk = null;
			if (accepted) {
				chunk = "\" type=\"subscribed\"/>";
			} else {
				chunk = "\" type=\"unsubscribed\"/>";
			}
			this.output.write("<presence to=\"".getBytes());
			this.output.write(encodeUtf8(id));
			this.output.write(chunk.getBytes());
			this.output.flush();
		} catch (final Throwable ex) {
			showError(ex.getMessage());
			setState(JabberForm.ERROR);
		}
	}

	public final void updateContact(final String id, final String name) {
		try {
			this.output.write("<iq type='set' id='updateItem'><query xmlns='jabber:iq:roster'><item name='".getBytes());
			this.output.write(encodeUtf8(name));
			this.output.write("' jid='".getBytes());
			this.output.write(encodeUtf8(id));
			this.output.write("'/></query></iq>".getBytes());
			this.output.flush();
		} catch (final Throwable ex) {
			showError(ex.getMessage());
			setState(JabberForm.ERROR);
		}

	}

	public final void removeContact(final String id) {
		try {
			this.output.write("<iq type='set' id='removeItem'>\n<query xmlns='jabber:iq:roster'>\n<item jid='".getBytes());
			this.output.write(encodeUtf8(id));
			final String chunk = new StringBuffer().append("' subscription='remove'/>\n").append("</query></iq>").toString();
			this.output.write(chunk.getBytes());
			this.output.flush();
		} catch (final Throwable ex) {
			showError(ex.getMessage());
			setState(JabberForm.ERROR);
		}
	}

	private void sendLookupResult() {
		try {
			// The lookup iq gets an empty result reply.
			final String chunk = "<iq type='result' id='lookup'>\n</iq>";
			this.output.write(chunk.getBytes());
			this.output.flush();
		} catch (final Throwable ex) {
			showError(ex.getMessage());
			setState(JabberForm.ERROR);
		}
	}

	public final void addContact(final String id, final String name) {
		try {
			this.output.write("<iq type='set' id='addItem'><query xmlns='jabber:iq:roster'><item name='".getBytes());
			this.output.write(encodeUtf8(name));
			this.output.write("' jid='".getBytes());
			this.output.write(encodeUtf8(id));
			this.output.write("'/></query></iq>".getBytes());
			// The roster item and the subscription request go out together under a single flush.
			this.output.write("<presence to=\"".getBytes());
			this.output.write(encodeUtf8(id));
			this.output.write("\" type=\"subscribe\"/>".getBytes());
			this.output.flush();
		} catch (final Throwable ex) {
			showError(ex.getMessage());
			setState(JabberForm.ERROR);
		}
	}

	/**
	 * Temporally pauses application's processing of server-originated requests.
	 */
	public final void pause() {
		this.paused = true;
	}

	/**
	 * Resumes suspended application's activity. Normal reaction on server
	 * commands will be resumed.
	 */
	public final void resume() {
		this.paused = false;
	}

	/**
	 * Entries are keyed by state constant. A null contact removes the entry for that state.
	 */
	private void setPending(final int stateFrom, final Contact2 contact) {
		if (pending == null) {
			this.pending = new Hashtable();
		}
		if (contact != null) {
			this.pending.put(new Integer(stateFrom), contact);
		}
		else {
			this.pending.remove(new Integer(stateFrom));
		}
	}

	private Contact2 getPending(final int stateFrom) {
		if (pending == null) {
			this.pending = new Hashtable();
		}
		return (Contact2) this.pending.get(new Integer(stateFrom));
	}

	/**
	 * When follow is set, text already in the buffer is discarded. Either way, collecting is
	 * turned on.
	 */
	private void beginBuffer(final boolean follow) {
		if (this.buffer == null) {
			this.buffer = new StringBuffer();
		} else {
			if (follow && this.buffer.length() > 0) {
				this.buffer.delete(0, this.buffer.length());
			}
		}
		this.collecting = true;
	}

	/**
	 * Manipulates interface to reflect any connection-related issue.
	 *
	 * @param text
	 *            Message text.
	 */
	private void showStatus(final String text) {
		// The spinner is used while it exists. Once it is dropped, text is appended to this form.
		if (canvas != null) {
			if (!canvas.isShown()) {
				mobile.screens.show(canvas);
			}
			canvas.setMessage(text);
		} else {
			append(text);
		}
	}

	private void showError(final String message) {
		showErrorScreen(message, true);
	}

	/**
	 * Shows unique screen to reflect any error occurred.
	 *
	 * @param message
	 *            Error description
	 * @param bugReport
	 *            Whether to wrap the description into the bug report request.
	 */
	private void showErrorScreen(final String message, final boolean bugReport) {
		// Processing is paused first, so the reader loop stops handling server data while the
		// error is shown.
		pause();
		// Items are removed from last to first, so the indices stay valid.
		while (size() > 0) {
			delete(size() - 1);
		}
		if (errorImage != null) {
			append(errorImage);
		}
		if (bugReport) {
			append(new StringBuffer().append("Something wrong happened or bad network coverage. (Error text: \"").append(message).append("\"). If this error repeats, please send us this error text via feedback form at our site (www.imservice.example). Thank you!").toString());
		} else {
			append(message);
		}
		if (!isShown()) {
			mobile.screens.show(this);
		}
	}

	/**
	 * Changes connection state. Handles GUI changes, if any.
	 */
	private void setState(final int newState) {
		this.state = newState;
		// Every state change is also a screen switch request to the application.
		this.mobile.switchScreen(this.state);
	}

	// Data processing

	/**
	 * Worker body to read data from server and process it.
	 */
	public final void run() {
		// Reads one unit per pass while not paused. A paused loop keeps spinning without reading
		// until disconnect() or an error sets OFFLINE or ERROR.
		while (true) {
			if (!this.paused) {
				// -1 marks the end of the stream. disconnect() then sets OFFLINE, so this pass is
				// the last one.
				if (this.reader.read() == -1) {
					disconnect();
				}
				// Are we supposed to request mail update?
				if (AlnoMexMobile.instance.settings.checkGmail && System.currentTimeMillis() - lastActivity > 300000)
				{
					// An automatic check runs once more than 300000 ms (five minutes) have passed
					// since lastActivity. lastActivity is set in the constructor, so the first
					// check comes five minutes after the form is created.
					requestMailCheck(false);
					lastActivity = System.currentTimeMillis();
				}
			}
			Thread.yield();
			// This is checked after each pass, so a state set during the pass ends the loop.
			if ((this.state == JabberForm.ERROR) || (this.state == JabberForm.OFFLINE)) {
				break;
			}
		}
	}

	/**
	 * Returns the value of the first attribute with that name, or null if there is none.
	 */
	private static String attributeValue(final Vector list, final String name) {
		String value = null;
		for (int i = 0; i < list.size(); i++) {
			final XmlAttribute attr = (XmlAttribute) list.elementAt(i);
			if ((attr.name).equals(name)) {
				value = attr.value;
				break;
			}
		}
		return value;
	}

	/**
	 * Element handling is a state machine. An opening tag moves state one level deeper, and
	 * onEndElement returns it to AUTHORIZED when the enclosing stanza closes. A tag that the
	 * current state does not expect is ignored.
	 */
	public final void onElement(final String name, final Vector attributes) {
		switch (this.state) {
		case AUTHORIZING:
			if ("iq".equals(name) && (attributeValue(attributes, "id")).equals("logon")) {
				if ((attributeValue(attributes, "type")).equals("result")) {
					showStatus("Connected");
					setState(JabberForm.AUTHORIZED);
					if (connection instanceof SecureConnection)
						((SecureConnection)connection).setPhase(0);
				} else if ((attributeValue(attributes, "type")).equals("error")) {
					showErrorScreen("Sorry, unable to log in. Please check username and password.", false);
					setState(JabberForm.ERROR);
				}
			}
			break;
		case AUTHORIZED:
			if ("iq".equals(name)) {
				// Any IQ packet clears the error flag.
				errorFlag = false;
				final String type = attributeValue(attributes, "type");
				// An iq of type set is treated as roster data. Its item elements are then handled
				// under ROSTER_LOADED until the iq closes.
				if (type != null && type.equals("set")) {
					setState(ROSTER_LOADED);
				}
				final String iqId = attributeValue(attributes, "id");
				if (iqId != null) {
					if (iqId.equals("roster")) {
						mobile.refreshRoster();
						rosterLoaded = true;
						showStatus("Loading contacts");
						setState(ROSTER_LOADED);
					} else if (iqId.equals("balance")) {
						// The balance iq returns early, before the other id checks. Its error flag
						// comes from the iq type.
						setState(BALANCE_INFO);
						if ("error".equals(attributeValue(attributes, "type"))) {
							errorFlag = true;
						}
						break;
					} else if (iqId.equals("orderedlist")) {
						// We've got list of licenses.
						setState(JabberForm.ORDERED_LIST);
					} else if (iqId.equals("activation")) {
						// We've got activation code...
						if ("error".equals(attributeValue(attributes, "type"))) {
							errorFlag = true;
						}
						setState(ACTIVATION_ERROR);
					} else if (iqId.equals("lookup")) {
						sendLookupResult();
					} else if (iqId.equals("sendfile")) {
						// We've got file start confirmation.
						setState(NEEDFILE_RECEIVED);
					} else if (iqId.equals("mailcheck")) {
						setState(MAIL_RECEIVED);
					} else if (iqId.equals("getvcard")) {
						if (("result").equals(attributeValue(attributes, "type"))) {
							// Try to fetch contact's JID.
							final String id = attributeValue(attributes, "from");
							if (null == id) {
								break;
							}
							setState(PHOTO_INFO);
						}
					} else if (iqId.equals("settings")) {
						sendSettings();
					} else if (iqId.equals("receivefile")) {
						final String id = attributeValue(attributes, "from");
						if (id == null) {
							return;
						}
						setState(FILE_RECEIVED);
					}
				}
			} else if ("message".equals(name)) {
				// Error messages are skipped without a state change.
				if ("error".equals(attributeValue(attributes, "type")))
					break;
				from = attributeValue(attributes, "from");
				setState(MESSAGE_RECEIVED);

			} else if ("presence".equals(name)) {
				this.presenceFrom = attributeValue(attributes, "from");
				final String type = attributeValue(attributes, "type");
				// Handle contact request
				if ("subscribe".equals(type)) {
					final String str = (attributeValue(attributes, "from"));
					final Message msg = new Message(str);
					msg.setText(new StringBuffer().append(str).append(" wants to add you as a friend. Add as a friend?").toString());
					msg.kind = 1;
					presenceCode = 0;
					mobile.receiveMessage(msg);
				} else if (!"error".equals(type) && !"unavailable".equals(type)) {
					// Presence without a type, or of type subscribed, counts as online (4). show
					// and status children then refine it.
					if (null == type || "subscribed".equals(type)) {
						status = "";
						presenceCode = 4;
                    }
                } else {
					// error and unavailable both map to offline (0) with an empty status.
					status = "";
					presenceCode = 0;
                }
				setState(PRESENCE_RECEIVED);
				break;
            }
			break;
		case ROSTER_LOADED:
			if ("item".equals(name)) {
				final String itemId = attributeValue(attributes, "jid");
				if (itemId != null) {
					String itemName = attributeValue(attributes, "name");
					final String subscription = attributeValue(attributes, "subscription");
					// Fall back to the JID when no name is given.
					if (itemName == null) {
						itemName = new String(itemId);
					}
					// Only these four subscription values add or update a contact and only remove
					// drops it. A missing or other value is ignored.
					if (subscription != null && (subscription.equals("none") || subscription.equals("both") || subscription.equals("to") || subscription.equals("from"))) {
						mobile.updateContact(itemName, itemId);
					} else if (subscription != null && subscription.equals("remove")) {
						mobile.dropContact(itemId);
                    }
                }
            }
			break;

		case MESSAGE_RECEIVED:
			if ("body".equals(name)) {
				setState(BODY_RECEIVED);
            }
			break;
		case PRESENCE_RECEIVED:
			if ("show".equals(name)) {
				setState(STATUS_START);
            }
			if ("status".equals(name)) {
				setState(STATUS_DONE);
            }
			if ("photo".equals(name)) {
				// Photo text starts fresh for each photo element and is appended in onText.
				photoData = null;
				setState(JabberForm.USERPIC_RECEIVED);
			}
			break;
		case MAIL_RECEIVED:
			if ("mailbox".equals(name)) {
				// A mailbox without total-matched does not count as seen. An unparsable number
				// counts as 0.
				final String matched = attributeValue(attributes, "total-matched");
				if (matched != null) {
					this.mailboxSeen = true;
					int newMessages = 0;
					try {
						newMessages = Integer.parseInt(matched);
					} catch (final NumberFormatException e) {

					}


					// Reads as (new count above stored count) OR explicit request. For example,
					// with 3 stored and 5 matched, a message is shown. With 5 stored and 5
					// matched, a message is shown only if the check was explicit.
					if (newMessages > 0 && AlnoMexMobile.instance.settings.unreadMailCount < newMessages || checkMailNow) {
						Message msg;
						if (newMessages > 0 && newMessages > AlnoMexMobile.instance.settings.unreadMailCount) {
							msg = new Message("You have new mail!");
							msg.setText(new StringBuffer().append("You have new mail: ").append(matched).append(" unread messages in GMail.").toString());
							// The stored count only rises here. A lower total later never triggers
							// the "new mail" branch.
							AlnoMexMobile.instance.settings.unreadMailCount = newMessages;
						}
						else {
							msg = new Message("You have no new mail.");
							msg.setText("You have no new messages in GMail since last check.");
						}

						msg.kind = 2;
						mobile.receiveMessage(msg);
					}
					// The explicit request is answered now.
					this.checkMailNow = false;
					final String timeStamp = attributeValue(attributes, "result-time");
					if (timeStamp != null) {
						try {
							mobile.settings.lastMailTime = Long.parseLong(timeStamp);
						} catch (final NumberFormatException e) {
							// An unparsable timestamp falls back to the device clock, so the next
							// request still carries a newer-than-time value.
							mobile.settings.lastMailTime = System.currentTimeMillis();
						}
					}
				}
			}
			if ("mail-thread-info".equals(name)) {
				final String gmailTid = attributeValue(attributes, "tid");
				// The string comparison is lexicographic. The larger thread id is kept and sent as
				// newer-than-tid on the next check.
				if (gmailTid.compareTo(AlnoMexMobile.instance.settings.lastMailTid) > 0) {
					AlnoMexMobile.instance.settings.lastMailTid = new String(gmailTid);
				}
			}
			break;

		case FILE_RECEIVED:
			if ("file".equals(name)) {
				this.fileId = attributeValue(attributes, "id");
			} else if ("description".equals(name)) {
				// A fresh buffer receives the description text while the state is FILE_READY.
				this.buffer = new StringBuffer();
				setState(FILE_READY);
            }
			break;
		case NEEDFILE_RECEIVED:
			if ("id".equals(name)) {
				// Starts empty, so the chunks appended in onText form the whole id.
				this.fileId = "";
				setState(FILEID_RECEIVED);
				break;
			} else if ("iq".equals(name)) {
				// A closing iq here returns to AUTHORIZED without a file id.
				setState(AUTHORIZED);
				break;
			}
			break;
		case ORDERED_LIST:
			if ("item".equals(name)) {
				Contact2 con;
				if ((con = getPending(ORDERED_LIST)) == null) {
					setState(AUTHORIZED);
				}
				final String[] license = new String[3];
				license[0] = attributeValue(attributes, "type");
				license[1] = attributeValue(attributes, "id");
				license[2] = attributeValue(attributes, "name");
			}
			break;
		case BALANCE_INFO:
			if (errorFlag && "error".equals(name)) {

				beginBuffer(true);
				setState(MGC_ERROR);
			}
			if (!errorFlag && "balance".equals(name)) {
				final String temp = attributeValue(attributes, "value");
				if (null != temp) {
					getPending(BALANCE_INFO);
				} else {
					getPending(BALANCE_INFO);
				}
			}
			// Falls through: balance responses share the error and key handling below.
		case ACTIVATION_ERROR:
			if (errorFlag && "error".equals(name)) {
				beginBuffer(true);
				setState(ACTIVATION_FAILED);
			}
			if (!errorFlag && "key".equals(name)) {
				beginBuffer(true);
				final String resourceId = attributeValue(attributes, "resourceId");
				if (resourceId != null) {
					// The resource id and a newline are placed in front of the key text that
					// follows. The end handler in ACTIVATION_DONE splits on the first newline.
					this.buffer.append(resourceId.trim()).append("\n");
				}
				setState(ACTIVATION_DONE);
				break;
			}
			break;
		}
	}

	public final void onEndElement(final String name) {
		// The end of the server stream stops the reader whatever the current state. The switch
		// below then sees OFFLINE and matches no case.
		if ("stream:stream".equals(name)) {
			this.reader.stop();
			// Still being in CONNECTING means the server closed the stream before login, so an
			// error is shown before going offline.
			if (JabberForm.CONNECTING == this.state) {
				showError("Cannot connect. Please check settings and try again.");
            }
			setState(OFFLINE);
		}
		switch (this.state) {
		case ROSTER_LOADED:
			// User's contacts has been received - fine!
			if ("iq".equals(name)) {
				setState(AUTHORIZED);
				// The spinner is dropped after the first roster load. From then on, showStatus
				// appends text to this form instead.
				if (rosterLoaded && this.canvas != null) {
					AlnoMexMobile.instance.refreshDisplay(1);
					canvas = null;
				}
			}
			break;
		case MESSAGE_RECEIVED:
			if ("message".equals(name)) {
				setState(AUTHORIZED);
            }
			break;
		case BODY_RECEIVED:
			if ("body".equals(name)) {
				if (null == this.body) {
					this.body = new StringBuffer();
                }
				// A message without a sender is delivered from "?". One with no body text is
				// delivered with an empty body.
				if (this.from == null) {
					this.from = "?";
                }
				final Message msg = new Message(this.from);
				msg.setText(this.body.toString());
				mobile.receiveMessage(msg);
				// Both fields are cleared so the next message starts empty.
				this.from = null;
				this.body = null;
				setState(AUTHORIZED);
				break;
			}
			break;
		case STATUS_START:
			if ("show".equals(name)) {
				setState(PRESENCE_RECEIVED);
			}
			break;
		case STATUS_DONE:
			if ("status".equals(name)) {
				setState(PRESENCE_RECEIVED);
            }
			break;
		case PRESENCE_RECEIVED:
			if ("presence".equals(name)) {
				// An empty status is replaced by the label at index presenceCode, which is 0 to 4
				// as set above.
				if (null == status || status.trim().length() == 0) {
					status = Contact.presenceLabels[presenceCode];
                }
				final int oldPresence = mobile.roster.presenceIndexOf(presenceFrom);
				if (mobile.acceptPresence(presenceFrom, this.presenceCode)) {
					mobile.updateContactStatus(presenceFrom, status);
				}

				// Notify user as appropriate
				if (presenceCode == 4 && oldPresence == 0 && mobile.settings.notifyEnabled) {
					// Notification is sent only when an offline contact comes online, and only if
					// notifications are enabled.
					mobile.onPresenceChanged(this.presenceFrom, this.presenceCode, oldPresence);
				}
				setState(AUTHORIZED);
				break;
			}
			break;
		case MAIL_RECEIVED:
			if ("iq".equals(name)) {
				setState(AUTHORIZED);
			}
			// User's expecting response, but no mail received. Notify him.
			if (!this.mailboxSeen && this.checkMailNow) {
				// This check runs on every closing tag while the state is MAIL_RECEIVED, including
				// the closing iq; a mailbox answer has already cleared the flag.
				this.checkMailNow = false;
				final Message warn = new Message("No new mail in GMail.");
				warn.setText("You have no new messages in GMail.");
				warn.kind = 2;
				mobile.receiveMessage(warn);
			}
			break;
		case USERPIC_RECEIVED:
			if ("photo".equals(name)) {
				setState(PRESENCE_RECEIVED);
            }
			break;
		// File and vCard replies end with their iq, so the stanzas after them are read again.
		case NEEDFILE_RECEIVED:
		case FILEID_RECEIVED:
		case PHOTO_INFO:
		case FILE_RECEIVED:
		case FILE_READY:
			if ("iq".equals(name)) {
				setState(AUTHORIZED);
			}
			break;
	case ORDERED_LIST:
		if ("iq".equals(name)) {
			getPending(ORDERED_LIST);
			// The pending entry is removed once the list iq closes.
			setPending(ORDERED_LIST, null);
			setState(AUTHORIZED);
			break;
		}
		break;
	case BALANCE_INFO:
		if ("iq".equals(name)) {
			setState(AUTHORIZED);
		}
		if (errorFlag && "error".equals(name)) {
			if (this.buffer != null && this.buffer.length() > 0) {
				final Contact2 cont = getPending(BALANCE_INFO);
				final String text = this.buffer.toString();
			}
			else {
				final Contact2 cont = getPending(BALANCE_INFO);
			}
			// The flag is cleared after the error element closes.
			errorFlag = false;
			break;
		}
		break;
	case ACTIVATION_ERROR:
		if ("iq".equals(name)) {
			setState(AUTHORIZED);
		}
		errorFlag = false;
		break;
	case ACTIVATION_FAILED:
		if (errorFlag && "error".equals(name)) {
			if (this.buffer != null && this.buffer.length() > 0) {
				final Contact2 cont = getPending(ACTIVATION_ERROR);
				final String text = this.buffer.toString();
			}
			collecting = false;

			setState(ACTIVATION_ERROR);
			break;
		}
		break;
	case ACTIVATION_DONE:
		if ("iq".equals(name)) {
			setState(AUTHORIZED);
		}
		if (!this.errorFlag && "key".equals(name)) {
			final String[] licence = new String[2];
			// The text is "resourceId\nkey" when a resourceId attribute was present. For example,
			// "R1\nABC" gives licence[0] = "R1" and licence[1] = "ABC". Without a newline,
			// licence[0] stays null.
			final String plainText = this.buffer.toString();
			if (plainText.indexOf("\n") != -1) {
				licence[0] = plainText.substring(0, plainText.indexOf("\n"));
				licence[1] = plainText.substring(plainText.indexOf("\n") + 1);
			} else {
				licence[1] = plainText;
			}
			// Look up the pending activation request.
			try {
				getPending(ACTIVATION_ERROR);
			} catch (final Exception ex) {

			}
			// The buffer is emptied and collecting is turned off, so later text goes back to the
			// state handlers.
			this.buffer.delete(0, buffer.length());
			this.collecting = false;
		}
		break;
	default:
	}
}

/**
 * Appends specified string to current buffer.
 *
 * @param str
 *            String to be appended.
 */
private void appendBuffer(final String str) {
	if (this.buffer == null) {
		this.buffer = new StringBuffer();
	}
	this.buffer.append(str);
}

/**
 * Processes incoming character data based on current state.
 *
 * @param chunk
 *            Character data.
 */
public final void onText(final String chunk) {
	// While collecting is set, all character data goes to buffer and the state cases below are
	// skipped. beginBuffer sets the flag, and only the ACTIVATION_FAILED and ACTIVATION_DONE end
	// handlers clear it.
	if (this.collecting) {
		appendBuffer(chunk);
	} else {
		switch (this.state) {
		case BODY_RECEIVED:
			if (this.body == null) {
				this.body = new StringBuffer(chunk);
			} else {
				this.body.append(chunk);
			}
			break;
		case STATUS_START:
			// The codes follow presenceCode: away 2, xa 1, dnd 3. Other show text leaves the code
			// as set by the presence element.
			if (chunk == null) {
				presenceCode = 4;
			} else if (chunk.equals("away")) {
				presenceCode = 2;
			} else if (chunk.equals("xa")) {
				presenceCode = 1;
			} else if (chunk.equals("dnd")) {
				presenceCode = 3;
			}
			break;
		case STATUS_DONE:
			if (chunk == null) {
				status = "Available";
			} else {
				// Status text may arrive in several chunks, so each chunk is appended to what is
				// already there.
				status = new StringBuffer().append(status).append(chunk).toString();
			}
			break;
		case MGC_RESPONSE:
			if (this.text == null) {
				this.text = chunk;
			} else {
				this.text += chunk;
            }
			break;
		case FILE_LOADING:
			if (AlnoMexMobile.instance.popup != null) {
				// Intended to show how much information has been downloaded.
				AlnoMexMobile.instance.popup.setProgress(50);
				// The kb figure covers this chunk only. For example, 3000 characters shows 3 kb.
				AlnoMexMobile.instance.popup.setStatusText(new StringBuffer().append("Loaded ").append((chunk.length() / 1024) + 1).append(" kb.").toString());
			}
			appendBuffer(chunk);
			break;
		case USERPIC_RECEIVED:
			if (this.photoData == null) {
				this.photoData = new StringBuffer(chunk);
			} else {
				this.photoData.append(chunk);
			}
			break;
		case FILEID_RECEIVED:
			// Accumulates across chunks, starting from the empty string set when the id element
			// opened.
			fileId += chunk;
			break;
		case FILE_READY:
			this.buffer.append(chunk);
			break;
		}
	}
}

// Error handling

/**
 * Called if XML reader reports error while retrieving data from server.
 *
 * @param ex
 *            Problem description.
 */
public final void onError(final Throwable ex) {
	// Reader errors after going OFFLINE are ignored, so a deliberate disconnect shows no error
	// screen.
	if (JabberForm.OFFLINE != this.state) {
		showError(ex.getMessage() != null ? ex.getMessage() : new StringBuffer().append("Internal error 101 (").append(ex.toString()).append(")").toString());
		setState(JabberForm.ERROR);
	}
}

private static String escapeXml(final String original) {
	final StringBuffer escaped = new StringBuffer();
	// Escaped string is always equal or bigger than original one
	int decodedValue;
	for (int i = 0; i < original.length(); i++) {
		final char ch = original.charAt(i);
		if (ch < 128) {
			// Special treatment for character codes between 0x0000 and 0x007F
			switch (ch) {
			// Only these five ASCII characters are replaced. Other ASCII characters pass through
			// unchanged.
			case '&':
				escaped.append("&amp;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '\'':
				escaped.append("&apos;");
				break;
			case '\"':
				escaped.append("&quot;");
				break;
			// All other one-octet encodings from 0x00 to 0x7F are
			// unchanged
			default:
				escaped.append(ch);
				break;
			}
		} else if (ch < 2048) {
			// Two-octet encoding for character codes between 0x0080
			// and 0x07FF
			decodedValue = ch & 0xffff;
			escaped.append((char) (((decodedValue >> 6) & 0xff) | 0xc0));
			escaped.append((char) (((decodedValue) & 0x3f) | 0x80));
		} else if (ch < 65536) {
			// Three-octet encoding for character codes between
			// 0x00000800 and 0x0000FFFF
			decodedValue = ch & 0xffff;
			escaped.append((char) (((decodedValue >> 12) & 0xff) | 0xe0));
			escaped.append((char) (((decodedValue >> 6) & 0x3f) | 0x80));
			escaped.append((char) (((decodedValue) & 0x3f) | 0x80));
		} else {
			// Four-octet encoding for character codes between
			// 0x00010000 and 0x0010FFFF
			decodedValue = ch & 0xffff;
			escaped.append((char) (((decodedValue >> 18) & 0xff) | 0xf0));
			escaped.append((char) (((decodedValue >> 12) & 0x3f) | 0x80));
			escaped.append((char) (((decodedValue >> 6) & 0x3f) | 0x80));
			escaped.append((char) (((decodedValue) & 0x3f) | 0x80));
		}
	}
	return escaped.toString();
}

/**
 * Converts specified string into byte array using UTF-8 encoding.
 *
 * @param original
 *            Plain string which should be converted to UTF-8 format.
 */
private byte[] encodeUtf8(final String original) {
	// Null and empty input both give an empty array, so callers write nothing for them.
	if (null == original || original.length() == 0) {
		return new byte[0];
	}
	// The capacity is a first guess of one byte per character. Escapes and multi-octet characters
	// grow the stream past it.
	final ByteArrayOutputStream stream = new ByteArrayOutputStream(original.length());
	try {
		// Converted string is always equal or bigger than original one
		int decodedValue;
		char ch;
		final int length = original.length();
		for (int i = 0; i < length; ++i) {
			ch = original.charAt(i);
			if (ch < 128) {
				// Special treatment for character codes between 0x0000 and 0x007F
				switch (ch) {
				case '&':
					// The five XML specials become entities, so attribute and element text written
					// through here cannot close the markup around it.
					stream.write(this.ampEntity);
					break;
				case '>':
					stream.write(this.gtEntity);
					break;
				case '<':
					stream.write(this.ltEntity);
					break;
				case '\'':
					stream.write(this.aposEntity);
					break;
				case '\"':
					stream.write(this.quotEntity);
					break;
					// All other one-octet encodings from 0x00 to 0x7F are
					// unchanged
				default:
					stream.write(ch & 0xff);
					break;
				}
			} else if (ch < 2048) {
				// Two-octet encoding for character codes between 0x0080
				// and 0x07FF
				decodedValue = ch & 0xffff;
				// Two octets. For example, U+00E9 gives 0xE9 >> 6 = 3, so 0xC3, and 0xE9 & 0x3F =
				// 0x29, so 0xA9.
				stream.write(((decodedValue >> 6) & 0xff) | 0xc0);
				stream.write(((decodedValue) & 0x3f) | 0x80);
			} else if (ch < 0xd800 || ch > 0xdbff || i + 1 == length) {
				// Three-octet encoding for character codes between
				// 0x00000800 and 0x0000FFFF
				decodedValue = ch & 0xffff;
				// Three octets. For example, U+20AC gives 0xE2, 0x82, 0xAC.
				stream.write(((decodedValue >> 12) & 0xff) | 0xe0);
				stream.write(((decodedValue >> 6) & 0x3f) | 0x80);
				stream.write(((decodedValue) & 0x3f) | 0x80);
			} else {
				// Four-octet encoding for character codes between
				// 0x00010000 and 0x0010FFFF, sent as a surrogate pair
				decodedValue = 0x10000 + ((ch & 0x3ff) << 10) + (original.charAt(++i) & 0x3ff);
				stream.write(((decodedValue >> 18) & 0xff) | 0xf0);
				stream.write(((decodedValue >> 12) & 0x3f) | 0x80);
				stream.write(((decodedValue >> 6) & 0x3f) | 0x80);
				stream.write(((decodedValue) & 0x3f) | 0x80);
			}
		}
		stream.flush();
	} catch (final Throwable ex) {
		ex.printStackTrace();
	}
	return stream.toByteArray();
}

}
