/*
 * Runs a mobile instant-messaging client that sends text protocol commands as HTTP POST bodies to
 * a messenger gateway, with a login form, a settings form, an implicit contact list and one form
 * per chat session. Sign-in runs on its own thread: it opens a notification session, gets a ticket
 * from a login server, loads the contact list and then schedules a PollTask on a Timer. Every
 * request goes through postRequest, which stores the session ID and gateway host from each reply
 * into gatewayHosts and sessionIds at the given index, so index 0 is the notification session and
 * higher indexes are chat sessions. Contacts live in parallel arrays whose slot 0 is the Exit row,
 * and callers take turns on the network through the requestInProgress flag that waitForRequest
 * polls.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

/**
 * Acts as its own listener for commands, text-field edits, the splash screen and delayed-task
 * delivery, so every screen it shows routes back into commandAction, itemStateChanged or deliver.
 */
public class MSNPhttp extends MIDlet implements CommandListener, ItemStateListener, SplashScreen.Listener, Callback {

    private Display display;

    //////// Connection

    int requestInProgress = 0;
    /**
     * Set to 1 only at the end of signIn; commandAction checks it to decide whether a settings
     * change must resend the nickname and restart polling.
     */
    int loggedIn = 0;

    /**
     * Holds the connection of the latest postRequest; destroyApp closes it inside a catch, so a
     * null or already closed connection does no harm.
     */
    private HttpConnection connection;
    private HttpConnection passportConnection;
    private OutputStream outputStream;
    private InputStream inputStream;

    /**
     * Reset to an empty array at the start of each postRequest, so a request that fails before the
     * reply length is known returns an empty string rather than the previous reply.
     */
    private byte[] responseBytes;
    private String sessionToken;
    /**
     * Holds the lc= part of the USR 3 reply, from the marker to the line end, which
     * authenticatePassport appends to its Authorization header.
     */
    private String lcParam;
    /**
     * Stays null when login fails, and signIn stops there when it is.
     */
    private String passportTicket;

    /**
     * Parallel to sessionIds and, from index 1 up, to conversationForms and conversationInputs;
     * openSwitchboard grows all four together by one slot.
     */
    String[] gatewayHosts = {"127.0.0.1"};

    /**
     * Each postRequest overwrites the entry at its index with the SessionID from the reply header,
     * so the next request on that session must be built from the new value.
     */
    String[] sessionIds = {"0"};


    //////// Settings

    Form settingsForm;

    Command backCommand;
    Command changeCommand;

    TextField nicknameField;
    /**
     * Parsed with Integer.parseInt as the polling period in milliseconds; an empty field makes the
     * parse throw.
     */
    TextField updateDelayField;
    TextField messagesField;

    /////// Conversations

    Form[] conversationForms = new Form[1];
    /**
     * Slot 0 is never filled: itemStateChanged scans from 1, and slot i is the input of the chat
     * session with index i.
     */
    TextField[] conversationInputs = new TextField[1];
    /**
     * appendMessageItem keeps at most this many messages under the input field, dropping the
     * oldest.
     */
    int messagesPerDisplay = 5;

    /////// Screens

    Form detailsForm;

    /**
     * contactsCommand goes on the settings form only after sign-in, where it replaces backCommand,
     * and on every chat form.
     */
    Command contactsCommand;
    Command exitCommand;
    Command settingsCommand;
    private Command signInCommand;

    /**
     * Stays null until buildContactList runs during sign-in; showContacts and handleListSelection
     * need it built.
     */
    List contactList = null;

    /////// Information

    private TextField usernameField;
    private TextField passwordField;

    /**
     * Read from the username field at sign-in and used as the account name in protocol commands
     * and in the login Authorization header.
     */
    String email;

    private String password;

    String nickname;

    /**
     * Parallel arrays indexed by contact. Slot 0 is the Exit row of the list and findContactIndex
     * skips it, so an index of 0 means not found; addContact grows all six arrays together.
     */
    String[] contactNames = {"Exit"};
    String[] contactLabels = {"Exit"};
    /**
     * Values 1 to 8 come from parseStatus and getStatusImage maps them to icons; 0 gives no icon.
     */
    int[] statusCodes = {0};
    /**
     * List flags from LST lines; the bit with value 4 makes getStatusImage show the blocked icon
     * whatever the status.
     */
    int[] flags = {0};
    /**
     * Maps a contact to its chat session index, 0 while it has none.
     */
    int[] conversationIndex = {0};
    /**
     * Chat state per contact: 0 for new contacts and after BYE, 1 after this side sends CAL, 2
     * after answering an invitation, on JOI or on activation, and 3 while an answered invitation
     * waits for its first MSG.
     */
    int[] conversationState = {1};

    /**
     * Scratch references used only while addContact copies arrays.
     */
    String[] tempStrings = null;
    int[] tempInts = null;

    Image[] contactIcons;
    Image availableIcon;
    Image busyIcon;
    Image idleIcon;
    Image beRightBackIcon;
    Image awayIcon;
    Image onThePhoneIcon;
    Image lunchIcon;
    Image offlineIcon;
    Image blockedIcon;

    Image disconnectIcon;

    /////// PollTask

    PollTask keepAliveTask;

    /////// General

    Md5 challengeHasher;

    /**
     * Set to 0 at both the start and the end of openSwitchboard.
     */
    int sending = 0;
    /**
     * Polling period in milliseconds, read from the settings field at sign-in and again on Change.
     */
    int updateDelay;
    int pendingCount;

    Timer timer;

    /////// Profile Store

    ProfileStore accountStore;

    /////// Trial Period

    public boolean firstRun = true;
    /**
     * Handed to the DelayedTask made in signIn; deliver compares by identity to recognize it.
     */
    public TrialExpiry trialExpiry = new TrialExpiry();

    ///////

    public int opening = 0;

