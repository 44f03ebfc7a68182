/*
 * Builds the one application window: a File menu with Logout and Close program, a Help menu with
 * About, and a CardLayout panel that holds every workflow panel under the card names from
 * Constance. initComponents fills the card container and all panels as static fields during
 * construction, so other classes reach the panels through MainFrame. Screens change through
 * switchCardLayout on Main.mf, which also resizes the window to fit the panel shown. Each new
 * MainFrame replaces those static panels.
 */
package lorlaTix.frame;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import lorlaTix.Constance;
import lorlaTix.Main;
import lorlaTix.panel.AboutPanel;
import lorlaTix.panel.LoginPanel;
import lorlaTix.panel.NewCertPanel;
import lorlaTix.panel.P11CertPanel;
import lorlaTix.panel.P11DriverPanel;
import lorlaTix.panel.P11TokenPanel;
import lorlaTix.panel.P12KeyAndCertPanel;
import lorlaTix.panel.P12PasswordPanel;
import lorlaTix.panel.SelectKeyStoreType;

public class MainFrame extends JFrame {

    private JMenuItem aboutMenuItem;
    /**
     * It is static because the static panels live inside it; switchCardLayout reads its CardLayout
     * on every screen change.
     */
    private static JPanel displayPanel;
    private JMenuItem exitMenuItem;
    public JMenuItem logoutMenuItem;
    private JMenu jMenu1;
    private JMenu jMenu2;
    private JMenuBar jMenuBar1;
    private static LoginPanel loginPanel;
    public static NewCertPanel newCertPanel;
    private static SelectKeyStoreType selectKeyStoreType;
    public static P11DriverPanel p11DriverPanel;
    public static P11TokenPanel p11TokenPanel;
    public static P11CertPanel p11CertPanel;
    public static P12KeyAndCertPanel p12KeyAndCertPanel;
    public static P12PasswordPanel p12PasswordPanel;

    public MainFrame() {
        initComponents();

        this.setTitle(Constance.PROGRAM_NAME);
        this.setIconImage(new ImageIcon(Constance.IMAGES_FOLDER_PATH + "lorlaTix.png").getImage());

        // Logout starts disabled and the logout handler disables it again; the field is public, so
        // other classes can enable it.
        logoutMenuItem.setEnabled(false);
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // Centering uses the packed size. For a 1920x1080 screen and a 320x400 frame the corner
        // lands at (800, 340), and later setSize calls keep that corner fixed instead of
        // re-centering.
        this.setLocation((dim.width / 2) - (getSize().width / 2), (dim.height / 2) - (getSize().height / 2));
    }

