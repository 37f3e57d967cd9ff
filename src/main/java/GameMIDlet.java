import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{

    public static GameMIDlet midlet;
    public static GameScreen handler;

    protected void startApp()
    {
        midlet = this;
        DisplayHolder.display = Display.getDisplay(this);
        GameClient.controller = new GameController();
        GameScreen.instance = handler = new GameScreen();
        GameClient.showForm(GameScreen.text(8), true, false);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
