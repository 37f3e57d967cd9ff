import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas
implements CommandListener
{

    public static GameScreen instance;
    private static String texts[];
    public Command okCommand;
    public Command backCommand;
    boolean waiting;
    private String title;
    private String message;

    // Reads the shown strings from the resource text.txt, one "number=text" a line
    public static String text(int id)
    {
        if(texts == null)
        {
            texts = new String[256];
            try
            {
                InputStreamReader reader = new InputStreamReader(GameScreen.class.getResourceAsStream("/text.txt"), "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;
                while((c = reader.read()) != -1)
                    if(c != '\n')
                    {
                        line.append((char)c);
                    } else
                    {
                        String entry = line.toString();
                        int at = entry.indexOf('=');
                        texts[Integer.parseInt(entry.substring(0, at))] = entry.substring(at + 1);
                        line.setLength(0);
                    }
                reader.close();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
        return texts[id];
    }

    public void suspend()
    {
        title = null;
        message = null;
    }

    public void showWaiting()
    {
        waiting = true;
        repaint();
    }

    public void hideWaiting()
    {
        waiting = false;
        repaint();
    }

    public void showMessage(String title, String message)
    {
        this.title = title;
        this.message = message;
        repaint();
    }

    protected void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        if(title != null)
            g.drawString(title, 2, 2, Graphics.TOP | Graphics.LEFT);
        String shown = waiting ? message : GameClient.serverMessage;
        if(shown != null)
            g.drawString(shown, 2, 20, Graphics.TOP | Graphics.LEFT);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        Form form = (Form)displayable;
        GameClient.formShown = false;
        DisplayHolder.display.setCurrent(this);
        if(command == okCommand && form.size() > 1)
        {
            if(form.size() > 2)
            {
                GameClient.userId = GameClient.userIdField.getString();
                GameClient.password = GameClient.passwordField.getString();
            } else
            {
                GameClient.playerName = GameClient.passwordField.getString();
            }
            GameClient.startRequest((byte)1);
        } else
        {
            if(command == backCommand)
                GameClient.cancelRequest();
            hideWaiting();
        }
    }
}
