package lorlaTix.panel;

import iaik.pkcs.pkcs11.TokenException;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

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
import lorlaTix.frame.MainFrame;
import lorlaTix.token.TokenEnvironment;

/**
 * Screen for choosing the PKCS#11 driver of the token. Next loads it into tokenEnv, which the
 * token panel then uses, and shows the token card.
 */
public class P11DriverPanel extends javax.swing.JPanel
{
    public TokenEnvironment tokenEnv = new TokenEnvironment();

    public P11DriverPanel() {
        initComponents();
        driverIconLabel.setIcon(new ImageIcon("./res/images/token_inserted.gif"));
        backButton.setIcon(new ImageIcon("./res/images/back.png"));
        nextButton.setIcon(new ImageIcon("./res/images/next.png"));
    }

    private void initComponents() {

        jPanel1 = new JPanel();
        driverIconLabel = new JLabel();
        driverTextLabel = new JLabel();
        driverPathTextField = new JTextField();
        driverBrowseButton = new JButton();
        backButton = new JButton();
        nextButton = new JButton();

        setTitleBorder();

        driverIconLabel.setHorizontalAlignment(SwingConstants.CENTER);

        driverTextLabel.setFont(new Font("Tahoma", Font.PLAIN, 16));
        driverTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
        driverTextLabel.setText("<html><center>เลือกไฟล์ไดรเวอร์ของอุปกรณ์ (Token/HSM) <br>(PKCS#11 Library)</center></html>");

        // Read-only, so the path can only come from the Browse dialog.
        driverPathTextField.setEditable(false);
        driverPathTextField.setFont(new Font("Tahoma", Font.PLAIN, 12));

        driverBrowseButton.setFont(new Font("Tahoma", Font.PLAIN, 14));
        driverBrowseButton.setText("Browse");
        driverBrowseButton.addActionListener(this::driverBrowseButtonActionPerformed);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(driverIconLabel, GroupLayout.DEFAULT_SIZE, 566, Short.MAX_VALUE)
            .addComponent(driverTextLabel, GroupLayout.DEFAULT_SIZE, 566, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(driverPathTextField, GroupLayout.DEFAULT_SIZE, 451, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(driverBrowseButton, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
                .addContainerGap()));
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(driverIconLabel, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(driverTextLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(driverPathTextField, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addComponent(driverBrowseButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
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

    private void driverBrowseButtonActionPerformed(ActionEvent evt) {
        String filePath = new BrowseFile().getFilePath("เลือกไฟล์ไดรเวอร์ของอุปกรณ์", new ExtensionFileFilter("PKCS#11 Library(*.dll,*.so)",
                new String[]{".dll", ".so"}), new File(System.getProperty("user.dir")), "Choose");
        if (filePath != null) {
            driverPathTextField.setText(filePath);
        }
    }

    private void backButtonActionPerformed(ActionEvent evt) {
        if (Main.programState.equals(Constance.PROGRAM_STAGE_GEN_KEY)) {
            Main.mf.switchCardLayout(Constance.NEWCERT_PANEL_CARD);
        } else {
            Main.mf.switchCardLayout(Constance.CERT_PANEL_CARD);
        }
    }

    private void nextButtonActionPerformed(ActionEvent evt) {
        if (tokenEnv.FindAvailableDriver(driverPathTextField.getText()).isEmpty()) {
            JOptionPane.showMessageDialog(null, "กรุณาเลือกไฟล์ไดรเวอร์ของอุปกรณ์ (Token/HSM)", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            tokenEnv.LoadDll(driverPathTextField.getText());
        } catch (IOException | TokenException e) {
            JOptionPane.showMessageDialog(null, "ไม่สามารถโหลดไดรเวอร์ของอุปกรณ์ได้ : " + e.getMessage(), "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
            return;
        }
        MainFrame.p11TokenPanel.OnInsertToken();
        MainFrame.p11TokenPanel.startTokenThread();
        Main.mf.switchCardLayout(Constance.TOKEN_PANEL_CARD);
    }

    public void setTitleBorder() {
        String title = "ไดรเวอร์ของอุปกรณ์ (Token/HSM)";
        if ("NEW".equalsIgnoreCase(Main.applicationType) && "1".equalsIgnoreCase(Main.keyStoreType)) {
            if ("genKey".equalsIgnoreCase(Main.programState)) {
                title = "สร้างคู่กุญแจในอุปกรณ์และไฟล์ CSR : STEP 1 of 2";
            } else if ("installCert".equalsIgnoreCase(Main.programState)) {
                title = "ติดตั้งใบรับรองฯในอุปกรณ์ : STEP 2 of 3";
            }
        }
        jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), title, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 14)));
    }

    private JButton backButton;
    private JButton driverBrowseButton;
    private JLabel driverIconLabel;
    public JTextField driverPathTextField;
    private JLabel driverTextLabel;
    private JPanel jPanel1;
    private JButton nextButton;
}
