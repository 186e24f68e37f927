package stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Stands in for the network path between the app and its servers: a JVM-wide "https" handler
 * that sends every https request (any host) to the stand-in server on
 * {@code http://127.0.0.1:<port>} with the same path and query. The port is read from the system
 * property {@value #PORT_PROPERTY} on every open, so a restarted server on a new port is found and
 * the handler works whichever class loader (Robolectric sandbox) installed it. Other protocols get
 * null, so the JDK defaults apply. No property set: opening fails with an IOException, as with no
 * network.
 */
public final class StubHttpsHandlerFactory implements URLStreamHandlerFactory {

    public static final String PORT_PROPERTY = "stubs.server.port";

    private static boolean installed;

    /** Installs the factory once per JVM. */
    static synchronized void install() {
        if (!installed) {
            try {
                URL.setURLStreamHandlerFactory(new StubHttpsHandlerFactory());
            } catch (Error alreadySet) {
                // set earlier by this class in another Robolectric sandbox; it reads the same property
            }
            installed = true;
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equals(protocol)) {
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String port = System.getProperty(PORT_PROPERTY);
                if (port == null || port.isEmpty()) {
                    throw new IOException("stand-in server not running (" + PORT_PROPERTY + " unset)");
                }
                String file = u.getFile(); // path and query
                if (file == null || file.isEmpty()) {
                    file = "/";
                }
                // Unlike a real https link, this is plain http to loopback for any host: no TLS,
                // and the connection is no HttpsURLConnection.
                URL target = new URL("http", "127.0.0.1", Integer.parseInt(port), file);
                return target.openConnection();
            }
        };
    }
}
