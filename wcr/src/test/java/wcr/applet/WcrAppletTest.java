/*
 * Drives WcrApplet inside AppletHost against AuthServer and a SoftHSM2 token, checking the console
 * lines it prints (alerts and page loads) and the server's session map. setUp creates the token
 * with token.sh, whose output is taken as the certificate serial. It writes empty placeholder DLL
 * files under windir\system32 and links eTPKCS11.dll in windir's parent folder to the SoftHSM2
 * library. Each test calls start, which writes the registry, clears sessions and builds a fresh
 * applet; close destroys it afterwards. Tests that rename or delete a placeholder restore it in
 * finally, so later tests still find the driver.
 */
package wcr.applet;

import static org.junit.jupiter.api.Assertions.*;

import applethost.AppletHost;
import applethost.AuthServer;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The applet in the applet host, against the auth server stand-in and a fresh SoftHSM2 token (PIN 1234). */
class WcrAppletTest {

    /**
     * Collects everything printed after setUp. Tests reset it before the step they check, then
     * look for lines such as "alert: ..." or "[menu] ...".
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static final PrintStream console = System.out;
    /**
     * The folder containing windir, which holds the auth server's directory and the library link;
     * for windir /build/win it is /build.
     */
    static final Path target = Path.of(System.getenv("windir")).getParent();
    static AuthServer server;
    static String serial;
    AppletHost host;
    WcrApplet applet;

    static Path file(String dll) {
        // Joins with backslashes in the same string form TokenEnvironment builds, so the test
        // writes exactly the names the driver lookup checks.
        return Path.of(System.getenv("windir") + "\\system32\\" + dll);
    }

