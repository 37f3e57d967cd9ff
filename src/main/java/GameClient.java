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

    private static GameConnection connection;
    private static byte nextAction = -1;
    private static String resultMessage = null;
    private static String redirectUrl = null;
    private static byte paramCount = -1;
    private static byte params[];
    private static byte connectionMode = -1;
    private static byte reportMode = -1;
    public static int commandId = 0;
    public static String userId = "";
    public static String password = "";
    public static String playerName = GameScreen.text(174);
    public static Form loginForm;
    public static Form infoForm;
    public static Form messageForm;
    public static TextField userIdField;
    public static TextField passwordField;
    public static boolean formShown;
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
    public static int status = 999;
    public static GameController controller;
    public static int roomId = -1;
    public static int seat;
    public static byte side = 0;
    public static byte scores[] = new byte[4];
    public static byte turn;
    public static int resultValue = 0;
    public static int requestKind;
    public static byte payload[];
    public static byte gameData[];
    public static short points;
    public static byte mode;
    public static byte difficulty;
    public static byte round;
    private static int responseCode = -1;
    public static boolean requestActive = false;
    public static byte requestType = -1;
    private static int currentRequest = -1;
    private static Thread worker = null;
    private static String lastUrl = "null";
    private static byte lastResponse[] = "null".getBytes();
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

    public static Form showForm(String s1, boolean flag, boolean flag1)
    {
        return createForm(s1, flag, false, true, flag1);
    }

    public static Form createForm(String s1, boolean flag, boolean flag1, boolean flag2, boolean flag3)
    {
        GameScreen.instance.suspend();
        formShown = true;
        GameScreen.instance.showWaiting();
        Form form = new Form("");
        userIdField = new TextField(GameScreen.text(129), userId, 14, 2);
        passwordField = new TextField(GameScreen.text(130), password, 12, 0);
        form.append(s1);
        if(flag1)
        {
            passwordField = new TextField(GameScreen.text(138), playerName, 5, 0);
            form.append(passwordField);
        } else
        if(flag)
        {
            form.append(userIdField);
            form.append(passwordField);
        }
        GameMIDlet.handler.okCommand = new Command(GameScreen.text(6), 4, 1);
        form.addCommand(GameMIDlet.handler.okCommand);
        if(flag3)
        {
            GameMIDlet.handler.backCommand = new Command(GameScreen.text(7), 2, 1);
            form.addCommand(GameMIDlet.handler.backCommand);
        }
        form.setCommandListener(GameMIDlet.handler);
        DisplayHolder.display.setCurrent(form);
        return form;
    }

    public static boolean isPlayable(int i1)
    {
        if(i1 < 3)
            return false;
        return i1 != 47 && i1 != 48;
    }

    public static int adjustIndex(int i1, boolean flag)
    {
        if(flag)
            return i1 + 4;
        else
            return i1;
    }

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

    public static boolean isHighValue(int i1)
    {
        return i1 >= 50;
    }

    // Splits the payload into the game data block and the remaining block, each prefixed by a two-byte length
    public static final void splitPayload()
    {
        try
        {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(payload);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            gameData = new byte[datainputstream.readByte() * 100 + datainputstream.readByte()];
            datainputstream.readFully(gameData);
            byte abyte0[] = new byte[datainputstream.readByte() * 100 + datainputstream.readByte()];
            datainputstream.readFully(abyte0);
            datainputstream.close();
            payload = abyte0;
        }
        catch(Throwable throwable)
        {
            throw GameClient.<RuntimeException>rethrow(throwable);
        }
    }

    private static byte[] buildRequest(int i1, int j1, int k1)
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(19);
            dataoutputstream.writeInt(54);
            dataoutputstream.writeInt(k1);
            dataoutputstream.writeInt(seat);
            dataoutputstream.writeInt(requestKind);
            dataoutputstream.writeInt(roomId);
            dataoutputstream.writeUTF(userId);
            dataoutputstream.writeUTF(password);
            if(payload != null && payload.length > 0)
                dataoutputstream.write(payload);
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            dataoutputstream.close();
            return abyte0;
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
            GameMIDlet.midlet.platformRequest("http://www.game-portal.example");
        }
        catch(Exception exception) { }
    }

    public static void startRequest(byte byte0)
    {
        requestActive = true;
        requestType = byte0;
        hexEncoded = false;
        payload = null;
        if(byte0 == 1)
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
                    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                    DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                    dataoutputstream.writeByte(mode);
                    dataoutputstream.writeByte(difficulty);
                    dataoutputstream.writeByte(points / 100);
                    dataoutputstream.writeByte(points % 100);
                    dataoutputstream.writeByte(controller.choice);
                    dataoutputstream.writeUTF(playerName);
                    payload = bytearrayoutputstream.toByteArray();
                    dataoutputstream.close();
                }
                catch(Exception exception1) { }
        }
        controller.previousState = controller.state;
        if(controller.client == null)
            controller.client = new GameClient();
        GameClient client = controller.client;
        status = 999;
        currentRequest = byte0;
        worker = null;
        worker = new Thread(client);
        worker.start();
        GameScreen.instance.showMessage(null, GameScreen.text(9));
    }

    public void run()
    {
        try
        {
            if(currentRequest == 2)
            {
                GameScreen.instance.showWaiting();
                int result;
                switch(responseCode)
                {
                case 56: // '8'
                {
                    boolean flag2 = false;
                    if(option != 1)
                        flag2 = true;
                    int k1 = 99;
                    connection = new GameConnection(redirectUrl, flag2, paramCount, params, connectionMode);
                    if(lastUrl != null)
                        connection.logMessage(lastUrl);
                    if(lastResponse != null)
                        connection.logBytes(lastResponse);
                    lastUrl = null;
                    lastResponse = null;
                    byte byte0 = connection.connect();
                    if(byte0 == 1)
                    {
                        HttpResponse httpresponse = connection.getResponse();
                        if(httpresponse != null && httpresponse.getData() != null)
                        {
                            byte data[] = httpresponse.getData();
                            hexEncoded = true;
                            k1 = parseResponse(data);
                        } else
                        {
                            byte0 = 99;
                        }
                    }
                    boolean failed = byte0 != 1;
                    if(reportMode == 1 && failed || reportMode == 2)
                        connection.sendReport(19, failed ? 1 : 0);
                    result = k1;
                    break;
                }

                case 115: // 's'
                {
                    boolean flag1 = false;
                    if(option != 1)
                        flag1 = true;
                    connection = new GameConnection(redirectUrl, flag1, (byte)(paramCount - 1), params, connectionMode);
                    if(lastUrl != null)
                        connection.logMessage(lastUrl);
                    if(lastResponse != null)
                        connection.logBytes(lastResponse);
                    lastUrl = null;
                    lastResponse = null;
                    byte byte1 = connection.connect();
                    int outcome;
                    if(byte1 != 1)
                    {
                        outcome = 99;
                    } else
                    {
                        HttpResponse httpresponse = connection.getResponse();
                        if(httpresponse == null)
                            outcome = 99;
                        else
                        if(httpresponse.getData() == null)
                        {
                            outcome = 99;
                        } else
                        {
                            String s2 = responseToString(httpresponse);
                            if(s2 == null)
                            {
                                outcome = 99;
                            } else
                            {
                                HttpRequest httprequest = connection.parseLink(s2, 1);
                                if(httprequest == null)
                                    outcome = 99;
                                else
                                if((redirectUrl = httprequest.getUrl()) == null)
                                {
                                    outcome = 99;
                                } else
                                {
                                    int j1 = redirectUrl.indexOf("MISC_U=");
                                    if(j1 < 0 || worker != Thread.currentThread())
                                    {
                                        outcome = 99;
                                    } else
                                    {
                                        nextUrl = redirectUrl.substring(j1 + "MISC_U=".length());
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

                default:
                    result = 99;
                    break;
                }
                if(worker != Thread.currentThread())
                    return;
                status = result;
                GameScreen.instance.hideWaiting();
                return;
            }
            boolean flag3 = false;
            if(option != 1)
                flag3 = true;
            GameScreen.instance.showWaiting();
            responseCode = -1;
            String s1 = nextUrl == null ? serverUrl : nextUrl;
            int k2 = sendRequest(s1, 19, 54, commandId);
            nextUrl = null;
            boolean flag4 = k2 == -1;
            if(reportMode == -1 || reportMode == 1 && flag4 || reportMode == 2)
            {
                GameConnection gameconnection = new GameConnection(null, flag3, (byte)0, null, (byte)0);
                gameconnection.logMessage(lastUrl);
                gameconnection.logBytes(lastResponse);
                lastUrl = null;
                lastResponse = null;
                gameconnection.sendReport(19, flag4 ? 1 : 0);
            }
            if(worker != Thread.currentThread())
                return;
            status = k2;
            GameScreen.instance.hideWaiting();
            if(responseCode == 56 || responseCode == 115)
                if(requestKind == 4 && responseCode == 56)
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

    private static int sendRequest(String s1, int i1, int j1, int k1)
    {
        if(s1 == null)
            return -1;
        byte abyte0[] = buildRequest(19, 54, k1);
        HttpRequest httprequest = new HttpRequest(s1, "POST", abyte0, null);
        lastUrl = s1;
        boolean flag = false;
        if(option != 1)
            flag = true;
        try
        {
            HttpResponse httpresponse = GameConnection.execute(httprequest, flag, null);
            if(httpresponse == null)
            {
                lastResponse = "doServlet return null".getBytes();
                return -1;
            }
            byte abyte0_[] = httpresponse.getData();
            byte abyte0_1[];
            if(abyte0_ == null || abyte0_.length <= 0)
            {
                lastResponse = "doServlet retruns null".getBytes();
                return -1;
            }
            if(abyte0_[0] == -1)
            {
                lastResponse = "doServlet data[0] == -1".getBytes();
                return -1;
            }
            int k2;
            if((k2 = parseResponse(abyte0_)) == -1)
            {
                if((httpresponse = GameConnection.execute(httprequest, flag, null)) == null)
                {
                    lastResponse = "doServlet return null".getBytes();
                    return -1;
                }
                abyte0_1 = httpresponse.getData();
                if(abyte0_1 == null || abyte0_1.length <= 0)
                {
                    lastResponse = "doServlet retruns null".getBytes();
                    return -1;
                }
                if(abyte0_1[0] == -1)
                {
                    lastResponse = "doServlet data[0] == -1".getBytes();
                    return -1;
                }
                lastResponse = abyte0_1;
                return parseResponse(abyte0_1);
            } else
            {
                lastResponse = abyte0_;
                return k2;
            }
        }
        catch(Exception exception)
        {
            lastResponse = ("doServlet's exception == " + exception.toString()).getBytes();
        }
        return -1;
    }

    private static int parseResponse(byte abyte0[])
    {
        DataInputStream datainputstream = openStream(abyte0);
        responseCode = -1;
        try
        {
            char c1 = (char)datainputstream.read();
            responseCode = c1;
            if(c1 != '8' && responseCode != 115)
            {
                payload = null;
                if(responseCode == 49)
                {
                    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                    int k1;
                    while((k1 = datainputstream.read()) != -1)
                        bytearrayoutputstream.write((byte)k1);
                    byte abyte0_[] = bytearrayoutputstream.toByteArray();
                    bytearrayoutputstream.close();
                    if((requestKind == 3 || requestKind == 5) && hexEncoded)
                        abyte0_ = hexToBytes(new String(abyte0_).toCharArray());
                    if(requestKind == 4)
                        resultValue = Integer.parseInt(new String(abyte0_));
                    else
                        payload = abyte0_;
                } else
                {
                    serverMessage = datainputstream.readUTF();
                }
            } else
            {
                datainputstream.readByte();
                nextAction = datainputstream.readByte();
                resultMessage = datainputstream.readUTF();
                redirectUrl = datainputstream.readUTF();
                params = new byte[paramCount = datainputstream.readByte()];
                for(int i1 = 0; i1 < paramCount; i1++)
                    params[i1] = datainputstream.readByte();

                connectionMode = datainputstream.readByte();
                reportMode = datainputstream.readByte();
                datainputstream.readByte();
            }
            hexEncoded = false;
        }
        catch(Exception exception)
        {
            hexEncoded = false;
            closeQuietly(datainputstream);
            return -1;
        }
        closeQuietly(datainputstream);
        return responseCode;
    }

    private static byte[] hexToBytes(char ac[])
    {
        byte abyte0[] = new byte[ac.length / 2];
        for(int i1 = 0; i1 < abyte0.length; i1++)
        {
            int j1 = Character.digit(ac[i1 << 1], 16) << 4 | Character.digit(ac[(i1 << 1) + 1], 16);
            if(j1 > 127)
                j1 -= 256;
            abyte0[i1] = (byte)j1;
        }

        return abyte0;
    }

    private static DataInputStream openStream(byte abyte0[])
    {
        DataInputStream datainputstream = null;
        try
        {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            datainputstream = new DataInputStream(bytearrayinputstream);
        }
        catch(Exception exception)
        {
            return null;
        }
        return datainputstream;
    }

    private static void closeQuietly(InputStream inputstream)
    {
        try
        {
            if(inputstream != null)
                inputstream.close();
        }
        catch(Exception exception) { }
    }

    static String responseToString(HttpResponse httpresponse)
        throws IOException
    {
        if(httpresponse == null)
            return null;
        byte abyte0[] = null;
        if((abyte0 = httpresponse.getData()) == null)
            return null;
        String s1 = httpresponse.getContentType();
        String s2;
        if(s1 != null && (s1.indexOf("application/vnd.wap.wmlc") >= 0 || s1.indexOf("application/vnd.wap.wbxml") >= 0))
        {
            String s3;
            if((s3 = GameConnection.decodeWbxml(abyte0)) == null)
                return null;
            s2 = s3;
        } else
        {
            try
            {
                s2 = new String(abyte0, "UTF-8");
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                s2 = new String(abyte0);
            }
        }
        return s2;
    }

    // Rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
        throws T
    {
        throw (T)thrown;
    }

}
