// Stand-in for the shrunk HTTP client's media type (MediaType): parses a Content-Type value and
// gives its charset parameter.
package f;

import java.nio.charset.Charset;

import javax.annotation.Nullable;

public final class v
{
    private final String value;
    private final @Nullable String charset;

    private v(String value, @Nullable String charset)
    {
        this.value = value;
        this.charset = charset;
    }

    /** Parses a media type such as "text/plain; charset=utf-8". */
    public static v d(String string)
    {
        String charset = null;
        String[] parts = string.split(";");
        for (int i = 1; i < parts.length; i++)
        {
            String part = parts[i].trim();
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase("charset"))
            {
                String name = part.substring(eq + 1).trim();
                if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\""))
                {
                    name = name.substring(1, name.length() - 1);
                }
                charset = name;
            }
        }
        return new v(string, charset);
    }

    /** Returns the charset named by this media type, or null if it names none. */
    public @Nullable Charset a()
    {
        return charset != null ? Charset.forName(charset) : null;
    }

    /** Returns the charset named by this media type, or {@code defaultValue} if it names none. */
    public Charset b(Charset defaultValue)
    {
        Charset named = a();
        return named != null ? named : defaultValue;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
