/*
 * Runs the PKCS#11 path of the program against a SoftHSM2 token that a shell script creates before
 * the tests. Step 1 makes a key pair on the token and saves a CSR, and step 3 stores an issued
 * certificate beside that key. The checks read the token through the program's own
 * TokenEnvironment in separate sessions, so they see what the program really wrote. The polling
 * helper checks whether the token card's background thread is running, and the certificates come
 * from P12PathTest's test CA.
 */
package lorlaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import lorlaTix.frame.MainFrame;
import lorlaTix.token.Token;

/** The PKCS#11 steps 1 and 3 on a fresh SoftHSM2 token. */
public class P11PathTest {

    /**
     * The token label and PIN are passed to the setup script and typed into the token card, and
     * DRIVER is the library path chosen in the driver card.
     */
    static final String LABEL = "lorlaTix", PIN = "1234", DRIVER = "/usr/lib/softhsm/libsofthsm2.so";

    @BeforeAll
    static void token() throws Exception {
        // before the driver loads: SoftHSM2 reads its tokens when the library is initialised
        Process script = new ProcessBuilder("bash", System.getProperty("token.script"), System.getProperty("softhsm.dir"), LABEL, PIN)
                .redirectErrorStream(true).start();
        String output = new String(script.getInputStream().readAllBytes());
        // The script's output serves as the failure message, so a failed token setup shows why.
        assertEquals(0, script.waitFor(), output);
        Gui.start();
    }

    /** The token's objects of the template's kind, found in a session of the test's own. */
    static iaik.pkcs.pkcs11.objects.Object[] onToken(iaik.pkcs.pkcs11.objects.Object template) throws Exception {
        // ConnectToken also resets the program's active slot to the first slot that holds a token,
        // so this check shares that state with the program.
        Token token = MainFrame.p11DriverPanel.tokenEnv.ConnectToken();
        // A null result from Authentication means the login succeeded.
        assertNull(token.Authentication(PIN));
        try {
            iaik.pkcs.pkcs11.objects.Object[] found = token.FindObject(template);
            // A search with no match may return null, and it is turned into an empty array so
            // callers can count and stream the result.
            return found == null ? new iaik.pkcs.pkcs11.objects.Object[0] : found;
        } finally {
            // Logs out in finally, so even a failed search does not leave the test's session open
            // on the token.
            token.LogoutSession();
        }
    }

    static BigInteger modulus(iaik.pkcs.pkcs11.objects.Object key) {
        // The signum 1 reads the bytes as an unsigned number, so a modulus whose first byte is
        // 0x80 stays positive and compares equal to the modulus of a JCA RSA key.
        return new BigInteger(1, (key instanceof RSAPublicKey ? ((RSAPublicKey) key).getModulus() : ((RSAPrivateKey) key).getModulus()).getByteArrayValue());
    }

    static boolean polling() {
        // True while any thread has P11TokenPanel's run method on its stack, meaning the token
        // card's background loop is still active.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().endsWith("P11TokenPanel") && f.getMethodName().equals("run")));
    }

    /** Driver card: Browse picks the SoftHSM2 driver, Next loads it and shows the token card. */
    static void driver() throws Exception {
        assertSame(MainFrame.p11DriverPanel, Gui.card());
        Gui.click(MainFrame.p11DriverPanel, "Browse");
        Gui.choose(new File(DRIVER));
        Gui.click(MainFrame.p11DriverPanel, "ถัดไป");
        // Waits up to 50 times 100 ms, 5 seconds in all, for the driver to load and the token card
        // to appear.
        for (int i = 0; i < 50 && Gui.card() != MainFrame.p11TokenPanel; i++)
            Thread.sleep(100);
        assertSame(MainFrame.p11TokenPanel, Gui.card());
    }

    /** Token card: picks the token by its label, types the PIN and clicks the step's button. */
    static void token(String label, String pin) throws Exception {
        JComboBox<?> tokens = Gui.find(MainFrame.p11TokenPanel, JComboBox.class, c -> true);
        JPasswordField pinField = Gui.find(MainFrame.p11TokenPanel, JPasswordField.class, f -> true);
        Gui.onEdt(() -> {
            tokens.setSelectedItem(label);
            pinField.setText(pin);
        });
        assertEquals(label, tokens.getSelectedItem());
        // The step's action button is the first button with text that is not the back button,
        // whatever its label says in step 1 or step 3.
        JButton next = Gui.find(MainFrame.p11TokenPanel, JButton.class, b -> !b.getText().isEmpty() && !b.getText().equals("ย้อนกลับ"));
        // Queued on the event thread because the click opens a file dialog or a message that the
        // caller then answers.
        SwingUtilities.invokeLater(next::doClick);
    }

