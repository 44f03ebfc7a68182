/*
 * Drives the running program through its login card, its key-store type choice, its menus and the
 * back links between its cards, and checks which card shows and what Main holds afterwards. Every
 * test logs in through login, which types an ID and presses Enter the way a user does. Clicks that
 * can open a modal dialog are queued on the event thread, so the test thread stays free to answer
 * the dialog through Gui.answer. A second program copy is started as a Child process to test the
 * running-copy check and Close program.
 */
package lorlaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenuItem;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lorlaTix.frame.MainFrame;
import lorlaTix.panel.AboutPanel;

/** Start, log in, store type choice, menu, back links. */
public class LoginTest {

    @BeforeAll
    static void start() throws Exception {
        // Starts the program only if no earlier test class in this JVM has done so, so all tests
        // share one main frame.
        Gui.start();
    }

    /** Types the ID into the login field and presses Enter, as a user does. */
    static void login(String id) throws Exception {
        // Switches cards first, because the field lookup below takes the first formatted field
        // that is showing.
        Main.mf.switchCardLayout(Constance.LOGIN_PANEL_CARD);
        JFormattedTextField field = Gui.find(Main.mf.getContentPane(), JFormattedTextField.class, f -> f.isShowing());
        Gui.onEdt(() -> field.setText(id));
        // Enter is queued with invokeLater rather than invokeAndWait, because a rejected ID opens
        // a modal dialog that would block this thread until someone answers it.
        SwingUtilities.invokeLater(() -> field.dispatchEvent(
                new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
        // Gives the event thread time to handle Enter and change the card before the caller checks
        // it.
        Thread.sleep(300);
    }

    @Test
    void loginRulesFollowTheApplicationId() throws Exception {
        login("NEW-06-1234-1-0-01-0000123");
        assertSame(MainFrame.newCertPanel, Gui.card());
        assertEquals("1", Main.keyStoreType);
        // The application ID is the typed ID with its dashes removed: NEW-06-1234-1-0-01-0000123
        // becomes NEW0612341001 followed by 0000123.
        assertEquals("NEW0612341001" + "0000123", Main.applicationID);
        assertTrue(Main.mf.logoutMenuItem.isEnabled());

        login("NEW-07-1234-2-0-01-0000124");
        assertSame(MainFrame.newCertPanel, Gui.card());
        // A fourth field of 2 also leads to the new-certificate card, and the second field, 07,
        // becomes the CAID.
        assertEquals("07", Main.CAID);

        login("NEW-06-1234-3-0-01-0000125");
        assertEquals("SelectKeyStoreType", Gui.card().getClass().getSimpleName());

        login("NEW-06-1234-4-0-01-0000126");
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("SSL"));

        Main.mf.switchCardLayout(Constance.LOGIN_PANEL_CARD);
        login("REN-06-1234-1-0-01-0000127");
        // A REN prefix leaves the login card in place.
        assertEquals("LoginPanel", Gui.card().getClass().getSimpleName());

        for (String invalid : List.of("", "NEW-06-12")) {
            login(invalid);
            assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("Application ID"), invalid);
        }
    }

    static Process child(String tmpdir) throws Exception {
        // The child runs on this JVM's class path, so it finds Child and the program's classes;
        // only java.io.tmpdir differs between the two runs below.
        return new ProcessBuilder("java", "-Djava.io.tmpdir=" + tmpdir, "-cp", System.getProperty("java.class.path"), Child.class.getName())
                .redirectErrorStream(true).start();
    }

    @Test
    void secondCopyIsRefusedAndCloseProgramEnds() throws Exception {
        Process second = child(System.getProperty("java.io.tmpdir"));
        // Reading until end of stream also waits for the child to exit and keeps it from stalling
        // on a full output pipe.
        String output = new String(second.getInputStream().readAllBytes());
        assertEquals(1, second.waitFor(), output);
        // With the same temp dir as this JVM, which already runs the program, the child must exit
        // with 1 and print the running-copy text.
        assertTrue(output.contains("กำลังทำงานอยู่แล้ว"), output);

        Process alone = child(Gui.tempDir("tmp").getPath());
        output = new String(alone.getInputStream().readAllBytes());
        assertEquals(0, alone.waitFor(), output);
        // With a fresh temp dir, the child runs alone and closes through its menu with exit code
        // 0, and it never shows a message dialog, which Child would have printed after "message:".
        assertFalse(output.contains("message:"), output);
    }

