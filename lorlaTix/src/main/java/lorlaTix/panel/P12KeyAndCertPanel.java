/*
 * Builds a wizard panel where the user picks a private key file and a certificate file. Each file
 * comes through a Browse button that fills a read-only path field. The constructor first creates
 * and lays out every widget, and only then loads the icons into them. Back clears both paths and
 * shows the "newCertPanelCard" card through Main.mf. Next shows "passwordPanelCard" once both
 * paths pass a length check, and otherwise opens an error dialog. setTitleBorder swaps the titled
 * border according to static state read from Main.
 */
package lorlaTix.panel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

import lorlaTix.Main;
import lorlaTix.file.BrowseFile;
import lorlaTix.file.ExtensionFileFilter;

public class P12KeyAndCertPanel extends javax.swing.JPanel
{
    
    /**
     * The icons must be set after initComponents, because the labels and buttons only exist once
     * it has run; calling setIcon earlier would hit null fields. The image paths are relative, so
     * they resolve against the process working directory.
     */
    public P12KeyAndCertPanel() {
        initComponents();
        keytIconLabel.setIcon(new ImageIcon("./res/images/gen_key_big.png"));
        certIconLabel1.setIcon(new ImageIcon("./res/images/install_cert_big.png"));
        backButton.setIcon(new ImageIcon("./res/images/back.png"));
        nextButton.setIcon(new ImageIcon("./res/images/next.png"));
    }

    /**
     * Creates every widget, then lays out the icons, prompts and path rows inside jPanel1 with one
     * GroupLayout. A second GroupLayout on this panel places jPanel1 above the back and next
     * buttons.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        keyPathTextField = new JTextField();
        keyBrowseButton = new JButton();
        keyTextLabel = new JLabel();
        keytIconLabel = new JLabel();
        certIconLabel1 = new JLabel();
        certTextLabel1 = new JLabel();
        certPathTextField = new JTextField();
        certBrowseButton = new JButton();
        backButton = new JButton();
        nextButton = new JButton();

        // Sets the starting titled border; setTitleBorder later replaces it with one of two other
        // titles.
        jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "\u0e01\u0e38\u0e0d\u0e41\u0e08\u0e2a\u0e48\u0e27\u0e19\u0e15\u0e31\u0e27\u0e41\u0e25\u0e30\u0e43\u0e1a\u0e23\u0e31\u0e1a\u0e23\u0e2d\u0e07\u0e2d\u0e34\u0e40\u0e25\u0e47\u0e01\u0e17\u0e23\u0e2d\u0e19\u0e34\u0e01\u0e2a\u0e4c : STEP (1/2)", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 14))); // NOI18N
        jPanel1.setPreferredSize(new Dimension(540, 299));

        // The field is read-only, so a path can only come from the browse dialog or from code that
        // sets the public field.
        keyPathTextField.setEditable(false);
        keyPathTextField.setFont(new Font("Tahoma", Font.PLAIN, 12)); // NOI18N

        keyBrowseButton.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        keyBrowseButton.setText("Browse");
        // The anonymous listener only forwards the event, so the handling stays in the named
        // method below.
        keyBrowseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                keyBrowseButtonActionPerformed(evt);
            }
        });

        keyTextLabel.setFont(new Font("Tahoma", Font.PLAIN, 16)); // NOI18N
        keyTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
        keyTextLabel.setText("<html><center>เลือกไฟล์กุญแจส่วนตัว (.key) <br>ที่ได้จากขั้นตอนที่ 1 \"สร้างไฟล์กุญแจส่วนตัวและไฟล์ CSR\"</center></html>");

        keytIconLabel.setHorizontalAlignment(SwingConstants.CENTER);

        certIconLabel1.setHorizontalAlignment(SwingConstants.CENTER);

        certTextLabel1.setFont(new Font("Tahoma", Font.PLAIN, 16)); // NOI18N
        certTextLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        certTextLabel1.setText("<html><center>เลือกไฟล์ใบรับรองอิเล็กทรอนิกส์ (.crt) <br>ที่ได้จากขั้นตอนที่ 2 \"รับไฟล์ใบรับรองอิเล็กทรอนิกส์\"</center></html>");

        certPathTextField.setEditable(false);
        certPathTextField.setFont(new Font("Tahoma", Font.PLAIN, 12)); // NOI18N

        certBrowseButton.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        certBrowseButton.setText("Browse");
        certBrowseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                certBrowseButtonActionPerformed(evt);
            }
        });

        // Across the panel, the icon and prompt labels stretch from a 566 preferred width. Each
        // path row puts a growable text field beside a Browse button fixed at 85 wide.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1Layout.setHorizontalGroup(
                                        jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(1, 1, 1)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(keytIconLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 566, Short.MAX_VALUE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(keyPathTextField, GroupLayout.DEFAULT_SIZE, 443, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(keyBrowseButton, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(certPathTextField, GroupLayout.DEFAULT_SIZE, 451, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(certBrowseButton, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)))
                .addGap(1, 1, 1))
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(2, 2, 2)
                .addComponent(keyTextLabel, GroupLayout.DEFAULT_SIZE, 566, Short.MAX_VALUE))
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(certIconLabel1, GroupLayout.DEFAULT_SIZE, 566, Short.MAX_VALUE)
                .addGap(2, 2, 2))
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(certTextLabel1, GroupLayout.DEFAULT_SIZE, 566, Short.MAX_VALUE)
                .addContainerGap())
        );
        // Top to bottom: key icon (118 high), key prompt, key path row, certificate icon (130
        // high), certificate prompt, certificate path row. Row fields and buttons are 25 high and
        // share a baseline, and the closing container gap takes up any extra height.
        jPanel1Layout.setVerticalGroup(
                                        jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(keytIconLabel, GroupLayout.PREFERRED_SIZE, 118, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(keyTextLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(keyPathTextField, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(keyBrowseButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(certIconLabel1, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(certTextLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(certPathTextField, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(certBrowseButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel1.setLayout(jPanel1Layout);

        backButton.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        backButton.setText("ย้อนกลับ");
        backButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                backButtonActionPerformed(evt);
            }
        });

        nextButton.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
        nextButton.setText("ถัดไป");
        // LEADING puts the text before the icon, so the arrow image follows the label in
        // left-to-right layouts.
        nextButton.setHorizontalTextPosition(SwingConstants.LEADING);
        nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                nextButtonActionPerformed(evt);
            }
        });

        // The outer layout keeps 20-pixel margins on both sides and fixes jPanel1 at 515 pixels
        // high. Beneath it, back (94 wide) and next (73 wide) are right-aligned and are both 40
        // high.
        GroupLayout layout = new GroupLayout(this);
        layout.setHorizontalGroup(
                                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(backButton, GroupLayout.PREFERRED_SIZE, 94, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(nextButton, GroupLayout.PREFERRED_SIZE, 73, GroupLayout.PREFERRED_SIZE)))
                .addGap(20, 20, 20))
        );
        layout.setVerticalGroup(
                                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 515, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nextButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                    .addComponent(backButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(16, Short.MAX_VALUE))
        );
        setLayout(layout);
    }

    /**
     * Opens a chooser filtered to .key files, starting in the user.dir directory. When getFilePath
     * returns null, the field keeps whatever path it held before.
     */
    private void keyBrowseButtonActionPerformed(ActionEvent evt) {
        String filePath = new BrowseFile().getFilePath("เลือกไฟล์กุญแจส่วนตัว", new ExtensionFileFilter("Private Key(*.key)",
                new String[]{".key"}), new File(System.getProperty("user.dir")), "Choose");
        
        if(filePath != null){
            keyPathTextField.setText(filePath);
        }
    }

