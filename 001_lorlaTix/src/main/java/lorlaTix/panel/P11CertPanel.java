package lorlaTix.panel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import lorlaTix.Constance;
import lorlaTix.Main;
import lorlaTix.file.BrowseFile;
import lorlaTix.file.ExtensionFileFilter;

/**
 * First screen of installing a certificate on a PKCS#11 token: it collects the certificate path,
 * which P11InstallCertPanel reads from the public field.
 */
public class P11CertPanel extends javax.swing.JPanel
{

    public P11CertPanel() {
        initComponents();
        certIconLabel.setIcon(new ImageIcon("./res/images/install_cert_big.png"));
        backButton.setIcon(new ImageIcon("./res/images/back.png"));
        nextButton.setIcon(new ImageIcon("./res/images/next.png"));
    }

    private void initComponents() {

        jPanel1 = new JPanel();
        certIconLabel = new JLabel();
        certTextLabel = new JLabel();
        certPathTextField = new JTextField();
        certBrowseButton = new JButton();
        backButton = new JButton();
        nextButton = new JButton();

        setTitleBorder();

        certIconLabel.setHorizontalAlignment(SwingConstants.CENTER);

        certTextLabel.setFont(new Font("Tahoma", Font.PLAIN, 16));
        certTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
        certTextLabel.setText("<html><center>เลือกไฟล์ใบรับรองอิเล็กทรอนิกส์ (.crt) <br>ที่ได้จากขั้นตอนที่ 2 \"รับไฟล์ใบรับรองอิเล็กทรอนิกส์\"</center></html>");

        // Read-only, so the path can only come from the Browse dialog.
        certPathTextField.setEditable(false);
        certPathTextField.setFont(new Font("Tahoma", Font.PLAIN, 12));

        certBrowseButton.setFont(new Font("Tahoma", Font.PLAIN, 14));
        certBrowseButton.setText("Browse");
        certBrowseButton.addActionListener(this::certBrowseButtonActionPerformed);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(certIconLabel, GroupLayout.DEFAULT_SIZE, 566, Short.MAX_VALUE)
            .addComponent(certTextLabel, GroupLayout.DEFAULT_SIZE, 566, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(certPathTextField, GroupLayout.DEFAULT_SIZE, 451, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(certBrowseButton, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
                .addContainerGap()));
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(certIconLabel, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(certTextLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(certPathTextField, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addComponent(certBrowseButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        jPanel1.setLayout(jPanel1Layout);

        backButton.setFont(new Font("Tahoma", Font.PLAIN, 14));
        backButton.setText("ย้อนกลับ");
        backButton.addActionListener(this::backButtonActionPerformed);

        nextButton.setFont(new Font("Tahoma", Font.PLAIN, 14));
        nextButton.setText("ถัดไป");
        nextButton.setHorizontalTextPosition(SwingConstants.LEADING);
        nextButton.addActionListener(this::nextButtonActionPerformed);

        GroupLayout layout = new GroupLayout(this);
        layout.setHorizontalGroup(layout.createSequentialGroup()
            .addGap(20, 20, 20)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(backButton, GroupLayout.PREFERRED_SIZE, 94, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(nextButton, GroupLayout.PREFERRED_SIZE, 73, GroupLayout.PREFERRED_SIZE)))
            .addGap(20, 20, 20));
        layout.setVerticalGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(nextButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                .addComponent(backButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
            .addContainerGap(16, Short.MAX_VALUE));
        setLayout(layout);
    }

    private void certBrowseButtonActionPerformed(ActionEvent evt) {
        String filePath = new BrowseFile().getFilePath("เลือกไฟล์ใบรับรองอิเล็กทรอนิกส์", new ExtensionFileFilter("Certificate(*.crt,*.cer)",
                new String[]{".crt", ".cer"}), new File(System.getProperty("user.dir")), "Choose");
        if (filePath != null) {
            certPathTextField.setText(filePath);
        }
    }

    private void backButtonActionPerformed(ActionEvent evt) {
        clearComponent();
        Main.mf.switchCardLayout(Constance.NEWCERT_PANEL_CARD);
    }

    private void nextButtonActionPerformed(ActionEvent evt) {
        // The same length check as the PKCS12 flow: the read-only field is empty until a file is chosen.
        if (certPathTextField.getText().length() > 4) {
            Main.mf.switchCardLayout(Constance.DRIVER_PANEL_CARD);
        } else {
            JOptionPane.showMessageDialog(null, "กรุณาเลือกไฟล์ใบรับรอง", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
        }
    }

    public void clearComponent() {
        certPathTextField.setText(null);
    }

    public void setTitleBorder() {
        String title = "ใบรับรองอิเล็กทรอนิกส์";
        if ("NEW".equalsIgnoreCase(Main.applicationType) && "1".equalsIgnoreCase(Main.keyStoreType)
                && "installCert".equalsIgnoreCase(Main.programState)) {
            title = "ติดตั้งใบรับรองฯในอุปกรณ์ : STEP 1 of 3";
        }
        jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), title, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 14)));
    }

    private JButton backButton;
    private JButton certBrowseButton;
    private JLabel certIconLabel;
    public JTextField certPathTextField;
    private JLabel certTextLabel;
    private JPanel jPanel1;
    private JButton nextButton;
}
