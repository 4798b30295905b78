// Stands in for the messenger gateway server that the client connects to: its socket transport, its
// HTTP transport (reached as the client JVM's HTTP proxy, since the client's HTTP address is fixed),
// and the HTTPS credit-card address (reached by CONNECT through the same proxy port, answered with a
// self-signed certificate that keytool makes once). Test support, not MIDlet code.
//
// Run: gateway.Gateway <socket port> <HTTP port>. In tests: new Gateway().start(0, 0), then
// socketPort(), httpPort(), outbox(), keystore(), stop().
package gateway;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import unnamed.Packet;

public final class Gateway {
    /** The host of the client's fixed credit-card address; the certificate is made out to it. */
    public static final String HTTPS_HOST = "www.chatapp.example";
    public static final String KEYSTORE_PASSWORD = "changeit";
    static final long HTTP_IDLE = 60000;  // an HTTP session that has not polled for this long is logged out

    private final Outside outside = new Outside();
    private final Messenger messenger;
    private final File keystore;
    private final Map<Messenger.Session, Socket> conns = new LinkedHashMap<Messenger.Session, Socket>();
    private final Set<Socket> open = new HashSet<Socket>();
    private final InetAddress lo = InetAddress.getLoopbackAddress();
    private ServerSocket gate, proxy;
    private SSLContext ssl;

    /** Help from stubs/help.txt; the HTTPS key store at -Dgateway.keystore or target/gateway-https.p12. */
    public Gateway() {
        this(new File("stubs/help.txt"), new File(System.getProperty("gateway.keystore", "target/gateway-https.p12")));
    }

    public Gateway(File helpFile, File keystore) {
        this.messenger = new Messenger(outside, helpFile.getPath());
        this.keystore = keystore;
    }

    public static void main(String[] args) throws Exception {
        Gateway g = new Gateway().start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("gateway: socket port " + g.socketPort() + ", HTTP proxy port " + g.httpPort()
                + (g.keystore() == null ? ", no HTTPS" : ", HTTPS trust store " + g.keystore() + " (" + KEYSTORE_PASSWORD + ")"));
        Thread.currentThread().join();
    }

    /** Listens on the loopback address; port 0 takes any free port. */
    public Gateway start(int socketPort, int httpPort) throws IOException {
        gate = new ServerSocket(socketPort, 50, lo);
        ssl = tls();
        proxy = new ServerSocket(httpPort, 50, lo);
        accept(gate, true);
        accept(proxy, false);
        return this;
    }

    public int socketPort() { return gate.getLocalPort(); }

    /** The port to give the client JVM as http.proxyPort and https.proxyPort (host: loopback). */
    public int httpPort() { return proxy.getLocalPort(); }

    /** The PKCS12 store with the HTTPS certificate, usable as the client's trust store; null if none. */
    public File keystore() { return ssl == null ? null : keystore.getAbsoluteFile(); }

    /** Every line that reached a phone or an outside network, oldest first: "SMS ...", "CALL ...", "IM ...". */
    public List<String> outbox() { return outside.outbox(); }

    /** A notice that every login from now on gets in its 203 (key 3), as news from the service; null for none. */
    public void notice(String text) {
        synchronized (messenger) { messenger.notice = text; }
    }

    /** Drops a logged-in user as the service does: 301 with the reason, then logged out. */
    public void drop(String user, String why) {
        synchronized (messenger) {
            Messenger.Account a = messenger.accounts.get(user);
            if (a != null && a.session != null) messenger.drop(a.session, why);
        }
    }

    /** Sends 301 to every socket client, then closes everything. */
    public void stop() {
        close(gate);
        close(proxy);
        synchronized (messenger) {
            for (Messenger.Session s : new ArrayList<Messenger.Session>(conns.keySet())) messenger.drop(s, "Сервер остановлен.");
            for (Socket c : open) close(c);
        }
    }

