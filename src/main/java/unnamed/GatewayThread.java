/*
 * Moves Packet traffic between this client and a gateway server, either over one long-lived socket
 * or with one HTTP request per packet. The constructor starts a background thread. In socket mode,
 * that thread polls until open() has set the streams, then reads packets one at a time and passes
 * each to the ConnectionThread handler. sendRequest writes socket traffic and returns null, so
 * replies come back through run. In HTTP mode, and for type 903 packets whose byte property 2 is
 * 3, it makes a blocking request and returns the parsed reply. Failures become type 0 packets
 * carrying a message in property 2 instead of exceptions.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class GatewayThread extends Thread {
    private static String baseUrl = "http://gateway.chatapp.example/";
    public static String gatewayHost = "gateway.chatapp.example";
    public static String gatewayPort = "25";
    /**
     * Appended to baseUrl for most HTTP packet types; nothing in this class assigns it.
     */
    public static String endpointPath;
    private StreamConnection connection;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private ConnectionThread handler;

    /**
     * The thread starts here, so run checks Main.connectionType only once, at construction;
     * outside socket mode the thread ends at once.
     */
    public GatewayThread(ConnectionThread handler) {
        super();

        this.handler = handler;
        this.start();
    }

    public final synchronized boolean isConnected() {
        return Main.connectionType == Main.MODE_SOCKET && this.connection != null;
    }

    public final synchronized Packet[] sendRequest(Packet packet) {
        // Everything except HTTP mode and credit card payments goes over the socket connection
        if (Main.connectionType != Main.MODE_HTTP && (packet.type != 903 || packet.getByte(2).byteValue() != 3)) {
            if (Main.connectionType == Main.MODE_SOCKET) {
                try {
                    packet.write(this.outputStream);
                    return null;
                } catch (Exception e) {
                    // A failed socket write is reported to the caller as a type 0 packet with the
                    // message in property 2, the same shape the HTTP error paths use.
                    Packet p = new Packet((short) 0);
                    p.put(new Property(2, "Ошибка соединения."
                            + "Пожалуйста посетите http://wap.chatapp.example, чтобы разрешить проблему"));
                    return new Packet[]{p};
                }
            }
            // Reached when the mode is neither HTTP nor socket, so nothing is sent.
            return null;
        } else {
            HttpConnection httpConnection = null;
            InputStream responseStream = null;
            ByteArrayOutputStream response = null;
            OutputStream requestStream = null;
            byte[] postData = null;

            try {
                // URL choice: a null packet or types 200, 100, 2 and 904 go to baseUrl itself.
                // Type 903 with byte 3 goes to the HTTPS payment servlet. Anything else goes to
                // baseUrl plus endpointPath; for example, type 100 posts to the root and type 903
                // with byte 1 posts to the endpoint path.
                httpConnection = (HttpConnection) Connector.open(
                    packet == null || packet.type != 200 && packet.type != 100 && packet.type != 2 && packet.type != 904 ?
                        packet != null && packet.type == 903 && packet.getByte(2).byteValue() == 3 ?
                            "https://www.chatapp.example/servlet/CreditCardPaymentServlet/" :
                            new StringBuffer().append(baseUrl).append(endpointPath).toString() :
                        baseUrl, Connector.READ_WRITE);

                httpConnection.setRequestProperty("Connection", "keep-alive");

                // With no packet, an empty GET is sent, which only fetches whatever the server has
                // queued.
                if (packet == null) {
                    httpConnection.setRequestMethod(HttpConnection.GET);
                    requestStream = httpConnection.openOutputStream();
                    requestStream.flush();
                } else {
                    httpConnection.setRequestProperty("Content-Type", "image/gif");
                    httpConnection.setRequestMethod(HttpConnection.POST);
                    postData = packet.toBytes();
                    httpConnection.setRequestProperty("Content-Length", Integer.toString(postData.length));
                    requestStream = httpConnection.openOutputStream();
                    requestStream.write(postData);
                }

                // Any status other than 200 is thrown so the generic handler below turns it into
                // an error packet that includes the code.
                if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK) {
                    throw new Exception(new StringBuffer().append("Код ответа:").append(httpConnection.getResponseCode())
                            .toString());
                }

                String lengthStr = httpConnection.getHeaderField("Content-Length");

                // A missing header or a literal "0" means no body is read and null is returned;
                // any other value, even a wrong one, leads to reading the stream.
                if (lengthStr != null && !lengthStr.equals("0")) {
                    int b;
                    responseStream = httpConnection.openInputStream();
                    response = new ByteArrayOutputStream();

                    // Reads byte by byte until end of stream, ignoring the declared length, then
                    // parses the whole buffer into one or more packets.
                    do {
                        if ((b = responseStream.read()) == -1) {
                            return Packet.parse(response.toByteArray());
                        }

                        response.write(b);
                    } while (true);
                }

                return null;
            } catch (ConnectionNotFoundException e) {
                Packet error = new Packet((short) 0);
                error.put(new Property(2, packet != null && packet.type == 903 ?
                        "Your mobile does not support credit card payment. Please go to the website for credit card payment." :
                        "Ошибка соединения." +
                                "Пожалуйста посетите http://wap.chatapp.example, чтобы разрешить проблему." +
                                "Попробуйте снова позже."));

                return new Packet[]{error};
            } catch (Exception e) {
                Packet error = new Packet((short) 0);
                error.put(new Property(2, packet != null && packet.type == 903 ?
                        "Мы не можем создать защищенное соединение для пополнения балланса. " +
                                "Для пополнения балланса с кредитной карты зайдите на веб-сайт." :
                        new StringBuffer().append("Ошибка соединения." +
                                "Пожалуйста посетите http://wap.chatapp.example, чтобы разрешить проблему :")
                                .append(e.toString()).toString()));

                return new Packet[]{error};
            } finally {
                // Each close has its own try so one failing close does not stop the others from
                // running.
                try {
                    if (httpConnection != null) {
                        httpConnection.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (responseStream != null) {
                        responseStream.close();
                    }
                } catch (Exception e) {
                }
                try {
                    response.close();
                } catch (Exception e) {
                }
                try {
                    if (requestStream != null) {
                        requestStream.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The notify wakes run from its one-second wait, so reading starts as soon as the streams
     * exist.
     */
    public final synchronized void open(String url) throws ConnectionNotFoundException, Exception {
        this.connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, false);
        this.outputStream = this.connection.openOutputStream();
        this.inputStream = this.connection.openInputStream();
        this.notify();
    }

    /**
     * Clearing the fields makes isConnected false and sends run back to waiting until open is
     * called again.
     */
    public final synchronized void close() {
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
        } catch (Exception e) {
        }
        try {
            if (this.outputStream != null) {
                this.outputStream.close();
            }
        } catch (Exception e) {
        }
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (Exception e) {
        }
        this.inputStream = null;
        this.outputStream = null;
        this.connection = null;
    }

    /**
     * Loops for the life of the thread. A read failure becomes a type 301 packet with its message
     * in property 1, and an exception from the handler is reported through handleDisconnect
     * instead of ending the loop.
     */
    public final void run() {
        if (Main.connectionType == Main.MODE_SOCKET) {
            while (true) {
                if (this.inputStream != null) {
                    Packet p = new Packet();
                    try {
                        p.read(this.inputStream);
                    } catch (Exception e) {
                        p = new Packet((short) 301);
                        p.put(new Property(1, "Соединение с сервером утеряно. Установите содинение снова."));
                    }
                    try {
                        this.handler.handleResponses(new Packet[]{p});
                    } catch (Exception e) {
                        this.handler.handleDisconnect(e.toString());
                    }
                } else {
                    // wait needs the monitor; the one-second timeout also rechecks inputStream if
                    // no notify arrives.
                    synchronized (this) {
                        try {
                            this.wait(1000);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }
}
