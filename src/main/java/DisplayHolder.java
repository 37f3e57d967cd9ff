import javax.microedition.lcdui.Display;

public final class DisplayHolder
{

    public static Display display;
}
