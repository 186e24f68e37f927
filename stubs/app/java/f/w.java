// Stand-in for the shrunk HTTP client's OkHttpClient, its Builder and Call: the exchange is handed
// on to java.net.HttpURLConnection; the whole response body is read into memory.
package f;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import g.c_2;
import g.d_2;

public final class w
{
    private w()
    {
    }

    /** Returns a call that will execute {@code request}. */
    public Call u(z request)
    {
        return new Call(request);
    }

    /** Client builder. */
    public static class b_2
    {
        public w a()
        {
            return new w();
        }
    }

    /** A request ready to be executed. */
    public static final class Call
    {
        private final z request;

        Call(z request)
        {
            this.request = request;
        }

        /** Executes the request and returns its response; HTTP error statuses come back as responses. */
        public b0 b() throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setRequestMethod(request.method);
            List<String> headers = request.headers;
            for (int i = 0; i < headers.size(); i += 2)
            {
                connection.addRequestProperty(headers.get(i), headers.get(i + 1));
            }

            a0 body = request.body;
            if (body != null)
            {
                v contentType = body.b();
                if (contentType != null)
                {
                    // The body's own type is the one sent, as it describes the bytes.
                    connection.setRequestProperty("Content-Type", contentType.toString());
                }
                // No streaming mode: the connection buffers the body and sends its Content-Length,
                // and a 401 still comes back with its error body rather than a retry exception.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try
                {
                    StreamSink sink = new StreamSink(out);
                    body.f(sink);
                    if (sink.error != null) throw sink.error;
                } finally
                {
                    out.close();
                }
            }

            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            c_2 buffer = new c_2();
            long count = 0;
            if (in != null)
            {
                try
                {
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = in.read(chunk)) != -1)
                    {
                        buffer.e(chunk, 0, read);
                        count += read;
                    }
                } finally
                {
                    in.close();
                }
            }
            String type = connection.getContentType();
            return new b0(code, c0.t(type != null ? v.d(type) : null, count, buffer));
        }
    }

    /** Writes to an output stream; the first write failure is kept for the caller to throw. */
    private static final class StreamSink implements d_2
    {
        private final OutputStream out;
        IOException error;

        StreamSink(OutputStream out)
        {
            this.out = out;
        }

        @Override
        public void e(byte[] bytes, int offset, int count)
        {
            if (error != null) return;
            try
            {
                out.write(bytes, offset, count);
            } catch (IOException e)
            {
                error = e;
            }
        }
    }
}
