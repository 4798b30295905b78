/*
 * Runs one background thread that sends client requests to a chat gateway one at a time and
 * applies the replies to the user interface and shared state. Each public send method builds a
 * Packet of numbered Properties and adds it to a shared queue. run takes the oldest packet, gives
 * it a sequence number, opens a socket or polling link through ensureConnected, and passes the
 * replies to handleResponses, which updates the canvas, contact list, chat manager and static
 * MainCanvas fields. Login is a chain: a type 200 request, a type 201 challenge answered by a type
 * 202 hash, then a type 203 success that queues a type 400 request. Entries of types 401 and 402
 * follow, then a type 403, after which idle keep-alives start. The username and password are kept
 * in a record store and in the static credentials array.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends Thread, so run owns the request loop. The send methods touch only the queue, through
 * enqueue. run, handleResponses and cancelRequest read and change request, responded and the
 * session flags under this object's monitor.
 */
public final class ConnectionThread extends Thread
{
    /**
     * Index 0 holds the username and index 1 the password, in the order saveCredentials writes
     * them. The array is static, so every instance and every message builder sees the same pair.
     * loadCredentials replaces it with a fresh two-slot array on each call, which leaves nulls
     * when the read fails.
     */
    public static String[] credentials;
    /**
     * Packets waiting to be sent, oldest first. The vector's own monitor guards it: enqueue
     * notifies on it and run waits on it.
     */
    private Vector queue;
    /**
     * Current gateway link. It stays null until ensureConnected builds one, and it is set back to
     * null after each close so that the next request reconnects.
     */
    private GatewayThread connection;
    private MainCanvas canvas;
    private ChatManager chatManager;
    private Main main;
    private ContactList contacts;
    /**
     * The packet in flight. Replies are matched against its type and sequence number. Null means
     * no request is outstanding, which includes HTTP polls.
     */
    private Packet request;
    /**
     * Set once a reply or cancelRequest settles the current request. run clears it before each
     * send and checks it after its timed wait.
     */
    private boolean responded;
    /**
     * Becomes true only after the contact list finishes loading (reply type 403); while it is
     * true, run sends idle keep-alives. A login error or a type 301 reply clears it.
     */
    private boolean keepAlive;
    /**
     * Set by the type 203 login success. handleDisconnect closes the link only while this is true.
     */
    private boolean loggedIn;

    static
    {
    	// Starts with two null slots, so credentials[0] can be read before any load has happened.
    	credentials = new String[2];
    }

    public ConnectionThread(MainCanvas canvas, Main main, ContactList contacts, ChatManager chatManager)
    {
        this.request = null;
        this.responded = false;
        this.keepAlive = false;
        this.loggedIn = false;
        // The queue is created here, so packets sent before the thread starts simply wait until
        // run begins draining them.
        this.queue = new Vector();
        this.canvas = canvas;
        this.main = main;
        this.chatManager = chatManager;
        this.contacts = contacts;
    }