    private void initComponents() {

        displayPanel = new JPanel();
        jMenuBar1 = new JMenuBar();
        jMenu1 = new JMenu();
        logoutMenuItem = new JMenuItem();
        exitMenuItem = new JMenuItem();
        jMenu2 = new JMenu();
        aboutMenuItem = new JMenuItem();

        // Every panel is built eagerly here, so each panel's constructor runs at startup even if
        // its card is never shown.
        loginPanel = new LoginPanel();
        newCertPanel = new NewCertPanel();
        selectKeyStoreType = new SelectKeyStoreType();
        p11DriverPanel = new P11DriverPanel();
        p11TokenPanel = new P11TokenPanel();
        p11CertPanel = new P11CertPanel();
        p12KeyAndCertPanel = new P12KeyAndCertPanel();
        p12PasswordPanel = new P12PasswordPanel();

        // Closing the window ends the JVM, the same as the Close program item.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setResizable(false);

        // Each add registers a panel under the name switchCardLayout later receives, and
        // CardLayout shows the first one added, the login panel, until a switch occurs.
        displayPanel.setLayout(new CardLayout());
        displayPanel.add(loginPanel, Constance.LOGIN_PANEL_CARD);
        displayPanel.add(selectKeyStoreType, Constance.SELECT_KEYSTORE_TYPE_CARD);
        displayPanel.add(newCertPanel, Constance.NEWCERT_PANEL_CARD);
        displayPanel.add(p11DriverPanel, Constance.DRIVER_PANEL_CARD);
        displayPanel.add(p11TokenPanel, Constance.TOKEN_PANEL_CARD);
        displayPanel.add(p11CertPanel, Constance.CERT_PANEL_CARD);
        displayPanel.add(p12KeyAndCertPanel, Constance.KEY_AND_CERT_PANEL_CARD);
        displayPanel.add(p12PasswordPanel, Constance.PASSWORD_PANEL_CARD);

        jMenu1.setText("File");

        logoutMenuItem.setText("Logout");
        logoutMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                logoutMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(logoutMenuItem);

        exitMenuItem.setText("Close program");
        exitMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(exitMenuItem);

        jMenuBar1.add(jMenu1);

        jMenu2.setText("Help");

        aboutMenuItem.setText("About");
        aboutMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                aboutMenuItemActionPerformed(evt);
            }
        });
        jMenu2.add(aboutMenuItem);

        jMenuBar1.add(jMenu2);

        setJMenuBar(jMenuBar1);

        GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);

        // GroupLayout stretches the card panel to fill the content pane, with 300 and 339 as its
        // preferred width and height.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(displayPanel, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(displayPanel, GroupLayout.DEFAULT_SIZE, 339, Short.MAX_VALUE));

        // pack sizes the frame from those preferences, and the constructor's centering depends on
        // that size.
        pack();
    }

    private void logoutMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // It acts on the frame stored in Main rather than on this, so it assumes Main.mf holds
        // this window.
        Main.mf.switchCardLayout(Constance.LOGIN_PANEL_CARD);
        Main.mf.logoutMenuItem.setEnabled(false);
    }

    private void exitMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // It exits at once with status 0 and asks for no confirmation.
        System.exit(0);
    }

    private void aboutMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // The empty options array leaves the dialog without buttons, so the user can only dismiss
        // it through the window's close control.
        JOptionPane.showOptionDialog(null, new AboutPanel(), "About", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, new Object[]{}, null);
    }

    /**
     * Shows the named card, then sets the frame to that panel's preferred size plus 5 pixels of
     * width and 50 of height. Unknown names change neither the card nor the size.
     */
    public void switchCardLayout(String cardName) {

        CardLayout cl = (CardLayout) displayPanel.getLayout();
        cl.show(displayPanel, cardName);

        // Names are compared ignoring case. Example: a login panel that prefers 400x300 makes the
        // frame 405x350.
        if (cardName.equalsIgnoreCase(Constance.LOGIN_PANEL_CARD)) {
            this.setSize(loginPanel.getPreferredSize().width + 5, loginPanel.getPreferredSize().height + 50);

        } else if (cardName.equalsIgnoreCase(Constance.NEWCERT_PANEL_CARD)) {
            this.setSize(newCertPanel.getPreferredSize().width + 5, newCertPanel.getPreferredSize().height + 50);
        } else if (cardName.equalsIgnoreCase(Constance.SELECT_KEYSTORE_TYPE_CARD)) {
            this.setSize(selectKeyStoreType.getPreferredSize().width + 5, selectKeyStoreType.getPreferredSize().height + 50);
        } else if (cardName.equalsIgnoreCase(Constance.DRIVER_PANEL_CARD)) {
            this.setSize(p11DriverPanel.getPreferredSize().width + 5, p11DriverPanel.getPreferredSize().height + 50);
        } else if (cardName.equalsIgnoreCase(Constance.TOKEN_PANEL_CARD)) {
            this.setSize(p11TokenPanel.getPreferredSize().width + 5, p11TokenPanel.getPreferredSize().height + 50);
        } else if (cardName.equalsIgnoreCase(Constance.CERT_PANEL_CARD)) {
            this.setSize(p11CertPanel.getPreferredSize().width + 5, p11CertPanel.getPreferredSize().height + 50);
        } else if (cardName.equalsIgnoreCase(Constance.KEY_AND_CERT_PANEL_CARD)) {
            this.setSize(p12KeyAndCertPanel.getPreferredSize().width + 5, p12KeyAndCertPanel.getPreferredSize().height + 50);
        } else if (cardName.equalsIgnoreCase(Constance.PASSWORD_PANEL_CARD)) {
            this.setSize(p12PasswordPanel.getPreferredSize().width + 5, p12PasswordPanel.getPreferredSize().height + 50);
        }

    }
}