    @BeforeAll
    static void setUp() throws Exception {
        Process p = new ProcessBuilder("bash", Path.of(System.getProperty("token.script")).resolveSibling("wcr-host/token.sh")
                .toString(), System.getProperty("softhsm.dir"), "1234").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The trimmed standard output of token.sh is used as the token certificate's serial, which
        // is the key in registry lines.
        serial = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(0, p.waitFor());
        Files.createDirectories(Path.of(System.getenv("windir")));
        for (String dll : new String[] {"eTPKCS11.dll", "pkcs11wrapper.dll", "jpkcs11.dll"})
            Files.write(file(dll), new byte[0]);
        Path lib = target.resolve("eTPKCS11.dll");
        // Deleting first allows setUp to run again, since createSymbolicLink fails when the link
        // already exists.
        Files.deleteIfExists(lib);
        Files.createSymbolicLink(lib, Path.of("/usr/lib/softhsm/libsofthsm2.so"));
        server = new AuthServer(Files.createDirectories(target.resolve("auth")));
        // Each byte goes both to out and to the real console, so assertions can read the output
        // and it still shows while the tests run.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) { out.write(b); console.write(b); }
        }, true));
    }

    @AfterAll
    static void tearDown() {
        System.setOut(console);
        server.stop();
    }

    void start(String registry) throws Exception {
        Files.writeString(target.resolve("auth/registry"), registry);
        server.sessions.clear();
        host = new AppletHost(WcrApplet.class.getName(), Map.of("SessionID", "null"));
        applet = (WcrApplet) host.applet;
    }

    void enter(String pin) throws Exception {
        out.reset();
        EventQueue.invokeAndWait(() -> {
            applet.InputTokenPin.setText(pin);
            // Runs on the event thread, and invokeAndWait returns only after keyPressed does, so
            // its synchronous work has finished before the assertions.
            applet.keyPressed(new KeyEvent(applet.InputTokenPin, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        });
    }

    /**
     * The state the tests expect after logoff or token removal: the first menu and content pages,
     * no open session, a Logon button and an empty PIN field.
     */
    void assertFirstPages() {
        assertTrue(out.toString().contains("[menu] https://auth.example/menu_first.jsp\n"), out::toString);
        assertTrue(out.toString().contains("[detail] https://auth.example/content_first.jsp\n"));
        assertTrue(server.sessions.isEmpty());
        assertEquals("Logon", applet.button.getLabel());
        assertEquals("", applet.InputTokenPin.getText());
    }

    @AfterEach
    void close() {
        applet.destroy();
        host.frame.dispose();
    }

    @Test
    void findsDriverAndTokenAndEnablesLogon() throws Exception {
        start("");
        assertNotNull(applet.Token);
        assertEquals("Logon", applet.button.getLabel());
        assertTrue(applet.button.isEnabled());
    }

    @Test
    void noDriverAlerts() throws Exception {
        Files.delete(file("eTPKCS11.dll"));
        try {
            out.reset();
            start("");
        } finally {
            // The placeholder is restored before any assertion, so a failing start still leaves it
            // for later tests.
            Files.write(file("eTPKCS11.dll"), new byte[0]);
        }
        assertTrue(out.toString().contains("alert: No Any Token Driver install\n"), out::toString);
        assertFalse(applet.button.isEnabled());
    }

    @Test
    void driverThatDoesNotLoadLeavesLogonOff() throws Exception {
        // The renamed empty file is found as a driver, but the test expects no token, since it is
        // not a loadable library.
        Files.move(file("eTPKCS11.dll"), file("dkck201.dll"));
        try {
            start("");
        } finally {
            Files.move(file("dkck201.dll"), file("eTPKCS11.dll"));
        }
        assertNull(applet.Token);
        assertFalse(applet.button.isEnabled());
    }

    @Test
    void logonChecksCertificateAndRegistersSession() throws Exception {
        // The registry maps the token's serial to wcedb, so CertCheck answers "wcedb,<ticket>".
        start(serial + "=wcedb\n");
        enter("1234");
        assertTrue(out.toString().contains("ServerResponse:wcedb,"), out::toString);
        assertEquals(1, server.sessions.size());
        // A session value is "ticket database CN", so this checks the database and the CN the
        // applet sent.
        assertTrue(server.sessions.values().iterator().next().endsWith(" wcedb Test User"));
        assertTrue(out.toString().contains("[menu] https://auth.example/menu.jsp\n"));
        assertTrue(out.toString().contains("[detail] https://auth.example/content.jsp?page=startPage\n"));
        assertEquals("Logoff", applet.button.getLabel());
    }

    @Test
    void wrongPinAndUnregisteredCertificateAlert() throws Exception {
        // The registry lists only serial 1, so the correct PIN later reaches the server and gets
        // "Certificate is not registered"; the wrong PIN fails earlier.
        start("1=wcedb\n");
        enter("4321");
        assertTrue(out.toString().contains("alert: Authentication Failed\n"), out::toString);
        enter("1234");
        assertTrue(out.toString().contains("alert: Certificate is not registered, Please Remove Token\n"), out::toString);
        assertTrue(server.sessions.isEmpty());
        assertFalse(applet.InputTokenPin.isFocusable());
    }

    @Test
    void failedCertificateCheckAlerts() throws Exception {
        start(serial + "=wcedb\n");
        // Without the registry, CertCheck cannot read it and gives no normal answer, and the test
        // expects the connection-failure alert.
        Files.delete(target.resolve("auth/registry"));
        enter("1234");
        assertTrue(out.toString().contains("alert: Server connection failed, Please Remove Token\n"), out::toString);
        assertTrue(server.sessions.isEmpty());
    }

    @Test
    void logoffEndsSessionAndLogsTokenOut() throws Exception {
        start(serial + "=wcedb\n");
        enter("1234");
        out.reset();
        EventQueue.invokeAndWait(() -> applet.mouseClicked(new MouseEvent(applet.button, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
        assertFirstPages();
        assertNull(applet.Token.Authentication("1234"));
    }

    @Test
    void tokenRemovedResetsForm() throws Exception {
        start(serial + "=wcedb\n");
        enter("1234");
        out.reset();
        // Called directly on the test thread, not from a slot event.
        applet.OnRemoveToken();
        assertTrue(out.toString().contains("alert: Token Remove\n"), out::toString);
        assertFirstPages();
        assertFalse(applet.button.isEnabled());
    }
}
