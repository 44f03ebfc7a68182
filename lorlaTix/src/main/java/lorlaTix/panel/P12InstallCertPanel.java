/*
 * Builds a PKCS12 keystore file from a private key file and an X.509 certificate file whose paths,
 * along with a password, are read from static panels on MainFrame. The constructor lays out two
 * labels and then starts a worker thread that runs the whole job. That thread loads the key and
 * certificate and checks that their RSA moduli match. It then stores one key entry, asks for a
 * target directory until the user saves or confirms giving up, and finally clears the input panels
 * and switches the main card layout back. Label updates are posted to the event thread, while
 * dialogs are shown from the worker thread.
 */
package lorlaTix.panel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import lorlaTix.Main;
import lorlaTix.dateAndTime.DateAndTime;
import lorlaTix.file.BrowseFile;
import lorlaTix.frame.MainFrame;
import lorlaTix.keyPair.LoadFromFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * p12 keystore installing panel class
 */
public class P12InstallCertPanel extends javax.swing.JPanel implements Runnable  {
    
    /**
     * Element 1 of the stack trace is the frame running this static initializer, so the logger
     * takes this class's name. Element 0 is getStackTrace itself.
     */
    final static Logger log = LoggerFactory.getLogger(Thread.currentThread().getStackTrace()[1].getClassName());
    
    /**
     * Holds the worker thread so that closePanel can interrupt it. It is set once in the
     * constructor.
     */
    Thread installCertThread;
    
    /** constructor method */
    public P12InstallCertPanel() {
        // The labels must exist before the thread starts, because run posts updates to them
        // straight away.
        initComponents();
        installCertThread = new Thread(this);
        installCertThread.start();
    }
    