    static void menu(int menu, String item) {
        JMenuItem menuItem = Gui.find(Main.mf.getJMenuBar().getMenu(menu).getPopupMenu(), JMenuItem.class, m -> m.getText().equals(item));
        // Queued on the event thread so that a dialog the item opens does not block the caller.
        SwingUtilities.invokeLater(menuItem::doClick);
    }

    @Test
    void storeTypeChoiceSetsTheLabelsAndMenuWorks() throws Exception {
        login("NEW-06-1234-3-0-01-0000125");
        // A fourth field of 3 shows the type choice card, and the PKCS11 button sets the key-store
        // type to 1.
        Gui.click(Main.mf.getContentPane(), "PKCS11");
        Thread.sleep(300);
        assertSame(MainFrame.newCertPanel, Gui.card());
        assertEquals("1", Main.keyStoreType);
        assertNotNull(Gui.find(MainFrame.newCertPanel, JButton.class, b -> b.getText().contains("ติดตั้งใบรับรองในอุปกรณ์")));

        JLabel back = Gui.find(MainFrame.newCertPanel, JLabel.class, l -> l.getText().contains("ย้อนกลับ"));
        assertTrue(back.isVisible());
        // The back link is a JLabel, which has no doClick, so a synthetic mouse click reaches its
        // mouse listener instead.
        Gui.onEdt(() -> back.dispatchEvent(new MouseEvent(back, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
        Gui.click(Main.mf.getContentPane(), "PKCS12");
        Thread.sleep(300);
        assertEquals("2", Main.keyStoreType);
        assertNotNull(Gui.find(MainFrame.newCertPanel, JButton.class, b -> b.getText().contains("PKCS12")));

        menu(1, "About");
        JOptionPane about = Gui.await(JOptionPane.class, p -> p.getMessage() instanceof AboutPanel);
        // Setting a value on the pane closes its dialog, just as a user's close would.
        Gui.onEdt(() -> about.setValue(JOptionPane.CLOSED_OPTION));

        menu(0, "Logout");
        Thread.sleep(300);
        assertEquals("LoginPanel", Gui.card().getClass().getSimpleName());
        // Logging out disables the logout item again, so the menu tracks whether anyone is logged
        // in.
        assertFalse(Main.mf.logoutMenuItem.isEnabled());
    }

    @Test
    void backLinksReturnToTheStepBefore() throws Exception {
        login("NEW-06-1234-1-0-01-0000123");
        Gui.click(MainFrame.newCertPanel, "ติดตั้งใบรับรองในอุปกรณ์");
        Thread.sleep(300);
        assertSame(MainFrame.p11CertPanel, Gui.card());
        Gui.click(MainFrame.p11CertPanel, "ถัดไป");
        // Next without a chosen certificate is refused with a message, and the card stays put.
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("กรุณาเลือกไฟล์ใบรับรอง"));
        Gui.click(MainFrame.p11CertPanel, "Browse");
        File cert = new File(Gui.tempDir("cert"), "a.crt");
        cert.createNewFile();
        Gui.choose(cert);
        assertEquals(cert.getPath(), MainFrame.p11CertPanel.certPathTextField.getText());
        Gui.click(MainFrame.p11CertPanel, "ถัดไป");
        Thread.sleep(300);
        assertSame(MainFrame.p11DriverPanel, Gui.card());
        Gui.click(MainFrame.p11DriverPanel, "ย้อนกลับ");
        Thread.sleep(300);
        assertSame(MainFrame.p11CertPanel, Gui.card());
        Gui.click(MainFrame.p11CertPanel, "ย้อนกลับ");
        Thread.sleep(300);
        assertSame(MainFrame.newCertPanel, Gui.card());
        // Going back from the certificate card clears its path field, so a later visit starts
        // empty.
        assertEquals("", MainFrame.p11CertPanel.certPathTextField.getText());

        Gui.click(MainFrame.newCertPanel, "สร้างคู่กุญแจ");
        Thread.sleep(300);
        assertSame(MainFrame.p11DriverPanel, Gui.card());
        Gui.click(MainFrame.p11DriverPanel, "ถัดไป");
        assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("ไดรเวอร์"));
        Gui.click(MainFrame.p11DriverPanel, "ย้อนกลับ");
        Thread.sleep(300);
        assertSame(MainFrame.newCertPanel, Gui.card());
    }
}