    /**
     * Builds every form, command and icon up front; the profile store supplies the saved username
     * and nickname.
     */
    public MSNPhttp() {

        accountStore = new ProfileStore();

        display = Display.getDisplay(this);

        detailsForm = new Form("Details");

        exitCommand = new Command("Exit", Command.EXIT, 2);
        signInCommand = new Command("Sign-In", Command.SCREEN, 1);
        contactsCommand = new Command("Contact List", Command.SCREEN, 1);
        settingsCommand = new Command("Settings", Command.SCREEN, 1);

        usernameField = new TextField("Username", accountStore.getUsername(), 1024, TextField.EMAILADDR);
        passwordField = new TextField("Password", null, 1024, TextField.PASSWORD);

        detailsForm.append(usernameField);
        detailsForm.append(passwordField);

        detailsForm.append("MSNProtocal MIDlet v1.1\n\u00a9 Midlet Works\n\nwww.midletworks.example\n\n");

        detailsForm.addCommand(exitCommand);
        detailsForm.addCommand(signInCommand);
        detailsForm.addCommand(settingsCommand);

        // Every session starts at the public gateway host; postRequest swaps in the GW-IP from
        // each reply.
        gatewayHosts[0] = "gateway.messenger.hotmail.com";
        sessionIds[0] = "0";

        // If any image fails to load, that image and every one after it stay null, and rows using
        // them show no image. Idle shares the available image, away the be-right-back image and
        // lunch the busy image.
        try {

            availableIcon = Image.createImage("/Available.png");
            busyIcon = Image.createImage("/Busy.png");
            idleIcon = availableIcon;
            beRightBackIcon = Image.createImage("/BeRightBack.png");
            awayIcon = beRightBackIcon;
            onThePhoneIcon = Image.createImage("/OnThePhone.png");
            lunchIcon = busyIcon;
            offlineIcon = Image.createImage("/Offline.png");
            blockedIcon = Image.createImage("/Blocked.png");

            disconnectIcon = Image.createImage("/DisconnectExit.png");

        } catch (Exception e) {
        } // do nothing
        settingsForm = new Form("Settings");

        backCommand = new Command("Back", Command.SCREEN, 1);
        changeCommand = new Command("Change", Command.SCREEN, 1);

        nicknameField = new TextField("Nickname:", accountStore.getNickname(), 1024, TextField.ANY);
        // Defaults to a 3000 ms polling period and five shown messages.
        updateDelayField = new TextField("Update Delay (ms):", "3000", 10, TextField.NUMERIC);
        messagesField = new TextField("Messages per display:", "5", 5, TextField.NUMERIC);

        settingsForm.append(nicknameField);
        settingsForm.append(updateDelayField);
        settingsForm.append(messagesField);

        settingsForm.addCommand(changeCommand);
        settingsForm.addCommand(backCommand);

        // Keeps slot 0 non-zero: when itemStateChanged finds no contact for a chat field it reads
        // slot 0, sees a non-zero state and sends without trying to reopen a session.
        conversationState[0] = 1;
    }

    /**
     * On the first call a SplashScreen.Starter runs on its own thread; later calls, such as
     * through restartApp, show the login form directly.
     */
    public void startApp() {

        if (firstRun) {
            SplashScreen.Starter starter = new SplashScreen.Starter(this);
            Thread runner = new Thread(starter);
            runner.start();
            firstRun = false;
        } else {
            display.setCurrent(detailsForm);
            detailsForm.setCommandListener(this);
        }
    }

    public void restartApp() {
        startApp();
    }

    /**
     * Closes the profile store and the last gateway connection, ignoring any failure on the close.
     */
    public void destroyApp(boolean unconditional) {

        accountStore.close();

        try {
            connection.close();
        } catch (Exception e) {
        } // do nothing
    }

    public void pauseApp() {
    }

    //////// Commands

    public void commandAction(Command c, Displayable s) {

        // Each command is tested in its own if; only one can match since every command object is
        // distinct. SELECT_COMMAND comes from the implicit contact list.
        if (c == List.SELECT_COMMAND) {
            handleListSelection();
        }

        if (c == backCommand) {
            display.setCurrent(detailsForm);
            detailsForm.setCommandListener(this);
        }

        if (c == changeCommand) {
            nickname = nicknameField.getString();
            accountStore.setNickname(nickname);
            // Both fields accept digits only but may be empty, in which case parseInt throws and
            // the rest of this branch does not run.
            updateDelay = Integer.parseInt(updateDelayField.getString());
            messagesPerDisplay = Integer.parseInt(messagesField.getString());
            // When signed in, the new nickname is sent with REA and polling restarts with the new
            // period; the old task is cancelled first so two tasks do not run on the timer.
            if (loggedIn == 1) {
                waitThenSend(urlEncode(nickname));
                keepAliveTask.cancel();
                keepAliveTask = new PollTask(this);
                timer.schedule(keepAliveTask, 0, updateDelay);
            }
        }

        if (c == settingsCommand) {
            display.setCurrent(settingsForm);
            settingsForm.setCommandListener(this);
        }

        if (c == contactsCommand) {
            showContacts();
        }

        if (c == signInCommand) {
            email = usernameField.getString();
            password = passwordField.getString();

            accountStore.setUsername(email);

            // Deleting item 0 twice removes the username field and then the password field;
            // Sign-In is removed too so it cannot start a second sign-in.
            detailsForm.delete(0);
            detailsForm.delete(0);
            detailsForm.removeCommand(signInCommand);

            // sign-in waits on the network, so it runs on a thread of its own and not the event thread
            new Thread() {
                public void run() {
                    signIn();
                }
            }.start();
        }

        if (c == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        }
    }

    /**
     * Finds which session's input changed, maps the session back to its contact, reopens the
     * session if that contact's state is 0, then sends the field's text.
     */
    public void itemStateChanged(Item item) {

        // Starts at 1 because slot 0 holds no input field.
        for (int i = 1; i <= conversationInputs.length - 1; i++) {

            if (item == conversationInputs[i]) {

                int conversation = findConversationIndex(i);

                if (conversationState[conversation] != 0) {
                    sendMessage(i, conversationInputs[i].getString());
                } else {
                    showConversation(conversation);
                    sendMessage(i, conversationInputs[i].getString());
                }
            }
        }
    }

