/*
 * Entry point: it runs Startup's lock check and look-and-feel setup, installs the system look and
 * feel with zero button and menu-item margins and a 14-point Tahoma dialog font, then builds the
 * MainFrame and shows the login card. The public static fields hold session state that other
 * classes read and set.
 */
package lorlaTix;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import lorlaTix.frame.MainFrame;
import lorlaTix.startup.Startup;

public class Main {

    public static MainFrame mf;
    public static String keyStoreType;
    public static String applicationType;
    public static String applicationID;
    public static String appIDRunningNumber;
    public static String programState = "";
    public static String CAID;

    public static void main(String[] args) throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException {

        // Check Multiple Running Application
        Startup.checkAppLock();
        // Set up the available LookAndFeels
        Startup.setupLookAndFeels();

        // The UIManager defaults are set before MainFrame exists, so its components are created
        // with these margins and fonts.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        UIManager.put("Button.margin", new Insets(0, 0, 0, 0));

        UIManager.put("MenuItem.margin", new Insets(0, 0, 0, 0));

        UIManager.put("OptionPane.messageFont", new Font("Tahoma", Font.PLAIN, 14));

        System.setProperty("sun.java2d.uiScale", "1");
        // Start the user interface.
        mf = new MainFrame();
        mf.setVisible(true);
        // switchCardLayout both shows the login card and resizes the frame to the login panel.
        mf.switchCardLayout(Constance.LOGIN_PANEL_CARD);
    }
}
