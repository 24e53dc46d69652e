package nemaxonline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the schools' server, https://<school>.nemaxonline.com, which cannot be had here. It
 * listens on 127.0.0.1:443, where stubs/server/hosts points every school of R.array.domains, with
 * the JVM's trust store, stubs/server/nemaxonline.p12, as its key. Its accounts are the lines of
 * stubs/server/cuentas.txt: school, user, password, NUID and NAID.
 */
public class SchoolServer {
    private static HttpsServer server;

    /** Starts the server once per JVM; later calls find it running. */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/app/auth.php", SchoolServer::auth);
        server.createContext("/Logo.php", SchoolServer::logo);
        server.start();
    }

    /** Answers "1", a new token, the NUID and the NAID, a line each, for an account of the host's school; else "0". */
    private static void auth(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2)
                form.put(URLDecoder.decode(pair[0], UTF_8), URLDecoder.decode(pair[1], UTF_8));
        }
        String school = exchange.getRequestHeaders().getFirst("Host").split("\\.")[0];
        String reply = "0";
        for (String line : Files.readAllLines(Paths.get("stubs/server/cuentas.txt"))) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 5 && account[0].equals(school) && account[1].equals(form.get("User"))
                    && account[2].equals(form.get("Pass")))
                reply = "1\n" + UUID.randomUUID() + "\n" + account[3] + "\n" + account[4];
        }
        send(exchange, "text/plain", reply.getBytes(UTF_8));
    }

    /** A solid PNG: the logo, or with BG=3 the banner, wider and of another colour. */
    private static void logo(HttpExchange exchange) throws IOException {
        boolean banner = "BG=3".equals(exchange.getRequestURI().getQuery());
        BufferedImage image = new BufferedImage(banner ? 256 : 88, 88, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(banner ? new Color(0x1565C0) : new Color(0xF9A825));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
