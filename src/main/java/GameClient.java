/*
 * Sends requests to the game server on a background thread and decodes the replies into shared
 * static fields. startRequest packs a payload for the current requestKind, records the request
 * type and starts a new thread on controller.client. Its run method either POSTs a binary request
 * through sendRequest and parseResponse, or, for type 2, acts on the connection parameters from an
 * earlier '8' or 's' reply through GameConnection. status is set to 999 when a request starts and
 * is replaced by the worker's result, but only the thread held in worker may publish, so
 * cancelRequest drops a request by clearing that field. createForm builds the login or name-entry
 * form and wires its commands to the MIDlet's handler.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class GameClient
implements Runnable
{

    /**
     * Connection built for the latest type-2 step; reports for that step are also sent through it.
     */
    private static GameConnection connection;
    /**
     * Taken from an '8' or 's' reply: after a POST, 0 chains a type-2 request, while 1, 2 and 3
     * open a dialog with resultMessage.
     */
    private static byte nextAction = -1;
    private static String resultMessage = null;
    private static String redirectUrl = null;
    /**
     * These four come from the same '8' or 's' reply and configure the next GameConnection;
     * reportMode -1 (no such reply yet) reports after every POST, 1 only on failure, 2 always.
     */
    private static byte paramCount = -1;
    private static byte params[];
    private static byte connectionMode = -1;
    private static byte reportMode = -1;
    /**
     * Sent as the third int of every request body.
     */
    public static int commandId = 0;
    /**
     * Both credentials are written as UTF strings into every request and prefill the login fields.
     */
    public static String userId = "";
    public static String password = "";
    public static String playerName = GameScreen.text(174);
    public static Form loginForm;
    public static Form infoForm;
    public static Form messageForm;
    public static TextField userIdField;
    public static TextField passwordField;
    public static boolean formShown;
    /**
     * One-shot replacement for serverUrl, taken from the MISC_U= parameter of a followed link and
     * cleared after the next POST.
     */
    private static String nextUrl;
    private static String serverUrl = "https://gameserver.example/gs/gameserver.do";
    static final String reportUrl = "http://gameserver.example:9080/gs/report.do";
    public static final byte directionOffsets[] = {
        -1, 2, -2, 1, 3, -3, -3, 1
    };
    public static String serverMessage = "";
    public static final byte toggleValues[] = {
        0, 1
    };
    public static byte option = 0;
    public static byte subMode = 0;
    /**
     * 999 while a request is pending; otherwise the reply code as a char value, -1 for a failed
     * POST, or 99 for a failed type-2 step.
     */
    public static int status = 999;
    public static GameController controller;
    public static int roomId = -1;
    public static int seat;
    public static byte side = 0;
    public static byte scores[] = new byte[4];
    public static byte turn;
    public static int resultValue = 0;
    /**
     * Chooses what startRequest packs and how parseResponse stores a '1' body.
     */
    public static int requestKind;
    /**
     * Holds the tail of the outgoing body before a request and the decoded body after a '1' reply.
     */
    public static byte payload[];
    public static byte gameData[];
    public static short points;
    public static byte mode;
    public static byte difficulty;
    public static byte round;
    /**
     * First byte of the last parsed reply as a char value; -1 until a read succeeds.
     */
    private static int responseCode = -1;
    public static boolean requestActive = false;
    public static byte requestType = -1;
    /**
     * Type of request the worker runs: 2 means the follow-up step, anything else a POST.
     */
    private static int currentRequest = -1;
    /**
     * Identity of the only thread allowed to publish a result; replacing or clearing it silences
     * older threads.
     */
    private static Thread worker = null;
    /**
     * Diagnostics handed to the next report: the last POST URL and either the raw reply or an
     * error text.
     */
    private static String lastUrl = "null";
    private static byte lastResponse[] = "null".getBytes();
    /**
     * Set only before parsing a type-2 '8' reply, so a '1' body for kinds 3 and 5 is hex-decoded;
     * reset after every parse.
     */
    private static boolean hexEncoded;

    static
    {
        char hexDigits[] = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
            'a', 'b', 'c', 'd', 'e', 'f'
        };
    }

    public GameClient()
    {
    }

    /**
     * Login-style form: nameOnly is false and flag2 true.
     */
    public static Form showForm(String message, boolean withFields, boolean withBack)
    {
        return createForm(message, withFields, false, true, withBack);
    }

    /**
     * Both text fields are recreated from userId and password on every call. With nameOnly,
     * passwordField is replaced by a five-character field prefilled with playerName, so the
     * handler reads the name from passwordField; nameOnly takes priority over withFields.
     */
    public static Form createForm(String message, boolean withFields, boolean nameOnly, boolean flag2, boolean withBack)
    {
        GameScreen.instance.suspend();
        formShown = true;
        GameScreen.instance.showWaiting();
        Form form = new Form("");
        // Numeric user ID, at most 14 characters.
        userIdField = new TextField(GameScreen.text(129), userId, 14, TextField.NUMERIC);
        passwordField = new TextField(GameScreen.text(130), password, 12, TextField.ANY);
        form.append(message);
        if(nameOnly)
        {
            passwordField = new TextField(GameScreen.text(138), playerName, 5, TextField.ANY);
            form.append(passwordField);
        } else
        if(withFields)
        {
            form.append(userIdField);
            form.append(passwordField);
        }
        // The commands are stored on the handler so its listener can tell OK from Back.
        GameMIDlet.handler.okCommand = new Command(GameScreen.text(6), Command.OK, 1);
        form.addCommand(GameMIDlet.handler.okCommand);
        if(withBack)
        {
            GameMIDlet.handler.backCommand = new Command(GameScreen.text(7), Command.BACK, 1);
            form.addCommand(GameMIDlet.handler.backCommand);
        }
        form.setCommandListener(GameMIDlet.handler);
        DisplayHolder.display.setCurrent(form);
        return form;
    }

    /**
     * Below 3 and the values 47 and 48 give false; for example 2 and 47 are false, 3 and 49 are
     * true.
     */
    public static boolean isPlayable(int value)
    {
        if(value < 3)
            return false;
        return value != 47 && value != 48;
    }

    /**
     * A shifted index moves up four places, so side 1 becomes 5.
     */
    public static int adjustIndex(int index, boolean shifted)
    {
        if(shifted)
            return index + 4;
        else
            return index;
    }

    /**
     * Seat 5 gives position 1; a negative seat gives a negative result.
     */
    public static int getPosition()
    {
        return seat % 4;
    }

    public static void resetStats()
    {
        points = 0;
        mode = 0;
        difficulty = 0;
        round = 0;
    }

    /**
     * 50 itself counts as high.
     */
    public static boolean isHighValue(int value)
    {
        return value >= 50;
    }

    // Splits the payload into the game data block and the remaining block, each prefixed by a two-byte length
    public static final void splitPayload()
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
            // Each length is first byte times 100 plus second byte, so bytes 2 and 34 mean 234;
            // bytes are signed, so a negative length throws and is rethrown.
            gameData = new byte[in.readByte() * 100 + in.readByte()];
            in.readFully(gameData);
            byte rest[] = new byte[in.readByte() * 100 + in.readByte()];
            in.readFully(rest);
            in.close();
            // After the split, payload holds only the second block.
            payload = rest;
        }
        catch(Throwable throwable)
        {
            // The generic helper lets the throwable leave unchanged while the throw statement
            // still compiles.
            throw GameClient.<RuntimeException>rethrow(throwable);
        }
    }

    /**
     * Layout: six ints (game, version, command, seat, requestKind, roomId), then userId and
     * password as length-prefixed UTF, then the raw payload; any IOException yields null.
     */
    private static byte[] buildRequest(int game, int version, int command)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(game);
            out.writeInt(version);
            out.writeInt(command);
            out.writeInt(seat);
            out.writeInt(requestKind);
            out.writeInt(roomId);
            out.writeUTF(userId);
            out.writeUTF(password);
            if(payload != null && payload.length > 0)
                out.write(payload);
            byte request[] = bytes.toByteArray();
            out.close();
            return request;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public static void openWebsite()
    {
        try
        {
            // Failures to open the page are ignored.
            GameMIDlet.midlet.platformRequest("http://www.game-portal.example");
        }
        catch(Exception exception) { }
    }

    /**
     * For type 1 the payload depends on requestKind: 3 sends the option byte, 2 moves seat to side
     * plus 4 and sends the serialized controller state, 6 sends the score block; a failure while
     * building leaves payload null.
     */
    public static void startRequest(byte type)
    {
        requestActive = true;
        requestType = type;
        hexEncoded = false;
        payload = null;
        if(type == 1)
        {
            if(requestKind == 3)
                payload = (new byte[] {
                    option
                });
            if(requestKind == 2)
                seat = adjustIndex(side, true);
            if(requestKind == 2)
                try
                {
                    GameController.prepareState();
                    payload = controller.serialize(true);
                }
                catch(Exception exception) { }
            if(requestKind == 6)
                try
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    out.writeByte(mode);
                    out.writeByte(difficulty);
                    // Points are split the way splitPayload reads lengths: 1234 becomes bytes 12
                    // and 34.
                    out.writeByte(points / 100);
                    out.writeByte(points % 100);
                    out.writeByte(controller.choice);
                    out.writeUTF(playerName);
                    payload = bytes.toByteArray();
                    out.close();
                }
                catch(Exception exception) { }
        }
        // The controller's state is saved as previousState before the request starts.
        controller.previousState = controller.state;
        // One shared Runnable is created lazily; each call starts a fresh thread on it, and
        // storing that thread in worker makes any earlier thread's result ignored.
        if(controller.client == null)
            controller.client = new GameClient();
        status = 999;
        currentRequest = type;
        worker = new Thread(controller.client);
        worker.start();
        GameScreen.instance.showMessage(null, GameScreen.text(9));
    }

    public void run()
    {
        try
        {
            // Type 2 acts on the reply code left by the previous POST.
            if(currentRequest == 2)
            {
                GameScreen.instance.showWaiting();
                int result;
                switch(responseCode)
                {
                // Case '8' connects with the stored URL and parameters after logging and clearing
                // the previous POST diagnostics. A successful connect with data is parsed as
                // hex-capable, giving its code or -1; any other path gives 99.
                case '8':
                {
                    // Timeouts are on unless option is 1.
                    boolean timeouts = option != 1;
                    int outcome = 99;
                    connection = new GameConnection(redirectUrl, timeouts, paramCount, params, connectionMode);
                    if(lastUrl != null)
                        connection.logMessage(lastUrl);
                    if(lastResponse != null)
                        connection.logBytes(lastResponse);
                    lastUrl = null;
                    lastResponse = null;
                    byte state = connection.connect();
                    if(state == 1)
                    {
                        HttpResponse response = connection.getResponse();
                        if(response != null && response.getData() != null)
                        {
                            byte data[] = response.getData();
                            hexEncoded = true;
                            outcome = parseResponse(data);
                        } else
                        {
                            state = 99;
                        }
                    }
                    boolean failed = state != 1;
                    // Same reportMode rule as after a POST, with the failure flag from the connect
                    // state.
                    if(reportMode == 1 && failed || reportMode == 2)
                        connection.sendReport(19, failed ? 1 : 0);
                    result = outcome;
                    break;
                }

                // Case 's' fetches a page with one parameter fewer and takes link 1 from it; that
                // link's URL must contain MISC_U=, and the text after it becomes nextUrl. For
                // example "a?MISC_U=b&c" gives "b&c".
                case 's':
                {
                    boolean timeouts = option != 1;
                    connection = new GameConnection(redirectUrl, timeouts, (byte)(paramCount - 1), params, connectionMode);
                    if(lastUrl != null)
                        connection.logMessage(lastUrl);
                    if(lastResponse != null)
                        connection.logBytes(lastResponse);
                    lastUrl = null;
                    lastResponse = null;
                    byte state = connection.connect();
                    int outcome;
                    if(state != 1)
                    {
                        outcome = 99;
                    } else
                    {
                        HttpResponse response = connection.getResponse();
                        if(response == null)
                            outcome = 99;
                        else
                        if(response.getData() == null)
                        {
                            outcome = 99;
                        } else
                        {
                            String page = responseToString(response);
                            if(page == null)
                            {
                                outcome = 99;
                            } else
                            {
                                HttpRequest link = connection.parseLink(page, 1);
                                if(link == null)
                                    outcome = 99;
                                else
                                if((redirectUrl = link.getUrl()) == null)
                                {
                                    outcome = 99;
                                } else
                                {
                                    int index = redirectUrl.indexOf("MISC_U=");
                                    // A cancelled or superseded thread must not chain a new
                                    // request.
                                    if(index < 0 || worker != Thread.currentThread())
                                    {
                                        outcome = 99;
                                    } else
                                    {
                                        nextUrl = redirectUrl.substring(index + "MISC_U=".length());
                                        // The new request replaces worker, so the identity check
                                        // below makes this thread return and the 999 outcome is
                                        // never published; the new thread sets status.
                                        startRequest((byte)1);
                                        outcome = 999;
                                    }
                                }
                            }
                        }
                    }
                    if(reportMode == 1 && outcome != 999 || reportMode == 2)
                        connection.sendReport(19, outcome == 999 ? 0 : 1);
                    result = outcome;
                    break;
                }

                // Any other code, including -1 from a failed parse, counts as failure.
                default:
                    result = 99;
                    break;
                }
                // A cancelled or superseded thread leaves status and the waiting screen alone.
                if(worker != Thread.currentThread())
                    return;
                status = result;
                GameScreen.instance.hideWaiting();
                return;
            }
            // POST path: the request goes to nextUrl once if set, otherwise to serverUrl.
            boolean timeouts = option != 1;
            GameScreen.instance.showWaiting();
            responseCode = -1;
            String url = nextUrl == null ? serverUrl : nextUrl;
            int result = sendRequest(url, 19, 54, commandId);
            nextUrl = null;
            boolean failed = result == -1;
            // reportMode is still -1 until an '8' or 's' reply has been parsed, so reports are
            // sent then as well.
            if(reportMode == -1 || reportMode == 1 && failed || reportMode == 2)
            {
                // A connection with no URL, used only to carry the diagnostics and the report.
                GameConnection report = new GameConnection(null, timeouts, (byte)0, null, (byte)0);
                report.logMessage(lastUrl);
                report.logBytes(lastResponse);
                lastUrl = null;
                lastResponse = null;
                report.sendReport(19, failed ? 1 : 0);
            }
            if(worker != Thread.currentThread())
                return;
            status = result;
            GameScreen.instance.hideWaiting();
            // Only '8' and 's' replies lead anywhere; with requestKind 4 an '8' reply always opens
            // the dialog with both flags true.
            if(responseCode == '8' || responseCode == 's')
                if(requestKind == 4 && responseCode == '8')
                    controller.dialog = controller.createDialog(resultMessage, true, true);
                else
                if(nextAction == 0)
                    startRequest((byte)2);
                else
                if(nextAction == 1 || nextAction == 3)
                    controller.dialog = controller.createDialog(resultMessage, true, false);
                else
                if(nextAction == 2)
                    controller.dialog = controller.createDialog(resultMessage, true, true);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * The running thread is not stopped; clearing worker makes it discard its result at its
     * identity checks, and status keeps its last value.
     */
    public static void cancelRequest()
    {
        if(worker != null)
        {
            requestActive = false;
            requestType = -1;
            worker = null;
            GameScreen.instance.hideWaiting();
        }
    }

    /**
     * Returns -1 for a null URL, a null response, empty data or a first byte of -1; a reply that
     * fails to parse is retried once with the same request. On success the result is the reply
     * code, such as 49 for '1'.
     */
    private static int sendRequest(String url, int game, int version, int command)
    {
        if(url == null)
            return -1;
        byte body[] = buildRequest(game, version, command);
        HttpRequest request = new HttpRequest(url, "POST", body, null);
        lastUrl = url;
        boolean timeouts = option != 1;
        try
        {
            HttpResponse response = GameConnection.execute(request, timeouts, null);
            if(response == null)
            {
                lastResponse = "doServlet return null".getBytes();
                return -1;
            }
            byte data[] = response.getData();
            byte retryData[];
            if(data == null || data.length <= 0)
            {
                lastResponse = "doServlet retruns null".getBytes();
                return -1;
            }
            if(data[0] == -1)
            {
                lastResponse = "doServlet data[0] == -1".getBytes();
                return -1;
            }
            int result;
            // parseResponse returns -1 only when reading the reply failed.
            if((result = parseResponse(data)) == -1)
            {
                if((response = GameConnection.execute(request, timeouts, null)) == null)
                {
                    lastResponse = "doServlet return null".getBytes();
                    return -1;
                }
                retryData = response.getData();
                if(retryData == null || retryData.length <= 0)
                {
                    lastResponse = "doServlet retruns null".getBytes();
                    return -1;
                }
                if(retryData[0] == -1)
                {
                    lastResponse = "doServlet data[0] == -1".getBytes();
                    return -1;
                }
                // lastResponse keeps the raw reply for the next report.
                lastResponse = retryData;
                return parseResponse(retryData);
            } else
            {
                lastResponse = data;
                return result;
            }
        }
        catch(Exception exception)
        {
            lastResponse = ("doServlet's exception == " + exception.toString()).getBytes();
        }
        return -1;
    }

    /**
     * '8' and 's' replies carry, in order, a skipped byte, nextAction, message, URL, a parameter
     * count with that many bytes, connection mode, report mode and a skipped byte. A '1' reply's
     * remaining bytes are the body, and any other code carries a UTF message. On a read error -1
     * is returned while responseCode keeps the code byte already read.
     */
    private static int parseResponse(byte data[])
    {
        DataInputStream in = openStream(data);
        responseCode = -1;
        try
        {
            // read gives -1 on empty data; the char cast turns it into 65535, which reaches the
            // readUTF branch, throws, and makes the method return -1.
            responseCode = (char)in.read();
            if(responseCode != '8' && responseCode != 's')
            {
                // Cleared first so a body from an earlier reply cannot remain.
                payload = null;
                if(responseCode == '1')
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    int b;
                    while((b = in.read()) != -1)
                        bytes.write(b);
                    byte body[] = bytes.toByteArray();
                    bytes.close();
                    if((requestKind == 3 || requestKind == 5) && hexEncoded)
                        body = hexToBytes(new String(body).toCharArray());
                    // For requestKind 4 the body is decimal text, so "42" sets resultValue to 42;
                    // non-numeric text throws and the method returns -1.
                    if(requestKind == 4)
                        resultValue = Integer.parseInt(new String(body));
                    else
                        payload = body;
                } else
                {
                    serverMessage = in.readUTF();
                }
            } else
            {
                in.readByte();
                nextAction = in.readByte();
                resultMessage = in.readUTF();
                redirectUrl = in.readUTF();
                // A negative count makes the array allocation throw, so the parse returns -1.
                params = new byte[paramCount = in.readByte()];
                for(int i = 0; i < paramCount; i++)
                    params[i] = in.readByte();

                connectionMode = in.readByte();
                reportMode = in.readByte();
                in.readByte();
            }
            hexEncoded = false;
        }
        catch(Exception exception)
        {
            hexEncoded = false;
            closeQuietly(in);
            return -1;
        }
        closeQuietly(in);
        return responseCode;
    }

    /**
     * Reads two hex digits per byte, high nibble first: "7f" gives 127 and "ff" gives 255, stored
     * as -1; an odd trailing digit is ignored.
     */
    private static byte[] hexToBytes(char hex[])
    {
        byte bytes[] = new byte[hex.length / 2];
        for(int i = 0; i < bytes.length; i++)
        {
            int value = Character.digit(hex[i << 1], 16) << 4 | Character.digit(hex[(i << 1) + 1], 16);
            if(value > 127)
                value -= 256;
            bytes[i] = (byte)value;
        }

        return bytes;
    }

    private static DataInputStream openStream(byte data[])
    {
        DataInputStream in = null;
        try
        {
            in = new DataInputStream(new ByteArrayInputStream(data));
        }
        catch(Exception exception)
        {
            return null;
        }
        return in;
    }

    private static void closeQuietly(InputStream in)
    {
        try
        {
            if(in != null)
                in.close();
        }
        catch(Exception exception) { }
    }

    /**
     * WBXML content types are decoded by GameConnection; anything else is read as UTF-8, falling
     * back to the platform charset if that fails.
     */
    static String responseToString(HttpResponse response)
        throws IOException
    {
        if(response == null)
            return null;
        byte data[] = response.getData();
        if(data == null)
            return null;
        String type = response.getContentType();
        String text;
        if(type != null && (type.indexOf("application/vnd.wap.wmlc") >= 0 || type.indexOf("application/vnd.wap.wbxml") >= 0))
        {
            text = GameConnection.decodeWbxml(data);
        } else
        {
            try
            {
                text = new String(data, "UTF-8");
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                text = new String(data);
            }
        }
        return text;
    }

    // Rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
        throws T
    {
        // The cast to a type parameter is not checked at run time, so no ClassCastException can
        // occur here.
        throw (T)thrown;
    }

}
