// Stand-in for the log-on server at https://auth.example/wee/: HTTPS on port 443 of this machine.
// CertCheck answers "<CA database>,<fresh ticket>" for a certificate serial in DIR/registry (lines
// SERIAL=DATABASE) and "Error:<reason>" otherwise; wcrsession.jsp with login=true records the session
// (ticket, database, CN) under the browser's cookie and with login=false ends it.
// Makes its key and certificate (DIR/server.p12, password changeit, for auth.example) with keytool, and
// DIR/hosts pointing auth.example at this machine: run clients with -Djdk.net.hosts.file=DIR/hosts
// -Djavax.net.ssl.trustStore=DIR/server.p12 -Djavax.net.ssl.trustStorePassword=changeit.
// Usage: AuthServer DIR
package applethost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AuthServer {

    private static final Pattern COOKIE = Pattern.compile("WCRSESSION=([^;\\s]+)");

    /** Open sessions: cookie to "ticket database CN". */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Set<String> tickets = ConcurrentHashMap.newKeySet();
    private final Path dir;
    private final HttpsServer server;

    public AuthServer(Path dir) throws IOException, InterruptedException, GeneralSecurityException {
        this.dir = dir;
        Path keys = dir.resolve("server.p12");
        char[] password = "changeit".toCharArray();
        if (!Files.exists(keys))
            new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", keys.toString(), "-storepass", "changeit", "-alias", "auth",
                    "-keyalg", "RSA", "-dname", "CN=auth.example", "-ext", "san=dns:auth.example")
                    .inheritIO().start().waitFor();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(keys.toFile(), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress host = InetAddress.getLoopbackAddress();
        Files.writeString(dir.resolve("hosts"), host.getHostAddress() + " auth.example\n");
        server = HttpsServer.create(new InetSocketAddress(host, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/wee/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new AuthServer(Path.of(args[0]));
        System.out.println("auth server on https://auth.example/wee/");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : new String(x.getRequestBody().readAllBytes(), UTF_8).split("&"))
            if (pair.contains("="))
                p.put(pair.split("=", 2)[0], URLDecoder.decode(pair.split("=", 2)[1], UTF_8));
        Matcher m = COOKIE.matcher(String.valueOf(x.getRequestHeaders().getFirst("Cookie")));
        String id = m.find() ? m.group(1) : UUID.randomUUID().toString();
        x.getResponseHeaders().add("Set-Cookie", "WCRSESSION=" + id + "; Path=/");
        String page = x.getRequestURI().getPath().substring(5);
        String answer = page.equals("CertCheck") ? certCheck(p)
                : page.equals("wcrsession.jsp") ? session(id, p) : null;
        System.out.println(page + " " + p + " -> " + answer);
        byte[] body = answer == null ? new byte[0] : answer.getBytes(UTF_8);
        x.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private String certCheck(Map<String, String> p) throws IOException {
        Properties registry = new Properties();
        try (Reader r = Files.newBufferedReader(dir.resolve("registry"))) {
            registry.load(r);
        }
        String db = registry.getProperty(String.valueOf(p.get("CertSerial")));
        if (db == null)
            return "Error:Certificate is not registered";
        String ticket = UUID.randomUUID().toString();
        tickets.add(ticket);
        return db + "," + ticket;
    }

    private String session(String id, Map<String, String> p) {
        if (!"true".equals(p.get("login")))
            return sessions.remove(id) == null ? "Error:No session" : "OK";
        if (!tickets.remove(p.get("Ticket")))
            return "Error:Unknown ticket";
        sessions.put(id, p.get("Ticket") + " " + p.get("db") + " " + p.get("cn"));
        return "OK";
    }
}
