package lorlaTix;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/** Starts the program in its own process and acts as its user: prints and answers the first
 *  message, or closes the program from its menu once the window is up. */
public class Child {

    public static void main(String[] args) throws Exception {
        Thread user = new Thread(() -> {
            try {
                JOptionPane pane = Gui.await(JOptionPane.class, p -> true);
                System.out.println("message: " + pane.getMessage());
                pane.setValue(JOptionPane.OK_OPTION);
            } catch (AssertionError | InterruptedException e) {
                // the program ended before it showed a message
            }
        });
        user.setDaemon(true);
        user.start();
        Main.main(args);
        Gui.await(JMenuItem.class, m -> true);
        Gui.find(Main.mf.getJMenuBar().getMenu(0).getPopupMenu(), JMenuItem.class, m -> m.getText().equals("Close program")).doClick();
    }
}
