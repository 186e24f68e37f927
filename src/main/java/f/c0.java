package f;

import java.io.Closeable;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import g.e_2;

/**
 * Response Body
 */
public abstract class c0 implements Closeable
{
    /** Returns a new response body that transmits {@code content}. */
    public static c0 J(@Nullable v contentType, byte[] content) {
        // The length is taken from the array, so k() matches the bytes that can be read.
        g.c_2 buffer = new g.c_2().d(content);
        return t(contentType, content.length, buffer);
    }

    /**
     * Without a content type, c_2.j is used as the charset.
     */
    private Charset b()
    {
        v contentType = s();
        return contentType != null ? contentType.b(f.f0.c_2.j) : f.f0.c_2.j;
    }

    /** Returns a new response body that reads from {@code content}. */
    public static c0 t(@Nullable final v contentType, final long contentLength, final e_2 content)
    {
        // A null source is rejected when the body is created rather than when it is first read.
        if (content == null) throw new NullPointerException("source == null");
        return new c0()
        {
            @Override public @Nullable v s()
            {
                return contentType;
            }

            @Override public long k()
            {
                return contentLength;
            }

            @Override public e_2 R()
            {
                return content;
            }
        };
    }

    // content type
    public abstract @Nullable v s();
    // content length
    public abstract long k();
    // source of the content
    public abstract e_2 R();

    /** Returns the response as a string decoded with the charset of the Content-Type header. */
    public final String S()
    {
        e_2 source = R();
        try
        {
            Charset charset = f.f0.c_2.c(source, b());
            return source.N(charset);
        } finally
        {
            // f.f0.c_2.f is applied to the source on every exit, even when decoding throws. This
            // is the same call close() makes.
            f.f0.c_2.f(source);
        }
    }

    /**
     * Closes the source this response body is reading from.
     */
    @Override
    public void close()
    {
        f.f0.c_2.f(R());
    }


}