    /** Step 1 with the right PIN, the CSR saved in dir; returns the CSR. */
    static File step1(File dir) throws Exception {
        LoginTest.login("NEW-06-1234-1-0-01-0000123");
        Gui.click(MainFrame.newCertPanel, "สร้างคู่กุญแจ");
        Thread.sleep(300);
        driver();
        token(LABEL, PIN);
        Gui.choose(dir);
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("เสร็จสมบูรณ์"));
        Thread.sleep(300);
        // Step 1 must leave exactly one CSR in the fresh folder.
        return P12PathTest.only(dir, ".csr");
    }

    @Test
    void step1MakesKeyPairOnTokenAndCsrSignedByIt() throws Exception {
        LoginTest.login("NEW-06-1234-1-0-01-0000123");
        Gui.click(MainFrame.newCertPanel, "สร้างคู่กุญแจ");
        Thread.sleep(300);
        driver();
        // The number of private keys is counted before the wrong PIN, so the test can show that no
        // key was made.
        int keys = onToken(new RSAPrivateKey()).length;
        token(LABEL, "9999");
        assertEquals("พาสเวิร์ดของอุปกรณ์ไม่ถูกต้อง", Gui.answer(JOptionPane.OK_OPTION));
        assertEquals(keys, onToken(new RSAPrivateKey()).length);
        // SoftHSM2's spare slot, listed with an empty label, holds no token a session opens on
        token("", PIN);
        // The driver's own error name reaches the user unchanged.
        assertEquals("CKR_TOKEN_NOT_RECOGNIZED", Gui.answer(JOptionPane.OK_OPTION));
        Gui.click(MainFrame.p11TokenPanel, "ย้อนกลับ");
        Thread.sleep(300);

        File dir = Gui.tempDir("p11");
        File csrFile = step1(dir);
        // The file is named after the application ID plus an underscore and twelve digits.
        assertTrue(csrFile.getName().matches(Main.applicationID + "_\\d{12}\\.csr"), csrFile.getName());
        // Once step 1 ends, the token card's loop must have stopped.
        assertFalse(polling());
        BigInteger modulus = P12PathTest.publicKey(P12PathTest.csr(csrFile)).getModulus();
        RSAPrivateKey privateKey = (RSAPrivateKey) Arrays.stream(onToken(new RSAPrivateKey()))
                .filter(k -> modulus(k).equals(modulus)).findFirst().orElseThrow();
        String label = privateKey.getLabel().toString();
        assertTrue(label.matches(Main.applicationID + "_\\d{12}"), label);
        RSAPublicKey publicKey = new RSAPublicKey();
        publicKey.getLabel().setCharArrayValue(label.toCharArray());
        // Exactly one public key carries the private key's label, and its modulus is the CSR's, so
        // both halves of the pair share one label.
        assertEquals(List.of(modulus), Arrays.stream(onToken(publicKey)).map(P11PathTest::modulus).toList());
    }

    /** Step 3 from the certificate card; the token card is left with Back once, then reached again. */
    static void step3(File cert) throws Exception {
        Gui.click(MainFrame.newCertPanel, "ติดตั้งใบรับรองในอุปกรณ์");
        Thread.sleep(300);
        Gui.click(MainFrame.p11CertPanel, "Browse");
        Gui.choose(cert);
        Gui.click(MainFrame.p11CertPanel, "ถัดไป");
        Thread.sleep(300);
        driver();
        // The token card starts its polling loop as soon as it shows, and Back must stop it within
        // the 500 ms wait below.
        assertTrue(polling());
        Gui.click(MainFrame.p11TokenPanel, "ย้อนกลับ");
        Thread.sleep(500);
        assertFalse(polling());
        driver();
        token(LABEL, PIN);
    }

    @Test
    void step3StoresCertificateUnderItsKeysLabel() throws Exception {
        File dir = Gui.tempDir("p11");
        PKCS10CertificationRequest csr = P12PathTest.csr(step1(dir));
        // The certificate is issued for the CSR's own subject and public key, so it matches the
        // key pair on the token.
        File cert = P12PathTest.certificate(csr.getSubject(), csr.getSubjectPublicKeyInfo(), new File(dir, "issued.crt"));
        BigInteger modulus = P12PathTest.publicKey(csr).getModulus();

        step3(cert);
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("เสร็จสมบูรณ์"));
        Thread.sleep(300);
        String label = Arrays.stream(onToken(new RSAPrivateKey())).filter(k -> modulus(k).equals(modulus))
                .findFirst().orElseThrow().getLabel().toString();
        X509PublicKeyCertificate stored = new X509PublicKeyCertificate();
        stored.getValue().setByteArrayValue(Files.readAllBytes(cert.toPath()));
        iaik.pkcs.pkcs11.objects.Object[] found = onToken(stored);
        assertEquals(1, found.length);
        // The certificate is stored under the same label as its private key.
        assertEquals(label, found[0].getLabel().toString());

        step3(cert);
        // Installing the same certificate again is refused with a different message.
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("ถูกติดตั้งอยู่ในอุปกรณ์เรียบร้อยแล้ว"));
        Thread.sleep(300);
        step3(P12PathTest.certificate(P12PathTest.rsa().getPublic(), new File(dir, "other.crt")));
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("ไม่สอดคล้องกับคู่กุญแจ"));
        Thread.sleep(300);
        // After the repeat and the mismatched certificate, the token still holds only the first
        // certificate.
        assertEquals(1, onToken(new X509PublicKeyCertificate()).length);
    }
}
