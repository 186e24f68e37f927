// Stand-in for the shrunk I/O library's BufferedSink: somewhere bytes are written.
package g;

public interface d_2
{
    /** Writes {@code count} bytes of {@code bytes} starting at {@code offset}. */
    void e(byte[] bytes, int offset, int count);
}
