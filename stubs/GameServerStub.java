// Stand-in for the servers the game client calls, which can't be had here: the game server
// (gameserver.example), the operator's billing pages a purchase is sent to (operator.example;
// as a billing stand-in it always answers unpaid) and the report receiver. It keeps its users,
// games and scores in memory. The app reaches it as its HTTP proxy; it routes by path. As the
// app's HTTPS proxy it takes CONNECT, ends TLS with a key of its own (KEYSTORE, made by keytool
// when missing; the app trusts it as its trust store) and passes the request to the HTTP side.
// Run: java -cp <kxml2 jar> stubs/GameServerStub.java HTTP-PORT HTTPS-PORT   (0 picks a free port)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.kxml2.io.KXmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.kxml2.wap.wml.Wml;
import org.xmlpull.v1.XmlPullParser;

public class GameServerStub {
    static final String KEYSTORE = "target/stub.p12", PASSWORD = "stubpass";
    static final String GAME = "https://gameserver.example/gs/", BILL = "http://operator.example/bill/";
    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, byte[]> games = new HashMap<>(), scores = new HashMap<>();
    static final Map<String, Integer> best = new HashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/gs/gameserver.do", e -> reply(e, null, game(body(e))));
        server.createContext("/gs/purchase.do", e -> reply(e, null, message("Purchase not paid")));
        server.createContext("/bill/done", e -> reply(e, null, message("Purchase not paid")));
        server.createContext("/bill/start", e -> reply(e, "text/vnd.wap.wml", page(GAME + "purchase.do", BILL + "confirm").getBytes("UTF-8")));
        server.createContext("/bill/confirm", e -> reply(e, "application/vnd.wap.wmlc",
                wbxml(page(BILL + "start", BILL + "done?MISC_U=" + GAME + "purchase.do"))));
        server.createContext("/gs/report.do", e -> {
            DataInputStream in = body(e);
            System.out.println("report game " + in.readInt() + " failed " + in.readInt() + ": "
                    + new String(in.readAllBytes(), "ISO-8859-1").replace('\n', '|'));
            reply(e, null, new byte[0]);
        });
        server.start();
        if (!new File(KEYSTORE).exists())
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", KEYSTORE,
                    "-storepass", PASSWORD, "-keyalg", "EC", "-dname", "CN=gameserver.example", "-ext",
                    "SAN=dns:gameserver.example", "-validity", "3650").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(new File(KEYSTORE), PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        ServerSocket https = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                for (;;) {
                    Socket client = https.accept();
                    new Thread(() -> tunnel(client, tls, server.getAddress().getPort())).start();
                }
            } catch (IOException e) {
            }
        }).start();
        System.out.println("GameServerStub on ports " + server.getAddress().getPort() + " " + https.getLocalPort());
    }

    // Reads the CONNECT request, answers it, then carries the request inside TLS to the HTTP side
    static void tunnel(Socket client, SSLContext tls, int port) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            for (int c; head.indexOf("\n\n") < 0 && (c = in.read()) >= 0;)
                if (c != '\r')
                    head.append((char) c);
            System.out.println(head.substring(0, head.indexOf("\n")));
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            Socket secure = tls.getSocketFactory().createSocket(client, null, true);
            Socket plain = new Socket(InetAddress.getLoopbackAddress(), port);
            new Thread(() -> pipe(secure, plain)).start();
            pipe(plain, secure);
        } catch (IOException e) {
        }
    }

    static void pipe(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
        }
    }

    static DataInputStream body(HttpExchange e) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(e.getRequestBody().readAllBytes()));
    }

    static void reply(HttpExchange e, String type, byte[] body) throws IOException {
        System.out.println(e.getRequestMethod() + " " + e.getRequestURI() + " -> " + (body.length > 0 ? (char) body[0] : ""));
        e.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        e.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        e.getResponseBody().write(body);
        e.close();
    }

    // A request as the client's buildRequest writes it
    static byte[] game(DataInputStream in) throws IOException {
        in.skipBytes(16); // game number, version, command, seat
        int kind = in.readInt();
        in.readInt(); // room
        String user = in.readUTF(), password = in.readUTF();
        byte[] data = in.readAllBytes();
        System.out.println("user " + user + " kind " + kind);
        if (user.isEmpty() || password.isEmpty())
            return message("Enter ID and password");
        if (!password.equals(passwords.computeIfAbsent(user, u -> password)))
            return redirect('8', 2, "Wrong password for " + user, "");
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write('1');
        switch (kind) {
        case 2:
            games.put(user, data);
            break;
        case 3: // the option byte: 0 comes back through MISC_U, 1 reads the last page
            return redirect(data[0] == 0 ? 's' : '8', 0, "Buy the option", BILL + "start");
        case 4:
            Integer points = best.get(user);
            if (points == null)
                return redirect('8', 1, "Submit a score first", "");
            reply.write(String.valueOf(1 + best.values().stream().filter(p -> p > points).count()).getBytes());
            break;
        case 5:
            for (byte[] block : new byte[][] {games.get(user), scores.get(user)}) {
                block = block == null ? new byte[0] : block;
                reply.write(block.length / 100);
                reply.write(block.length % 100);
                reply.write(block);
            }
            break;
        case 6:
            DataInputStream score = new DataInputStream(new ByteArrayInputStream(data));
            int mode = score.readByte(), difficulty = score.readByte(), total = score.readByte() * 100 + score.readByte();
            int choice = score.readByte();
            String name = score.readUTF();
            System.out.println("score " + name + " " + total + " mode " + mode + " difficulty " + difficulty + " choice " + choice);
            best.merge(user, total, Math::max);
            scores.put(user, data);
        }
        return reply.toByteArray();
    }

    static byte[] message(String text) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        out.writeByte('0');
        out.writeUTF(text);
        return reply.toByteArray();
    }

    // '8' or 's': nextAction, message, address, links to follow (1, 1), connectionMode, reportMode (2: always)
    static byte[] redirect(char code, int nextAction, String text, String url) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        out.write(new byte[] {(byte) code, 0, (byte) nextAction});
        out.writeUTF(text);
        out.writeUTF(url);
        out.write(new byte[] {2, 1, 1, 0, 2, 0});
        return reply.toByteArray();
    }

    static String page(String back, String onward) {
        return "<wml><card id=\"pay\" title=\"Purchase\"><p>Buy the option? <a href=\"" + back + "\">Back</a> <a href=\""
                + onward + "\">Buy</a></p></card></wml>";
    }

    static byte[] wbxml(String wml) throws IOException {
        try {
            KXmlParser parser = new KXmlParser();
            parser.setInput(new StringReader(wml));
            WbxmlSerializer out = Wml.createSerializer();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out.setOutput(bytes, null);
            out.startDocument(null, null);
            for (int event; (event = parser.next()) != XmlPullParser.END_DOCUMENT;)
                if (event == XmlPullParser.START_TAG) {
                    out.startTag(null, parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++)
                        out.attribute(null, parser.getAttributeName(i), parser.getAttributeValue(i));
                } else if (event == XmlPullParser.END_TAG)
                    out.endTag(null, parser.getName());
                else if (event == XmlPullParser.TEXT)
                    out.text(parser.getText());
            out.endDocument();
            return bytes.toByteArray();
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new IOException(e);
        }
    }
}
