public final class HttpResponse
{

    private final byte data[];
    private final String contentType;

    public HttpResponse(byte abyte0[], String s1)
    {
        data = abyte0;
        contentType = s1;
    }

    public byte[] getData()
    {
        return data;
    }

    public String getContentType()
    {
        return contentType;
    }
}
