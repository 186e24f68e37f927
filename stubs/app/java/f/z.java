// Stand-in for the shrunk HTTP client's Request and Request.Builder: URL, method, headers and an
// optional body.
package f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public final class z
{
    final String url;
    final String method;
    /** Header names and values, alternating, in the order they were added. */
    final List<String> headers;
    final @Nullable a0 body;

    private z(a_2 builder)
    {
        this.url = builder.url;
        this.method = builder.method;
        this.headers = Collections.unmodifiableList(new ArrayList<String>(builder.headers));
        this.body = builder.body;
    }

    /** Request builder. */
    public static class a_2
    {
        private String url;
        private String method = "GET";
        private final List<String> headers = new ArrayList<String>();
        private @Nullable a0 body;

        /** Sets the request URL. */
        public a_2 h(String url)
        {
            this.url = url;
            return this;
        }

        /** Sets the header {@code name} to {@code value}, replacing any values already set. */
        public a_2 c(String name, String value)
        {
            for (int i = headers.size() - 2; i >= 0; i -= 2)
            {
                if (headers.get(i).equalsIgnoreCase(name))
                {
                    headers.remove(i + 1);
                    headers.remove(i);
                }
            }
            return a(name, value);
        }

        /** Adds a header {@code name: value}, keeping any values already set. */
        public a_2 a(String name, String value)
        {
            headers.add(name);
            headers.add(value);
            return this;
        }

        /** Makes this a POST with {@code body}. */
        public a_2 f(a0 body)
        {
            this.method = "POST";
            this.body = body;
            return this;
        }

        public z b()
        {
            return new z(this);
        }
    }
}
