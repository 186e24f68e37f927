// Stand-in for the shrunk HTTP client's Credentials: the Basic authorization header value.
package f;

import java.nio.charset.Charset;

import android.util.Base64;

public final class n
{
    private n()
    {
    }

    /** Returns "Basic " followed by the base64 of "user:password" (ISO-8859-1). */
    public static String a(String user, String password)
    {
        byte[] bytes = (user + ":" + password).getBytes(Charset.forName("ISO-8859-1"));
        return "Basic " + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
