package f;

import java.nio.charset.Charset;

import javax.annotation.Nullable;

import f.f0.c_2;
import g.d_2;

/**
 * Abstract request body
 */
public abstract class a0
{
    /** Returns the media type of this body. */
    public abstract @Nullable v b();

    /**
     * Returns the number of bytes that will be written to {@code sink} in a call to {@link #f}.
     */
    public abstract long a();

    /** Writes the content of this body to {@code sink}. */
    public abstract void f(d_2 sink);

    // Factory Methods

    /**
     * Returns a new request body that transmits {@code content}. If {@code mediaType} has a charset,
     * {@code content}'s characters will be encoded using it.
     */
    public static a0 c(@Nullable v mediaType, String content)
    {
        // With no media type, the content is encoded with c_2.j and the body carries no type.
        Charset charset = c_2.j;
        if (mediaType != null)
        {
            charset = mediaType.a();
            // If the type names no charset, c_2.j is used and "; charset=utf-8" is appended to the
            // type, so the header and the encoding agree.
            if (charset == null)
            {
                charset = c_2.j;
                mediaType = v.d(mediaType + "; charset=utf-8");
            }
        }
        byte[] bytes = content.getBytes(charset);
        return d(mediaType, bytes);
    }

    /** Returns a new request body that transmits {@code content}. */
    public static a0 d(final @Nullable v mediaType, final byte[] content)
    {
        // Sends the whole array, from offset 0 for content.length bytes.
        return e(mediaType, content, 0, content.length);
    }

    /** Returns a new request body that transmits {@code content}. */
    public static a0 e(final @Nullable v mediaType, final byte[] content, final int offset, final int byteCount)
    {
        if (content == null) throw new NullPointerException("content == null");
        c_2.e(content.length, offset, byteCount);
        // The array is captured, not copied, so a change made before f() runs is what gets sent.
        return new a0()
        {
            @Override public @Nullable v b()
            {
                return mediaType;
            }

            // Reports byteCount, not the array size. For example, offset 2 with byteCount 3 on a
            // 10-byte array sends bytes 2 to 4 and reports 3.
            @Override public long a()
            {
                return byteCount;
            }

            @Override public void f(d_2 sink)
            {
                sink.e(content, offset, byteCount);
            }
        };
    }

}
