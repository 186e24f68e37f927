// Stand-in for the shrunk HTTP client's internal Util: UTF-8 constant, bounds check, charset to
// read a body with, and quiet close.
package f.f0;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;

import g.e_2;

public final class c_2
{
    public static final Charset j = Charset.forName("UTF-8");

    private c_2()
    {
    }

    /** Throws if {@code offset} and {@code count} do not lie within an array of {@code length}. */
    public static void e(long length, long offset, long count)
    {
        if ((offset | count) < 0 || offset > length || length - offset < count)
        {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    /** Returns the charset to read {@code source} with: {@code defaultCharset}. */
    public static Charset c(e_2 source, Charset defaultCharset)
    {
        return defaultCharset;
    }

    /** Closes {@code closeable}, ignoring null and any IOException. */
    public static void f(Closeable closeable)
    {
        if (closeable == null) return;
        try
        {
            closeable.close();
        } catch (IOException ignored)
        {
        }
    }
}
