import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.wml.Wml;
import org.xmlpull.v1.XmlPullParser;

public final class GameConnection
{

    private final String url;
    private final boolean timeouts;
    private final byte count;
    private final byte links[];
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private HttpResponse response;

    // mode is handed over by the server's reply; nothing here uses it
    public GameConnection(String url, boolean timeouts, byte count, byte links[], byte mode)
    {
        this.url = url;
        this.timeouts = timeouts;
        this.count = count;
        this.links = links;
    }

    public static HttpResponse execute(HttpRequest request, boolean timeouts, Object obj)
        throws IOException
    {
        HttpConnection connection = (HttpConnection)Connector.open(request.getUrl(), Connector.READ_WRITE, timeouts);
        try
        {
            connection.setRequestMethod(request.method);
            if(request.body != null)
            {
                OutputStream out = connection.openOutputStream();
                out.write(request.body);
                out.close();
            }
            if(connection.getResponseCode() != HttpConnection.HTTP_OK)
                return null;
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while((b = in.read()) != -1)
                bytes.write(b);
            in.close();
            return new HttpResponse(bytes.toByteArray(), connection.getType());
        }
        finally
        {
            connection.close();
        }
    }

    // Fetches url, then follows count links, the i-th being link number links[i] of the page just read
    public byte connect()
    {
        try
        {
            response = execute(new HttpRequest(url, "GET", null, null), timeouts, null);
            for(int i = 0; i < count && response != null; i++)
            {
                HttpRequest link = parseLink(GameClient.responseToString(response), links[i]);
                response = link == null ? null : execute(link, timeouts, null);
            }
        }
        catch(Exception exception)
        {
            response = null;
        }
        return (byte)(response == null ? 0 : 1);
    }

    public HttpResponse getResponse()
    {
        return response;
    }

    // The n-th link (href of an a or go element) of a WML page as a GET request
    public HttpRequest parseLink(String page, int n)
    {
        int at = -1;
        for(int i = 0; i <= n; i++)
            if((at = page.indexOf("href=\"", at + 1)) < 0)
                return null;
        at += 6;
        return new HttpRequest(page.substring(at, page.indexOf('"', at)), "GET", null, null);
    }

    public static String decodeWbxml(byte data[])
    {
        try
        {
            WbxmlParser parser = Wml.createParser();
            parser.setInput(new ByteArrayInputStream(data), null);
            StringBuffer page = new StringBuffer();
            for(int event; (event = parser.next()) != XmlPullParser.END_DOCUMENT;)
                if(event == XmlPullParser.START_TAG)
                {
                    page.append('<').append(parser.getName());
                    for(int i = 0; i < parser.getAttributeCount(); i++)
                        page.append(' ').append(parser.getAttributeName(i)).append("=\"").append(parser.getAttributeValue(i)).append('"');
                    page.append('>');
                } else
                if(event == XmlPullParser.END_TAG)
                    page.append("</").append(parser.getName()).append('>');
                else
                if(event == XmlPullParser.TEXT)
                    page.append(parser.getText());
            return page.toString();
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public void logMessage(String message)
    {
        logBytes(message.getBytes());
    }

    public void logBytes(byte data[])
    {
        log.write(data, 0, data.length);
        log.write('\n');
    }

    // Posts the game number, the failure flag and what was logged; a report that can't be sent is dropped
    public void sendReport(int game, int failed)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(game);
            out.writeInt(failed);
            out.write(log.toByteArray());
            out.close();
            execute(new HttpRequest(GameClient.reportUrl, "POST", bytes.toByteArray(), null), timeouts, null);
        }
        catch(Exception exception) { }
    }
}
