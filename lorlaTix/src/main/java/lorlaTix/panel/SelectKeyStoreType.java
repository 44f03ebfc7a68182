/*
 * A start-up panel with two large buttons that choose how the key pair and certificate are stored.
 * The first button stores "1" and the second stores "2" in the shared static Main.keyStoreType.
 * Both then update MainFrame.newCertPanel's button label and make its back label visible. They
 * then switch the main frame's card layout according to Main.applicationType: "NEW" goes to
 * newCertPanelCard and "REN" goes to renewCertPanelCard. The two handlers differ only in the value
 * they store.
 */
package lorlaTix.panel;

import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import lorlaTix.Main;
import lorlaTix.frame.MainFrame;

public class SelectKeyStoreType extends JPanel {

    /**
     * Icons are set after initComponents creates the buttons; the relative paths resolve against
     * the working directory, and a missing file leaves the button without an image rather than
     * failing.
     */
    public SelectKeyStoreType() {
        initComponents();
        pkcs11Button.setIcon(new ImageIcon("./res/images/save_p11.png"));
        pkcs12Button.setIcon(new ImageIcon("./res/images/save_p12.png"));
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        pkcs11Button = new javax.swing.JButton();
        pkcs12Button = new javax.swing.JButton();

        jLabel1.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 16));
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel1.setText("<html><center>&nbsp;โปรดเลือกรูปแบบการสร้างและจัดเก็บ&nbsp;<br>คู่กุญแจพร้อมใบรับรับรองอิเล็กทรอนิกส์</center></html>");

        pkcs11Button.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14));
        pkcs11Button.setText("<html><center>&nbsp;สร้างและจัดเก็บใน&nbsp;<br>อุปกรณ์ (PKCS11)</center></html>");
        pkcs11Button.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        pkcs11Button.setRolloverEnabled(false);
        pkcs11Button.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        pkcs11Button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pkcs11ButtonActionPerformed(evt);
            }
        });

        pkcs12Button.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14));
        pkcs12Button.setText("<html><center>&nbsp;สร้างและจัดเก็บเป็น&nbsp;<br>ไฟล์ (PKCS12)</center></html>");
        pkcs12Button.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        pkcs12Button.setRolloverEnabled(false);
        pkcs12Button.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        pkcs12Button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pkcs12ButtonActionPerformed(evt);
            }
        });

        // A centred two-line label sits above two 200×130 buttons placed side by side; the
        // trailing gap lets the pair stay left-aligned when the panel is wider than the buttons.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 422, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(8, 8, 8)
                        .addComponent(pkcs11Button, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(pkcs12Button, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(61, 61, 61)
                .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(28, 28, 28)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(pkcs11Button, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
                    .addComponent(pkcs12Button, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(83, Short.MAX_VALUE))
        );
    }

    /**
     * newCertPanel is updated even when applicationType is "REN" and the renew card is shown. For
     * any value other than "NEW" or "REN" (case-insensitive), keyStoreType and newCertPanel still
     * change but no card switch happens. A null applicationType throws here, because it is the
     * receiver of equalsIgnoreCase.
     */
    private void pkcs11ButtonActionPerformed(ActionEvent evt) {
        Main.keyStoreType = "1";
        MainFrame.newCertPanel.setButtonLabel();
        MainFrame.newCertPanel.setBackLabelVisible(true);
        if( Main.applicationType.equalsIgnoreCase("NEW") ) {
            Main.mf.switchCardLayout("newCertPanelCard");
        } else if( Main.applicationType.equalsIgnoreCase("REN") ) {
            Main.mf.switchCardLayout("renewCertPanelCard");
        }
    }

    /**
     * Stores "2", the value that P12PasswordPanel.setTitleBorder tests for when choosing its step
     * title; otherwise this handler follows the same steps and edge cases as the PKCS11 handler.
     */
    private void pkcs12ButtonActionPerformed(ActionEvent evt) {
        Main.keyStoreType = "2";
        MainFrame.newCertPanel.setButtonLabel();
        MainFrame.newCertPanel.setBackLabelVisible(true);
        if( Main.applicationType.equalsIgnoreCase("NEW") ) {
            Main.mf.switchCardLayout("newCertPanelCard");
        } else if( Main.applicationType.equalsIgnoreCase("REN") ) {
            Main.mf.switchCardLayout("renewCertPanelCard");
        }
    }

    private JLabel jLabel1;
    private JButton pkcs11Button;
    private JButton pkcs12Button;
}