    /**
     * Makes sure connection is usable before a send, and returns false when a socket could not be
     * opened. In HTTP mode it only creates a GatewayThread object and opens nothing. In socket
     * mode the address comes from one of three sources, chosen by the current screen and the saved
     * settings.
     */
    private boolean ensureConnected()
    {
        // A new link is built when none exists or, in socket mode, when the old one reports it is
        // no longer alive. In HTTP mode an existing object is reused as it is.
        if (connection == null || Main.connectionType == Main.MODE_SOCKET && !connection.isAlive())
        {
            connection = new GatewayThread(this);
        }

        if (Main.connectionType == Main.MODE_SOCKET && !connection.isConnected())
        {
            if (MainCanvas.screenId == 13)
            {
                try
                {
                    connection.open(new StringBuffer("socket://").append(GatewayThread.gatewayHost).append(":").append(GatewayThread.gatewayPort).toString());
                }
                catch (Exception e)
                {
                    connection.close();
                    connection = null;
                    return false;
                }
            }
            else if (MainCanvas.loadText(1) == null)
            {
                // Default gateway: port 25 first, then 9119, then fall back to polling mode
                try
                {
                    // The built-in host is tried on port 25 first. The static host and port are
                    // set only after open succeeds, so the type 3 handler later saves the port
                    // that actually worked.
                    connection.open("socket://gateway.messenger.example:25");
                    GatewayThread.gatewayHost = "gateway.messenger.example";
                    GatewayThread.gatewayPort = "25";
                }
                catch (Exception e)
                {
                    // The failed link is closed and a fresh GatewayThread is built for the second
                    // port, because the closed object is not reused.
                    connection.close();
                    connection = null;
                    connection = new GatewayThread(this);

                    try
                    {
                        connection.open("socket://gateway.messenger.example:9119");
                        GatewayThread.gatewayHost = "gateway.messenger.example";
                        GatewayThread.gatewayPort = "9119";
                    }
                    catch (Exception e2)
                    {
                        // When both ports fail, the mode switches to HTTP and the method still
                        // returns true. The request then goes out by polling, and no error is
                        // shown.
                        connection.close();
                        Main.connectionType = Main.MODE_HTTP;
                        connection = new GatewayThread(this);
                    }
                }
            }
            else
            {
                try
                {
                    // With a saved host in text slot 1, the saved port in text slot 2 is used. A
                    // failure returns false, with no fallback to the default ports or to HTTP.
                    connection.open(new StringBuffer("socket://").append(MainCanvas.loadText(1)).append(":").append(MainCanvas.loadText(2)).toString());
                }
                catch (Exception e)
                {
                    connection.close();
                    connection = null;
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Appends under the queue lock and notifies, so a run loop blocked in queue.wait(1000) wakes
     * at once instead of at the next one-second tick.
     */
    private void enqueue(Packet packet)
    {
        synchronized (queue)
        {
            queue.addElement(packet);
            queue.notify();
        }
    }

    /**
     * Reads record 1 of the credential store into credentials and returns true only when both
     * strings were read. The store is opened without create, so a missing store throws and the
     * method returns false. Any read error also returns false, with the array already reset to
     * nulls.
     */
    public static boolean loadCredentials()
    {
        RecordStore store;
        store = null;
        // Reset first, so a failed read never leaves the previous pair in place.
        credentials = new String[2];

        try
        {
            store = RecordStore.openRecordStore("Войти", false);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            credentials[0] = stream.readUTF();
            credentials[1] = stream.readUTF();
            stream.close();
        }
        catch (Exception e)
        {
            return false;
        }
		finally
        {
            // Runs on every path, including the early return from the catch block.
            MainCanvas.closeStore(store);
        }

        if (credentials[0] != null && credentials[1] != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Replaces the stored pair. The store is deleted and recreated so that the single record
     * written gets id 1, the id loadCredentials reads. Errors are swallowed, so after a failed
     * save the next load still returns the old pair, or nothing.
     */
    private static void saveCredentials(String username, String password)
    {
        RecordStore store = null;

        try
        {
            // On first use there is no store yet; the RecordStoreException thrown here is ignored.
            RecordStore.deleteRecordStore("Войти");
        }
        catch (RecordStoreException e)
        {
        }

        try
        {
            store = RecordStore.openRecordStore("Войти", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream;
            (stream = new DataOutputStream(bytes)).writeUTF(username);
            // Both strings go into one record as modified UTF-8, username first, which is the
            // order loadCredentials reads them back.
            stream.writeUTF(password);
            stream.close();
            byte[] data = bytes.toByteArray();
            // addRecord on the freshly created store yields record id 1.
            store.addRecord(data, 0, data.length);
        }
        catch (Exception e)
        {
        }
        finally
        {
            MainCanvas.closeStore(store);
        }
    }

    /**
     * Generic one-text request: any packet type, with the text as property 1.
     */
    public final void sendCommand(short type, String text)
    {
        Packet packet;
        (packet = new Packet(type)).put(new Property(1, text));
        this.enqueue(packet);
    }

    public final void sendRecoveryRequest(String mobile)
    {
        // Type 904, with the mobile number as property 2. Its matching type 1 reply returns the
        // user to screen 15.
        Packet packet;
        (packet = new Packet((short)904)).put(new Property(2, mobile));
        this.enqueue(packet);
    }

    /**
     * Type 417, with the username as property 1 and a flag byte as property 2: 2 to ignore and 1
     * to stop ignoring. Its type 1 reply only resets the menu state.
     */
    public final void setIgnored(String username, boolean ignored)
    {
        Packet packet;
        (packet = new Packet((short)417)).put(new Property(1, username));
        packet.put(new Property(2, ignored ? (byte)2 : 1));
        this.enqueue(packet);
    }

    /**
     * Type 706 puts the chat id in property 1 and the username in property 2, the reverse of the
     * argument order.
     */
    public final void kickUser(String username, String chatId)
    {
        Packet packet;
        (packet = new Packet((short)706)).put(new Property(1, chatId));
        packet.put(new Property(2, username));
        this.enqueue(packet);
    }

    /**
     * With a chat id, a type 752 packet names the chat; without one, a type 751 packet names the
     * username instead. Either way the invitee goes in property 2. A type 750 reply that matches
     * an outstanding 751 request ends the wait.
     */
    public final void inviteUser(String username, String invitee, String chatId)
    {
        Packet packet;

        if (chatId != null)
        {
            (packet = new Packet((short)752)).put(new Property(1, chatId));
        }
        else
        {
            (packet = new Packet((short)751)).put(new Property(1, username));
        }

        packet.put(new Property(2, invitee));
        this.enqueue(packet);
    }

    /**
     * Starts the login chain. The pair is saved and reloaded first, so credentials[1] is ready
     * when the type 201 challenge asks for the hash. credentials[0] is then also ready to serve as
     * the sender of later messages.
     */
    public final void sendLoginRequest(String username, String password)
    {
        saveCredentials(username, password);
        loadCredentials();
        Packet packet;
        (packet = new Packet((short)200)).put(new Property(1, (short)1));
        packet.put(new Property(2, (byte)1));
        // appVersion must contain a dot with decimal digits on both sides. For example, 2.15 gives
        // major 2, minor 15 and version code 215, and 1.5 gives 105. The code is cast to short, so
        // it must fit in 16 bits.
        int major = Integer.parseInt(Main.appVersion.substring(0, Main.appVersion.indexOf(".")));
        int minor = Integer.parseInt(Main.appVersion.substring(Main.appVersion.indexOf(".") + 1, Main.appVersion.length()));
        int versionCode = major * 100 + minor;
        packet.put(new Property(3, (short)versionCode));
        packet.put(new Property(5, username));
        // Property 7 is a client label built from the version; for example, version 2.15 gives
        // J2MEv2.15 MIDP-1.0.
        packet.put(new Property(7, new StringBuffer("J2MEv").append(Main.appVersion).append(" MIDP-1.0").toString()));
        String platform = null;

        try
        {
            // Any exception from the lookup is ignored. A null result and a failed lookup both
            // lead to the fixed fallback name below.
            platform = System.getProperty("microedition.platform");
        }
        catch (Exception e)
        {
        }

        if (platform == null)
        {
            platform = "Неизвестная";
        }

        packet.put(new Property(8, platform));
        packet.put(new Property(9, 1));
        this.enqueue(packet);
    }

    /**
     * Type 800, with the stage in property 4 as a byte. When the reply to a stage 1 request
     * arrives, both numbers are stored on MainCanvas and a confirmation list is shown; other
     * stages end with a notice.
     */
    public final void sendCall(String fromNumber, String toNumber, int stage)
    {
        Packet packet;
        (packet = new Packet((short)800)).put(new Property(1, fromNumber));
        packet.put(new Property(2, toNumber));
        packet.put(new Property(4, (byte)stage));
        this.enqueue(packet);
    }

    /**
     * Builds a type 907 packet from canvas.imSettings, copying only the properties that are
     * non-null. handleResponses assigns imSettings from the type 906 reply, and it must not be
     * null when this runs, or the first getString throws.
     */
    public final void sendImSettings()
    {
        Packet packet = new Packet((short)907);

        if (canvas.imSettings.getString(1) != null)
        {
            packet.put(new Property(1, canvas.imSettings.getString(1)));
        }

        if (canvas.imSettings.getString(12) != null)
        {
            packet.put(new Property(12, canvas.imSettings.getString(12)));
        }

        if (canvas.imSettings.getString(15) != null)
        {
            packet.put(new Property(15, canvas.imSettings.getString(15)));
        }

        if (canvas.imSettings.getString(16) != null)
        {
            packet.put(new Property(16, canvas.imSettings.getString(16)));
        }

        if (canvas.imSettings.getString(18) != null)
        {
            packet.put(new Property(18, canvas.imSettings.getString(18)));
        }

        if (canvas.imSettings.getString(19) != null)
        {
            packet.put(new Property(19, canvas.imSettings.getString(19)));
        }

        if (canvas.imSettings.getString(21) != null)
        {
            packet.put(new Property(21, canvas.imSettings.getString(21)));
        }

        if (canvas.imSettings.getString(22) != null)
        {
            packet.put(new Property(22, canvas.imSettings.getString(22)));
        }

        this.enqueue(packet);
    }

    /**
     * Sends a byte setting as property 1 of the given type. Values outside -128..127 are cut down
     * by the cast; for example, 300 becomes 44.
     */
    public final void sendSetting(short type, int value, int extra, boolean flag)
    {
        Packet packet;
        (packet = new Packet(type)).put(new Property(1, (byte)value));

        // Only type 206 carries the extra byte and the flag. Its type 1 reply drives the
        // service-enabling steps in handleResponses.
        if (type == 206)
        {
            packet.put(new Property(2, (byte)extra));
            packet.put(new Property(3, flag ? (byte)1 : 0));
        }

        this.enqueue(packet);
    }

    public final void sendRoomSearch(String name, int page, String query)
    {
        // Clearing currentMenu makes the type 701 handler start a new room list instead of
        // appending to an old one.
        canvas.currentMenu = null;
        Packet packet = new Packet((short)700);

        if (name != null)
        {
            packet.put(new Property(1, name));
        }

        // name, page and query are optional: a null string or a page of -1 leaves that property
        // out of the packet.
        if (page != -1)
        {
            packet.put(new Property(2, (byte)page));
        }

        // A query changes how replies are gathered. With property 3 set, type 701 entries are
        // buffered in canvas.rooms, and the list is built only when type 702 arrives.
        if (query != null)
        {
            packet.put(new Property(3, query));
        }

        this.enqueue(packet);
    }

    /**
     * Type 413 answers an entry in canvas.pendingRequests. The matching reply (type 1 or 402)
     * removes element 0, so answers must be sent in the order the type 412 packets arrived.
     */
    public final void sendConfirmation(String username, boolean addToList, boolean sharePhone, int groupId)
    {
        Packet packet;
        (packet = new Packet((short)413)).put(new Property(1, username));
        packet.put(new Property(2, addToList ? (byte)1 : 0));
        packet.put(new Property(3, groupId));
        packet.put(new Property(4, sharePhone ? (byte)1 : 0));
        this.enqueue(packet);
    }

    /**
     * Type 100. When its type 1 reply matches, the username and password are read back from
     * properties 2 and 3 of this request and saved as the login pair.
     */
    public final void sendRegistration(String username, String password, String mobile)
    {
        Packet packet;
        (packet = new Packet((short)100)).put(new Property(1, (byte)1));
        packet.put(new Property(2, username));
        packet.put(new Property(3, password));
        packet.put(new Property(4, mobile));
        this.enqueue(packet);
    }

    /**
     * Type 7, with the topic as an int. The type 6 reply reads the topic back from this request to
     * pick the help screen. Topics 1 to 6, 16 and 17 each map to a screen; any other topic leaves
     * the screen as it is.
     */
    public final void requestHelp(int topic)
    {
        Packet packet;
        (packet = new Packet((short)7)).put(new Property(1, topic));
        this.enqueue(packet);
    }

    /**
     * A packet with a type and no properties. handleResponses uses it to queue the type 400
     * contact-list request after login.
     */
    public final void sendSimple(short type)
    {
        this.enqueue(new Packet(type));
    }

    /**
     * Type 908. On success the new password from property 2 replaces the stored one, and the
     * username is kept.
     */
    public final void sendPasswordChange(String oldPassword, String newPassword)
    {
        Packet packet;
        (packet = new Packet((short)908)).put(new Property(1, oldPassword));
        packet.put(new Property(2, newPassword));
        this.enqueue(packet);
    }

    /**
     * Type 903 always names the logged-in user (credentials[0]) and the method byte. Method 3 adds
     * the card fields, 4 adds sixth, 5 adds cardCode, and any other method sends only those first
     * two properties. For method 3, cvn and amount must be decimal integers, because
     * Integer.parseInt throws otherwise and nothing is queued.
     */
    public final void sendPayment(int method, String cardNumber, String expiry, String amount, String cvn, String cardholder, String sixth, String cardCode)
    {
        Packet packet;
        (packet = new Packet((short)903)).put(new Property(1, credentials[0]));
        packet.put(new Property(2, (byte)method));

        if (method == 3)
        {
            packet.put(new Property(4, cardNumber));
            packet.put(new Property(5, Integer.parseInt(cvn)));
            packet.put(new Property(6, expiry));
            packet.put(new Property(7, cardholder));
            packet.put(new Property(10, Integer.parseInt(amount)));
        }
        else if (method == 4)
        {
            packet.put(new Property(8, sixth));
        }
        else if (method == 5)
        {
            packet.put(new Property(9, cardCode));
        }

        this.enqueue(packet);
    }

    // Answers the login challenge with a hash of the challenge and the password
    private void sendPasswordHash(String password, String challenge)
    {
        // The proof is String.hashCode of the challenge followed by the lowercased password, so
        // passwords that differ only in case give the same value. For example, challenge ab and
        // password Pw hash the text abpw. String.valueOf turns a null challenge into the text
        // null.
        Packet packet;
        (packet = new Packet((short)202)).put(new Property(1, (new StringBuffer(String.valueOf(challenge))).append(password.toLowerCase()).toString().hashCode()));
        this.enqueue(packet);
    }

    /**
     * Type 900. Its type 1 reply shows a notice.
     */
    public final void sendFriendInvite(String mobile, String senderName)
    {
        Packet packet;
        (packet = new Packet((short)900)).put(new Property(1, mobile));
        packet.put(new Property(2, senderName));
        this.enqueue(packet);
    }

    /**
     * Type 909, with an int amount and a stage byte. A stage 1 reply shows a confirmation list;
     * later stages set input purpose 26 and show a notice.
     */
    public final void sendTransfer(String username, int amount, int stage)
    {
        Packet packet;
        (packet = new Packet((short)909)).put(new Property(1, username));
        packet.put(new Property(2, amount));
        packet.put(new Property(3, (byte)stage));
        this.enqueue(packet);
    }

    /**
     * A type 500 message with an optional contact id. Kind 2 is sent from MainCanvas.phoneNumber
     * and every other kind from the username. Property 3 is fixed at 1. The contact id is left out
     * when it is -1, and the type 0 error path uses its presence to decide where to report a
     * failure.
     */
    public final void sendMessageTo(short kind, String recipient, int contactId, String text)
    {
        Packet packet;
        (packet = new Packet((short)500)).put(new Property(1, (byte)kind));
        packet.put(new Property(2, kind == 2 ? MainCanvas.phoneNumber : credentials[0]));
        packet.put(new Property(3, (byte)1));
        packet.put(new Property(4, recipient));

        if (contactId != -1)
        {
            packet.put(new Property(5, contactId));
        }

        packet.put(new Property(6, (short)1));
        packet.put(new Property(8, text));
        this.enqueue(packet);
    }

    /**
     * Same type 500 layout as sendMessageTo, but with no contact id and with the caller's
     * destination in property 3. On failure, a destination above 1 is reported against property
     * 4's target with that destination byte.
     */
    public final void sendChatMessage(short kind, String recipient, String text, int destination)
    {
        Packet packet;
        (packet = new Packet((short)500)).put(new Property(1, (byte)kind));
        packet.put(new Property(2, credentials[0]));
        packet.put(new Property(3, (byte)destination));
        packet.put(new Property(4, recipient));
        packet.put(new Property(6, (short)1));
        packet.put(new Property(8, text));
        this.enqueue(packet);
    }

    /**
     * Any packet type with a single int as property 1.
     */
    public final void sendCode(short type, int code)
    {
        Packet packet;
        (packet = new Packet(type)).put(new Property(1, code));
        this.enqueue(packet);
    }

    /**
     * Type 408 puts the name in property 2 and sends no id. The server's type 401 reply supplies
     * the id, and the 408 branch of that handler adds the group.
     */
    public final void addGroup(String name)
    {
        Packet packet;
        (packet = new Packet((short)408)).put(new Property(2, name));
        this.enqueue(packet);
    }

    /**
     * Type 410. On success the new name is read back from property 2 of this request and applied
     * to the selected group.
     */
    public final void renameGroup(String name, int id)
    {
        Packet packet;
        (packet = new Packet((short)410)).put(new Property(1, id));
        packet.put(new Property(2, name));
        this.enqueue(packet);
    }

    /**
     * Type 600, with the status as a byte. Its reply restores the menu state saved in
     * progressMenu.returnState and returns to screen 10.
     */
    public final void setStatus(int code)
    {
        Packet packet;
        (packet = new Packet((short)600)).put(new Property(1, (byte)code));
        this.enqueue(packet);
    }

    /**
     * Type 411. The reply handler reads both ids back from this request to move
     * canvas.selectedContact into the new group.
     */
    public final void moveContact(int contactId, int groupId)
    {
        Packet packet;
        (packet = new Packet((short)411)).put(new Property(1, contactId));
        packet.put(new Property(2, groupId));
        this.enqueue(packet);
    }

    /**
     * Type 415 with byte 2. The type 416 reply carries the ignored names.
     */
    public final void requestIgnoreList()
    {
        Packet packet;
        (packet = new Packet((short)415)).put(new Property(1, (byte)2));
        this.enqueue(packet);
    }

    public final void sendContactAction(String displayName, String mobileNumber, String username, String aimName, String msnName, String yahooId, int groupId, boolean sharePhone)
    {
        // Type 405 adds a contact. Every field is optional: null strings and a group of -1 are
        // left out. On a matching type 402 reply the new entry is added and the wait ends.
        Packet packet = new Packet((short)405);

        if (groupId != -1)
        {
            packet.put(new Property(2, groupId));
        }

        if (displayName != null)
        {
            packet.put(new Property(3, displayName));
        }

        if (username != null)
        {
            // The share-phone flag (property 24) is sent only together with a username.
            packet.put(new Property(12, username));
            packet.put(new Property(24, sharePhone ? (byte)1 : 0));
        }

        if (msnName != null)
        {
            packet.put(new Property(14, msnName));
        }

        if (aimName != null)
        {
            packet.put(new Property(16, aimName));
        }

        if (yahooId != null)
        {
            packet.put(new Property(18, yahooId));
        }

        if (mobileNumber != null)
        {
            packet.put(new Property(8, mobileNumber));
        }

        this.enqueue(packet);
    }

    /**
     * Type 407 edits contactId. The last three name parameters come in a different order than in
     * sendContactAction, so each caller must follow this method's own list. groupId is always
     * sent, even when it is -1. The matching type 402 reply removes the selected contact before
     * adding the returned entry.
     */
    public final void sendContactUpdate(String displayName, String mobileNumber, String username, String msnName, String yahooId, String aimName, int contactId, int groupId)
    {
        Packet packet;
        (packet = new Packet((short)407)).put(new Property(1, contactId));

        if (displayName != null)
        {
            packet.put(new Property(3, displayName));
        }

        if (mobileNumber != null)
        {
            packet.put(new Property(8, mobileNumber));
        }

        if (username != null)
        {
            packet.put(new Property(12, username));
        }

        if (msnName != null)
        {
            packet.put(new Property(14, msnName));
        }

        if (aimName != null)
        {
            packet.put(new Property(16, aimName));
        }

        if (yahooId != null)
        {
            packet.put(new Property(18, yahooId));
        }

        packet.put(new Property(2, groupId));
        this.enqueue(packet);
    }

    /**
     * Marks the current request as settled, wakes run from its timed wait, then clears request so
     * that late replies no longer match anything. Being synchronized, it blocks while run holds
     * the monitor, until run calls wait.
     */
    public final synchronized void cancelRequest()
    {
        responded = true;
        this.notify();
        request = null;
    }

    /**
     * Applies a batch of server packets to the interface and to shared state, dispatching each
     * packet on its type. Replies that belong to the outstanding request act on that request's own
     * properties, stop the progress display, set responded and notify run. A reply belongs to the
     * request when it has the same sequence number, or a sequence number of zero or below. Other
     * types are updates handled whenever they arrive. A null batch while a request is outstanding
     * shows a generic error.
     */
    public final synchronized void handleResponses(Packet[] packets) throws Exception
    {
        // An outstanding type 300 request exits the application whatever the batch holds, even
        // when it is null.
        if (request != null && request.type == 300)
        {
            main.exit();
        }
        else if (packets != null)
        {
            for (int index = 0; index < packets.length; ++index)
            {
                switch (packets[index].type)
                {
                    // Type 0 is an error reply with its text in property 2; run also builds one
                    // itself when a send fails. The action depends on the outstanding request's
                    // type. Without a request the packet is ignored.
                    case 0:
                        if (request != null)
                        {
                            canvas.progressMenu.stop();
                            switch (request.type)
                            {
                                case 200:
                                	// A failed login stops keep-alives, closes the link and
                                	// reloads the connection type from saved setting 10. The next
                                	// attempt therefore starts from the saved mode, not from an
                                	// HTTP fallback chosen in ensureConnected.
                                	keepAlive = false;

                                    if (connection != null)
                                    {
                                        connection.close();
                                        connection = null;
                                        Main.connectionType = MainCanvas.loadSetting(10);
                                    }

                                    canvas.showNotice(packets[index].getString(2), MainCanvas.inputPurpose, "Ошибка", canvas.progressMenu.returnState, MainCanvas.screenId, 21);
                                    loggedIn = false;
                                    break;

                                case 300:
                                    main.exit();
                                    break;

                                case 500:
                                    // For a failed message, request property 1 is the kind. Kinds
                                    // 1, 4, 5 and 6 report the error in the chat: with a contact
                                    // id in property 5, against that contact. Without one,
                                    // property 4 goes in the recipient argument, or, when the
                                    // destination byte is above 1, in the last argument together
                                    // with that byte.
                                    switch (request.getByte(1).byteValue())
                                    {
                                        case 1:
                                        case 4:
                                        case 5:
                                        case 6:
                                            if (request.getInt(5) == null)
                                            {
                                                if (request.getByte(3) != null && request.getByte(3).byteValue() > 1)
                                                {
                                                    chatManager.notifyMessage(2, -1, packets[index].getString(2), request.getByte(1).byteValue(), null, "Ошибка", request.getByte(3).byteValue(), request.getString(4));
                                                }
                                                else
                                                {
                                                    chatManager.notifyMessage(2, -1, packets[index].getString(2), request.getByte(1).byteValue(), request.getString(4), "Ошибка", 1, null);
                                                }
                                            }
                                            else
                                            {
                                                chatManager.notifyMessage(2, request.getInt(5).intValue(), packets[index].getString(2), request.getByte(1).byteValue(), request.getString(4), "Ошибка", 1, null);
                                            }
                                            break;

                                        case 2:
                                            // Kind 2 errors are shown as a notice instead of in a
                                            // chat.
                                            canvas.showNotice(packets[index].getString(2), MainCanvas.inputPurpose, "Ошибка", canvas.progressMenu.returnState, MainCanvas.screenId, 21);
                                            break;

                                        default:
                                            break;
                                    }
                                    break;

                                default:
                                	// Any other request type simply shows the error text as a
                                	// notice.
                                	canvas.showNotice(packets[index].getString(2), MainCanvas.inputPurpose, "Ошибка", canvas.progressMenu.returnState, MainCanvas.screenId, 21);
                            }

                            // Settles the wait only when a request was outstanding. A type 0
                            // packet arriving while request is null (as during an HTTP poll)
                            // leaves responded unchanged.
                            responded = true;
                            this.notify();
                        }
                        break;

                    // Type 1 is a generic success reply. It is acted on only when it matches the
                    // outstanding request, and the action is chosen by the request's type, not by
                    // anything in the reply.
                    case 1:
                        // A reply sequence of zero or below matches whatever request is in flight.
                        // For example, request 57 accepts replies numbered 57, 0 or -3, but not
                        // 58.
                        if (request != null && (packets[index].sequence == request.sequence || packets[index].sequence <= 0))
                        {
                            canvas.progressMenu.stop();
                            switch (request.type)
                            {
                                case 100:
                                    // Registration succeeded, so the pair sent in the request is
                                    // saved as the login pair.
                                    saveCredentials(request.getString(2), request.getString(3));
                                    loadCredentials();
                                    canvas.showNotice(packets[index].getString(1), 12, "Выполнено", 0, 15, 20);
                                    break;

                                case 204:
                                    MainCanvas.activated = true;
                                    canvas.showNotice(packets[index].getString(1), 18, "Выполнено", 0, 10, 20);
                                    break;

                                case 205:
                                    canvas.menuState = 0;
                                    MainCanvas.screenId = 41;
                                    // Keeps the number from request property 1 in
                                    // MainCanvas.phoneNumber and moves to screen 41.
                                    MainCanvas.phoneNumber = request.getString(1);
                                    break;

                                case 206:
                                    // Reply to a type 206 setting. In connect state 1 it marks the
                                    // current service enabled and steps serviceId from 85 to 86 to
                                    // 87 to 88, reconnecting after each step, so each accepted
                                    // reply leads to the next service. For example, serviceId 86
                                    // sets the second service's flag and moves on to 87. Outside
                                    // state 1 it only sets the flag and returns to screen 10.
                                    if (canvas.connectState == 1)
                                    {
                                        if (canvas.serviceId == 85)
                                        {
                                            MainCanvas.msnEnabled = true;
                                            canvas.serviceId = 86;
                                            canvas.reconnect();
                                        }
                                        else if (canvas.serviceId == 86)
                                        {
                                            MainCanvas.yahooEnabled = true;
                                            canvas.serviceId = 87;
                                            canvas.reconnect();
                                        }
                                        else if (canvas.serviceId == 87)
                                        {
                                            MainCanvas.aimEnabled = true;
                                            canvas.serviceId = 88;
                                            canvas.reconnect();
                                        }
                                    }
                                    else
                                    {
                                        MainCanvas.screenId = 10;
                                        canvas.menuState = 0;

                                        if (canvas.serviceId == 85)
                                        {
                                            MainCanvas.msnEnabled = true;
                                        }
                                        else if (canvas.serviceId == 86)
                                        {
                                            MainCanvas.yahooEnabled = true;
                                        }
                                        else if (canvas.serviceId == 87)
                                        {
                                            MainCanvas.aimEnabled = true;
                                        }
                                    }
                                    break;

                                case 302:
                                    MainCanvas.screenId = 10;
                                    canvas.menuState = 24;
                                    canvas.showServiceMenu();
                                    break;

                                case 405:
                                    canvas.menuState = 0;
                                    MainCanvas.screenId = 10;
                                    break;

                                case 406:
                                case 409:
                                case 410:
                                case 413:
                                case 414:
                                    // These request types share one ending (screen 10, menu 0)
                                    // after their own step. That step removes the selected contact
                                    // or group, renames the group from request property 2, or
                                    // drops the oldest pending entry for types 413 and 414.
                                    if (request.type == 406)
                                    {
                                    	contacts.removeContact(canvas.selectedContact);
                                    }
                                    else if (request.type == 409)
                                    {
                                    	contacts.removeContact(canvas.selectedGroup);
                                    }
                                    else if (request.type == 410)
                                    {
                                    	contacts.renameSelectedGroup(request.getString(2));
                                    }
                                    else if (request.type == 413 || request.type == 414)
                                    {
                                        // Locked the same way as the type 412 append. The entry
                                        // removed is always the oldest one, which assumes replies
                                        // arrive in the order the entries did.
                                        synchronized (canvas.pendingRequests)
                                        {
                                            canvas.pendingRequests.removeElementAt(0);
                                        }
                                    }

                                    MainCanvas.screenId = 10;
                                    canvas.menuState = 0;
                                    break;

                                case 411:
                                {
                                    // Moves a contact: the selected contact is removed, given the
                                    // new group id as attribute 54, and added back. If the removal
                                    // fails, the list only reselects the contact found by the id
                                    // in request property 1.
                                    int groupId = request.getInt(2);
                                    int contactId = request.getInt(1);
                                    Contact contact = canvas.selectedContact;

                                    if (contacts.removeContact(canvas.selectedContact))
                                    {
                                        contact.setAttribute(54, (new StringBuffer()).append(groupId).toString());
                                        contacts.addContact(contact, true, false);
                                    }
                                    else
                                    {
                                    	contacts.select(contacts.findContact(contactId));
                                    }

                                    canvas.menuState = 0;
                                    break;
                                }

                                case 417:
                                case 703:
                                case 705:
                                case 706:
                                case 752:
                                    canvas.menuState = 0;

                                    // For types 703 and 705, the room name in request property 1
                                    // is added to the recent list. The screen returns to 10 unless
                                    // it is already 10 or 6.
                                    if (request.type == 703 || request.type == 705)
                                    {
                                        if (MainCanvas.screenId != 10 && MainCanvas.screenId != 6)
                                        {
                                            MainCanvas.screenId = 10;
                                        }

                                        MainCanvas.addToRecentList(request.getString(1));
                                    }
                                    break;

                                case 500:
                                    // Only kind 2 messages reset the menu state on success.
                                    if (request.getByte(1).byteValue() == 2)
                                    {
                                        canvas.menuState = 0;
                                    }
                                    break;

                                case 600:
                                    MainCanvas.screenId = 10;
                                    canvas.menuState = canvas.progressMenu.returnState;
                                    break;

                                case 704:
                                case 753:
                                    canvas.menuState = 0;
                                    chatManager.closeChat();
                                    break;

                                case 800:
                                    // A stage 1 call reply keeps both numbers, sets input purpose
                                    // 29 and shows a confirmation list built from the reply text.
                                    // Other stages end with a notice.
                                    if (request.getByte(4).byteValue() == 1)
                                    {
                                        MainCanvas.targetNumber = request.getString(1);
                                        MainCanvas.callToNumber = request.getString(2);
                                        MainCanvas.inputPurpose = 29;
                                        canvas.confirmMenu = new ScrollableList(canvas, 22, "Подтвердите", 0);
                                        canvas.confirmMenu.addText(packets[index].getString(1));
                                        canvas.menuState = 22;
                                    }
                                    else
                                    {
                                        canvas.showNotice(packets[index].getString(1), 16, "Выполнено", 0, 10, 20);
                                    }
                                    break;

                                case 900:
                                    canvas.showNotice(packets[index].getString(1), 16, "Выполнено", 0, 10, 20);
                                    break;

                                case 903:
                                    canvas.showNotice(packets[index].getString(1), 44, "Выполнено", 0, 10, 20);
                                    break;

                                case 904:
                                    canvas.menuState = 0;
                                    MainCanvas.screenId = 15;
                                    break;

                                case 907:
                                    // Reply to sendImSettings. In connect state 0, each service
                                    // whose login name was sent (property 15, 18 or 21) is turned
                                    // on, and connect(3) follows. In state 3, the service chosen
                                    // by serviceId (85, 86 or 87) is turned off. In any other
                                    // state, the names that were sent turn their services on and
                                    // screen 10 is shown. Both of the last two cases end in state
                                    // 4 with the service menu.
                                    if (canvas.connectState == 0)
                                    {
                                        if (request.getString(15) != null)
                                        {
                                            MainCanvas.msnOn = true;
                                        }

                                        if (request.getString(18) != null)
                                        {
                                            MainCanvas.yahooOn = true;
                                        }

                                        if (request.getString(21) != null)
                                        {
                                            MainCanvas.aimOn = true;
                                        }

                                        canvas.connect(3);
                                    }
                                    else if (canvas.connectState == 3)
                                    {
                                        if (canvas.serviceId == 85)
                                        {
                                            MainCanvas.msnOn = false;
                                        }

                                        if (canvas.serviceId == 86)
                                        {
                                            MainCanvas.yahooOn = false;
                                        }

                                        if (canvas.serviceId == 87)
                                        {
                                            MainCanvas.aimOn = false;
                                        }

                                        canvas.connectState = 4;
                                        canvas.showServiceMenu();
                                    }
                                    else
                                    {
                                        if (request.getString(15) != null)
                                        {
                                            MainCanvas.msnOn = true;
                                        }

                                        if (request.getString(18) != null)
                                        {
                                            MainCanvas.yahooOn = true;
                                        }

                                        if (request.getString(21) != null)
                                        {
                                            MainCanvas.aimOn = true;
                                        }

                                        canvas.connectState = 4;
                                        MainCanvas.screenId = 10;
                                        canvas.showServiceMenu();
                                    }
                                    break;

                                case 908:
                                    // Password changed: the new password from request property 2
                                    // replaces the stored one, and reloading keeps credentials in
                                    // step with the store.
                                    canvas.showNotice("Ваш пароль изменен.", 34, "Выполнено", 26, 10, 20);
                                    saveCredentials(credentials[0], request.getString(2));
                                    loadCredentials();
                                    break;

                                case 909:
                                    // Transfer stage 1 shows a confirmation list. Later stages set
                                    // input purpose 26 and show a notice.
                                    if (request.getByte(3).byteValue() == 1)
                                    {
                                        canvas.confirmMenu = new ScrollableList(canvas, 22, "Подтвердите", 0);
                                        canvas.confirmMenu.addText(packets[index].getString(1));
                                        canvas.menuState = 22;
                                    }
                                    else
                                    {
                                        MainCanvas.inputPurpose = 26;
                                        canvas.showNotice(packets[index].getString(1), 26, "Выполнено", 0, 10, 20);
                                    }
                                    break;

                                default:
                                    break;
                            }

                            responded = true;
                            this.notify();
                        }
                        break;

                    case 3:
                        // Type 3 settles the request. On screens 42 and 13 it also saves the
                        // connection type, host and port in use, picks screen 15 or 43 from
                        // connectionTypeSet, and closes the link so later requests reconnect with
                        // those settings.
                        if (request != null && (packets[index].sequence == request.sequence || packets[index].sequence <= 0))
                        {
                            if (MainCanvas.screenId == 42 || MainCanvas.screenId == 13)
                            {
                                canvas.progressMenu.stop();
                                canvas.menuState = 0;
                                MainCanvas.saveSetting(10, Main.connectionType);
                                MainCanvas.saveText(1, GatewayThread.gatewayHost);
                                MainCanvas.saveText(2, GatewayThread.gatewayPort);
                                MainCanvas.screenId = MainCanvas.connectionTypeSet ? 15 : 43;
                                connection.close();
                                connection = null;
                            }

                            responded = true;
                            this.notify();
                        }
                        break;

                    case 5:
                    	// Type 5 updates the balance text at any time and never ends a wait.
                    	MainCanvas.balanceText = packets[index].getString(2);
                        break;

                    case 6:
                        // Help text reply: the topic is read back from request property 1 and
                        // picks the title and screen; for example, topic 16 opens screen 37. An
                        // unlisted topic still settles the request but leaves the screen
                        // unchanged.
                        if (request != null && (packets[index].sequence == request.sequence || packets[index].sequence <= 0))
                        {
                        	canvas.progressMenu.stop();

                            if (request.getInt(1).intValue() == 1)
                            {
                            	canvas.infoForm = new FormScreen(canvas, "Помощь по поиску комнаты", 35, packets[index].getString(1));
                                MainCanvas.screenId = 35;
                            }
                            else if (request.getInt(1).intValue() == 2)
                            {
                            	canvas.infoForm = new FormScreen(canvas, "Помощь по созданию комнаты", 12, packets[index].getString(1));
                                MainCanvas.screenId = 12;
                            }
                            else if (request.getInt(1).intValue() == 3)
                            {
                            	canvas.infoForm = new FormScreen(canvas, "Кредитная карта Помощь", 26, packets[index].getString(1));
                                MainCanvas.screenId = 26;
                            }
                            else if (request.getInt(1).intValue() == 4)
                            {
                            	canvas.infoForm = new FormScreen(canvas, "Помощь по звонкам", 18, packets[index].getString(1));
                                MainCanvas.screenId = 18;
                            }
                            else if (request.getInt(1).intValue() == 5)
                            {
                            	canvas.infoForm = new FormScreen(canvas, "Помощь по регистрации", 36, packets[index].getString(1));
                                MainCanvas.screenId = 36;
                            }
                            else if (request.getInt(1).intValue() == 6)
                            {
                            	canvas.infoForm = new FormScreen(canvas, "Помощь по карте предоплаты", 28, packets[index].getString(1));
                                MainCanvas.screenId = 28;
                            }
                            else if (request.getInt(1).intValue() == 16)
                            {
                            	canvas.infoForm = new FormScreen(canvas, "Помощь по отправке денег", 37, packets[index].getString(1));
                                MainCanvas.screenId = 37;
                            }
                            else if (request.getInt(1).intValue() == 17)
                            {
                            	canvas.infoForm = new FormScreen(canvas, "Помощь по переводу балланса", 39, packets[index].getString(1));
                                MainCanvas.screenId = 39;
                            }

                            canvas.menuState = 0;
                            responded = true;
                            this.notify();
                        }
                        break;

                    // default is listed before the remaining cases, but it still catches only
                    // types that have no case, because the order of cases in a switch does not
                    // change matching.
                    default:
                        break;

                    case 201:
                        // Login challenge: property 1 is the challenge and property 2 is the
                        // endpoint path, which is stored on GatewayThread. The hash is queued
                        // before responded is set, so run sends it as soon as any packets queued
                        // ahead of it have gone.
                        if (request != null && (packets[index].sequence == request.sequence || packets[index].sequence <= 0))
                        {
                            GatewayThread.endpointPath = packets[index].getString(2);
                            canvas.progressMenu.setText("Вхожу...");
                            sendPasswordHash(credentials[1], packets[index].getString(1));
                            responded = true;
                            this.notify();
                        }
                        break;

                    case 203:
                        // Login success: fills the MainCanvas fields from the reply, then queues
                        // the contact-list request (type 400) as the next step of the chain.
                        if (request != null && (packets[index].sequence == request.sequence || packets[index].sequence <= 0))
                        {
                            loggedIn = true;
                            MainCanvas.phoneNumber = packets[index].getString(1);
                            MainCanvas.activated = packets[index].getByte(2).byteValue() != 0;
                            // For each service byte (6, 7 and 8), any nonzero value turns the
                            // service on, and exactly 2 also marks it enabled. For example, byte 2
                            // gives on and enabled, byte 1 on only, and 0 neither. These
                            // properties must be present, because getByte's result is
                            // dereferenced.
                            MainCanvas.msnOn = packets[index].getByte(6).byteValue() != 0;
                            MainCanvas.msnEnabled = packets[index].getByte(6).byteValue() == 2;
                            MainCanvas.yahooOn = packets[index].getByte(8).byteValue() != 0;
                            MainCanvas.yahooEnabled = packets[index].getByte(8).byteValue() == 2;
                            MainCanvas.aimOn = packets[index].getByte(7).byteValue() != 0;
                            MainCanvas.aimEnabled = packets[index].getByte(7).byteValue() == 2;
                            MainCanvas.currency = packets[index].getString(11);
                            MainCanvas.paymentNote = packets[index].getString(12);
                            MainCanvas.amountLabel = (new StringBuffer("Сумма (")).append(MainCanvas.currency).append(")").toString();

                            // An optional text in property 3 is kept in MainCanvas.pendingNotice
                            // for later display.
                            if (packets[index].getString(3) != null)
                            {
                                MainCanvas.pendingNotice = packets[index].getString(3);
                            }

                            canvas.progressMenu.setText("Загрузка контактов...");
                            sendSimple((short)400);
                            responded = true;
                            this.notify();
                        }
                        break;

                    case 207:
                    {
                        // Service status push: property 1 names the service (2, 4 or 3), and
                        // property 2 equal to 1 enables it. Any other status disables the service,
                        // removes it from the contact list through disableService (1, 2 or 3
                        // respectively), and shows property 3 in an error list.
                        byte service = packets[index].getByte(1).byteValue();

                        if (packets[index].getByte(2).byteValue() == 1)
                        {
                            if (service == 2)
                            {
                                MainCanvas.msnEnabled = true;
                            }
                            else if (service == 4)
                            {
                                MainCanvas.yahooEnabled = true;
                            }
                            else if (service == 3)
                            {
                                MainCanvas.aimEnabled = true;
                            }
                        }
                        else
                        {
                            if (service == 2)
                            {
                                canvas.errorMenu = new ScrollableList(canvas, 21, "MSN", 0);
                                contacts.disableService(1);
                                MainCanvas.msnEnabled = false;
                            }
                            else if (service == 4)
                            {
                                canvas.errorMenu = new ScrollableList(canvas, 21, "Yahoo!", 0);
                                contacts.disableService(2);
                                MainCanvas.yahooEnabled = false;
                            }
                            else if (service == 3)
                            {
                                canvas.errorMenu = new ScrollableList(canvas, 21, "AIM", 0);
                                contacts.disableService(3);
                                MainCanvas.aimEnabled = false;
                            }

                            canvas.errorMenu.setText(packets[index].getString(3));
                            canvas.menuState = 21;
                        }
                        break;
                    }

                    case 301:
                        // Type 301 ends the session whether or not a request is outstanding.
                        // Keep-alives stop, the link closes, the saved connection type is
                        // reloaded, and the text in property 1 is shown. run also builds this
                        // packet itself when a socket request times out.
                        keepAlive = false;
                        canvas.progressMenu.stop();

                        if (connection != null)
                        {
                            connection.close();
                            connection = null;
                            Main.connectionType = MainCanvas.loadSetting(10);
                        }

                        loggedIn = false;
                        canvas.showNotice(packets[index].getString(1), MainCanvas.inputPurpose, "Ошибка", -1, MainCanvas.screenId, 21);
                        // Makes the canvas the current display, so the notice is visible even when
                        // another screen was showing.
                        canvas.display.setCurrent(canvas);
                        responded = true;
                        this.notify();
                        break;

                    case 401:
                        // Group entry: property 2 is the name and property 1 the id. When it
                        // matches a type 408 request, it is added as the new group and ends the
                        // wait. For other matching requests, such as the contact load, it is added
                        // only when findGroup does not already know the id. Unmatched entries are
                        // added directly.
                        if (request != null && (packets[index].sequence == request.sequence || packets[index].sequence <= 0))
                        {
                            Contact contact = new Contact(packets[index].getString(2), packets[index].getInt(1).intValue(), false, 0);

                            if (request != null && request.type == 408)
                            {
                                MainCanvas.screenId = 10;
                                canvas.menuState = 0;
                                canvas.progressMenu.stop();
                                contacts.addContact(contact, true, false);
                                responded = true;
                                this.notify();
                                // This break leaves the switch for this packet, skipping the
                                // duplicate check below.
                                break;
                            }

                            if (contacts.findGroup(contact.id) == -1)
                            {
                            	contacts.addContact(contact, false, false);
                            }
                        }
                        else
                        {
                        	contacts.addContact(new Contact(packets[index].getString(2), packets[index].getInt(1).intValue(), false, 0), true, false);
                        }
                        break;

                    case 402:
                    {
                        // Contact entry: each present property is copied into a Contact attribute,
                        // with the id as attribute 53 and the group as attribute 54. Each linked
                        // service name is paired with its status byte.
                        Contact contact = new Contact(null, 99, -1, 0);
                        contact.setAttribute(53, (new StringBuffer()).append(packets[index].getInt(1)).toString());

                        if (packets[index].getInt(2) != null)
                        {
                            contact.setAttribute(54, (new StringBuffer()).append(packets[index].getInt(2)).toString());
                        }

                        if (packets[index].getString(3) != null)
                        {
                            contact.setAttribute(4, packets[index].getString(3));
                        }

                        if (packets[index].getString(8) != null)
                        {
                            contact.setAttribute(1, packets[index].getString(8));
                        }

                        // Attribute 69 takes the type of the first service the contact has
                        boolean typeSet = false;

                        // The checks run in the order 12, 14, 18, 16. For example, an entry with
                        // properties 14 and 16 but not 12 gets the type constant for property 14.
                        if (packets[index].getString(12) != null)
                        {
                            contact.setAttribute(57, packets[index].getString(12));
                            contact.setAttribute(58, (new StringBuffer()).append(packets[index].getByte(13).byteValue()).toString());
                            contact.setAttribute(69, (new StringBuffer()).append(Contact.PROTOCOL_OWN).toString());
                            typeSet = true;
                        }

                        if (packets[index].getString(14) != null)
                        {
                            contact.setAttribute(59, packets[index].getString(14));
                            // A missing status byte is stored as 99; for example, property 14
                            // without property 15 stores 99 as attribute 60.
                            contact.setAttribute(60, (new StringBuffer()).append(packets[index].getByte(15) != null ? packets[index].getByte(15).byteValue() : 99).toString());

                            if (!typeSet)
                            {
                                contact.setAttribute(69, (new StringBuffer()).append(Contact.PROTOCOL_MSN).toString());
                                typeSet = true;
                            }
                        }

                        if (packets[index].getString(18) != null)
                        {
                            contact.setAttribute(75, packets[index].getString(18));
                            contact.setAttribute(76, (new StringBuffer()).append(packets[index].getByte(19) != null ? packets[index].getByte(19).byteValue() : 99).toString());

                            if (!typeSet)
                            {
                                contact.setAttribute(69, (new StringBuffer()).append(Contact.PROTOCOL_YAHOO).toString());
                                typeSet = true;
                            }
                        }

                        if (packets[index].getString(16) != null)
                        {
                            contact.setAttribute(77, packets[index].getString(16));
                            contact.setAttribute(78, (new StringBuffer()).append(packets[index].getByte(17) != null ? packets[index].getByte(17).byteValue() : 99).toString());

                            if (!typeSet)
                            {
                                contact.setAttribute(69, (new StringBuffer()).append(Contact.PROTOCOL_AIM).toString());
                            }
                        }

                        // When this entry answers an add (405), an edit (407) or an accept (413),
                        // it is added as a new contact and ends the wait. For 407 the selected
                        // contact is removed first; for 413 the oldest pending entry is dropped.
                        if (request != null && (packets[index].sequence == request.sequence || packets[index].sequence <= 0))
                        {
                            if (request.type == 405 || request.type == 407 || request.type == 413)
                            {
                                if (request.type == 407)
                                {
                                    contacts.removeContact(canvas.selectedContact);
                                }

                                if (request.type == 413)
                                {
                                    synchronized (canvas.pendingRequests)
                                    {
                                        canvas.pendingRequests.removeElementAt(0);
                                    }
                                }

                                contacts.addContact(contact, true, false);
                                MainCanvas.screenId = 10;
                                canvas.progressMenu.stop();
                                canvas.menuState = 0;
                                responded = true;
                                this.notify();
                                break;
                            }
                        }

                        int existing;

                        // Otherwise, any existing contact with the same id is removed before the
                        // add, so a resent entry replaces the old one instead of duplicating it.
                        if ((existing = contacts.findContact(packets[index].getInt(1).intValue())) != -1)
                        {
                            contacts.removeContact(ContactList.getItem(existing));
                        }

                        contacts.addContact(contact, false, false);
                        break;
                    }

                    case 403:
                        // End of the contact load: selects the first entry, opens the chat view
                        // and calls canvas.connect(0). It saves the connection type on first
                        // success, while setting 10 is still -1, and turns keep-alives on.
                        if (request != null && (packets[index].sequence == request.sequence || packets[index].sequence <= 0))
                        {
                            canvas.progressMenu.stop();
                            canvas.menuState = 0;
                            contacts.select(0);
                            chatManager.showChat(-1);
                            canvas.connect(0);

                            if (MainCanvas.loadSetting(10) == -1)
                            {
                                MainCanvas.saveSetting(10, Main.connectionType);
                            }

                            keepAlive = true;
                            responded = true;
                            this.notify();
                        }
                        break;

                    case 404:
                    	// Status push for one contact id; a missing byte is passed as -1. The
                    	// bytes are passed in the order 2, 3, 5, 4, so properties 4 and 5 fill
                    	// swapped argument positions.
                    	contacts.updateStatus(packets[index].getInt(1).intValue(), packets[index].getByte(2) != null ? packets[index].getByte(2).byteValue() : -1, packets[index].getByte(3) != null ? packets[index].getByte(3).byteValue() : -1, packets[index].getByte(5) != null ? packets[index].getByte(5).byteValue() : -1, packets[index].getByte(4) != null ? packets[index].getByte(4).byteValue() : -1);
                        break;

                    case 412:
                        // The new text is appended last, and the type 413 and 414 replies remove
                        // the first entry, which gives first-in first-out order.
                        synchronized (canvas.pendingRequests)
                        {
                            canvas.pendingRequests.addElement(packets[index].getString(1));
                        }
                        break;

                    case 416:
                    {
                        // Ignore list: property 2 holds names that each end in ';'. For example,
                        // ann;bob; gives ann and bob. An empty or missing list shows a notice
                        // instead of the menu.
                        canvas.progressMenu.stop();
                        canvas.currentMenu = new ScrollableList(canvas, 34, "Игнор-лист", 29);
                        int start = 0;

                        // Names arrive as a ';'-terminated list
                        while (packets[index].getString(2) != null && start < packets[index].getString(2).length())
                        {
                            int end = packets[index].getString(2).indexOf(";", start);
                            canvas.currentMenu.addItem(-1, packets[index].getString(2).substring(start, end), (byte)1, null, -1);
                            start = end + 1;
                        }

                        if (canvas.currentMenu.getCount() == 0)
                        {
                            canvas.showNotice("Игнор-лист пуст.", MainCanvas.inputPurpose, "Ошибка", 3, MainCanvas.screenId, 21);
                        }
                        else
                        {
                            canvas.menuState = 34;
                        }

                        responded = true;
                        this.notify();
                        break;
                    }

                    case 500:
                        // Incoming message, with property 3 as the destination. For destinations
                        // other than 2 and 3, it is shown against the contact id in property 5 (or
                        // -1), with the sender from property 2. For 2 and 3, the target in
                        // property 4 is passed instead, with no contact id.
                        if (packets[index].getByte(3).byteValue() != 3 && packets[index].getByte(3).byteValue() != 2)
                        {
                            chatManager.notifyMessage(1, packets[index].getInt(5) != null ? packets[index].getInt(5).intValue() : -1, packets[index].getString(8), packets[index].getByte(1).byteValue(), packets[index].getString(2), packets[index].getString(2), packets[index].getByte(3).byteValue(), null);
                        }
                        else
                        {
                            chatManager.notifyMessage(1, -1, packets[index].getString(8), packets[index].getByte(1).byteValue(), null, packets[index].getString(2), packets[index].getByte(3).byteValue(), packets[index].getString(4));
                        }
                        break;

                    case 701:
                        // Room entry. Without a search query, each entry is appended at once to
                        // currentMenu, which is created with style 7 when none is open. Its count
                        // label comes from properties 4 and 3, for example (12/40). With a query,
                        // the raw packets are buffered in canvas.rooms for the type 702 handler.
                        if (request != null && (packets[index].sequence == request.sequence || packets[index].sequence <= 0))
                        {
                            if (request.type != 700 || request.getString(3) == null)
                            {
                                if (canvas.currentMenu == null || canvas.currentMenu.style != 7)
                                {
                                    canvas.currentMenu = new ScrollableList(canvas, 7, "Комнаты", 0);
                                }

                                canvas.currentMenu.addItem(0, packets[index].getString(1), (byte)1, (new StringBuffer("(")).append(packets[index].getInt(4)).append("/").append(packets[index].getInt(3)).append(")").toString(), -1);
                            }
                            else
                            {
                            	canvas.rooms.addElement(packets[index]);
                            }
                        }
                        break;

                    case 702:
                        // End of a room reply. For a query, the buffered rooms become a new list,
                        // followed by a separator and three fixed actions. Otherwise, the open
                        // list gets a page title and paging items.
                        if (request != null && (packets[index].sequence == request.sequence || packets[index].sequence <= 0))
                        {
                        	canvas.progressMenu.stop();

                            if (request.type == 700 && request.getString(3) != null)
                            {
                            	canvas.currentMenu = new ScrollableList(canvas, 7, "Комнаты", 10);

                                for (int i = 0; i < canvas.rooms.size(); ++i)
                                {
                                    Packet room = (Packet)canvas.rooms.elementAt(i);
                                    canvas.currentMenu.addItem(0, room.getString(1), (byte)1, (new StringBuffer("(")).append(room.getInt(4)).append("/").append(room.getInt(3)).append(")").toString(), -1);
                                }

                                canvas.currentMenu.addItem(-1, null, (byte)1, null, -1);
                                canvas.currentMenu.addItem(-1, "Еще комнаты", (byte)1, null, 1);
                                canvas.currentMenu.addItem(-1, "Поиск", (byte)1, null, 2);
                                canvas.currentMenu.addItem(-1, "Создать комнату", (byte)1, null, 3);
                            }
                            else
                            {
                                // No rooms at all: shows a notice, repaints, settles the wait and
                                // returns. The return also skips any later packets in the batch.
                                if (canvas.currentMenu == null || canvas.currentMenu.getCount() == 0)
                                {
                                    canvas.showNotice("Таких комнат в чате не найдено.", MainCanvas.inputPurpose, "Ошибка", 7, MainCanvas.screenId, 21);
                                    canvas.repaint();
                                    responded = true;
                                    this.notify();
                                    return;
                                }

                                // Property 1 is the page count. For example, page 2 of 5 gives a
                                // title ending (2/5), a separator, a next item (action 4) and a
                                // previous item (action 5); page 1 of 1 adds neither.
                                canvas.currentMenu.title = (new StringBuffer("Комнаты (")).append(canvas.roomPage).append("/").append(packets[index].getByte(1).byteValue()).append(")").toString();

                                if (canvas.roomPage < packets[index].getByte(1).byteValue() || canvas.roomPage > 1)
                                {
                                	canvas.currentMenu.addItem(-1, null, (byte)1, null, -1);
                                }

                                if (canvas.roomPage < packets[index].getByte(1).byteValue())
                                {
                                	canvas.currentMenu.addItem(-1, "Следующие", (byte)1, null, 4);
                                }

                                if (canvas.roomPage > 1)
                                {
                                	canvas.currentMenu.addItem(-1, "Предыдущие", (byte)(canvas.roomPage == 1 ? 2 : 1), null, 5);
                                }
                            }

                            MainCanvas.screenId = 10;
                            canvas.menuState = 7;

                            // An optional info text in property 2 is shown as a notice over the
                            // list.
                            if (packets[index].getString(2) != null)
                            {
                                canvas.showNotice(packets[index].getString(2), 43, "Инфо", canvas.menuState, MainCanvas.screenId, 20);
                            }

                            responded = true;
                            this.notify();
                        }
                        break;

                    case 708:
                    case 755:
                    {
                        // Participant list: input purpose 39 to 42 picks which list to build.
                        // Property 2 holds names that each end in ';', and property 3 holds the
                        // admin names separated by ';'.
                        canvas.progressMenu.stop();
                        int start = 0;

                        if (MainCanvas.inputPurpose == 39)
                        {
                        	canvas.currentMenu = new ScrollableList(canvas, 30, "Выкинуть", 0);
                        	canvas.menuState = 30;
                        }
                        else if (MainCanvas.inputPurpose == 40)
                        {
                        	canvas.currentMenu = new ScrollableList(canvas, 33, "Список", 0);
                        	canvas.menuState = 33;
                        }
                        else if (MainCanvas.inputPurpose == 41)
                        {
                        	canvas.currentMenu = new ScrollableList(canvas, 31, "Приват", 0);
                        	canvas.menuState = 31;
                        }
                        else if (MainCanvas.inputPurpose == 42)
                        {
                        	canvas.currentMenu = new ScrollableList(canvas, 35, "Добавить в список", 0);
                        	canvas.menuState = 35;
                        }

                        while (packets[index].getString(2) != null && start < packets[index].getString(2).length())
                        {
                            int end = packets[index].getString(2).indexOf(";", start);

                            // The user's own name is left out only of the add-to-list menu (state
                            // 35).
                            if (!packets[index].getString(2).substring(start, end).equals(credentials[0]) || canvas.menuState != 35)
                            {
                                // Names also present in the ';'-separated admin list are marked
                                if ((new StringBuffer(";"))
                                        .append(packets[index].getString(3))
                                        .append(";")
                                        .toString()
                                        .indexOf((new StringBuffer(";"))
                                                .append(packets[index].getString(2).substring(start, end))
                                                .append(";")
                                                .toString()) != -1)
                                {
                                    // Wrapping both sides in ';' makes the match exact. For
                                    // example, admins ann;bob become ;ann;bob;, which contains
                                    // ;bob; but not ;bo;.
                                    canvas.currentMenu.addItem(-1, packets[index].getString(2).substring(start, end), (byte)1, "(Admin)", -1);
                                }
                                else
                                {
                                	canvas.currentMenu.addItem(-1, packets[index].getString(2).substring(start, end), (byte)1, null, -1);
                                }
                            }

                            start = end + 1;
                        }

                        // For menu 35, a list of one name or fewer shows a notice. For menu 31, a
                        // manual-entry item and a separator are inserted at the top.
                        if (canvas.menuState == 35 && canvas.currentMenu.getCount() <= 1)
                        {
                            canvas.showNotice("Комната пуста.", MainCanvas.inputPurpose, "Ошибка", 0, MainCanvas.screenId, 21);
                        }
                        else if (canvas.menuState == 31)
                        {
                        	canvas.currentMenu.insertItem(-1, 0, "Ввести имя пользователя", (byte)1);
                        	canvas.currentMenu.insertItem(-1, 1, null, (byte)1);
                        }

                        responded = true;
                        this.notify();
                        break;
                    }

                    case 750:
	                    // Chat note. When it answers an outstanding 751 invite, it settles the
	                    // wait and is added without a second text; otherwise property 2 is passed
	                    // along. Either way the menu state resets.
	                    if (request != null && request.type == 751 && (packets[index].sequence == request.sequence || packets[index].sequence <= 0))
	                    {
	                    	canvas.progressMenu.stop();
	                        chatManager.addNote(packets[index].getString(1), null);
	                        responded = true;
	                        this.notify();
	                    }
	                    else
	                    {
	                    	chatManager.addNote(packets[index].getString(1), packets[index].getString(2));
	                    }

	                    canvas.menuState = 0;
                        break;

                    case 902:
                        // Balance reply: the text is stored on MainCanvas and shown on screen 20.
                        if (request != null && (packets[index].sequence == request.sequence || packets[index].sequence <= 0))
                        {
                        	canvas.progressMenu.stop();
                        	MainCanvas.balanceText = packets[index].getString(1);
                        	canvas.currentForm = new FormScreen(canvas, "Мой балланс", 20, packets[index].getString(1));
                            MainCanvas.screenId = 20;
                            canvas.menuState = 0;
                            responded = true;
                            this.notify();
                        }
                        break;

                    case 906:
                        // Settings reply: the whole packet is kept in canvas.imSettings, where
                        // sendImSettings later reads it. For serviceId 85, 86 or 87, a settings
                        // form is prefilled only when that service's name and password properties
                        // (15/16, 18/19 or 21/22) are both present. Screen 22 is shown in every
                        // case.
                        if (request != null && (packets[index].sequence == request.sequence || packets[index].sequence <= 0))
                        {
                        	canvas.imSettings = packets[index];

                            if (canvas.serviceId == 85)
                            {
                                if (packets[index].getString(15) != null && packets[index].getString(16) != null)
                                {
                                	canvas.currentForm = new FormScreen(canvas, "MSN Настройки", 22, "MSN");
                                	canvas.currentForm.updateCredentials(packets[index].getString(15), packets[index].getString(16));
                                }
                            }
                            else if (canvas.serviceId == 86)
                            {
                                if (packets[index].getString(18) != null && packets[index].getString(19) != null)
                                {
                                	canvas.currentForm = new FormScreen(canvas, "Yahoo! Настройки", 22, "Yahoo!");
                                	canvas.currentForm.updateCredentials(packets[index].getString(18), packets[index].getString(19));
                                }
                            }
                            else if (canvas.serviceId == 87 && packets[index].getString(21) != null && packets[index].getString(22) != null)
                            {
                            	canvas.currentForm = new FormScreen(canvas, "AIM Настройки", 22, "AIM");
	                        	canvas.currentForm.updateCredentials(packets[index].getString(21), packets[index].getString(22));
                            }

                            MainCanvas.screenId = 22;
                            canvas.menuState = 0;
                            responded = true;
                            this.notify();
                        }
                }
            }
        }
        else if (request != null)
        {
        	// A null batch while a request is outstanding shows a generic error; responded is not
        	// set here.
        	canvas.progressMenu.stop();
        	canvas.showNotice("Ошибка соединения. Пожалуйста зайдите на http://wap.messenger.example, чтобы разрешить проблему Неожиданный ответ", MainCanvas.inputPurpose, "Ошибка", canvas.progressMenu.returnState, MainCanvas.screenId, 21);
        }

        // Repaints once after the whole batch, so the canvas reflects every change together.
        canvas.repaint();
    }

    /**
     * Shows the disconnect reason appended to a fixed message. Only a logged-in session closes the
     * link and reloads the connection type, so a failure before login keeps the current link.
     */
    public final void handleDisconnect(String reason)
    {
        canvas.showNotice((new StringBuffer("Неожиданное разъединение.Пожалуйста установите соединение зановою.")).append(reason).toString(), MainCanvas.inputPurpose, "Ошибка", -1, MainCanvas.screenId, 21);

        if (loggedIn)
        {
            if (connection != null)
            {
                connection.close();
                connection = null;
                Main.connectionType = MainCanvas.loadSetting(10);
            }
            
            loggedIn = false;
        }

        canvas.repaint();
    }

    /**
     * The request loop, which never returns. It waits for a queued packet or the keep-alive
     * interval, tags the packet with a sequence number, connects and sends. It then hands the
     * replies, or an error packet it builds itself, to handleResponses.
     */
    public final void run()
    {
        short sequence;
        sequence = 0;
        // Time of the last send, used to space keep-alives.
        long lastSent = 0L;

        while (true)
        {
            synchronized (queue)
            {
                if (queue.isEmpty())
                {
                    // With nothing queued, a keep-alive is sent once the idle interval has passed
                    if (!keepAlive || System.currentTimeMillis() - lastSent <= (Main.connectionType == Main.MODE_HTTP ? 5000L : 60000L))
                    {
                        try
                        {
                            // Waits at most one second, so the interval check above runs again
                            // even when nothing is queued; enqueue's notify ends the wait early.
                            queue.wait(1000L);
                        }
                        catch (Exception e)
                        {
                        }
                        continue;
                    }

                    // An idle tick in HTTP mode sends request null, a bare poll, every 5 seconds;
                    // socket mode sends a type 2 packet every 60 seconds. For example, in socket
                    // mode with the last send 61 seconds ago, a type 2 packet goes out.
                    if (Main.connectionType == Main.MODE_HTTP)
                    {
                        request = null;
                    }
                    else if (Main.connectionType == Main.MODE_SOCKET)
                    {
                        request = new Packet((short)2);
                        // For a non-negative counter, sequence numbers run from 1 to 32767:
                        // counter 0 gives 1, 41 gives 42, and 32767 wraps back to 1. Replies are
                        // compared against this number to find their request.
                        request.sequence = (short)(sequence % 32767 + 1);
                    }
                }
                else
                {
                    request = (Packet)queue.firstElement();
                    request.sequence = (short)(sequence % 32767 + 1);
                    // The packet is removed only after it becomes request, and inside the queue
                    // lock, so enqueue cannot interleave with the take.
                    queue.removeElementAt(0);
                }
            }

            // Cleared before sending, so a settle left over from the previous request cannot end
            // this request's wait.
            responded = false;

            try
            {
                // A failed connection is turned into an exception so that it takes the same path
                // as a send failure below, ending in a type 0 reply.
                if (!this.ensureConnected())
                {
                    throw new Exception("Ошибка соединения. Пожалуйста зайдите на http://wap.messenger.example, чтобы разрешить проблему");
                }

                // Holding this monitor while sending keeps handleResponses and cancelRequest out
                // until run either handles the replies or calls wait, which releases the lock.
                synchronized (this)
                {
                    Packet[] responses = connection.sendRequest(request);
                    lastSent = System.currentTimeMillis();

                    // In socket mode, a null result is followed by a timed wait on this monitor
                    // until handleResponses or cancelRequest sets responded. The wait is 90
                    // seconds for the contact-list request (type 400) and 60 seconds otherwise.
                    if (Main.connectionType == Main.MODE_SOCKET && responses == null)
                    {
                        try
                        {
                            if (request.type == 400)
                            {
                                this.wait(90000L);
                            }
                            else
                            {
                                this.wait(60000L);
                            }
                        }
                        catch (Exception e)
                        {
                        }

                        // If nothing settles the request within the timeout, a type 301 packet is
                        // fed back, carrying a fixed message followed by the request type. It ends
                        // the session as if the server had dropped it.
                        if (!responded)
                        {
                            Packet lost;
                            (lost = new Packet((short)301)).put(new Property(1, (new StringBuffer("Соединение с сервером утеряно. Установите содинение снова.")).append(request.type).toString()));

                            try
                            {
                                this.handleResponses(new Packet[]{lost});
                            }
                            catch (Exception e)
                            {
                                this.handleDisconnect(e.toString());
                            }
                        }
                    }
                    else
                    {
                        try
                        {
                            // Replies returned directly by sendRequest, which includes every HTTP
                            // reply, are handled on this thread.
                            this.handleResponses(responses);
                        }
                        catch (Exception e)
                        {
                            this.handleDisconnect(e.toString());
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Packet failure;
                (failure = new Packet((short)0)).put(new Property(2, e.getMessage()));

                try
                {
                    this.handleResponses(new Packet[]{failure});
                }
                catch (Exception e2)
                {
                    // If handling the error itself throws, the disconnect notice is shown instead.
                    this.handleDisconnect(e.toString());
                }
            }

            // Incremented once per pass, failed sends included, so every request gets a new
            // number.
            ++sequence;
        }
    }
}
