/*
 * First step of installing a certificate on a PKCS#11 token: Browse fills the path from a file
 * dialog filtered to .crt and .cer, back clears it and returns to the new-certificate card, and
 * next moves to the driver card once a path is present. The title carries a step number only in
 * the new-application install-certificate state with key store type 1.
 */
package lorlaTix.panel;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import lorlaTix.Constance;
import lorlaTix.Main;
import lorlaTix.file.BrowseFile;
import lorlaTix.file.ExtensionFileFilter;

/**
 * First screen of installing a certificate on a PKCS#11 token: it collects the certificate path,
 * which P11InstallCertPanel reads from the public field.
 */
public class P11CertPanel extends FileChoicePanel
{
    /**
     * Same object as the inherited pathTextField, assigned after the superclass constructor has
     * built it, so text set through either name shows in the one field.
     */
    public JTextField certPathTextField = pathTextField;

    public P11CertPanel() {
        super("./res/images/install_cert_big.png", "<html><center>เลือกไฟล์ใบรับรองอิเล็กทรอนิกส์ (.crt) <br>ที่ได้จากขั้นตอนที่ 2 \"รับไฟล์ใบรับรองอิเล็กทรอนิกส์\"</center></html>");
        setTitleBorder();
    }

    protected void browseButtonActionPerformed(ActionEvent evt) {
        String filePath = new BrowseFile().getFilePath("เลือกไฟล์ใบรับรองอิเล็กทรอนิกส์", new ExtensionFileFilter("Certificate(*.crt,*.cer)",
                new String[]{".crt", ".cer"}), new File(System.getProperty("user.dir")), "Choose");
        // A null result from the dialog leaves the previous path in place.
        if (filePath != null) {
            certPathTextField.setText(filePath);
        }
    }

    protected void backButtonActionPerformed(ActionEvent evt) {
        // Cleared so a later return to this step starts with no path.
        clearComponent();
        Main.mf.switchCardLayout(Constance.NEWCERT_PANEL_CARD);
    }

    protected void nextButtonActionPerformed(ActionEvent evt) {
        // The same length check as the PKCS12 flow: the read-only field is empty until a file is chosen.
        if (certPathTextField.getText().length() > 4) {
            Main.mf.switchCardLayout(Constance.DRIVER_PANEL_CARD);
        } else {
            JOptionPane.showMessageDialog(null, "กรุณาเลือกไฟล์ใบรับรอง", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void clearComponent() {
        // setText(null) empties the field, so getText then returns an empty string and next is
        // refused.
        certPathTextField.setText(null);
    }

    public void setTitleBorder() {
        // All three must hold for the step label; with programState genKey, for example, the plain
        // title is used.
        if ("NEW".equalsIgnoreCase(Main.applicationType) && "1".equalsIgnoreCase(Main.keyStoreType)
                && "installCert".equalsIgnoreCase(Main.programState)) {
            setTitle("ติดตั้งใบรับรองฯในอุปกรณ์ : STEP 1 of 3");
        } else {
            setTitle("ใบรับรองอิเล็กทรอนิกส์");
        }
    }
}
