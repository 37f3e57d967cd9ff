public final class HttpRequest
{

    final String method;
    final byte body[];
    private final String url;

    public HttpRequest(String s1, String s2, byte abyte0[], Object obj)
    {
        url = s1;
        method = s2;
        body = abyte0;
    }

    public String getUrl()
    {
        return url;
    }
}
