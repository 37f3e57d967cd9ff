import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kxml2.wap.wml.Wml;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

// Starts the stand-in (stubs/) and the real GameMIDlet in MicroEmulator, then runs the jobs against them
public class GameClientTest {
    static Process stub;
    static int stubPort;
    static final StringBuffer stubOutput = new StringBuffer();
    static Displayable first;
    static Field serverUrl;
    static String gameServer;
    // the tests' own server: replies by path, in turn, the last one repeated; null: answer '1' late
    static HttpServer own;
    static final Map<String, List<byte[]>> ownReplies = new HashMap<>();
    static final Map<String, Integer> ownHits = new ConcurrentHashMap<>();

    @BeforeClass
    public static void start() throws Exception {
        String kxml = Wml.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", kxml, "stubs/GameServerStub.java", "0", "0")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        String line = out.readLine();
        String[] ports = line.split(" ");
        stubPort = Integer.parseInt(ports[3]);
        new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null;)
                    stubOutput.append(l).append('\n');
            } catch (Exception e) {
            }
        }).start();
        own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        own.createContext("/", e -> {
            String path = e.getRequestURI().getPath();
            ownHits.merge(path, 1, Integer::sum);
            List<byte[]> replies = ownReplies.getOrDefault(path, Arrays.asList(new byte[][] {{}}));
            byte[] reply = replies.size() > 1 ? replies.remove(0) : replies.get(0);
            if (reply == null) {
                sleep(1500);
                reply = "1".getBytes();
            }
            e.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            e.getResponseBody().write(reply);
            e.close();
        });
        own.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", ports[4]);
        System.setProperty("javax.net.ssl.trustStore", "target/stub.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
        proxy(stubPort);
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        await(() -> DisplayHolder.display.getCurrent() != null);
        first = DisplayHolder.display.getCurrent();
        serverUrl = GameClient.class.getDeclaredField("serverUrl");
        serverUrl.setAccessible(true);
        gameServer = (String) serverUrl.get(null);
    }

    @AfterClass
    public static void stop() {
        stub.destroy();
        own.stop(0);
    }

    @After
    public void resetServer() throws Exception {
        proxy(stubPort);
        serverUrl.set(null, gameServer);
    }

    static void proxy(int port) {
        System.setProperty("http.proxyPort", "" + port);
    }

    // the tests' own server speaks plain HTTP: the game server's address is pointed at it
    static void toOwnServer() throws Exception {
        proxy(own.getAddress().getPort());
        serverUrl.set(null, "http://gameserver.example/gs/gameserver.do");
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    static void press(Command command, Displayable form) {
        GameMIDlet.handler.commandAction(command, form);
    }

    static void awaitEnd() {
        await(() -> GameClient.status != 999 && !GameScreen.instance.waiting);
    }

    static void request(int kind) {
        GameClient.requestKind = kind;
        GameClient.startRequest((byte) 1);
        awaitEnd();
    }

    static void signIn(String id, String password) {
        GameClient.requestKind = 0;
        Form form = GameClient.showForm("", true, false);
        GameClient.userIdField.setString(id);
        GameClient.passwordField.setString(password);
        press(GameMIDlet.handler.okCommand, form);
        awaitEnd();
    }

    static void awaitDialog() {
        await(() -> GameClient.controller.dialog != null && DisplayHolder.display.getCurrent() == GameClient.controller.dialog);
    }

    @Test
    public void startShowsTheSignInForm() {
        Form form = (Form) first;
        assertEquals(3, form.size());
        assertEquals("User ID", ((TextField) form.get(1)).getLabel());
        assertEquals("Password", ((TextField) form.get(2)).getLabel());
        assertSame(GameScreen.instance, GameMIDlet.handler);
        assertNotNull(GameClient.controller);
    }

    @Test
    public void signInSendsTheTypedFieldsAndReportsEachRequest() {
        signIn("1001", "secret");
        assertEquals('1', GameClient.status);
        assertEquals("1001", GameClient.userId);
        await(() -> DisplayHolder.display.getCurrent() == GameScreen.instance);
        await(() -> stubOutput.indexOf("report game 19 failed 0: https://gameserver.example/gs/gameserver.do|1|") >= 0);
        assertTrue(stubOutput.indexOf("CONNECT gameserver.example:443") >= 0);
        signIn("1001", "");
        assertEquals("Enter ID and password", GameClient.serverMessage);
    }

    @Test
    public void wrongPasswordAsksAgainInADialog() {
        signIn("1002", "right");
        GameClient.controller.dialog = null;
        GameClient.password = "wrong";
        GameClient.startRequest((byte) 1);
        awaitDialog();
        GameClient.passwordField.setString("right");
        press(GameMIDlet.handler.okCommand, GameClient.controller.dialog);
        awaitEnd();
        assertEquals('1', GameClient.status);
        assertEquals("right", GameClient.password);
    }

    @Test
    public void uploadThenDownload() throws Exception {
        signIn("1003", "pw");
        GameClient.side = 1;
        GameClient.scores = new byte[] {10, 20, 30, 40};
        GameClient.round = 3;
        GameClient.controller.state = 5;
        request(2);
        assertEquals(5, GameClient.seat);
        assertEquals(20, GameClient.points);
        byte[] game = GameClient.controller.serialize(true);
        request(5);
        GameClient.splitPayload();
        assertArrayEquals(game, GameClient.gameData);
        assertEquals(0, GameClient.payload.length);
    }

    static void submitScore(String id, int points, String name) {
        signIn(id, "pw");
        GameClient.points = (short) points;
        GameClient.requestKind = 6;
        Form form = GameClient.createForm("", false, true, true, true);
        GameClient.passwordField.setString(name);
        press(GameMIDlet.handler.okCommand, form);
        awaitEnd();
        assertTrue(stubOutput.indexOf("score " + name + " " + points + " ") >= 0);
    }

    @Test
    public void scoresAreRankedAndNoScoreShowsADialog() {
        submitScore("2001", 120, "Ann");
        submitScore("2002", 250, "Bob");
        request(4);
        assertEquals(1, GameClient.resultValue);
        signIn("2001", "pw");
        request(4);
        assertEquals(2, GameClient.resultValue);
        signIn("2003", "pw");
        GameClient.controller.dialog = null;
        GameClient.requestKind = 4;
        GameClient.startRequest((byte) 1);
        awaitDialog();
    }

    // ends when the report after the purchase arrives, and the request's end has run
    static void purchase(int option, String visited, String report) {
        signIn("3000", "pw");
        GameClient.serverMessage = "";
        GameClient.option = (byte) option;
        GameClient.requestKind = 3;
        GameClient.startRequest((byte) 1);
        await(() -> GameClient.serverMessage.equals("Purchase not paid"));
        assertTrue(stubOutput.indexOf(visited) >= 0);
        await(() -> stubOutput.indexOf(report) >= 0);
        sleep(200);
        GameClient.option = 0;
    }

    @Test
    public void purchaseComesBackThroughMiscU() {
        purchase(0, "POST /gs/purchase.do", "failed 0: https://gameserver.example/gs/gameserver.do|s");
    }

    @Test
    public void purchaseReadsTheLastPage() {
        purchase(1, "GET http://operator.example/bill/done?MISC_U=", "failed 0: https://gameserver.example/gs/gameserver.do|8");
    }

    @Test
    public void paidLastPageCarriesHexData() throws Exception {
        // '8', nextAction 0, no message, the last page's address, no links to follow, reportMode 2
        byte[] redirect = "8\0\0\0\0\0\021http://op.ex/paid\0\0\2\0".getBytes();
        ownReplies.put("/gs/gameserver.do", new ArrayList<>(Arrays.asList(redirect)));
        ownReplies.put("/paid", Arrays.asList("10002c8ff0001ab".getBytes()));
        toOwnServer();
        GameClient.status = 0;
        GameClient.requestKind = 5;
        GameClient.startRequest((byte) 1);
        await(() -> GameClient.status == '1');
        GameClient.splitPayload();
        assertArrayEquals(new byte[] {(byte) 0xc8, (byte) 0xff}, GameClient.gameData);
        assertArrayEquals(new byte[] {(byte) 0xab}, GameClient.payload);
    }

    @Test
    public void unreadableReplyIsAskedOnceMore() throws Exception {
        ownReplies.put("/gs/gameserver.do", new ArrayList<>(Arrays.asList("0".getBytes(), "1".getBytes())));
        ownHits.clear();
        toOwnServer();
        request(0);
        assertEquals('1', GameClient.status);
        assertEquals(2, (int) ownHits.get("/gs/gameserver.do"));
    }

    @Test
    public void backDropsTheRequestUnderWay() throws Exception {
        ownReplies.put("/gs/gameserver.do", new ArrayList<>(Arrays.asList((byte[]) null)));
        ownHits.clear();
        toOwnServer();
        GameClient.requestKind = 0;
        GameClient.startRequest((byte) 1);
        await(() -> ownHits.containsKey("/gs/gameserver.do"));
        Form form = GameClient.controller.createDialog("Wait", false, true);
        press(GameMIDlet.handler.backCommand, form);
        assertFalse(GameClient.requestActive);
        assertFalse(GameScreen.instance.waiting);
        await(() -> DisplayHolder.display.getCurrent() == GameScreen.instance);
        // the late reply is reported, and changes nothing
        await(() -> ownHits.containsKey("/gs/report.do"));
        sleep(200);
        assertEquals(999, GameClient.status);
        assertFalse(GameScreen.instance.waiting);
    }

    @Test
    public void openWebsiteAsksThePhone() {
        StringBuffer logged = new StringBuffer();
        Logger.addAppender(event -> logged.append(event.getMessage()));
        GameClient.openWebsite();
        await(() -> logged.indexOf("handle the following URL: http://www.game-portal.example") >= 0);
    }

    @Test
    public void ruleHelpers() {
        assertFalse(GameClient.isPlayable(2));
        assertTrue(GameClient.isPlayable(3));
        assertFalse(GameClient.isPlayable(47) || GameClient.isPlayable(48));
        assertEquals(6, GameClient.adjustIndex(2, true));
        assertEquals(2, GameClient.adjustIndex(2, false));
        GameClient.seat = 7;
        assertEquals(3, GameClient.getPosition());
        GameClient.points = 5;
        GameClient.round = 1;
        GameClient.resetStats();
        assertEquals(0, GameClient.points + GameClient.round);
        assertTrue(GameClient.isHighValue(50) && !GameClient.isHighValue(49));
    }
}
