/*
 * A Swing panel that asks for a PKCS12 file password twice and checks it against a strength
 * pattern. If both entries match, it opens a P12InstallCertPanel in a blocking dialog and
 * interrupts that panel's installCertThread once the dialog closes. The back button clears both
 * fields and switches the main frame's card layout to "keyAndCertPanelCard". setTitleBorder reads
 * the shared static strings in Main (applicationType, keyStoreType, programState) to choose the
 * titled border, so it depends on those being set before it is called.
 */
package lorlaTix.panel;

import java.awt.event.ActionEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.LayoutStyle;

import lorlaTix.Main;

public class P12PasswordPanel extends javax.swing.JPanel {

    /**
     * initComponents must run first because it creates every button and label that the following
     * lines touch. Icons load from paths relative to the process working directory; ImageIcon does
     * not throw on a missing file, so a wrong directory leaves the buttons without images.
     */
    public P12PasswordPanel() {
        initComponents();
        // Replaces the text that initComponents gave nextButton, so this text is the one the user
        // sees.
        nextButton.setText("ติดตั้งใบรับรองฯ");
        passwordIconLabel.setIcon(new ImageIcon("./res/images/password.png"));
        backButton.setIcon(new ImageIcon("./res/images/back.png"));
        nextButton.setIcon(new ImageIcon("./res/images/next.png"));
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        passwordTextLabel1 = new javax.swing.JLabel();
        passwordTextLabel1.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        passwordIconLabel = new javax.swing.JLabel();
        passwordField1 = new javax.swing.JPasswordField();
        passwordTextLabel2 = new javax.swing.JLabel();
        passwordTextLabel2.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        passwordField2 = new javax.swing.JPasswordField();
        jLabel1 = new javax.swing.JLabel();
        jLabel1.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        backButton = new javax.swing.JButton();
        nextButton = new javax.swing.JButton();

        // Initial border title, which setTitleBorder later overwrites with one of its two titles.
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.RAISED), "พาสเวิร์ดไฟล์ PKCS12 : STEP (2/2)", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14)));
        jPanel1.setPreferredSize(new java.awt.Dimension(540, 299));

        passwordTextLabel1.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 16));
        passwordTextLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        passwordTextLabel1.setText("<html><center><nobr>ตั้งพาสเวิร์ดไฟล์&nbsp;PKCS12&nbsp;&nbsp;</nobr></center></html>");

        passwordIconLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

        passwordTextLabel2.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 16));
        passwordTextLabel2.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        passwordTextLabel2.setText("<html><center>ยืนยันพาสเวิร์ดไฟล์&nbsp;PKCS12&nbsp;&nbsp;</center></html>");

        jLabel1.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14));
        jLabel1.setForeground(new java.awt.Color(0, 153, 0));
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel1.setText("(ตัวอักษรเล็ก, ตัวอักษรใหญ่, ตัวเลข จำนวนรวม 4-15 อักขระ)");

        // Inner layout: the icon and both labels stretch with the panel width, while both password
        // fields stay centred at a fixed 210 px width.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(passwordTextLabel2)
                    .addComponent(passwordIconLabel, GroupLayout.Alignment.CENTER, GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE)
                    .addComponent(passwordField1, GroupLayout.Alignment.CENTER, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE)
                    .addComponent(passwordField2, GroupLayout.Alignment.CENTER, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE)
                    .addComponent(passwordTextLabel1, GroupLayout.Alignment.CENTER, GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE)
                    .addComponent(jLabel1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 398, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertical order is icon (130 px), first label, hint text, first field, confirm label,
        // second field, and a stretchable gap at the bottom that absorbs extra height.
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(passwordIconLabel, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(passwordTextLabel1, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1)
                .addGap(6)
                .addComponent(passwordField1, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(passwordTextLabel2, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(passwordField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(40, Short.MAX_VALUE))
        );
        jPanel1.setLayout(jPanel1Layout);

        backButton.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14));
        backButton.setText("ย้อนกลับ");
        backButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                backButtonActionPerformed(evt);
            }
        });

        nextButton.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14));
        nextButton.setText("ถัดไป");
        nextButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        nextButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nextButtonActionPerformed(evt);
            }
        });

        // Outer layout: the bordered panel is fixed at 339 px high, above a right-aligned row
        // holding the back button (94 px) and the next button (131 px), both 40 px high.
        GroupLayout layout = new GroupLayout(this);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(backButton, GroupLayout.PREFERRED_SIZE, 94, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(nextButton, GroupLayout.PREFERRED_SIZE, 131, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 339, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nextButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                    .addComponent(backButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(29, Short.MAX_VALUE))
        );
        this.setLayout(layout);
    }

    /**
     * Empties both fields before leaving, so a half-typed password is not shown again when this
     * card returns.
     */
    private void backButtonActionPerformed(ActionEvent evt) {
        this.clearComponent();
        Main.mf.switchCardLayout("keyAndCertPanelCard");
    }

    private void nextButtonActionPerformed(ActionEvent evt) {
        // The three lookaheads require at least one digit, one ASCII lowercase letter and one
        // ASCII uppercase letter anywhere in the string. Because matches() must cover the whole
        // input, .{4,15} limits the total to 4–15 characters of any kind except line breaks. For
        // example, "Ab1" fails (3 chars), "abcd1" fails (no uppercase), and "Abcd1" passes.
        String PASSWORD_PATTERN = "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{4,15})";
        Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
        // Only the first field is tested against the pattern; the second is only compared with it
        // for equality below.
        Matcher matcher = pattern.matcher(passwordField1.getText());
        if ( matcher.matches() ) {
            // The comparison is exact and case-sensitive, so "Abcd1" and "abcd1" count as a
            // mismatch.
            if ( passwordField1.getText().equals(passwordField2.getText()) ) {
                P12InstallCertPanel p12InstallCert = new P12InstallCertPanel();
                // An empty options array gives the dialog no buttons, and showOptionDialog blocks
                // until the dialog window is closed, so the next line runs only after that.
                JOptionPane.showOptionDialog(null, p12InstallCert, "สร้างไฟล์ PKCS12", JOptionPane.DEFAULT_OPTION,
                        JOptionPane.PLAIN_MESSAGE, null, new Object[] {}, null);
                // Once the dialog is gone, the installer panel's thread is interrupted, signalling
                // any work still running there to stop.
                p12InstallCert.installCertThread.interrupt();
            } else {
                // On a mismatch both fields are cleared, so the user must type both again rather
                // than fix just one.
                JOptionPane.showMessageDialog(null, "พาสเวิร์ดไม่ตรงกัน กรุณาตั้งพาสเวิร์ดใหม่", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
                passwordField1.setText(null);
                passwordField2.setText(null);
            }
        } else {
            // Pattern failure also clears both fields, even if the second entry matched the first.
            JOptionPane.showMessageDialog(null, "พาสเวิร์ดไม่ตรงตามตามเงื่อนไข กรุณาตั้งพาสเวิร์ดใหม่", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
            passwordField1.setText(null);
            passwordField2.setText(null);
        }
    }

    /**
     * setText(null) on a JPasswordField empties it; the back handler calls this, and since it is
     * public, other code can reset the panel the same way.
     */
    public void clearComponent() {
        passwordField1.setText(null);
        passwordField2.setText(null);
    }

    /**
     * The step title is used only when all three Main strings match, compared case-insensitively;
     * any other combination falls back to the plain title. Main.applicationType must be non-null
     * because it is the receiver of the first call. keyStoreType is read only when the first test
     * passes, and programState only when the first two pass, so each must be non-null only in that
     * case.
     */
    public void setTitleBorder() {
        if( Main.applicationType.equalsIgnoreCase("NEW") && Main.keyStoreType.equalsIgnoreCase("2")
                && Main.programState.equalsIgnoreCase("installCert") ) {
            jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.RAISED), "สร้างไฟล์ PKCS12 : STEP 2 of 2", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14)));
        } else {
            jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.RAISED), "พาสเวิร์ดไฟล์ PKCS12", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14)));
        }
    }

    private JButton backButton;
    private JButton nextButton;
    /**
     * Unlike the other components, this field is public, so code outside the panel can read or set
     * the first password entry.
     */
    public JPasswordField passwordField1;
    private JPasswordField passwordField2;
    private JLabel passwordIconLabel;
    private JPanel jPanel1;
    private JLabel passwordTextLabel1;
    private JLabel passwordTextLabel2;
    private JLabel jLabel1;
}