    /** initializing all swing components */
    private void initComponents() {

        textLabel = new javax.swing.JLabel();
        iconLabel = new javax.swing.JLabel();

        textLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14));
        textLabel.setForeground(new java.awt.Color(102, 102, 102));
        textLabel.setHorizontalAlignment(SwingConstants.CENTER);

        iconLabel.setHorizontalAlignment(SwingConstants.CENTER);

        // The icon row is fixed at 150 px high and the text row at 25 px. Both rows stretch
        // horizontally from a preferred width of 380 px.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(iconLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addComponent(textLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(iconLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(textLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(33, Short.MAX_VALUE))
        );
    }

    /** overriding thread run method */
    public void run() {

        // Start installing keystore
        // The status is shown before any file is read, so the loading text stays visible while the
        // key and certificate load. The labels are changed on the event thread.
        SwingUtilities.invokeLater(() -> {
            // The relative path is resolved against the working directory, so the image only shows
            // when the program is started from its install folder.
            iconLabel.setIcon(new javax.swing.ImageIcon("./res/images/loading.gif")); // NOI18N
            textLabel.setText("กำลังสร้างไฟล์ PKCS12");
        });
        try {
            // Load private key from file
            LoadFromFile loadFromFile = new LoadFromFile();
            // The key and certificate paths come from the text fields of the shared input panel.
            // An empty field reaches the loaders unchanged.
            PrivateKey privateKey = loadFromFile.loadPrivateKeyFromFile(MainFrame.p12KeyAndCertPanel.keyPathTextField.getText());
            
            // Generate certificate from input
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = null;
            // Try-with-resources closes the certificate stream as soon as parsing ends, whether or
            // not parsing succeeds.
            try (FileInputStream is = new FileInputStream(MainFrame.p12KeyAndCertPanel.certPathTextField.getText())) {
                certificate = (X509Certificate) cf.generateCertificate(is);
            }
            
            // If the key and certificate do not match, nothing is written. The finally block still
            // resets the panels.
            if (isKeyAndCertMatch(privateKey, certificate)) {
                
                // Get PKCS12 keystore object
                KeyStore keyStore = KeyStore.getInstance("PKCS12");

                // Load blank keystore
                keyStore.load(null, null);

                // Load private key and certificate chain
                X509Certificate[] certChain = new X509Certificate[1];
                // The chain holds only the end-entity certificate, with no intermediates.
                certChain[0] = certificate;
                
                // The same password array protects the key entry here and the keystore file at
                // store. A user therefore enters one password for both.
                keyStore.setKeyEntry("key", privateKey,
                        MainFrame.p12PasswordPanel.passwordField1.getPassword(),
                        certChain);

                // Construct default keystore name
                String keyFileName = Main.applicationID + "_" + DateAndTime.getCurrentTime("yyMMddHHmmss") + ".p12";

                SwingUtilities.invokeLater(() -> {
                    textLabel.setText("บันทึกไฟล์ PKCS12");
                    iconLabel.setIcon(new javax.swing.ImageIcon("./res/images/loading.png")); // NOI18N
                });
                // This loop repeats the directory prompt until a file is written or the user
                // confirms cancelling.
                boolean isDone = false;
                do {
                    // Popup browse window
                    String keystorePath = new BrowseFile().getDirectory("ระบุที่อยู่สำหรับบันทึกไฟล์ PKCS12", new File(System.getProperty("user.dir")), "Choose");
                    // A null path is treated as the user cancelling the chooser.
                    if (keystorePath != null) { // Not cancel clicked
                        // Write PKCS12 file to specified directory
                        try (OutputStream outputStream = new FileOutputStream(keystorePath + File.separator + keyFileName)) {
                            // The file is written into the chosen directory under the name built
                            // above. An existing file with that name is overwritten.
                            keyStore.store(outputStream, MainFrame.p12PasswordPanel.passwordField1.getPassword());
                            outputStream.flush();
                        }

                        SwingUtilities.invokeLater(() -> textLabel.setText("สร้างไฟล์ PKCS12 เสร็จสมบูรณ์"));
                        log.info("สร้างไฟล์ PKCS12 เสร็จสมบูรณ์ (ไฟล์ถูกบันทึกที่ : " + keystorePath + ")");
                        JOptionPane.showMessageDialog(null, "สร้างไฟล์ PKCS12 เสร็จสมบูรณ์", "ผลลัพธ์", JOptionPane.INFORMATION_MESSAGE);

                        isDone = true; // Break loop
                    } else {  // Cancel clicked
                        // Show confirm message
                        int confirm = JOptionPane.showConfirmDialog(null, "ท่านยืนยันที่จะไม่บันทึกไฟล์ PKCS12 ใช่หรือไม่", "ยืนยัน", JOptionPane.YES_NO_OPTION);
                        // Only an explicit No reopens the chooser. Yes, or closing the confirm
                        // dialog (which returns CLOSED_OPTION), ends the loop without saving.
                        if (confirm == JOptionPane.NO_OPTION) {
                            // Continue installing keystore
                            isDone = false;
                        } else {
                            // Stop installing keystore
                            JOptionPane.showMessageDialog(null, "ไฟล์ PKCS12 ไม่ได้ถูกจัดเก็บ กรุณาสร้างไฟล์ PKCS12 ใหม่อีกครั้ง", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
                            // Ends the loop with no file written.
                            isDone = true;
                        }
                    }
                } while (!isDone);
        } else { // public/private key doesn't match to certificate
                // The loop and the keystore steps are skipped in this branch.
                JOptionPane.showMessageDialog(null, "ใบรับรองอิเล็กทรอนิกส์ไม่สอดคล้องกับคู่กุญแจ", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
            }
        } catch (NoSuchAlgorithmException e) {
            // Every catch clause handles its exception the same way: it prints the trace, logs it
            // and shows the message in an error dialog.
            e.printStackTrace();
            log.error(e.getMessage(), e);
            JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            log.error(e.getMessage(), e);
            JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
        } catch (IOException e) {
            e.printStackTrace();
            log.error(e.getMessage(), e);
            JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
        } catch (CertificateException e) {
            e.printStackTrace();
            log.error(e.getMessage(), e);
            JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
        } catch (KeyStoreException e) {
            e.printStackTrace();
            log.error(e.getMessage(), e);
            JOptionPane.showMessageDialog(null, e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
        } finally {
            // The finally block runs after success, mismatch, cancel or a caught exception. It
            // resets both input panels and posts the card switch to the event thread.
            SwingUtilities.invokeLater(() -> {
                MainFrame.p12KeyAndCertPanel.clearComponent();
                MainFrame.p12PasswordPanel.clearComponent();

                // Back into new certificate request / renewal panel
                if (Main.applicationType.equals("NEW")) { // new certificate request
                    // Only the values "NEW" and "REN" change the card. Any other application type
                    // leaves the current card showing.
                    Main.mf.switchCardLayout("newCertPanelCard");
                } else if (Main.applicationType.equals("REN")) { // renew certificate
                    Main.mf.switchCardLayout("renewCertPanelCard");
                }
            });
            
            // Close installing panel
            closePanel();
        }
    }
    
    /** closing thread method */
    public void closePanel() {
        // Close panel
        JOptionPane.getRootFrame().dispose();
        
        // Stop current thread
        installCertThread.interrupt();
    }
    
    /**
     * for checking certificate and key matching
     * return : match (true) / not match (false)
     */
    public boolean isKeyAndCertMatch(PrivateKey privateKey, X509Certificate certificate) {
        // Starts as false and becomes true only when both moduli are equal.
        boolean result = false;
        
        // Cast public key and private key to RSA type
        RSAPublicKey pub = (RSAPublicKey) certificate.getPublicKey();
        RSAPrivateKey priv = (RSAPrivateKey) privateKey;
        
        // An RSA key pair shares one modulus, so equal moduli mean the certificate carries the
        // public half of this key. For example, keys built from p=61 and q=53 both have modulus
        // 3233. A key from another pair has a different modulus, and the method returns false.
        if (pub.getModulus().equals(priv.getModulus())) {
            result = true;
        }
        
        return result;
    }

    private javax.swing.JLabel iconLabel;
    private javax.swing.JLabel textLabel;

}
