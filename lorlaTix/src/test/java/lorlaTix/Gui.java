package lorlaTix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives the program's windows as a user would: starts it, clicks, answers its dialogs. */
public class Gui {

    public static void start() throws Exception {
        if (Main.mf == null)
            Main.main(new String[0]);
    }

    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c)))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, match);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Clicks the button whose text holds the given text, without waiting for what it opens. */
    public static void click(Container root, String text) {
        AbstractButton button = find(root, AbstractButton.class, b -> b.getText() != null && b.getText().contains(text));
        SwingUtilities.invokeLater(button::doClick);
    }

    public static <T extends Component> T await(Class<T> type, Predicate<T> match) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                T found = w.isShowing() ? find(w, type, match) : null;
                if (found != null)
                    return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing shown of " + type.getSimpleName());
    }

    /** Waits for a message, confirm or option dialog with a text message and answers it; returns the text. */
    public static String answer(int option) throws InterruptedException {
        JOptionPane pane = await(JOptionPane.class, p -> p.getMessage() instanceof String
                && p.getValue() == JOptionPane.UNINITIALIZED_VALUE);
        SwingUtilities.invokeLater(() -> pane.setValue(option));
        waitGone(pane);
        return (String) pane.getMessage();
    }

    /** Waits for a file dialog and chooses the file, or cancels when it is null. */
    public static void choose(File file) throws InterruptedException {
        JFileChooser chooser = await(JFileChooser.class, c -> true);
        SwingUtilities.invokeLater(() -> {
            if (file == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
        while (chooser.isShowing())
            Thread.sleep(50);
    }

    /** Runs on the event thread and waits for it. */
    public static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    public static void waitGone(Component c) throws InterruptedException {
        for (int i = 0; i < 600 && c.isShowing(); i++)
            Thread.sleep(100);
    }

    /** The card shown now in the main frame. */
    public static Component card() {
        Container display = (Container) Main.mf.getContentPane().getComponent(0);
        for (Component c : display.getComponents())
            if (c.isVisible())
                return c;
        return null;
    }

    public static File tempDir(String name) {
        File dir = new File("target/" + name + "-" + System.nanoTime());
        dir.mkdirs();
        return dir.getAbsoluteFile();
    }
}