    /**
     * Works like the key browse, except the filter accepts both .crt and .cer extensions.
     */
    private void certBrowseButtonActionPerformed(ActionEvent evt) {
         String filePath = new BrowseFile().getFilePath("เลือกไฟล์ใบรับรองอิเล็กทรอนิกส์", new ExtensionFileFilter("Certificate(*.crt,*.cer)",
                new String[]{".crt", ".cer"}), new File(System.getProperty("user.dir")), "Choose");
        if (filePath != null) {
            certPathTextField.setText(filePath);
        }
    }

    /**
     * Clears both paths before switching cards, so a later return to this panel starts with empty
     * fields.
     */
    private void backButtonActionPerformed(ActionEvent evt) {
        clearComponent();
        Main.mf.switchCardLayout("newCertPanelCard");
    }

    /**
     * The key path is checked first, so with both fields empty only the key error appears. The
     * test is only length greater than 4: after clearComponent, getText returns an empty string
     * and fails, while a path such as "a.key" (5 characters) passes. The file itself is not opened
     * here. The error dialogs have a null parent.
     */
    private void nextButtonActionPerformed(ActionEvent evt) {
        if (keyPathTextField.getText().length() > 4) {
            if(certPathTextField.getText().length() > 4){
                // Both fields are left filled when moving forward, so the chosen paths stay
                // readable through the public fields.
                Main.mf.switchCardLayout("passwordPanelCard");
            }else{
                JOptionPane.showMessageDialog(null, "กรุณาเลือกไฟล์ใบรับรอง", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(null, "กรุณาเลือกไฟล์กุญแจส่วนตัว", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Passing null to setText empties the document, and getText then returns an empty string,
     * which the length test in nextButtonActionPerformed rejects.
     */
    public void clearComponent(){
        keyPathTextField.setText(null);
        certPathTextField.setText(null);
    }
    
    /**
     * Each static Main value the && chain reaches must be non-null, since equalsIgnoreCase is
     * called on it. The chain stops at the first mismatch, so applicationType "old" never reads
     * keyStoreType or programState. Only when all three match, ignoring case, does the step title
     * appear; otherwise the plain title is set.
     */
    public void setTitleBorder(){
        if(Main.applicationType.equalsIgnoreCase("NEW") && Main.keyStoreType.equalsIgnoreCase("2") 
                &&  Main.programState.equalsIgnoreCase("installCert")){
            jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "สร้างไฟล์ PKCS12 : STEP 1 of 2", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 14))); // NOI18N
        }else{
            jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "กุญแจส่วนตัวและใบรับรองอิเล็กทรอนิกส์", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 14))); // NOI18N
        }
    }
    // Variables declaration - do not modify
    private JButton backButton;
    private JButton certBrowseButton;
    private JLabel certIconLabel1;
    /**
     * Public, so code outside this class can read or set the chosen certificate path directly.
     */
    public JTextField certPathTextField;
    private JLabel certTextLabel1;
    private JPanel jPanel1;
    private JButton keyBrowseButton;
    /**
     * Public, so code outside this class can read or set the chosen key path directly.
     */
    public JTextField keyPathTextField;
    private JLabel keyTextLabel;
    private JLabel keytIconLabel;
    private JButton nextButton;
    // End of variables declaration
}
