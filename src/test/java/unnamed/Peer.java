package unnamed;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * Test helper: a second account on the stand-in gateway that speaks the wire protocol with the
 * project's own Packet and Property, as another phone would. It registers, activates and logs in
 * itself, keeps every packet it receives, and can answer the MIDlet.
 */
public final class Peer {
    public final String name;
    private final Socket socket;
    private final OutputStream out;
    private final Vector received = new Vector();

    public Peer(String name, String password, String mobile) throws Exception {
        this.name = name;
        socket = new Socket("127.0.0.1", Phone.gateway.socketPort());
        out = socket.getOutputStream();
        final InputStream in = new BufferedInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    Packet p = new Packet();
                    p.read(in);
                    synchronized (received) {
                        received.addElement(p);
                        received.notifyAll();
                    }
                }
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        Packet register = new Packet((short) 100);
        register.put(new Property(1, (byte) 1));
        register.put(new Property(2, name));
        register.put(new Property(3, password));
        register.put(new Property(4, mobile));
        send(register);
        expect(1);
        Packet login = new Packet((short) 200);
        login.put(new Property(5, name));
        send(login);
        Packet hash = new Packet((short) 202);
        hash.put(new Property(1, (expect(201).getString(1) + password.toLowerCase()).hashCode()));
        send(hash);
        expect(203);
        String sms = Phone.sms(mobile);
        Packet code = new Packet((short) 204);
        code.put(new Property(1, sms.substring(sms.lastIndexOf(' ') + 1)));
        send(code);
        expect(1);
        Packet list = new Packet((short) 400);
        send(list);
        expect(403);
    }

    /** Asks user to let this account add them: packet 405 naming them. */
    public void ask(String user) throws Exception {
        Packet add = new Packet((short) 405);
        add.put(new Property(12, user));
        send(add);
    }

    public void send(Packet p) throws Exception {
        synchronized (out) {
            p.write(out);
        }
    }

    /** Waits up to ten seconds for a packet of that type not yet taken, and takes it. */
    public Packet expect(int type) throws InterruptedException {
        synchronized (received) {
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
                for (int i = 0; i < received.size(); i++) {
                    Packet p = (Packet) received.elementAt(i);
                    if (p.type == type) {
                        received.removeElementAt(i);
                        return p;
                    }
                }
                received.wait(100);
            }
        }
        throw new AssertionError(name + " got no packet " + type);
    }

    public void close() throws Exception {
        socket.close();
    }
}
