// Stand-in for the shrunk HTTP client's Response: status code and body.
package f;

public final class b0
{
    private final int code;
    private final c0 body;

    b0(int code, c0 body)
    {
        this.code = code;
        this.body = body;
    }

    /** Returns the HTTP status code. */
    public int s()
    {
        return code;
    }

    /** Returns the response body. */
    public c0 b()
    {
        return body;
    }
}