    ////////

    //// Encoding/Decoding

    public String urlEncode(String unencoded) {

        // Encodes every character, not only reserved ones, as % plus its hex code and then
        // upper-cases the whole result. Example: "Al" gives %41%6c, which becomes %41%6C.
        String encoded = "";

        int unencodedLength = unencoded.length();

        for (int i = 0; i <= unencodedLength - 1; i++) {
           encoded = encoded + '%' + Integer.toString(unencoded.charAt(i),16);
        }
        return encoded.toUpperCase();
    }

    public String urlDecode(String encoded) {
        // Replaces each %XX with the character of that hex value and searches on from just past
        // the inserted character, so a decoded % is not decoded again. Example: "a%20b" becomes "a
        // b". Two hex digits must follow every %, or parseInt or substring throws.
        int searchFrom = 0;

        int percent;

        while ((percent = encoded.indexOf('%', searchFrom)) != -1) {
            encoded = encoded.substring(0, percent) + (char) Integer.parseInt(encoded.substring(percent + 1, percent + 3), 16) + encoded.substring(percent + 3);
            searchFrom = percent + 1;
        }

        return encoded;
    }

    //////// Sign-In

    public void signIn() {

        // The DelayedTask is given this object and trialExpiry; deliver checks for that same
        // object to end the session.
        DelayedTask trialPeriodCounter = new DelayedTask(this, 321000, trialExpiry);

        // Calculate Time.

        long start = Calendar.getInstance().getTime().getTime();

        String synReply = null;
        String synAll = null;
        String chgReply = null;
        String chgAll = null;

        detailsForm.append("Trial Time Started\n\nAttempting Connection...");

        // Open the notification server session.
        postRequest(0, "http://" + gatewayHosts[0] + "/gateway/gateway.dll?Action=open&Server=NS&IP=messenger.hotmail.com", "VER 0 MSNP8 DEMOISCOOL CVR0\r\n");
        // Each request is built from sessionIds[0] as updated by the reply before it, so these
        // calls must stay in sequence.
        postRequest(0, "http://" + gatewayHosts[0] + "/gateway/gateway.dll?SessionID=" + sessionIds[0], "CVR 2 0x0409 win 4.10 i386 MSNMSGR 5.0.0544 MSMSGS " + email + "\r\n");
        lcParam = postRequest(0, "http://" + gatewayHosts[0] + "/gateway/gateway.dll?SessionID=" + sessionIds[0], "USR 3 TWN I " + email + "\r\n");

        // Keeps the reply from lc= up to the end of its line; if the reply has no lc= part,
        // substring throws and the sign-in thread ends.
        int lcStart = lcParam.indexOf("lc=");
        int lcEnd = lcParam.indexOf("\r\n", lcStart);
        lcParam = lcParam.substring(lcStart, lcEnd);

        authenticatePassport(lcParam);

        // authenticatePassport has already appended its failure text, which is all the user sees.
        if (passportTicket == null) {
            return;
        }

        String usrReply = postRequest(0, "http://" + gatewayHosts[0] + "/gateway/gateway.dll?SessionID=" + sessionIds[0], "USR 4 TWN S " + passportTicket + "\r\n");

        // In a USR 4 OK reply the encoded display name is token 4, after the account name in token
        // 3.
        if (usrReply.indexOf("USR 4 OK") != -1) {
            nickname = urlDecode(getToken(usrReply, 4));
        }

        postRequest(0, "http://" + gatewayHosts[0] + "/gateway/gateway.dll?Action=poll&SessionID=" + sessionIds[0], "");



        // The SYN reply and the output of the poll after it are joined and later parsed together
        // by processLoginResponse.
        synReply = postRequest(0, "http://" + gatewayHosts[0] + "/gateway/gateway.dll?SessionID=" + sessionIds[0], "SYN 5 0\r\n");
        synAll = synReply + postRequest(0, "http://" + gatewayHosts[0] + "/gateway/gateway.dll?Action=poll&SessionID=" + sessionIds[0], "");



        // The CHG reply and the poll after it are joined for processNotifications, which acts on
        // ILN and CHL lines.
        chgReply = postRequest(0, "http://" + gatewayHosts[0] + "/gateway/gateway.dll?SessionID=" + sessionIds[0], "CHG 6 NLN 0\r\n");
        chgAll = chgReply + postRequest(0, "http://" + gatewayHosts[0] + "/gateway/gateway.dll?Action=poll&SessionID=" + sessionIds[0], "");

        // A nickname typed in settings before sign-in overrides the server display name and is
        // sent with REA.
        if (!nicknameField.getString().equals("")) {
            nickname = nicknameField.getString();
            waitThenSend(urlEncode(nickname));
        }

        detailsForm.delete(0);
        detailsForm.append("Logged in as:" + nickname);

        loggedIn = 1;

        // Contacts must be added from the SYN lines before buildContactList, and the list must
        // exist before processNotifications, since ILN lines call updateContact on it.
        processLoginResponse(synAll);
        synAll = null;

        buildContactList();

        settingsForm.removeCommand(backCommand);
        settingsForm.addCommand(contactsCommand);

        processNotifications(chgAll);
        chgAll = null;

        showContacts();

        long end = Calendar.getInstance().getTime().getTime();
        long taken = end - start;
        detailsForm.append("\nTime Taken:" + Long.toString(taken) + " Milliseconds\n");

        // Polling starts only after the contact list is shown, with the period read again from the
        // settings field.
        timer = new Timer();
        updateDelay = Integer.parseInt(updateDelayField.getString());
        keepAliveTask = new PollTask(this);

        timer.schedule(keepAliveTask, 0, updateDelay);
    }

