import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Form;

public final class GameController
{

    public GameClient client;
    public Form dialog;
    public byte state;
    public byte previousState;
    public byte choice;

    public Form createDialog(String s1, boolean flag, boolean flag1)
    {
        return GameClient.showForm(s1, flag, flag1);
    }

    public static void prepareState()
    {
        GameClient.points = GameClient.scores[GameClient.getPosition()];
    }

    public byte[] serialize(boolean flag)
        throws IOException
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        dataoutputstream.writeByte(state);
        dataoutputstream.writeByte(choice);
        dataoutputstream.writeByte(GameClient.round);
        dataoutputstream.writeByte(GameClient.turn);
        dataoutputstream.writeByte(GameClient.side);
        dataoutputstream.writeShort(GameClient.points);
        if(flag)
            dataoutputstream.write(GameClient.scores);
        byte abyte0[] = bytearrayoutputstream.toByteArray();
        dataoutputstream.close();
        return abyte0;
    }
}
