/*
 * Wizard step for choosing the token's PKCS#11 library file (.dll or .so). Next refuses the path
 * when tokenEnv.FindAvailableDriver returns an empty result, loads the library into tokenEnv, then
 * prepares the token panel and shows its card; back returns to the card the current program state
 * came from. The title's step number depends on the application type, key store type and program
 * state.
 */
package lorlaTix.panel;

import iaik.pkcs.pkcs11.TokenException;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import lorlaTix.Constance;
import lorlaTix.Main;
import lorlaTix.file.BrowseFile;
import lorlaTix.file.ExtensionFileFilter;
import lorlaTix.frame.MainFrame;
import lorlaTix.token.TokenEnvironment;

/**
 * Screen for choosing the PKCS#11 driver of the token. Next loads it into tokenEnv, which the
 * token panel then uses, and shows the token card.
 */
public class P11DriverPanel extends FileChoicePanel
{
    /**
     * Public so other panels can use the environment after next has loaded the driver into it.
     */
    public TokenEnvironment tokenEnv = new TokenEnvironment();

    public P11DriverPanel() {
        super("./res/images/token_inserted.gif", "<html><center>เลือกไฟล์ไดรเวอร์ของอุปกรณ์ (Token/HSM) <br>(PKCS#11 Library)</center></html>");
        setTitleBorder();
    }

    protected void browseButtonActionPerformed(ActionEvent evt) {
        String filePath = new BrowseFile().getFilePath("เลือกไฟล์ไดรเวอร์ของอุปกรณ์", new ExtensionFileFilter("PKCS#11 Library(*.dll,*.so)",
                new String[]{".dll", ".so"}), new File(System.getProperty("user.dir")), "Choose");
        if (filePath != null) {
            pathTextField.setText(filePath);
        }
    }

    protected void backButtonActionPerformed(ActionEvent evt) {
        // In the key-generation flow this is the first step, so back goes to the new-certificate
        // card; otherwise it goes to the certificate step before it.
        if (Main.programState.equals(Constance.PROGRAM_STAGE_GEN_KEY)) {
            Main.mf.switchCardLayout(Constance.NEWCERT_PANEL_CARD);
        } else {
            Main.mf.switchCardLayout(Constance.CERT_PANEL_CARD);
        }
    }

    protected void nextButtonActionPerformed(ActionEvent evt) {
        if (tokenEnv.FindAvailableDriver(pathTextField.getText()).isEmpty()) {
            JOptionPane.showMessageDialog(null, "กรุณาเลือกไฟล์ไดรเวอร์ของอุปกรณ์ (Token/HSM)", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // A load failure keeps the user on this card and shows the error text.
        try {
            tokenEnv.LoadDll(pathTextField.getText());
        } catch (IOException | TokenException e) {
            JOptionPane.showMessageDialog(null, "ไม่สามารถโหลดไดรเวอร์ของอุปกรณ์ได้ : " + e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The token panel is prepared and its thread started before its card is shown.
        MainFrame.p11TokenPanel.OnInsertToken();
        MainFrame.p11TokenPanel.startTokenThread();
        Main.mf.switchCardLayout(Constance.TOKEN_PANEL_CARD);
    }

    public void setTitleBorder() {
        String title = "ไดรเวอร์ของอุปกรณ์ (Token/HSM)";
        if ("NEW".equalsIgnoreCase(Main.applicationType) && "1".equalsIgnoreCase(Main.keyStoreType)) {
            // genKey makes this step 1 of 2; installCert makes it step 2 of 3, after the
            // certificate step's 1 of 3; other states keep the plain title.
            if ("genKey".equalsIgnoreCase(Main.programState)) {
                title = "สร้างคู่กุญแจในอุปกรณ์และไฟล์ CSR : STEP 1 of 2";
            } else if ("installCert".equalsIgnoreCase(Main.programState)) {
                title = "ติดตั้งใบรับรองฯในอุปกรณ์ : STEP 2 of 3";
            }
        }
        setTitle(title);
    }
}
