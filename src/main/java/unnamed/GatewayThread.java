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
    public static String version = "25";
    public static String endpointPath;
    private StreamConnection connection;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private ConnectionThread handler;

    public GatewayThread(ConnectionThread thread) {
        super();

        this.handler = thread;
        this.start();
    }

    public final synchronized boolean isConnected() {
        return Main.connectionType == Main.MODE_SOCKET && this.connection != null;
    }

    public final synchronized Packet[] sendRequest(Packet packet) {
        // Everything except HTTP mode and credit card payments goes over the socket connection
        if (Main.connectionType != Main.MODE_HTTP && (packet.version != 903 || packet.getByte((byte) 2).byteValue() != 3)) {
            if (Main.connectionType == Main.MODE_SOCKET) {
                try {
                    packet.write2(this.outputStream);
                    return null;
                } catch (Exception e) {
                    Packet p = new Packet((short) 0);
                    p.put(new Property(2, "Ошибка соединения."
                            + "Пожалуйста посетите http://wap.chatapp.example, чтобы разрешить проблему"));
                    return new Packet[]{p};
                }
            }
            return null;
        } else {
            HttpConnection connection0 = null;
            InputStream openInputStream = null;
            ByteArrayOutputStream outputStream = null;
            OutputStream outputStream2 = null;
            byte[] postData = null;

            try {
                connection0 = (HttpConnection) Connector.open(
                    packet == null || packet.version != 200 && packet.version != 100 && packet.version != 2 && packet.version != 904 ?
                        packet != null && packet.version == 903 && packet.getByte((byte) 2).byteValue() == 3 ?
                            "https://www.chatapp.example/servlet/CreditCardPaymentServlet/" :
                            new StringBuffer().append(baseUrl).append(endpointPath).toString() :
                        baseUrl, Connector.READ_WRITE);

                connection0.setRequestProperty("Соединение", "keep-alive");

                if (packet == null) {
                    connection0.setRequestMethod(HttpConnection.GET);
                    outputStream2 = connection0.openOutputStream();
                    outputStream2.flush();
                } else {
                    connection0.setRequestProperty("Content-Type", "image/gif");
                    connection0.setRequestMethod(HttpConnection.POST);
                    postData = packet.toBytes();
                    connection0.setRequestProperty("Content-Length", Integer.toString(postData.length));
                    outputStream2 = connection0.openOutputStream();
                    outputStream2.write(postData);
                }

                if (connection0.getResponseCode() != HttpConnection.HTTP_OK) {
                    throw new Exception(new StringBuffer().append("Код ответа:").append(connection0.getResponseCode())
                            .toString());
                }

                String lengthStr = connection0.getHeaderField("Content-Length");

                if (lengthStr != null && !lengthStr.equals("0")) {
                    int length;
                    openInputStream = connection0.openInputStream();
                    outputStream = new ByteArrayOutputStream();

                    do {
                        if ((length = openInputStream.read()) == -1) {
                            return Packet.parse(outputStream.toByteArray());
                        }

                        outputStream.write(length);
                    } while (true);
                }

                return null;
            } catch (ConnectionNotFoundException e5) {
                Packet p5 = new Packet((short) 0);
                p5.put(new Property(2, packet != null && packet.version == 903 ?
                        "Your mobile does not support credit card payment. Please go to the website for credit card payment." :
                        "Ошибка соединения." +
                                "Пожалуйста посетите http://wap.chatapp.example, чтобы разрешить проблему." +
                                "Попробуйте снова позже."));

                return new Packet[]{p5};
            } catch (Exception e2) {
                Packet p2 = new Packet((short) 0);
                p2.put(new Property(2, packet != null && packet.version == 903 ?
                        "Мы не можем создать защищенное соединение для пополнения балланса. " +
                                "Для пополнения балланса с кредитной карты зайдите на веб-сайт." :
                        new StringBuffer().append("Ошибка соединения." +
                                "Пожалуйста посетите http://wap.chatapp.example, чтобы разрешить проблему :")
                                .append(e2.toString()).toString()));

                return new Packet[]{p2};
            } finally {
                try {
                    if (connection0 != null) {
                        connection0.close();
                    }
                } catch (Exception e4) {
                }
                try {
                    if (openInputStream != null) {
                        openInputStream.close();
                    }
                } catch (Exception e3) {
                }
                try {
                    outputStream.close();
                } catch (Exception e9) {
                }
                try {
                    if (outputStream2 != null) {
                        outputStream2.close();
                    }
                } catch (Exception e8) {
                }
            }
        }
    }

    public final synchronized void open(String url) throws ConnectionNotFoundException, Exception {
        this.connection = (StreamConnection) Connector.open(url, (int) Connector.READ_WRITE, false);
        this.outputStream = this.connection.openOutputStream();
        this.inputStream = this.connection.openInputStream();
        this.notify();
    }

    public final synchronized void close2() {
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
        } catch (Exception e1) {
        }
        try {
            if (this.outputStream != null) {
                this.outputStream.close();
            }
        } catch (Exception e2) {
        }
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (Exception e3) {
        }
        this.inputStream = null;
        this.outputStream = null;
        this.connection = null;
    }

    public final void run() {
        if (Main.connectionType == Main.MODE_SOCKET) {
            while (true) {
                if (this.inputStream != null) {
                    Packet p = new Packet();
                    try {
                        p.read(this.inputStream);
                    } catch (Exception e1) {
                        p = new Packet((short) 301);
                        p.put(new Property(1, "Соединение с сервером утеряно. Установите содинение снова."));
                    }
                    try {
                        this.handler.handleResponses(new Packet[]{p});
                    } catch (Exception e2) {
                        this.handler.handleDisconnect(e2.toString());
                    }
                } else {
                    synchronized (this) {
                        try {
                            this.wait((long) 1000);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }
}
