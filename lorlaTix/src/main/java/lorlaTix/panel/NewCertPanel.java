/*
 * Shows three numbered step buttons and a "back" link, and routes each click by the shared static
 * Main.keyStoreType. For "1", steps one and three switch the main frame's card layout to the shown
 * p11 panels. For "2", step one opens a P12GenKeyPanel dialog and step three switches to the
 * key-and-certificate card. Step two probes a host named in the properties and then opens the
 * system browser on a URL chosen from Main.appIDRunningNumber and Main.CAID. setButtonLabel must
 * be called after keyStoreType changes so the labels match the path, and the back link returns to
 * the key store choice card.
 */
package lorlaTix.panel;

import java.awt.Cursor;
import java.awt.Desktop;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import lorlaTix.Main;
import lorlaTix.frame.MainFrame;
import lorlaTix.properties.PropertiesManagement;

public class NewCertPanel extends javax.swing.JPanel {

    /**
     * Creates new form NewCertPanel
     */
    public NewCertPanel() {
        initComponents();
        // The icon paths are relative, so they resolve against the process's working directory and
        // not against the class path.
        genKeyButton.setIcon(new ImageIcon("./res/images/gen_key.png"));
        issueCertButton.setIcon(new ImageIcon("./res/images/issue_cert.png"));
        installCertButton.setIcon(new ImageIcon("./res/images/install_cert.png"));

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        genKeyButton = new javax.swing.JButton();
        issueCertButton = new javax.swing.JButton();
        installCertButton = new javax.swing.JButton();
        backLabel = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();

        genKeyButton.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14)); // NOI18N
        genKeyButton.setText("<html><b>1.</b>สร้างคู่กุญแจส่วนตัวและไฟล์ CSR</html>");
        genKeyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                genKeyButtonActionPerformed(evt);
            }
        });

        issueCertButton.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14)); // NOI18N
        issueCertButton.setText("<html><b>2.</b> รับไฟล์ใบรับรองอิเล็กทรอนิกส์<br><font size=3 color=#A0522D>(จากเว็บไซต์ www.certportal.example)</font></html>");
        issueCertButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                issueCertButtonActionPerformed(evt);
            }
        });

        installCertButton.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14)); // NOI18N
        installCertButton.setText("<html><b>3.</b> ติดตั้ง<br>ใบรับรองอิเล็กทรอนิกส์&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</html>");
        installCertButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                installCertButtonActionPerformed(evt);
            }
        });

        backLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        backLabel.setText("<html><u>ย้อนกลับ</u>&nbsp;</html>");
        backLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                backLabelMouseClicked(evt);
            }
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                backLabelMouseEntered(evt);
            }
        });

        jLabel1.setText(" ");

        // The three buttons are fixed at 300 wide and centred between two stretchable gaps of
        // preferred size 65. The back link sits bottom left, and jLabel1 is pushed to the right
        // edge by a stretchable gap.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 65, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                            .addComponent(genKeyButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 300, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(issueCertButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 300, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(installCertButton, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 300, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 65, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(backLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 387, Short.MAX_VALUE)
                        .addComponent(jLabel1)))
                .addContainerGap())
        );
        // From the top the layout is a 30 gap, then each button at 110 high separated by 28 gaps,
        // then the back link and jLabel1 on one shared baseline row.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(30, 30, 30)
                .addComponent(genKeyButton, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(28, 28, 28)
                .addComponent(issueCertButton, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(28, 28, 28)
                .addComponent(installCertButton, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(backLabel)
                    .addComponent(jLabel1))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>

    private void genKeyButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Main.programState is shared static state that records which step was chosen, and both
        // key store paths set it to "genKey". A keyStoreType other than "1" or "2" makes the click
        // do nothing.
        if(Main.keyStoreType.equalsIgnoreCase("1")){
            Main.programState = "genKey";
            Main.mf.switchCardLayout("driverPanelCard");
            // These calls run after the card switch and refresh the p11 panels' next button and
            // title borders for the "genKey" state.
            MainFrame.p11TokenPanel.setNextButton();
            MainFrame.p11DriverPanel.setTitleBorder();
            MainFrame.p11TokenPanel.setTitleBorder();
        }else if(Main.keyStoreType.equalsIgnoreCase("2")){
            Main.programState = "genKey";
            P12GenKeyPanel p12GenKey = new P12GenKeyPanel();
            // The dialog is modal and is given an empty options array, so it has no buttons and
            // this call blocks until the dialog window is closed.
            JOptionPane.showOptionDialog(null, p12GenKey, "สร้างไฟล์กุญแจส่วนตัวและไฟล์ CSR",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, new Object[] {}, null);
            // Once the dialog has closed, the panel's key generation thread is sent an interrupt,
            // so its work is signalled to stop rather than keep running unseen.
            p12GenKey.genKeyThread.interrupt();
        }
    }

    private void issueCertButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Socket socket = null;
        try {
            String urlWCE = null;
            // Four property values are read here: the probe host, its port, the running-number
            // separator and the URL for the chosen CAID and environment.
            PropertiesManagement prop = new PropertiesManagement();
            // check connectivity before opening the browser
            socket = new Socket();
            // The port property is parsed with Integer.parseInt, so it must hold a plain decimal
            // number.
            InetSocketAddress addr = new InetSocketAddress(prop.getProperties("url.test"),Integer.parseInt(prop.getProperties("url.test.port")));
            // The browser opens only if this probe connects within 3000 ms. An unknown host, a
            // timeout or a refused connection shows the connection message.
            socket.connect(addr, 3000);
            // Running numbers at or below the separator take the prod URL keys, and larger ones
            // take the test keys. For example, with a separator of 500, a running number of 499
            // reads a ".prod" key and 501 reads a ".test" key.
            if(Integer.parseInt(Main.appIDRunningNumber) <= Integer.parseInt(prop.getProperties("appIDRunningNumber.separator"))){ //url สำหรับ production
                // Only CAID "06" and "07" select a URL key, and urlWCE stays null for any other
                // value.
                if(Main.CAID.equals("06"))
                    urlWCE = prop.getProperties("url.wce.tdid.prod");
                else if(Main.CAID.equals("07"))
                    urlWCE = prop.getProperties("url.wce.itmx.prod");
            }else{  //url สำหรับ test
                if(Main.CAID.equals("06"))
                    urlWCE = prop.getProperties("url.wce.tdid.test");
                else if(Main.CAID.equals("07"))
                    urlWCE = prop.getProperties("url.wce.itmx.test");
            }
            URI uri = new URI(urlWCE);
            Desktop dt = Desktop.getDesktop();
            // The browser is opened only after the probe has connected and the URL has been
            // chosen.
            dt.browse(uri);
        } catch (IOException ex) {
            ex.printStackTrace();
            // A refused connection arrives as ConnectException, which is a SocketException, and
            // SocketTimeoutException comes from the 3000 ms limit. Any other IOException, such as
            // one from browse, is only printed.
            if(ex instanceof UnknownHostException || ex instanceof SocketException || ex instanceof SocketTimeoutException){
                JOptionPane.showMessageDialog(null, "ไม่สามารถเชื่อมต่อเครื่อข่ายอินเทอร์เน็ตได้ กรุณาเชื่อมต่อเครือข่ายอินเทอร์เน็ตของท่าน", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
            }
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
        } finally{
            try{
                // The socket is closed whether or not the probe connected, and any error from
                // close is ignored so that it cannot replace the original outcome.
                socket.close();
            }catch(Exception ex){}
        }
    }

    private void installCertButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The install step shares one "installCert" state on both paths but leads to a different
        // card on each. For "1" it also refreshes the cert panel's border, and for "2" it
        // refreshes the p12 key-and-certificate and password panels.
        if(Main.keyStoreType.equalsIgnoreCase("1")){
            Main.programState = "installCert";
            Main.mf.switchCardLayout("certPanelCard");
            MainFrame.p11TokenPanel.setNextButton();
            MainFrame.p11DriverPanel.setTitleBorder();
            MainFrame.p11TokenPanel.setTitleBorder();
            MainFrame.p11CertPanel.setTitleBorder();
        }else if(Main.keyStoreType.equalsIgnoreCase("2")){
            Main.programState = "installCert";
            Main.mf.switchCardLayout("keyAndCertPanelCard");
            MainFrame.p12KeyAndCertPanel.setTitleBorder();
            MainFrame.p12PasswordPanel.setTitleBorder();
        }
    }

    private void backLabelMouseClicked(java.awt.event.MouseEvent evt) {
        // The back link returns to the card where the key store type is chosen, and it changes no
        // state on Main.
        Main.mf.switchCardLayout("selectKeyStoreTypeCard");
    }

    private void backLabelMouseEntered(java.awt.event.MouseEvent evt) {
        // The hand cursor is set when the mouse first enters the label, and it then stays on the
        // label.
        backLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
    }

    /**
     * Rewrites the first and third button labels for the current keyStoreType, with a third set of
     * texts for any value other than "1" or "2". The second button's label is never changed here,
     * and only the label texts change.
     */
    public void setButtonLabel(){
        if(Main.keyStoreType.equalsIgnoreCase("1")){
            genKeyButton.setText("<html><b>1.</b>สร้างคู่กุญแจส่วนตัวและไฟล์ CSR</html>");
            installCertButton.setText("<html><nobr><b>3.</b>ติดตั้งใบรับรองในอุปกรณ์</nobr></html>");
        }else if(Main.keyStoreType.equalsIgnoreCase("2")){
            genKeyButton.setText("<html><b>1.</b>สร้างคู่กุญแจส่วนตัวและไฟล์ CSR</html>");
            installCertButton.setText("<html><b>3.</b> สร้างไฟล์ PKCS12 <br><font size=3 color=#A0522D>(จากไฟล์กุญแจส่วนตัวและไฟล์ใบรับรองฯ)</font></html>");
        }else{
            genKeyButton.setText("<html><b>1.</b> สร้างคู่กุญแจและไฟล์ CSR&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</html>");
            installCertButton.setText("<html><b>3.</b>ติดตั้งใบรับรองฯ</html>");
        }
    }

    public void setBackLabelVisible(boolean b){
        backLabel.setVisible(b);
    }

    // Variables declaration - do not modify
    private javax.swing.JLabel backLabel;
    private javax.swing.JButton genKeyButton;
    private javax.swing.JButton installCertButton;
    private javax.swing.JButton issueCertButton;
    /**
     * Holds a single space so that the bottom row keeps a baseline and a right-hand anchor
     * opposite the back link.
     */
    private javax.swing.JLabel jLabel1;
    // End of variables declaration
}
