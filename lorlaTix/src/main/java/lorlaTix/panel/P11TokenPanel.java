/*
 * A Swing wizard step that lists PKCS#11 slots, takes the token password, and opens either a key
 * generation dialog or a certificate install dialog, chosen by Main.programState. startTokenThread
 * runs run() on a background thread, which polls the token environment held by
 * MainFrame.p11DriverPanel. When that check reports an event, OnInsertToken runs on the event
 * thread, reloads the slot array and rebuilds the combo only if the slot IDs changed. Combo item 0
 * is always a placeholder, so item i stands for slots[i-1]; both the combo and slots are read when
 * the user presses next. startTokenThread must run before stopTokenThread, which the back button
 * calls.
 */
package lorlaTix.panel;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import lorlaTix.Main;
import lorlaTix.frame.MainFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class P11TokenPanel extends javax.swing.JPanel implements Runnable
{
    /**
     * Frame 1 of the stack trace is this class's static initializer, so the logger is named after
     * this class.
     */
    final static Logger   log = LoggerFactory.getLogger(Thread.currentThread().getStackTrace()[1].getClassName());
    
    /**
     * Polling thread, assigned only by startTokenThread; stopTokenThread interrupts whichever
     * thread is stored here.
     */
    Thread thread;
    /**
     * slots is the latest array from getSlotsList and is passed to the dialogs with the combo
     * index; tmpSlots keeps the previous array so OnInsertToken can compare the two.
     */
    Slot[] slots,tmpSlots;
    private JButton backButton;
    private JButton nextButton;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JPasswordField passwordField;
    private JComboBox slotComboBox;
    private JLabel tokenIconLabel;
    private JLabel tokenTextLabel;

    public P11TokenPanel() {
        // Password and next stay disabled until a real slot is chosen; the icons are loaded from a
        // path relative to the working directory.
        initComponents();
        passwordField.setEnabled(false);
        nextButton.setEnabled(false);
        backButton.setIcon(new ImageIcon("./res/images/back.png"));
        nextButton.setIcon(new ImageIcon("./res/images/next.png"));
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        slotComboBox = new JComboBox<>();
        jLabel2 = new JLabel();
        passwordField = new JPasswordField();
        tokenIconLabel = new JLabel();
        tokenTextLabel = new JLabel();
        backButton = new JButton();
        nextButton = new JButton();

        // Default title; setTitleBorder replaces this border to match the current step.
        jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "อุปกรณ์ (Token/HSM)", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 14)));
        jPanel1.setPreferredSize(new Dimension(540, 300));

        jLabel1.setFont(new Font("Tahoma", Font.PLAIN, 14));
        jLabel1.setText("อุปกรณ์ (Token/HSM)");

        slotComboBox.setFont(new Font("Tahoma", Font.PLAIN, 12));
        // The combo starts with a single placeholder, so index 0 is the placeholder before any
        // slot list is read.
        slotComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "----- กรุณาเชื่อมต่ออุปกรณ์ (Token/HSM) -----" }));
        slotComboBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                P11TokenPanel.this.slotComboBoxActionPerformed(evt);
            }
        });

        jLabel2.setFont(new Font("Tahoma", Font.PLAIN, 14));
        jLabel2.setText("พาสเวิร์ดอุปกรณ์ (Token/HSM)");

        passwordField.setFont(new Font("Tahoma", Font.PLAIN, 12));

        tokenIconLabel.setHorizontalAlignment(SwingConstants.CENTER);

        tokenTextLabel.setFont(new Font("Tahoma", Font.PLAIN, 16));
        tokenTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
        tokenTextLabel.setText("เลือกอุปกรณ์ (Token/HSM) และระบุพาสเวิร์ด");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(tokenIconLabel, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jLabel1)
                            .addComponent(jLabel2))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                            .addComponent(slotComboBox, 0, 310, Short.MAX_VALUE)
                            .addComponent(passwordField)))
                    .addComponent(tokenTextLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tokenIconLabel, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(tokenTextLabel)
                .addGap(13, 13, 13)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(slotComboBox, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(passwordField, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2))
                .addGap(20, 20, 20))
        );

        backButton.setFont(new Font("Tahoma", Font.PLAIN, 14));
        backButton.setText("ย้อนกลับ");
        backButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                P11TokenPanel.this.backButtonActionPerformed(evt);
            }
        });

        nextButton.setFont(new Font("Tahoma", Font.PLAIN, 14));
        nextButton.setText("ถัดไป");
        // Puts the text before the icon, so the arrow image sits after the label.
        nextButton.setHorizontalTextPosition(SwingConstants.LEADING);
        nextButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                P11TokenPanel.this.nextButtonActionPerformed(evt);
            }
        });

        // The outer layout places the titled panel above a row of back and next buttons aligned to
        // the trailing edge.
        GroupLayout layout = new GroupLayout(this);
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 520, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(backButton, GroupLayout.PREFERRED_SIZE, 93, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(nextButton, GroupLayout.PREFERRED_SIZE, 213, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(nextButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                    .addComponent(backButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                .addGap(18))
        );
        setLayout(layout);
    }

    /**
     * Polls every 750 ms until interrupted. An interrupt that arrives between sleeps still ends
     * the loop, because the next sleep throws at once; with a driver that reports slot events the
     * listener blocks until one, and the loop ends after it. OnInsertToken runs on the event thread.
     */
    public void run()
    {
        while (true)
        {
            // The check runs on this background thread, but OnInsertToken touches Swing
            // components, so it is queued onto the event thread instead of being called here.
            if (MainFrame.p11DriverPanel.tokenEnv.TokenInsertListener())
            SwingUtilities.invokeLater(this::OnInsertToken);
             
            try
            {
                Thread.sleep(750);
            } 
            catch (InterruptedException e)
            {
                e.printStackTrace();
                return;
            }
        }
    }

    private void slotComboBoxActionPerformed(ActionEvent evt) {
        // Index 0 is the placeholder. Any other index, including -1 while the combo is being
        // emptied, enables the password and next controls.
        if (slotComboBox.getSelectedIndex()!=0)
        {
            passwordField.setEnabled(true);
            nextButton.setEnabled(true);
        } 
        else
        {
            passwordField.setEnabled(false);
            nextButton.setEnabled(false);
        }
    }

    @SuppressWarnings("static-access")
    private void nextButtonActionPerformed(ActionEvent evt) {
        // A blank password only shows an error dialog; no dialog opens and the panel keeps its
        // state.
        if (passwordField.getText().length()>0) //check if password to Token/HSM not blank.
        {
            // Only "genKey" and "installCert" open a dialog; any other state still falls through
            // to clearing the panel.
            if (Main.programState.equals("genKey"))
            {
                // The combo index is passed as is. Item i (i >= 1) stands for slots[i-1].
                P11GenKeyPanel p11GenKey = new P11GenKeyPanel(slots,slotComboBox.getSelectedIndex(),passwordField.getText());
                // With an empty options array the modal dialog has no buttons, so this call
                // returns only when the user closes the window; the panel's genKeyThread is
                // interrupted right after.
                javax.swing.JOptionPane.showOptionDialog(null, p11GenKey, "สร้างคู่กุญแจและไฟล์ CSR", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, new Object[]{}, null);
                p11GenKey.genKeyThread.interrupt();
            }
            else if (Main.programState.equals("installCert"))
            {
                P11InstallCertPanel p11InstallCert = new P11InstallCertPanel(slots,slotComboBox.getSelectedIndex(),passwordField.getText());
                JOptionPane.showOptionDialog(null, p11InstallCert, "ติดตั้งใบรับรองฯในอุปกรณ์", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, new Object[]{}, null);
                p11InstallCert.installCertThread.interrupt();
            }
            // The password and selection are reset after either dialog closes, so a returning user
            // must pick a slot and type the password again.
            clearPanelConponent();
        } 
        else
        {
            JOptionPane.showMessageDialog(null, "กรุณาระบุพาสเวิร์ดสำหรับอุปกรณ์ (Token/HSM)", "ข้อผิดพลาด", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void backButtonActionPerformed(ActionEvent evt) {
        // Clears the input first, then interrupts polling, then switches the card; stopTokenThread
        // needs a thread started earlier by startTokenThread.
        clearPanelConponent();
        stopTokenThread();
        Main.mf.switchCardLayout("driverPanelCard");
    }

    /**
     * Rebuilds the combo when either array is null or empty, or when their lengths differ.
     * Otherwise it compares slot IDs index by index. For example, old [1,2] and new [1,3] differ
     * at index 1, so the combo is rebuilt. Old [1,2] and new [1,2] leave the combo alone, which
     * keeps the user's selection and typed password. Only IDs are compared, so a different token
     * reported under the same slot IDs does not trigger a rebuild.
     */
    public void OnInsertToken()
    {
        boolean slotHasChanged = false;
        // The previous array must be saved before slots is overwritten, because the comparison
        // below needs both.
        tmpSlots = slots;
        slots = MainFrame.p11DriverPanel.tokenEnv.getSlotsList();
        // On the first call slots is still null, so this branch rebuilds the combo at once.
        if (tmpSlots!=null && tmpSlots.length>0 && slots != null && slots.length > 0 && (tmpSlots.length == slots.length))
        {
            for (int i=0;i<tmpSlots.length;i++)
            {
                if (tmpSlots[i].getSlotID() != slots[i].getSlotID())
                {
                    slotHasChanged = true;
                    break;
                } 
                else
                {
                    slotHasChanged = false;
                }
            }
        } 
        else
        {
            updateSlotComboBox();
        }

        if (slotHasChanged)
        {
            updateSlotComboBox(); 
        }
    }
    
    /**
     * Has three outcomes: a non-empty array lists the slots after a selection placeholder, while
     * an empty array and a null array both show the connect placeholder and disable the controls.
     */
    public void updateSlotComboBox()
    {        
        // Each branch adds its placeholder first to the emptied combo, which makes it the
        // selection. The handler then leaves password and next disabled until a slot is picked.
        slotComboBox.removeAllItems();
        if (slots != null)
        {
            if (slots.length > 0)
            {
                // Shows the combo, password and their labels again after a state with no slots hid
                // them.
                setVisibleComponent(true);
                slotComboBox.addItem("----- กรุณาเลือกอุปกรณ์ (Token/HSM) -----");
                tokenIconLabel.setIcon(new ImageIcon("./res/images/token_inserted.gif"));
                tokenTextLabel.setText("เลือกอุปกรณ์ (Token/HSM) และระบุพาสเวิร์ด");
                tokenTextLabel.setForeground(new Color(0,153,0));
                slotComboBox.setEnabled(true);
                for (int i = 0; i < slots.length; i++)
                {
                    // A slot whose token info cannot be read is logged and listed by its slot ID, so
                    // item i+1 stays slots[i].
                    try
                    {
                        // Adding items in array order keeps the rule that combo item i+1 is
                        // slots[i].
                        slotComboBox.addItem(slots[i].getToken().getTokenInfo().getLabel());
                    }
                    catch (TokenException e)
                    {
                        e.printStackTrace();
                        log.error(e.getMessage(),e);
                        slotComboBox.addItem(String.valueOf(slots[i].getSlotID()));
                    }
                }
            } 
            else //Slot length = 0
            {
                setVisibleComponent(false);
                slotComboBox.addItem("----- กรุณาเชื่อมต่ออุปกรณ์ (Token/HSM) -----");
                tokenIconLabel.setIcon(new ImageIcon("./res/images/token_not_insert.gif"));
                tokenTextLabel.setText("กรุณาเชื่อมต่ออุปกรณ์ (Token/HSM)");
                tokenTextLabel.setForeground(Color.red);
                slotComboBox.setEnabled(false);
                // Next is disabled here as well, not only through the combo handler.
                nextButton.setEnabled(false);
            }
        }
        else //Slot == null
        {
            setVisibleComponent(false);
            slotComboBox.addItem("----- กรุณาเชื่อมต่ออุปกรณ์ (Token/HSM) -----");
            tokenIconLabel.setIcon(new ImageIcon("./res/images/token_not_insert.gif"));
            tokenTextLabel.setText("กรุณาเชื่อมต่ออุปกรณ์ (Token/HSM)");
            tokenTextLabel.setForeground(Color.red);
            slotComboBox.setEnabled(false);
            nextButton.setEnabled(false);
        }
    }
    
    public void clearPanelConponent()
    {
        // A null text empties the field.
        passwordField.setText(null);
        // Index 0 always exists, because the constructor and every branch of updateSlotComboBox
        // add a placeholder.
        slotComboBox.setSelectedIndex(0);
    }
    
    /**
     * Sets the next button's label from Main.programState; call it after the state changes so the
     * label matches the dialog that next will open.
     */
    public void setNextButton()
    {
        if (Main.programState.equals("genKey"))
        {
            nextButton.setText("สร้างคู่กุญแจและไฟล์ CSR");
        }
        else if (Main.programState.equals("installCert"))
        {
            nextButton.setText("ติดตั้งใบรับรองฯ");
        }
        else
        {
            nextButton.setText("ถัดไป");
        }
    }
    
    /**
     * Each call creates and starts a new thread; pair every call with stopTokenThread, which
     * interrupts only the thread stored in the field.
     */
    public void startTokenThread()
    {
        thread = new Thread(this);
        thread.start();
    }
    
    public void stopTokenThread()
    {
        thread.interrupt();
    }
    
    /**
     * Hides or shows only the combo, the password field and their labels; the icon, the status
     * text and the buttons stay visible.
     */
    public void setVisibleComponent(boolean b)
    {
        slotComboBox.setVisible(b);
        passwordField.setVisible(b);       
        jLabel1.setVisible(b);
        jLabel2.setVisible(b);
    }

    public void setTitleBorder()
    {
        // The step-numbered titles apply only when the application type is "NEW" and the keystore
        // type is "1", compared case-insensitively; every other combination gets the generic
        // device title.
        if (Main.applicationType.equalsIgnoreCase("NEW") && Main.keyStoreType.equalsIgnoreCase("1") && Main.programState.equalsIgnoreCase("genKey"))
        {
            jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "สร้างคู่กุญแจในอุปกรณ์และไฟล์ CSR : STEP 2 of 2", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 14)));
        }
        else if (Main.applicationType.equalsIgnoreCase("NEW") && Main.keyStoreType.equalsIgnoreCase("1") && Main.programState.equalsIgnoreCase("installCert"))
        {
            jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "ติดตั้งใบรับรองฯในอุปกรณ์ : STEP 3 of 3", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 14)));
        }
        else
        {
            jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), "อุปกรณ์ (Token/HSM)", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 14)));
        }
    }
}