    private static void close(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException e) { /* closing anyway */ }
    }

    private static void spawn(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void accept(final ServerSocket ss, final boolean gateway) {
        spawn(() -> {
            try {
                while (true) {
                    final Socket c = ss.accept();
                    synchronized (messenger) { open.add(c); }
                    spawn(() -> { if (gateway) client(c); else web(c); });
                }
            } catch (IOException e) { /* stopped */ }
        });
    }

    /** One socket client: packets in, one at a time; replies and pushes go out through its session. */
    private void client(Socket c) {
        Messenger.Session s = null;
        try {
            s = new Messenger.Session(c.getOutputStream());
            synchronized (messenger) { conns.put(s, c); }
            InputStream in = new BufferedInputStream(c.getInputStream());
            while (true) {
                Packet p = new Packet();
                p.read(in);
                messenger.request(s, p);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            synchronized (messenger) {
                if (s != null) { messenger.gone(s); conns.remove(s); }
                open.remove(c);
            }
            close(c);
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
        return c < 0 && b.size() == 0 ? null : b.toString("ISO-8859-1");
    }

    /**
     * The proxy port. Each request's path is what matters, whether the request line holds an absolute
     * URI (proxy style) or a path. A POST carries packets; a GET polls. CONNECT turns the same socket
     * into a TLS server socket for the HTTPS address, whose requests are then served the same way.
     * Header lines are skipped except Content-Length (the client sends one with a non-ASCII name).
     */
    private void web(Socket c) {
        Socket s = c;
        try {
            for (String req; (req = line(s.getInputStream())) != null;) {
                int len = 0;
                for (String h; (h = line(s.getInputStream())) != null && h.length() > 0;)
                    if (h.toLowerCase().startsWith("content-length:")) len = Integer.parseInt(h.substring(15).trim());
                String[] w = req.split(" ");
                OutputStream out = s.getOutputStream();
                if (w[0].equals("CONNECT")) {
                    out.write(("HTTP/1.1 " + (ssl == null ? "502 No HTTPS" : "200 Connection established") + "\r\n\r\n").getBytes("ISO-8859-1"));
                    if (ssl == null) return;
                    SSLSocket t = (SSLSocket) ssl.getSocketFactory().createSocket(s, null, s.getPort(), true);
                    t.setUseClientMode(false);
                    s = t;
                    continue;
                }
                byte[] body = new byte[len];
                new DataInputStream(s.getInputStream()).readFully(body);
                byte[] res = exchange(URI.create(w[1]).getPath(), body);
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + res.length + "\r\n\r\n").getBytes("ISO-8859-1"));
                out.write(res);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            close(s);
            close(c);
            synchronized (messenger) { open.remove(c); }
        }
    }

    /**
     * One HTTP request: a 200 starts a new session at a new path, which the 201 names; later POSTs and
     * the GET polls use that path. An unknown path is a session of its own, not logged in. The reply is
     * the packets back to back; a poll gets what was queued for its session.
     */
    private byte[] exchange(String path, byte[] body) throws IOException {
        path = path == null ? "" : path.replaceFirst("^/", "");
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        synchronized (messenger) {
            long now = System.currentTimeMillis();
            for (Iterator<Messenger.Session> i = messenger.http.values().iterator(); i.hasNext();) {
                Messenger.Session s = i.next();
                if (now - s.seen > HTTP_IDLE) { i.remove(); messenger.gone(s); }
            }
            Messenger.Session s = messenger.http.get(path);
            if (s == null) s = new Messenger.Session(null);
            s.seen = now;
            Packet[] ps = Packet.parse(body);
            if (ps == null) {
                for (Packet p : s.queue) res.write(p.toBytes());
                s.queue.clear();
                if (s.dropped) messenger.http.remove(path);
                return res.toByteArray();
            }
            for (Packet p : ps) {
                if (p.type == 200 && s.path == null) {
                    s = new Messenger.Session(null);
                    s.path = "s" + Long.toString(messenger.rnd.nextLong() & Long.MAX_VALUE, 36);
                    messenger.http.put(s.path, s);
                }
                for (Packet r : messenger.request(s, p)) res.write(r.toBytes());
            }
        }
        return res.toByteArray();
    }

    private SSLContext tls() {
        try {
            char[] pw = KEYSTORE_PASSWORD.toCharArray();
            if (!keystore.exists()) {
                keystore.getAbsoluteFile().getParentFile().mkdirs();
                String tool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
                int rc = new ProcessBuilder(tool, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048",
                        "-validity", "3650", "-dname", "CN=" + HTTPS_HOST, "-ext", "SAN=dns:" + HTTPS_HOST,
                        "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", KEYSTORE_PASSWORD,
                        "-keypass", KEYSTORE_PASSWORD).inheritIO().start().waitFor();
                if (rc != 0) throw new IOException("keytool exit " + rc);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            System.err.println("gateway: no HTTPS: " + e);
            return null;
        }
    }
}
