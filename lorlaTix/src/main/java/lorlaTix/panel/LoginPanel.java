/*
 * Shows a login form where an application ID is typed into a masked field and checked when the
 * button is clicked or Enter is pressed. The handler splits the field's value at its dashes into
 * type, CA and key store parts and stores them in static fields of Main. For a new application it
 * then picks the next card of the main frame by key store type. Each run of the handler ends by
 * clearing the field, whatever the outcome.
 */
package lorlaTix.panel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.ParseException;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.text.BadLocationException;

import lorlaTix.Constance;
import lorlaTix.Main;
import lorlaTix.frame.MainFrame;

public class LoginPanel extends JPanel
{
    private JLabel AppIDLabel;

    /**
     * The handler reads this field's committed value, which keeps the mask's dashes, and reads its
     * text only when it stores the ID.
     */
    private JFormattedTextField appIDFormattedTextField;

    private JButton loginButton;

    private JLabel logoLabel;

    private JLabel sample1Label;

    private JLabel sample2Label;

    /**
     * The fields are null until initComponents runs, so the call must come before logoLabel is
     * touched.
     */
    public LoginPanel()
    {
        initComponents();

        // Clearing the text leaves only the icon. The image path is relative, so it resolves
        // against the working directory, and a missing file gives an empty label.
        logoLabel.setText(null);
        logoLabel.setIcon(new ImageIcon("./res/images/lorlaTix.png"));
    }
    
    
    private void initComponents()
    {
        AppIDLabel = new javax.swing.JLabel();
        appIDFormattedTextField = new javax.swing.JFormattedTextField();
        loginButton = new javax.swing.JButton();
        sample1Label = new javax.swing.JLabel();
        sample2Label = new javax.swing.JLabel();
        logoLabel = new javax.swing.JLabel();

        AppIDLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 18)); // NOI18N
        AppIDLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        AppIDLabel.setText("\u0e2b\u0e21\u0e32\u0e22\u0e40\u0e25\u0e02\u0e43\u0e1a\u0e04\u0e33\u0e02\u0e2d (Application ID)");

        try
        {
            // U takes a letter and upper-cases it, # takes a digit and the dashes are literal, so
            // a full entry such as NEW-05-1234-3-0-01-0000042 is 26 characters. A bad mask would
            // leave the field unformatted, with only a stack trace printed.
            appIDFormattedTextField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.MaskFormatter("UUU-##-####-#-#-##-#######")));
        }
        catch (ParseException ex)
        {
            ex.printStackTrace();
        }
        appIDFormattedTextField.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        appIDFormattedTextField.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 18)); // NOI18N
        // Only Enter is acted on; other keys reach the field unchanged.
        appIDFormattedTextField.addKeyListener(new java.awt.event.KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent evt)
            {
                appIDFormattedTextFieldKeyPressed(evt);
            }
        });

        loginButton.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 20)); // NOI18N
        loginButton.setText("Login");
        loginButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                loginButtonActionPerformed(e);
            }
        });

        sample1Label.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12)); // NOI18N
        sample1Label.setForeground(new java.awt.Color(0, 153, 0));
        sample1Label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        sample1Label.setText("Example : NEW-XX-XXXX-X-X-XX-XXXXXXX");

        sample2Label.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12)); // NOI18N
        sample2Label.setForeground(new java.awt.Color(0, 153, 0));
        sample2Label.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        sample2Label.setText("Example : REN-XX-XXXX-X-X-XX-XXXXXXX");

        logoLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 36)); // NOI18N
        logoLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        logoLabel.setText("ACME LorlaTix V.2");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Every component sits in one centred column. The field is fixed at 270 pixels and the
        // button at 150, while the labels stretch with the panel.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(logoLabel, GroupLayout.DEFAULT_SIZE, 422, Short.MAX_VALUE)
                    .addComponent(AppIDLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(appIDFormattedTextField, GroupLayout.PREFERRED_SIZE, 270, GroupLayout.PREFERRED_SIZE)
                    .addComponent(sample1Label, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(sample2Label, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(loginButton, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        // Components run top to bottom with fixed gaps of 43, 32 and 27 pixels, and the last gap
        // is at least 47 and takes up any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(43, 43, 43)
                .addComponent(logoLabel)
                .addGap(32, 32, 32)
                .addComponent(AppIDLabel, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(appIDFormattedTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(sample1Label)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sample2Label)
                .addGap(27, 27, 27)
                .addComponent(loginButton, GroupLayout.PREFERRED_SIZE, 44, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(47, Short.MAX_VALUE))
        );
    }

    /**
     * A null value, meaning nothing was committed, ends in the NullPointerException branch. The
     * four Main fields are set before any check, so a rejected or renewal ID still leaves them
     * holding its parts.
     */
    private void loginButtonActionPerformed(ActionEvent evt)
    {
        try
        {
            // For NEW-05-1234-3-0-01-0000042 these four become NEW, 3, 0000042 and 05.
            Main.applicationType = getApplicationType();
            Main.keyStoreType = getKeyStoreType();
            Main.appIDRunningNumber = getAppIDRunningNumber();
            Main.CAID = getCAId();

            // The length compared is that of the whole value, dashes included.
            if (Main.applicationType.equalsIgnoreCase("NEW") && appIDFormattedTextField.getValue().toString().length() == Constance.APPID_LENGTH)
            {
                // Types 1 and 2 open the same card with its back label hidden. Type 3 first asks
                // for a key store type, and type 4 only shows an error; neither 4 nor any other
                // type keeps the ID.
                if (Main.keyStoreType.equals("1"))
                {
                    MainFrame.newCertPanel.setBackLabelVisible(false);
                    Main.mf.switchCardLayout("newCertPanelCard");
                }
                else if (Main.keyStoreType.equals("2"))
                {
                    MainFrame.newCertPanel.setBackLabelVisible(false);
                    Main.mf.switchCardLayout("newCertPanelCard");
                }
                else if (Main.keyStoreType.equals("3"))
                {
                    Main.mf.switchCardLayout("selectKeyStoreTypeCard");
                }
                else if (Main.keyStoreType.equals("4")) //SSL
                {
                    JOptionPane.showMessageDialog(null, "ใบรับรองฯ ประเภท SSL Certificate ไม่สามารถใช้ ACME KeySuit ได้\n" +
                                                            "กรุณาสร้างคู่กุญแจส่วนตัวและไฟล์ CSR ด้วยเครื่องมือ(Tools) ของท่านเอง", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                else
                {
                    // no other type is served: the ID is not kept and logout stays off
                    return;
                }
                // Only types 1, 2 and 3 get this far, because the other branches return first.
                MainFrame.newCertPanel.setButtonLabel();
                // The text is stored with its dashes dropped, so NEW-05-1234-3-0-01-0000042 is
                // kept as NEW05123430010000042.
                Main.applicationID = appIDFormattedTextField.getText().replaceAll("-", "");
                // Logout is enabled only once an ID has been kept.
                Main.mf.logoutMenuItem.setEnabled(true);
            }
            else if (Main.applicationType.equalsIgnoreCase("REN") && appIDFormattedTextField.getValue().toString().length() == Constance.APPID_LENGTH)
            {
                // renewal applications are accepted without further action
            }
            else
            {
                // This covers any prefix other than NEW or REN, and a value of the wrong length.
                JOptionPane.showMessageDialog(null, "Application ID ไม่ถูกต้อง", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
        catch (BadLocationException ex)
        {
            JOptionPane.showMessageDialog(null, "Application ID ไม่ถูกต้อง", "Error", JOptionPane.ERROR_MESSAGE);
        }
        catch (NullPointerException | ArrayIndexOutOfBoundsException ex)
        {
            // A value with fewer than seven dash-separated parts fails an array index in a getter
            // and lands here.
            JOptionPane.showMessageDialog(null, "Application ID ไม่ถูกต้อง", "Error", JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            // This also runs after the early returns, so the field is emptied for the next entry
            // on every path.
            clear(); // ล้างค่าใน TextField
        }
    }


    private String getApplicationType() throws BadLocationException
    {
        // The first three characters are the mask's letter part.
        return appIDFormattedTextField.getValue().toString().substring(0, 3);
    }

    private String getKeyStoreType()
    {
        // Index 3 is the single digit that follows the four-digit group.
        String[] splitText = appIDFormattedTextField.getValue().toString().split("\\-");
        return splitText[3];
    }

    private String getAppIDRunningNumber()
    {
        String[] splitText = appIDFormattedTextField.getValue().toString().split("\\-");
        // Index 6 is the last group, of seven digits.
        return splitText[6];
    }

    private String getCAId()
    {
        String[] splitText = appIDFormattedTextField.getValue().toString().split("\\-");
        // Index 1 is the two digits that follow the letter part.
        return splitText[1];
    }

    private void appIDFormattedTextFieldKeyPressed(KeyEvent evt)
    {
        int key = evt.getKeyCode();
        if (key == java.awt.event.KeyEvent.VK_ENTER)
        {
            // A key listener runs before the field's own Enter handling, so the value may not yet
            // hold what was typed. Copying the text, with the mask's blank placeholders removed,
            // sets the value the handler reads, and an incomplete entry then becomes a shorter
            // value that fails the length check.
            appIDFormattedTextField.setValue(appIDFormattedTextField.getText().replaceAll(" ", ""));
            // The handler never uses its event, so null is enough.
            loginButtonActionPerformed(null);
        }
    }

    private void clear()
    {
        // getValue returns null after this until a new entry is committed.
        appIDFormattedTextField.setValue(null);
    }
}
