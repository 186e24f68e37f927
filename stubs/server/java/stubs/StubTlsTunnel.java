package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stands in for the network path of the app's OkHttp client, which opens its own sockets and so
 * passes by {@link StubHttpsHandlerFactory}. A JVM-wide proxy selector sends every {@code *.example}
 * host to a loopback CONNECT proxy; the proxy ends TLS with a certificate made here for the app's
 * token hosts (trusted through {@code javax.net.ssl.trustStore}) and relays the plain HTTP to the
 * stand-in server on the port in {@value StubHttpsHandlerFactory#PORT_PROPERTY}.
 */
final class StubTlsTunnel {

    private static final String HOSTS = "dns:auth.example,dns:dev-auth.example,dns:staging-auth.example";
    private static final String PASSWORD = "stub-tunnel";

    private static boolean installed;

    /** Makes the certificate, starts the proxy and points the JVM at both, once per class loader. */
    static synchronized void install() throws IOException {
        if (installed) {
            return;
        }
        File keyStore = keyStore();
        final SSLSocketFactory tls;
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            tls = context.getSocketFactory();
        } catch (Exception e) {
            throw new IOException("stand-in TLS: " + e, e);
        }
        final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final SocketAddress proxyAddress = proxy.getLocalSocketAddress();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                return Collections.singletonList(host != null && host.endsWith(".example")
                        ? new Proxy(Proxy.Type.HTTP, proxyAddress) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        daemon(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client, tls));
                } catch (IOException e) {
                    return;
                }
            }
        });
        installed = true;
    }

    /** Answers one CONNECT, ends TLS on the socket and relays both ways to the stand-in server. */
    private static void tunnel(Socket client, SSLSocketFactory tls) {
        try {
            InputStream in = client.getInputStream();
            while (!readLine(in).isEmpty()) {
                // the CONNECT line and its headers: every host goes to the one server
            }
            OutputStream out = client.getOutputStream();
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // A real CONNECT proxy passes the client's TLS bytes through untouched; this one
            // answers the handshake itself with the certificate made here.
            final SSLSocket secure = (SSLSocket) tls.createSocket(client, null, client.getPort(), true);
            secure.setUseClientMode(false);
            final Socket server = new Socket(InetAddress.getLoopbackAddress(),
                    Integer.parseInt(System.getProperty(StubHttpsHandlerFactory.PORT_PROPERTY)));
            daemon(() -> copy(server, secure));
            copy(secure, server);
        } catch (IOException | RuntimeException e) {
            close(client);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) throw new IOException("connection closed in the CONNECT request");
            if (b != '\r') line.write(b);
        }
        return line.toString("ISO-8859-1");
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException ignored) {
            // either side closed
        }
        close(from);
        close(to);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "stub-tunnel");
        thread.setDaemon(true);
        thread.start();
    }

    /** A key pair and self-signed certificate for the token hosts, made with the JDK's keytool once per JVM. */
    private static File keyStore() throws IOException {
        String made = System.getProperty("javax.net.ssl.trustStore");
        if (made != null && made.endsWith("stub-tunnel.p12") && new File(made).isFile()) {
            return new File(made);
        }
        File dir = java.nio.file.Files.createTempDirectory("stub-tunnel").toFile();
        File file = new File(dir, "stub-tunnel.p12");
        file.deleteOnExit();
        dir.deleteOnExit();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=auth.example", "-ext", "SAN=" + HOSTS,
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD)
                .redirectErrorStream(true).start();
        try {
            String output = new String(StubServer.readAll(process.getInputStream()), StandardCharsets.UTF_8);
            if (process.waitFor() != 0 || !file.isFile()) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return file;
    }
}