    /**
     * Blocks the caller in one-second sleeps until no postRequest is running, then returns 1 in
     * every case.
     */
    public int waitForRequest() {

        while (requestInProgress != 0) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            } //do nothing
        }

        return 1;
    }

    /**
     * Sends one POST with the protocol text as body and returns the reply body as a string. index
     * picks the session slot that receives the SessionID and GW-IP from the X-MSN-Messenger reply
     * header, so a request for session i is built from slot i. Any exception appends an error line
     * to the login form.
     */
    public String postRequest(int index, String url, String requestString) {

        requestInProgress = 1;

        responseBytes = new byte[0];

        try {
            connection = (HttpConnection) Connector.open(url);

            connection.setRequestMethod(HttpConnection.POST);

            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Accept-Language", "en-us");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.setRequestProperty("User-Agent", "MSMSGS");
            connection.setRequestProperty("Proxy-Connection", "Keep-Alive");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Pragma", "no-cache");

            connection.setRequestProperty("Content-Type", "application/x-msn-messenger");

            outputStream = connection.openOutputStream();

            // Poll requests pass an empty string and send no body.
            if (requestString != "") {
                outputStream.write(requestString.getBytes());
            }

            outputStream.flush();

            inputStream = connection.openInputStream();

            int bytesRead = 0;
            int offset = 0;
            // The buffer is sized from Content-Length and the loop reads until that many bytes
            // arrive or read returns -1; a reply with no length gives -1, and allocating the array
            // throws into the catch.
            int length = (int) connection.getLength();

            responseBytes = new byte[length];


            while (offset < length) {

                if (bytesRead == -1) {
                    break;
                }

                bytesRead = inputStream.read(responseBytes, offset, length - offset);

                offset += bytesRead;
            }

            // The header is read as SessionID=...; GW-IP=..., with the ID ending at the first
            // semicolon and the host running to the end. Example: SessionID=s1; GW-IP=h1 stores s1
            // and h1 in slot index.
            String address = connection.getHeaderField("X-MSN-Messenger");

            int addressStart = address.indexOf("SessionID=") + 10;
            int addressEnd = address.indexOf(";", addressStart);
            sessionIds[index] = address.substring(addressStart, addressEnd);

            addressStart = address.indexOf("GW-IP=") + 6;
            gatewayHosts[index] = address.substring(addressStart);
            outputStream.close();
            inputStream.close();

            if (connection != null) {
                connection.close();
            }

        } catch (Exception e) {
            requestInProgress = 0;
            detailsForm.append("Error Connecting.");
        }

        requestInProgress = 0;

        return new String(responseBytes);

    }

    /**
     * Reads the PassportURLs header from a first login page, takes the DALogin host from it and
     * sends the credentials there with GET, following each 302 by building a new https URL from
     * Location. The ticket comes from Authentication-Info; any failure, including a missing
     * header, appends a failure line and leaves passportTicket as it was.
     */
    public void authenticatePassport(String lcPart) {

        try {
            passportConnection = (HttpConnection) Connector.open("https://nexus.passport.com/rdr/pprdr.asp");
            passportConnection.setRequestMethod(HttpConnection.GET);

            String passportURLs = passportConnection.getHeaderField("PassportURLs");

            int DALoginStart = passportURLs.indexOf("DALogin=") + 8;
            int DALoginEnd = passportURLs.indexOf(",", DALoginStart);

            String DALogin = passportURLs.substring(DALoginStart, DALoginEnd);

            int responseCode = HttpConnection.HTTP_MOVED_TEMP;

            String finalURL = "https://" + DALogin;

            while (responseCode == HttpConnection.HTTP_MOVED_TEMP) {
               passportConnection = (HttpConnection) Connector.open(finalURL);

               passportConnection.setRequestMethod(HttpConnection.GET);

               passportConnection.setRequestProperty("Authorization","Passport1.4 OrgVerb=GET,OrgURL=http://messenger.msn.com,sign-in="
                       + this.email + ",pwd=" + password + "," + lcPart);

               responseCode = passportConnection.getResponseCode();

               if (responseCode == HttpConnection.HTTP_MOVED_TEMP) {
                   String location = passportConnection.getHeaderField("Location");

                   finalURL = "https://" + location.substring(8);
               }
           }

           String authInfo = passportConnection.getHeaderField("Authentication-Info");

           // The ticket lies between from-PP=' and the next ', so for from-PP='t=abc', the ticket
           // is t=abc.
           int tokenStart = authInfo.indexOf("from-PP='") + 9;
           int tokenEnd = authInfo.indexOf("',",tokenStart);

           passportTicket = authInfo.substring(tokenStart,tokenEnd);

           if (passportConnection != null) {
               passportConnection.close();
           }
        } catch (Exception e) {
            detailsForm.append("Passport Failure");
        }
    }

    ////// Messages

    public void waitThenSend(String message) {
        // Waits for the network, then sends REA with the account name and the given text; both
        // callers pass the URL-encoded nickname.
        waitForRequest();
        postRequest(0, "http://" + gatewayHosts[0] + "/gateway/gateway.dll?SessionID=" + sessionIds[0], "REA 8 " + email + ' ' + message + "\r\n");
    }

    /**
     * Wraps the text in a plain-text MIME header block, sends it as MSG with the byte count of the
     * whole body, headers included, then shows it on the session's form under the own nickname.
     * conversationId is a session index here, not a contact index.
     */
    public void sendMessage(int conversationId, String message) {

        String body = "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\nX-MMS-IM-Format: FN=Arial; EF=I; CO=0; CS=0; PF=22\r\n\r\n" + message;

        String command = "MSG 321 N " + Integer.toString(body.getBytes().length) + "\r\n" + body;

        waitForRequest();

        postRequest(conversationId, "http://" + gatewayHosts[conversationId] + "/gateway/gateway.dll?SessionID=" + sessionIds[conversationId], command);

        appendMessageItem(conversationId, nickname, message);
    }

    ///// Switchboards

    public void openSwitchboard(int mainConversationId, String message, int switchboardId) {

        // opening is 1 only while this method runs.
        this.opening = 1;
        this.sending = 0;

        int newConversation = 0;

        int newId = switchboardId;

        // switchboardId 0 means the contact has no session slot yet: each session array grows by
        // one and the new slot index is the old length. Example: with only the notification
        // session, gatewayHosts has length 1 and the new session gets index 1.
        if (switchboardId == 0) {

            newId = gatewayHosts.length;

            String[] swHolder = new String[newId];
            Form[] cfHolder = new Form[newId];
            TextField[] inHolder = new TextField[newId];

            // The holder keeps the old contents while the field is reassigned to the longer array,
            // and they are copied back into its first newId slots.
            System.arraycopy(gatewayHosts, 0, swHolder, 0, newId);
            gatewayHosts = new String[newId + 1];
            System.arraycopy(swHolder, 0, gatewayHosts, 0, newId);

            System.arraycopy(sessionIds, 0, swHolder, 0, newId);
            sessionIds = new String[newId + 1];
            System.arraycopy(swHolder, 0, sessionIds, 0, newId);

            System.arraycopy(conversationForms, 0, cfHolder, 0, newId);
            conversationForms = new Form[newId + 1];
            System.arraycopy(cfHolder, 0, conversationForms, 0, newId);

            System.arraycopy(conversationInputs, 0, inHolder, 0, newId);
            conversationInputs = new TextField[newId + 1];
            System.arraycopy(inHolder, 0, conversationInputs, 0, newId);

            swHolder = null;
            cfHolder = null;
            inHolder = null;
        }

        String XFRCommand = "";
        String SBGateway;

        // A null message means this side starts the chat: XFR asks the notification session for a
        // chat server, whose reply gives host:port as token 3 and an auth string as token 5, sent
        // back with USR. Otherwise message is an RNG line with host:port in token 2 and the auth
        // string in token 4, answered with ANS plus token 1.
        if (message == null) {
            waitForRequest();
            String xfrReply = postRequest(0, "http://" + gatewayHosts[0] + "/gateway/gateway.dll?SessionID=" + sessionIds[0], "XFR 7 SB\r\n");
            String gateway = getToken(xfrReply, 3);
            // The port is dropped; only the host goes into the IP= parameter of the open request.
            SBGateway = gateway.substring(0, gateway.indexOf(":"));
            String authorization = getToken(xfrReply, 5);
            XFRCommand = "USR 1 " + email + ' ' + authorization + "\r\n";
            newConversation = 1;

        } else {
            String gateway = getToken(message, 2);
            SBGateway = gateway.substring(0, gateway.indexOf(":"));
            String authorization = getToken(message, 4);
            String ticket = getToken(message, 1);
            XFRCommand = "ANS 1 " + email + ' ' + authorization + ' ' + ticket + "\r\n";
        }

        // Determine if switchboard and open new form

        if (switchboardId == 0) {

            // The input field is item 0 of the new form, and appendMessageItem inserts messages
            // after it; the ticker names the contact's label.
            conversationForms[newId] = new Form(null);
            conversationForms[newId].setTicker(new Ticker("Conversation With - " + contactLabels[mainConversationId]));
            conversationInputs[newId] = new TextField(null, null, 384, TextField.ANY);
            conversationForms[newId].append(conversationInputs[newId]);

            conversationForms[newId].addCommand(contactsCommand);
            conversationForms[newId].addCommand(settingsCommand);
            conversationForms[newId].addCommand(exitCommand);

            display.setCurrent(conversationForms[newId]);
            conversationForms[newId].setCommandListener(this);
            conversationForms[newId].setItemStateListener(this);
        }

        // a form is set current once: the host hides a Displayable that is set current again
        if (message != null && switchboardId != 0 && display.getCurrent() != conversationForms[newId]) {
            display.setCurrent(conversationForms[newId]);
            conversationForms[newId].setCommandListener(this);
            conversationForms[newId].setItemStateListener(this);
        }

        // Open Switchboard Session

        waitForRequest();
        // The open request always goes to the fixed public gateway with Action=open, and its reply
        // fills slot newId with that session's own ID and host.
        postRequest(newId, "http://gateway.messenger.hotmail.com/gateway/gateway.dll?Action=open&Server=SB&IP=" + SBGateway, XFRCommand);

        // State 2 holds for an answered invitation; when this side starts the chat it is set to 1
        // and the contact is invited with CAL.
        conversationState[mainConversationId] = 2;

        if (newConversation != 0) {

            conversationState[mainConversationId] = 1;

            waitForRequest();
            postRequest(newId, "http://" + gatewayHosts[newId] + "/gateway/gateway.dll?SessionID=" + sessionIds[newId], "CAL 2 " + contactNames[mainConversationId] + "\r\n");
        }

        // Links the contact to its session slot, which showConversation and findConversationIndex
        // read.
        conversationIndex[mainConversationId] = newId;

        this.sending = 0;

        this.opening = 0;

    }

    public void showConversation(int mainConversationId) {

        // A contact with no slot gets a new session; one whose slot exists but whose state is 0 is
        // reopened in the same slot before its form is shown.
        int switchboardId = conversationIndex[mainConversationId];

        if (switchboardId == 0) {
            openSwitchboard(mainConversationId, null, 0);

        } else {

            if (conversationState[mainConversationId] == 0) {
                openSwitchboard(mainConversationId, null, switchboardId);
            }

            if (display.getCurrent() != conversationForms[switchboardId]) {
                display.setCurrent(conversationForms[switchboardId]);
            }
            conversationForms[switchboardId].setCommandListener(this);
            conversationForms[switchboardId].setItemStateListener(this);
        }
    }

    ///// Handlers

    public void handleListSelection() {
        // Row 0 is the Exit row: polling stops, OUT is sent on every session and the MIDlet ends.
        // Any other row index equals the contact index, because the list was built from
        // contactLabels in order.
        if (contactList.getSelectedIndex() == 0) {

            timer.cancel();

            waitForRequest();
            for (int i = 0;i<gatewayHosts.length;i++) {
                postRequest(i, "http://" + gatewayHosts[i] + "/gateway/gateway.dll?SessionID=" + sessionIds[i], "OUT\r\n");
            }

            destroyApp(false);
            notifyDestroyed();
        } else {
            showConversation(contactList.getSelectedIndex());
        }
    }

    public Image getStatusImage(int index) {

        // The blocked bit wins over status; codes 1 to 8 follow parseStatus, and any other code,
        // including 0, gives null. Example: flags 5 has the bit with value 4 set, so the blocked
        // icon is shown.
        if ((flags[index] & 4) == 4) {
            return blockedIcon;

        } else {
            if (statusCodes[index] == 1) {
                return availableIcon;


            } else {
                if (statusCodes[index] == 2) {
                    return busyIcon;


                } else {
                    if (statusCodes[index] == 3) {
                        return idleIcon;


                    } else {
                        if (statusCodes[index] == 4) {
                            return beRightBackIcon;


                        } else {
                            if (statusCodes[index] == 5) {
                                return awayIcon;



                            } else {
                                if (statusCodes[index] == 6) {
                                    return onThePhoneIcon;


                                } else {
                                    if (statusCodes[index] == 7) {
                                        return lunchIcon;


                                    } else {
                                        if (statusCodes[index] == 8) {
                                            return offlineIcon;
                                        } else {
                                            return null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void showContacts() {

        // Needs buildContactList to have run; the list sends its selections and commands to
        // commandAction.
        display.setCurrent(contactList);
        contactList.setCommandListener(this);
    }

    public void updateContact(int toUpdate) {

        // Rewrites one row's text and icon from the parallel arrays; the row index equals the
        // contact index.
        contactList.set(toUpdate, contactLabels[toUpdate], getStatusImage(toUpdate));

    }

    public void buildContactList() {

        // Row 0 gets the exit icon and each contact row its status icon. The List is built from
        // scratch, so contacts added later appear only if this runs again.
        int iconNumber = contactLabels.length;

        contactIcons = new Image[iconNumber];
        contactIcons[0] = disconnectIcon;

        for (int i = 1;i <= (contactLabels.length - 1);i++) {
            contactIcons[i] = getStatusImage(i);
        }

        contactList = null;

        contactList = new List("Contacts", List.IMPLICIT, contactLabels, contactIcons);

        // set the icons again, as a List may drop the images that it was built with
        for (int i = 0;i <= (contactLabels.length - 1);i++) {
            contactList.set(i, contactLabels[i], contactIcons[i]);
        }

        contactList.addCommand(settingsCommand);
        contactList.addCommand(exitCommand);
    }


    //// Update Contact Info

    public void updateContactInfo(String email, String label, int status, int flag, int newConversation) {

        // An unknown address gives index 0 and changes nothing. A null label, status 0, flag 0 and
        // session index -1 each mean keep the stored value.
        int contactToChange = findContactIndex(email);

        if (contactToChange != 0) {

            if (email != null) {
                contactNames[contactToChange] = email;
            }

            if (label != null) {
                contactLabels[contactToChange] = label;
            }

            if (status != 0) {
                statusCodes[contactToChange] = status;
            }

            if (flag != 0) {
                flags[contactToChange] = flag;
            }

            if (newConversation != -1) {
                conversationIndex[contactToChange] = newConversation;
            }
        }
    }

    //// Add Contact

    public void addContact(String newEmail, String newLabel, int newStatus, int newFlag, int newConversation) {

        // Each parallel array is replaced by one a slot longer and the new contact takes the last
        // slot with state 0. Example: with only the Exit row, the arrays have length 1 and the
        // first contact lands at index 1. Duplicates are not checked, and findContactIndex returns
        // the last match.
        int contactNo = contactNames.length;

        tempStrings = contactNames;
        contactNames = new String[contactNo + 1];
        System.arraycopy(tempStrings, 0, contactNames, 0, contactNo);

        tempStrings = contactLabels;
        contactLabels = new String[contactNo + 1];
        System.arraycopy(tempStrings, 0, contactLabels, 0, contactNo);

        tempInts = statusCodes;
        statusCodes = new int[contactNo + 1];
        System.arraycopy(tempInts, 0, statusCodes, 0, contactNo);

        tempInts = flags;
        flags = new int[contactNo + 1];
        System.arraycopy(tempInts, 0, flags, 0, contactNo);

        tempInts = conversationIndex;
        conversationIndex = new int[contactNo + 1];
        System.arraycopy(tempInts, 0, conversationIndex, 0, contactNo);

        tempInts = conversationState;
        conversationState = new int[contactNo + 1];
        System.arraycopy(tempInts, 0, conversationState, 0, contactNo);

        contactNames[contactNo] = newEmail;
        contactLabels[contactNo] = newLabel;
        statusCodes[contactNo] = newStatus;
        flags[contactNo] = newFlag;
        conversationIndex[contactNo] = newConversation;
        conversationState[contactNo] = 0;

    }

    //// Parse Contact Info

    public int parseStatus(String statusCode) {
        // Maps a three-letter status to 1 to 8; HDN gives 8, which getStatusImage shows as
        // offline, and any unknown code gives 0, which updateContactInfo reads as no change.
        int status = 0;
        if (statusCode.equals("NLN")) {
            status = 1;
        }
        if (statusCode.equals("BSY")) {
            status = 2;
        }
        if (statusCode.equals("IDL")) {
            status = 3;
        }
        if (statusCode.equals("BRB")) {
            status = 4;
        }
        if (statusCode.equals("AWY")) {
            status = 5;
        }
        if (statusCode.equals("PHN")) {
            status = 6;
        }
        if (statusCode.equals("LUN")) {
            status = 7;
        }
        if (statusCode.equals("HDN")) {
            status = 8;
        }
        return status;
    }

    public void processContactLine(String contactLine) {
        // LST gives address, encoded label and list flags in tokens 1 to 3 and adds a contact
        // shown offline. ILN has status, address and label in tokens 2 to 4, NLN the same in
        // tokens 1 to 3, and FLN only the address in token 1, setting offline. The last three
        // refresh the list row, so the list must be built first.
        if (getToken(contactLine, 0).equals("LST")) {
            addContact(getToken(contactLine, 1), urlDecode(getToken(contactLine, 2)), parseStatus("HDN"), Integer.parseInt(getToken(contactLine, 3)),0);
        }

        if (getToken(contactLine, 0).equals("ILN")) {
            updateContactInfo(getToken(contactLine, 3),urlDecode(getToken(contactLine, 4)),parseStatus(getToken(contactLine, 2)),0,-1);
            updateContact(findContactIndex(getToken(contactLine, 3)));
        }

        if (getToken(contactLine, 0).equals("NLN")) {
            updateContactInfo(getToken(contactLine, 2), urlDecode(getToken(contactLine, 3)), parseStatus(getToken(contactLine, 1)), 0, -1);
            updateContact(findContactIndex(getToken(contactLine, 2)));
        }

        if (getToken(contactLine, 0).equals("FLN")) {
            updateContactInfo(getToken(contactLine, 1), null, parseStatus("HDN"), 0, -1);
            updateContact(findContactIndex(getToken(contactLine, 1)));
        }
    }

    /// Process Messages

    public void processNotifications(String messages) {

        String currentMessage;
        String[] result = splitLines(messages);
        int no = result.length;

        // Starts at 1 because splitLines leaves slot 0 empty; only ILN and CHL lines are acted on.
        for (int i = 1;i<=no - 1;i++) {
            currentMessage = result[i];

            String command = getToken(currentMessage, 0);

            if (command.equals("ILN")) {
                processContactLine(currentMessage);
            }

            if (command.equals("CHL")) {
                handleChallenge(currentMessage);
            }

            if (command.equals("")) {
            }
        }

        result = null;
    }

    public void processLoginResponse(String loginResponse) {

        String line;

        String[] result = splitLines(loginResponse);
        int no = result.length;
        // Only LST lines change state; the other reply types tested below are recognized and
        // skipped.
        for (int i = 1;i<=no - 1;i++) {
            line = result[i];

            String command = getToken(line, 0);
            if (command.indexOf("SYN") != -1) {
                //ignore
            }
            if (command.equals("LST")) {
                processContactLine(line);
            }
            if (command.equals("GTC")) {
                //ignore
            }
            if (command.equals("BLP")) {
                //ignore
            }
            if (command.equals("PRP")) {
                //ignore
            }
            if (command.equals("LSG")) {
                //ignore
            }
        }

        result = null;

    }


    //// Find Contact

    public int findConversationIndex(int contactIndex) {

        // Reverse lookup from a session index to the contact whose conversationIndex holds it; the
        // last match wins, and 0 means none, which is also the result for session 0.
        int invertedIndex = 0;

        if (contactIndex != 0) {
            for (int i = 1;i<=conversationIndex.length - 1;i++) {
                if (conversationIndex[i] == contactIndex ) {
                    invertedIndex = i;
                }
            }
        }
        return invertedIndex;
    }

    public int findContactIndex(String email) {

        // Scans from 1 with exact string comparison and returns the last match, or 0 when none
        // matches.
        int invertedIndex = 0;

        for (int i = 1;i<=contactNames.length - 1;i++) {
            if (contactNames[i].equals(email)) {
                invertedIndex = i;
            }
        }
        return invertedIndex;
    }

    ///// Utility

    public String[] splitLines(String input) {

        // Adds a CRLF so the last line is ended too, counts CRLFs searching from one past each
        // previous start, and fills slots 1 to count with the text between them, leaving slot 0
        // null so every caller loops from 1. Example: "A\r\nB" becomes "A\r\nB\r\n", count 2,
        // giving null, "A" and "B". Empty input yields only slot 0.
        input = input + "\r\n";
        int count = 0;
        int start = 0;
        int searchStart = 0;

        while ((searchStart = input.indexOf("\r\n", searchStart + 1)) != -1) {
            count++;
        }

        String[] result = new String[count + 1];

        int end = input.indexOf("\r\n");

        for (int outer = 1;outer <= count;outer++) {
            result[outer] = input.substring(start, end);
            start = end + 2;
            end = input.indexOf("\r\n", start);
        }
        return result;
    }

    public String getToken(String message, int tokenNo) {
        // Trims, adds a trailing space, then steps over tokenNo+1 spaces; the token runs from
        // after the last space passed to before the next. Example: "USR 4 OK x", token 2: bounds
        // move 0 to 4, 4 to 6, 6 to 9, giving OK. Adjacent spaces and an empty line give empty
        // tokens, and the token just past the last one gives null.
        int start = 0;
        int end = 0;
        message = message.trim();
        message = message + ' ';

        for (int i = 0;i<=tokenNo;i++) {
            start = end;
            end = message.indexOf(32, start) + 1;
        }

        if ((start == -1) | (end == -1) | (start > end)) {
            return null;
        } else {
            return message.substring(start, end - 1);
        }
    }

    //// Parse Msgs

    public int[] parseMessageBody(int messageLine, String result[], int conversationNo) {

        //process message
        int currentPosition = 0;
        // A MSG line has the sender's encoded name in token 2 and the body byte count in token 3;
        // each following line counts its byte length plus 2 for the CRLF splitLines removed, until
        // the count reaches the body length.
        int messageIndex = messageLine;
        int bodyLength = Integer.parseInt(getToken(result[messageLine], 3));
        String from = getToken(result[messageLine], 2);
        from = urlDecode(from);
        while (currentPosition < bodyLength) {
            currentPosition += 2 + result[messageIndex + 1].getBytes().length;
            messageIndex++;
        }
        String messageBody = result[messageIndex];
        int prelength = messageBody.getBytes().length;
        int remainder = 0;
        // Example: length 8 with lines "ab" and "cdefMSG" counts 4 then 13; 13 exceeds 10, so the
        // line is cut to 9 minus 5 = 4 bytes, "cdef", and remainder 4 lets the caller reparse
        // "MSG". A body ending at a line end counts exactly length+2 and is not cut.
        if (currentPosition > (bodyLength + 2)) {
            // the length counts bytes: the body is cut from the line's bytes, and the rest follows its last character
            messageBody = new String(messageBody.getBytes(), 0, (2 + prelength) - (currentPosition - bodyLength));
            remainder = messageBody.length();
        }
        // Only the last line reached is shown, which is the text after the MIME header block when
        // the message is one line.
        if (!messageBody.equals("")) {
            appendMessageItem(conversationNo, from, messageBody);
        }
        int[] output = new int[2];
        output[0] = messageIndex;
        output[1] = remainder;
        return output;
    }
        //append to form

    public void appendMessageItem(int conversationNo, String from, String messageBody) {

        // Sender names are cut to 10 characters.
        if (from.length() > 10) {
            from = from.substring(0, 10);
        }

        // Item 0 is the input field, so messages go in at 1, newest first; once the form holds
        // messagesPerDisplay messages plus the field, the last and oldest item is deleted first.
        // Example: with 5, a size of 6 triggers the delete.
        if (conversationForms[conversationNo].size() >= messagesPerDisplay + 1) {
            conversationForms[conversationNo].delete(conversationForms[conversationNo].size() - 1);
            conversationForms[conversationNo].insert(1, new StringItem(from + " - ", messageBody));
        } else {
            conversationForms[conversationNo].insert(1, new StringItem(from + " - ", messageBody));
        }
    }

    //// Delay Task Delivery

    public void deliver(Object object) {

        // Acts only on the trialExpiry object: polling stops, OUT goes to every session with all
        // errors ignored, and a form offering only Exit replaces the current screen.
        if (object == trialExpiry) {
            try {
                timer.cancel();

                waitForRequest();
                for (int i = 0;i<gatewayHosts.length;i++) {
                    String exitResponse = postRequest(i, "http://" + gatewayHosts[i] + "/gateway/gateway.dll?SessionID=" + sessionIds[i], "OUT\r\n");
                }
            } catch (Exception e) { }

            final Form form = new Form("Trial Period Over");

            form.append("The trial period on the demo version of this product has run out. We hope you have enjoyed using it. For no time limit please purchase the full version.\n\nwww.midletworks.example");
            form.addCommand(exitCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
        }
    }

    /////// Conversations

    public void activateConversation(int contactIndex) {

        // contactIndex is a session index here, as passed from processConversationLines; the state
        // change goes to the contact that findConversationIndex maps it back to.
        if (display.getCurrent() != conversationForms[contactIndex]) {
            display.setCurrent(conversationForms[contactIndex]);
        }
        conversationForms[contactIndex].setCommandListener(this);
        conversationForms[contactIndex].setItemStateListener(this);
        conversationState[findConversationIndex(contactIndex)] = 2;

    }

    public void handleInvitation(String message) {

        // An RNG line names the inviting address in token 5. The contact's existing session slot
        // is reused if it has one, and state 3 then makes the form come forward when the first MSG
        // arrives.
        String emailAddress = getToken(message,5);
        int contactIndex = findContactIndex(emailAddress);

        if (conversationIndex[contactIndex] == 0) {
            openSwitchboard(contactIndex, message, 0);
            conversationState[contactIndex] = 3;
        } else {
            openSwitchboard(contactIndex, message, conversationIndex[contactIndex]);
            conversationState[contactIndex] = 3;
        }
    }

    public void handleChallenge(String message) {

        // The challenge in token 2 is joined with a fixed client key, hashed by Md5.digest and
        // sent with QRY, whose 32 is the payload length, so the digest string must be exactly 32
        // characters.
        String challenge = getToken(message,2) + "YOUR_CLIENT_KEY";

        challengeHasher = new Md5();

        String digest = challengeHasher.digest(challenge);

        waitForRequest();
        postRequest(0, "http://" + gatewayHosts[0] + "/gateway/gateway.dll?SessionID=" + sessionIds[0], "QRY 9 msmsgs@msnmsgr.com 32\r\n" + digest);
    }

    //// Process Messages

    public void processConversationLines(int conversationId, String result[]) {

        // JOI and BYE set the contact's state to 2 and 0; MSG hands over to parseMessageBody,
        // which may consume several lines.
        String line;

        int no = result.length;
        for (int i = 1;i<=no - 1;i++) {
            line = result[i];
            String command = getToken(line, 0);
            if (command.equals("JOI")) {
                conversationState[findConversationIndex(conversationId)] = 2;
            }
            if (command.equals("MSG")) {

                if (conversationState[findConversationIndex(conversationId)] == 3) {
                    activateConversation(conversationId);
                }

                int[] output = parseMessageBody(i, result, conversationId);
                // When the last body line also holds the start of the next command, the line is
                // cut to what follows the body and i steps back so the loop's i++ revisits it.
                i = output[0];
                int remainder = output[1];
                if (remainder != 0) {
                    result[i] = result[i].substring(remainder);
                    i = i-1;
                }
            }
            if (command.equals("BYE")) {
                conversationState[findConversationIndex(conversationId)] = 0;
            }
        }
        result = null;
    }

    public void processNotificationLines(int conversationId, String result[]) {

        // Handles the notification session's lines: presence changes go to processContactLine, RNG
        // invitations open chat sessions and CHL challenges are answered; empty lines match no
        // case.
        String line;

        int no = result.length;
        for (int i = 1;i <= no - 1;i++) {
            line = result[i];

            String command = getToken(line, 0);


            if (command.equals("NLN")) {
                processContactLine(line);
            }

            if (command.equals("FLN")) {
                processContactLine(line);
            }

            if (command.equals("RNG")) {
                handleInvitation(line);
            }

            if (command.equals("CHL")) {
                handleChallenge(line);
            }

            if (command.equals("")) {
            }
        }
        result = null;
    }

    public void processResponse(int conversationId, String response) {

        String[] result;

        // Session 0 replies go to notification handling; every other reply goes to chat handling
        // along with its session index.
        if (conversationId == 0) {
            result = splitLines(response);
            processNotificationLines(0, result);
            result = null;
        } else {
            result = splitLines(response);
            processConversationLines(conversationId, result);
            result = null;
        }
    }

}
