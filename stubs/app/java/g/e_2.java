// Stand-in for the shrunk I/O library's BufferedSource: somewhere bytes are read from.
package g;

import java.io.Closeable;
import java.nio.charset.Charset;

public interface e_2 extends Closeable
{
    /** Reads all remaining bytes and decodes them with {@code charset}. */
    String N(Charset charset);
}
