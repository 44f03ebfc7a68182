/*
 * Checks the PKCS#12 path, in which step 1 writes a private key file and a CSR and step 3 packs
 * the key and an issued certificate into a password-protected .p12. It also checks the portal
 * step, which opens a web address in the desktop's browser. A test CA key pair signs every
 * certificate the tests issue, and csr verifies each CSR's signature and subject against the
 * program's properties. The portal test points the desktop's https handler at a script that
 * records each opened link. It also edits the shipped properties file for the run and restores it
 * in finally.
 */
package lorlaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lorlaTix.frame.MainFrame;
import lorlaTix.keyPair.LoadFromFile;
import lorlaTix.panel.P12GenKeyPanel;
import lorlaTix.properties.PropertiesManagement;

/** The PKCS#12 steps 1 and 3, and the portal step 2. */
public class P12PathTest {

    /**
     * Created once per class and also used by P11PathTest, so every test certificate has the same
     * issuer key.
     */
    static final KeyPair CA = rsa();

    @BeforeAll
    static void start() throws Exception {
        Gui.start();
    }

    static KeyPair rsa() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            // The checked exception is wrapped so that rsa can be used in a field initialiser and
            // inside lambdas.
            throw new AssertionError(e);
        }
    }

    static File only(File dir, String extension) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(extension));
        // Fails unless exactly one file has the extension, and the extension serves as the failure
        // message.
        assertEquals(1, files.length, extension);
        return files[0];
    }

    static PKCS10CertificationRequest csr(File file) throws Exception {
        try (PEMParser pem = new PEMParser(new FileReader(file))) {
            PKCS10CertificationRequest csr = (PKCS10CertificationRequest) pem.readObject();
            // The CSR must be signed by the private key that matches its own public key.
            assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
            PropertiesManagement prop = new PropertiesManagement();
            // The subject must be built from csr.cn, csr.o and csr.c in that order; X500Name
            // equality also depends on the order of the parts.
            assertEquals(new X500Name("CN=" + prop.getProperties("csr.cn") + ",O=" + prop.getProperties("csr.o") + ",C=" + prop.getProperties("csr.c")), csr.getSubject());
            return csr;
        }
    }

    static RSAPublicKey publicKey(PKCS10CertificationRequest csr) throws Exception {
        return (RSAPublicKey) new JcaPEMKeyConverter().getPublicKey(csr.getSubjectPublicKeyInfo());
    }

    /** A certificate issued by the test CA, written to file (DER). */
    static File certificate(X500Name subject, SubjectPublicKeyInfo key, File file) throws Exception {
        // The serial comes from nanoTime, so certificates issued in one run differ. The validity
        // runs from now for 86400000 ms, which is 24 hours.
        byte[] der = new X509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(System.nanoTime()),
                new Date(), new Date(System.currentTimeMillis() + 86400000L), subject, key)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(CA.getPrivate())).getEncoded();
        Files.write(file.toPath(), der);
        return file;
    }

    static File certificate(PublicKey key, File file) throws Exception {
        // The subject CN=other and an unrelated key give a certificate that matches no key pair
        // made by the program.
        return certificate(new X500Name("CN=other"), SubjectPublicKeyInfo.getInstance(key.getEncoded()), file);
    }

    /** Step 1 answered with the folder; returns the .key written there. */
    static File step1(File dir) throws Exception {
        LoginTest.login("NEW-06-1234-2-0-01-0000124");
        Gui.click(MainFrame.newCertPanel, "สร้างคู่กุญแจ");
        // Waits for the key generation panel, which stays open until the file dialog and the
        // message are answered.
        P12GenKeyPanel panel = Gui.await(P12GenKeyPanel.class, p -> true);
        Gui.choose(dir);
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("เสร็จสมบูรณ์"));
        // Waits for the panel to close, so the files are on disk before they are listed.
        Gui.waitGone(panel);
        return only(dir, ".key");
    }

    @Test
    void step1WritesKeyAndCsrOfOneKeyPairAndCancelAsksFirst() throws Exception {
        File dir = Gui.tempDir("p12");
        File key = step1(dir);
        assertTrue(key.getName().matches(Main.applicationID + "_\\d{12}\\.key"), key.getName());
        File csrFile = only(dir, ".csr");
        assertTrue(csrFile.getName().startsWith(Main.applicationID + "_"));
        // A CRT key also carries the public exponent, which lets the test compare the whole public
        // half with the CSR's key.
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) new LoadFromFile().loadPrivateKeyFromFile(key.getPath());
        RSAPublicKey publicKey = publicKey(csr(csrFile));
        assertEquals(privateKey.getModulus(), publicKey.getModulus());
        assertEquals(privateKey.getPublicExponent(), publicKey.getPublicExponent());
        // The modulus length must equal the keySize property; for example, 2048 in the properties
        // means a 2048-bit modulus.
        assertEquals(Integer.parseInt(new PropertiesManagement().getProperties("keySize")), publicKey.getModulus().bitLength());

        Gui.click(MainFrame.newCertPanel, "สร้างคู่กุญแจ");
        P12GenKeyPanel panel = Gui.await(P12GenKeyPanel.class, p -> true);
        // Cancelling the save dialog asks for confirmation, and No brings the file dialog back.
        Gui.choose(null);
        assertTrue(Gui.answer(JOptionPane.NO_OPTION).contains("ยืนยันที่จะไม่บันทึก"));
        Gui.choose(null);
        Gui.answer(JOptionPane.YES_OPTION);
        // Confirming the cancel ends step 1 with a message instead of writing files.
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("ไม่ได้ถูกจัดเก็บ"));
        Gui.waitGone(panel);
    }

    /** Step 3 from the key/certificate card through the password card; answers the PKCS#12 dialog's messages. */
    static void step3(File key, File cert, String password, String confirmation) throws Exception {
        Gui.click(MainFrame.newCertPanel, "สร้างไฟล์ PKCS12");
        Thread.sleep(300);
        Gui.click(MainFrame.p12KeyAndCertPanel, "Browse");
        Gui.choose(key);
        assertEquals(key.getPath(), MainFrame.p12KeyAndCertPanel.keyPathTextField.getText());
        JButton keyBrowse = Gui.find(MainFrame.p12KeyAndCertPanel, JButton.class, b -> b.getText().equals("Browse"));
        // The card has two Browse buttons. The first found in component order belongs to the key,
        // and the certificate's is the other.
        JButton certBrowse = Gui.find(MainFrame.p12KeyAndCertPanel, JButton.class, b -> b.getText().equals("Browse") && b != keyBrowse);
        // Queued so that the file dialog it opens does not block this thread; choose then answers
        // it.
        SwingUtilities.invokeLater(certBrowse::doClick);
        Gui.choose(cert);
        Gui.click(MainFrame.p12KeyAndCertPanel, "ถัดไป");
        Thread.sleep(300);
        assertSame(MainFrame.p12PasswordPanel, Gui.card());
        // The confirmation field is the password field that is not passwordField1.
        JPasswordField second = Gui.find(MainFrame.p12PasswordPanel, JPasswordField.class, f -> f != MainFrame.p12PasswordPanel.passwordField1);
        Gui.onEdt(() -> {
            MainFrame.p12PasswordPanel.passwordField1.setText(password);
            second.setText(confirmation);
        });
        Gui.click(MainFrame.p12PasswordPanel, "ติดตั้งใบรับรองฯ");
    }

    @Test
    void step3WritesP12OfStep1KeyAndItsCertificate() throws Exception {
        File dir = Gui.tempDir("p12");
        File key = step1(dir);
        PKCS10CertificationRequest csr = csr(only(dir, ".csr"));
        File cert = certificate(csr.getSubject(), csr.getSubjectPublicKeyInfo(), new File(dir, "issued.crt"));

        Gui.click(MainFrame.newCertPanel, "สร้างไฟล์ PKCS12");
        Thread.sleep(300);
        Gui.click(MainFrame.p12KeyAndCertPanel, "ถัดไป");
        // Next with neither file chosen is refused first, and with only the key chosen it is
        // refused again for the certificate.
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("กรุณาเลือกไฟล์กุญแจส่วนตัว"));
        Gui.click(MainFrame.p12KeyAndCertPanel, "Browse");
        Gui.choose(key);
        Gui.click(MainFrame.p12KeyAndCertPanel, "ถัดไป");
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("กรุณาเลือกไฟล์ใบรับรอง"));
        Gui.click(MainFrame.p12KeyAndCertPanel, "ย้อนกลับ");

        step3(key, cert, "abcd1", "abcd1");
        // The lower-case password abcd1 fails the password rule before the two fields are
        // compared.
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("ไม่ตรงตามตามเงื่อนไข"));
        Gui.onEdt(() -> MainFrame.p12PasswordPanel.passwordField1.setText("Abcd1"));
        Gui.click(MainFrame.p12PasswordPanel, "ติดตั้งใบรับรองฯ");
        // Abcd1 passes the rule, but the confirmation still holds abcd1, so the mismatch message
        // follows.
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("พาสเวิร์ดไม่ตรงกัน"));
        Gui.click(MainFrame.p12PasswordPanel, "ย้อนกลับ");
        Gui.click(MainFrame.p12KeyAndCertPanel, "ย้อนกลับ");
        // Going back twice leaves the new-certificate card showing, which is where the step3
        // helper starts.
        Thread.sleep(300);

        step3(key, certificate(rsa().getPublic(), new File(dir, "other.crt")), "Abcd1", "Abcd1");
        // A certificate for another key is refused once the passwords are fine.
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("ไม่สอดคล้องกับคู่กุญแจ"));
        Thread.sleep(300);
        step3(key, cert, "Abcd1", "Abcd1");
        // The final save dialog chooses the folder in which the .p12 is written.
        Gui.choose(dir);
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("เสร็จสมบูรณ์"));

        File p12 = only(dir, ".p12");
        assertTrue(p12.getName().matches(Main.applicationID + "_\\d{12}\\.p12"), p12.getName());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            store.load(in, "Abcd1".toCharArray());
        }
        // The store holds a single entry, under the alias "key".
        assertEquals(List.of("key"), Collections.list(store.aliases()));
        assertArrayEquals(Files.readAllBytes(cert.toPath()), store.getCertificate("key").getEncoded());
        // Both the certificate and the private key come out of the store byte for byte as they
        // went in.
        assertArrayEquals(new LoadFromFile().loadPrivateKeyFromFile(key.getPath()).getEncoded(), store.getKey("key", "Abcd1".toCharArray()).getEncoded());
    }

    @Test
    @SuppressWarnings("unchecked")
    void portalStepOpensTheUrlOfRunningNumberAndCa() throws Exception {
        // the desktop's browser: a handler of https links that appends the link to target/urls
        Path xdg = Path.of(System.getenv("XDG_DATA_HOME")), urls = Path.of("target/urls");
        // The desktop entry runs sh, which appends each link it receives to target/urls, and
        // mimeapps.list makes that entry the handler for https links.
        Files.createDirectories(xdg.resolve("applications"));
        Files.writeString(xdg.resolve("applications/urls.desktop"),
                "[Desktop Entry]\nType=Application\nName=urls\nExec=sh -c 'echo \"$0\" >> target/urls' %u\n");
        Files.writeString(xdg.resolve("mimeapps.list"), "[Default Applications]\nx-scheme-handler/https=urls.desktop\n");
        Files.deleteIfExists(urls);
        // without GVfs the JDK offers no BROWSE though GIO has a handler; a desktop session's GVfs lists http
        Desktop.getDesktop();
        // Desktop is created first so that its peer exists, and BROWSE is then added to the peer's
        // static list of supported actions.
        Field actions = Class.forName("sun.awt.X11.XDesktopPeer").getDeclaredField("supportedActions");
        actions.setAccessible(true);
        ((List<Desktop.Action>) actions.get(null)).add(Desktop.Action.BROWSE);

        Path props = Path.of(Constance.PROPERTIES_PATH);
        // The shipped properties are kept so that finally can write them back even when an
        // assertion fails.
        String shipped = Files.readString(props);
        PropertiesManagement prop = new PropertiesManagement();
        // Port 0 lets the system choose a free port, and the socket keeps listening on it until
        // the try block ends.
        try (ServerSocket portal = new ServerSocket(0)) {
            // The extra url.test entries point at the local listening socket before the portal
            // button is pressed.
            Files.writeString(props, shipped + "\nurl.test=localhost\nurl.test.port=" + portal.getLocalPort() + "\n");
            LoginTest.login("NEW-06-1234-2-0-01-0000124");
            Gui.click(MainFrame.newCertPanel, "รับไฟล์ใบรับรอง");
            // The address depends on the login's CA: an 06 login opens url.wce.tdid.prod.
            assertEquals(prop.getProperties("url.wce.tdid.prod"), opened(urls, 1));
            LoginTest.login("NEW-07-1234-2-0-01-9000001");
            Gui.click(MainFrame.newCertPanel, "รับไฟล์ใบรับรอง");
            // An 07 login whose running number is 9000001 opens url.wce.itmx.test instead.
            assertEquals(prop.getProperties("url.wce.itmx.test"), opened(urls, 2));

            // The .invalid domain never resolves, so the portal button shows a message and opens
            // no link.
            Files.writeString(props, shipped + "\nurl.test=portal.invalid\n");
            Gui.click(MainFrame.newCertPanel, "รับไฟล์ใบรับรอง");
            assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("อินเทอร์เน็ต"));
        } finally {
            Files.writeString(props, shipped);
        }
    }

    /** The n-th URL the desktop's browser was given. */
    static String opened(Path urls, int n) throws Exception {
        // Waits up to 100 times 100 ms, 10 seconds in all, until the file holds at least n links,
        // then returns link n counted from 1.
        for (int i = 0; i < 100 && (!Files.exists(urls) || Files.readAllLines(urls).size() < n); i++)
            Thread.sleep(100);
        return Files.readAllLines(urls).get(n - 1);
    }
}
