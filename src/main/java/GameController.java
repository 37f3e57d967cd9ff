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

    public Form createDialog(String message, boolean withFields, boolean withBack)
    {
        return GameClient.showForm(message, withFields, withBack);
    }

    public static void prepareState()
    {
        GameClient.points = GameClient.scores[GameClient.getPosition()];
    }

    public byte[] serialize(boolean withScores)
        throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(state);
        out.writeByte(choice);
        out.writeByte(GameClient.round);
        out.writeByte(GameClient.turn);
        out.writeByte(GameClient.side);
        out.writeShort(GameClient.points);
        if(withScores)
            out.write(GameClient.scores);
        byte serialized[] = bytes.toByteArray();
        out.close();
        return serialized;
    }
}
