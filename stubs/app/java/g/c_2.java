// Stand-in for the shrunk I/O library's Buffer: bytes held in memory, written as a sink and read
// as a source.
package g;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public final class c_2 implements d_2, e_2
{
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    /** Appends {@code source} and returns this buffer. */
    public c_2 d(byte[] source)
    {
        bytes.write(source, 0, source.length);
        return this;
    }

    @Override
    public void e(byte[] source, int offset, int count)
    {
        bytes.write(source, offset, count);
    }

    /** Reads (and removes) everything in the buffer as a string. */
    @Override
    public String N(Charset charset)
    {
        String result = new String(bytes.toByteArray(), charset);
        bytes.reset();
        return result;
    }

    @Override
    public void close()
    {
    }
}
