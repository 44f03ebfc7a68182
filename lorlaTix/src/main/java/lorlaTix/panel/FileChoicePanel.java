/*
 * Abstract Swing panel for a wizard step that asks for one file: a large icon and centred text
 * above a read-only path field with a Browse button, and back and next buttons below. Subclasses
 * pass the icon path and text to the constructor, implement the three button handlers and call
 * setTitle to give the inner panel its titled border. The path field is protected, so a subclass
 * fills it in its Browse handler and reads it in its next handler.
 */
package lorlaTix.panel;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * A PKCS#11 step that asks for one file, laid out like P12KeyAndCertPanel: an icon, a text, the
 * read-only path filled by Browse, and the back and next buttons.
 */
abstract class FileChoicePanel extends JPanel
{
    /**
     * Inner panel holding the icon, text, path field and Browse; the back and next buttons sit
     * outside it, below.
     */
    protected JPanel jPanel1 = new JPanel();
    /**
     * The shared path field: the Browse handler writes it and the next handler reads it.
     */
    protected JTextField pathTextField = new JTextField();
    private JLabel iconLabel = new JLabel();
    private JLabel textLabel = new JLabel();
    private JButton browseButton = new JButton();
    private JButton backButton = new JButton();
    private JButton nextButton = new JButton();

    /**
     * Components are built and laid out first, then the icons are set; the icon files are read
     * from paths relative to the working directory.
     */
    FileChoicePanel(String iconPath, String text) {
        initComponents(text);
        iconLabel.setIcon(new ImageIcon(iconPath));
        backButton.setIcon(new ImageIcon("./res/images/back.png"));
        nextButton.setIcon(new ImageIcon("./res/images/next.png"));
    }

    private void initComponents(String text) {

        iconLabel.setHorizontalAlignment(SwingConstants.CENTER);

        textLabel.setFont(new Font("Tahoma", Font.PLAIN, 16));
        textLabel.setHorizontalAlignment(SwingConstants.CENTER);
        textLabel.setText(text);

        // Read-only, so the path can only come from the Browse dialog.
        pathTextField.setEditable(false);
        pathTextField.setFont(new Font("Tahoma", Font.PLAIN, 12));

        browseButton.setFont(new Font("Tahoma", Font.PLAIN, 14));
        browseButton.setText("Browse");
        // The listener is bound during the superclass constructor but runs only on a click, so
        // subclass handlers can use subclass fields.
        browseButton.addActionListener(this::browseButtonActionPerformed);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        // Icon and text span the full width (preferred 566); in the row below them the path field
        // takes any spare width while Browse stays 85 wide.
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(iconLabel, GroupLayout.DEFAULT_SIZE, 566, Short.MAX_VALUE)
            .addComponent(textLabel, GroupLayout.DEFAULT_SIZE, 566, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pathTextField, GroupLayout.DEFAULT_SIZE, 451, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(browseButton, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
                .addContainerGap()));
        // The icon row is fixed at 130 pixels high and the path row at 25, with field and button
        // on one baseline; the closing gap takes any extra height.
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(iconLabel, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(textLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(pathTextField, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addComponent(browseButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        jPanel1.setLayout(jPanel1Layout);

        backButton.setFont(new Font("Tahoma", Font.PLAIN, 14));
        backButton.setText("ย้อนกลับ");
        backButton.addActionListener(this::backButtonActionPerformed);

        nextButton.setFont(new Font("Tahoma", Font.PLAIN, 14));
        nextButton.setText("ถัดไป");
        // Text before icon, so the next image sits to the right of the label.
        nextButton.setHorizontalTextPosition(SwingConstants.LEADING);
        nextButton.addActionListener(this::nextButtonActionPerformed);

        GroupLayout layout = new GroupLayout(this);
        // 20-pixel margins left and right; TRAILING alignment pushes the back and next pair to the
        // right edge, under the inner panel.
        layout.setHorizontalGroup(layout.createSequentialGroup()
            .addGap(20, 20, 20)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(backButton, GroupLayout.PREFERRED_SIZE, 94, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(nextButton, GroupLayout.PREFERRED_SIZE, 73, GroupLayout.PREFERRED_SIZE)))
            .addGap(20, 20, 20));
        // The inner panel is fixed at 300 pixels high, and the 40-pixel buttons follow on one
        // baseline.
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

    /**
     * The three handlers are wired to Browse, back and next in initComponents.
     */
    protected abstract void browseButtonActionPerformed(ActionEvent evt);

    protected abstract void backButtonActionPerformed(ActionEvent evt);

    protected abstract void nextButtonActionPerformed(ActionEvent evt);

    /**
     * Until a subclass calls this, the inner panel has no border; a second call replaces the
     * title.
     */
    protected void setTitle(String title) {
        jPanel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED), title, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 14)));
    }
}
