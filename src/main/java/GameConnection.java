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
    public GameConnection(String s1, boolean flag, byte byte0, byte abyte0[], byte mode)
    {
        url = s1;
        timeouts = flag;
        count = byte0;
        links = abyte0;
    }

    public static HttpResponse execute(HttpRequest httprequest, boolean flag, Object obj)
        throws IOException
    {
        HttpConnection httpconnection = (HttpConnection)Connector.open(httprequest.getUrl(), Connector.READ_WRITE, flag);
        try
        {
            httpconnection.setRequestMethod(httprequest.method);
            if(httprequest.body != null)
            {
                OutputStream outputstream = httpconnection.openOutputStream();
                outputstream.write(httprequest.body);
                outputstream.close();
            }
            if(httpconnection.getResponseCode() != HttpConnection.HTTP_OK)
                return null;
            InputStream inputstream = httpconnection.openInputStream();
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            int i1;
            while((i1 = inputstream.read()) != -1)
                bytearrayoutputstream.write(i1);
            inputstream.close();
            return new HttpResponse(bytearrayoutputstream.toByteArray(), httpconnection.getType());
        }
        finally
        {
            httpconnection.close();
        }
    }

    // Fetches url, then follows count links, the i-th being link number links[i] of the page just read
    public byte connect()
    {
        try
        {
            response = execute(new HttpRequest(url, "GET", null, null), timeouts, null);
            for(int i1 = 0; i1 < count && response != null; i1++)
            {
                HttpRequest httprequest = parseLink(GameClient.responseToString(response), links[i1]);
                response = httprequest == null ? null : execute(httprequest, timeouts, null);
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
    public HttpRequest parseLink(String s1, int n)
    {
        int i1 = -1;
        for(int j1 = 0; j1 <= n; j1++)
            if((i1 = s1.indexOf("href=\"", i1 + 1)) < 0)
                return null;
        i1 += 6;
        return new HttpRequest(s1.substring(i1, s1.indexOf('"', i1)), "GET", null, null);
    }

    public static String decodeWbxml(byte abyte0[])
    {
        try
        {
            WbxmlParser wbxmlparser = Wml.createParser();
            wbxmlparser.setInput(new ByteArrayInputStream(abyte0), null);
            StringBuffer page = new StringBuffer();
            for(int i1; (i1 = wbxmlparser.next()) != XmlPullParser.END_DOCUMENT;)
                if(i1 == XmlPullParser.START_TAG)
                {
                    page.append('<').append(wbxmlparser.getName());
                    for(int j1 = 0; j1 < wbxmlparser.getAttributeCount(); j1++)
                        page.append(' ').append(wbxmlparser.getAttributeName(j1)).append("=\"").append(wbxmlparser.getAttributeValue(j1)).append('"');
                    page.append('>');
                } else
                if(i1 == XmlPullParser.END_TAG)
                    page.append("</").append(wbxmlparser.getName()).append('>');
                else
                if(i1 == XmlPullParser.TEXT)
                    page.append(wbxmlparser.getText());
            return page.toString();
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public void logMessage(String s1)
    {
        logBytes(s1.getBytes());
    }

    public void logBytes(byte abyte0[])
    {
        log.write(abyte0, 0, abyte0.length);
        log.write('\n');
    }

    // Posts the game number, the failure flag and what was logged; a report that can't be sent is dropped
    public void sendReport(int game, int failed)
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(game);
            dataoutputstream.writeInt(failed);
            dataoutputstream.write(log.toByteArray());
            dataoutputstream.close();
            execute(new HttpRequest(GameClient.reportUrl, "POST", bytearrayoutputstream.toByteArray(), null), timeouts, null);
        }
        catch(Exception exception) { }
    }
}
