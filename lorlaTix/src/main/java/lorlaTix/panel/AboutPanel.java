package lorlaTix.panel;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class AboutPanel extends JPanel
{
    private JLabel copyrightLabel;

    private JLabel programNameLabel;

    private JLabel programVersionLabel;

    /**
     * The name label is built with text in initComponents, then switched here to show only the
     * icon.
     */
    public AboutPanel()
    {
        // This must run first, because it creates the three labels; calling setText or setIcon
        // before it would throw a NullPointerException.
        initComponents();

        // Without this, a JLabel holding both text and an icon would show the bold name beside the
        // image.
        programNameLabel.setText(null);
        // Relative path, so it is resolved against the working directory at launch, not the
        // classpath.
        programNameLabel.setIcon(new ImageIcon("./res/images/lorlaTix.png"));
    }

    private void initComponents()
    {
        programNameLabel = new javax.swing.JLabel();
        programVersionLabel = new javax.swing.JLabel();
        copyrightLabel = new javax.swing.JLabel();

        // The 24-point bold font only matters while the label has text, and the constructor clears
        // that text.
        programNameLabel.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 24));
        programNameLabel.setHorizontalAlignment(SwingConstants.CENTER);
        programNameLabel.setText("ACME LorlaTix V.2");

        programVersionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        programVersionLabel.setText("Version : 2.1");

        copyrightLabel.setHorizontalAlignment(SwingConstants.CENTER);
        copyrightLabel.setText("Copyrights 2025 by Acme Example Co. All rights reserve");

        // The layout is bound to this panel, so each component placed in its groups becomes a
        // child of this panel.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // All three labels stretch to the panel width, and the name label prefers 337 px.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(programNameLabel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 337, Short.MAX_VALUE)
                    .addComponent(programVersionLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(copyrightLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(programNameLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(programVersionLabel)
                .addGap(23, 23, 23)
                .addComponent(copyrightLabel)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }
}
