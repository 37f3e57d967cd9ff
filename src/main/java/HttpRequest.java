public final class HttpRequest
{

    final String method;
    final byte body[];
    private final String url;

    public HttpRequest(String url, String method, byte body[], Object obj)
    {
        this.url = url;
        this.method = method;
        this.body = body;
    }

    public String getUrl()
    {
        return url;
    }
}
