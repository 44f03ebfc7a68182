/*
 * Opens modal Swing file choosers that carry the program icon, one limited to directories and one
 * for picking a file through a filter. Each returns the absolute path chosen, or null when the
 * user cancels or the dialog fails.
 */
package lorlaTix.file;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import lorlaTix.Constance;

public class BrowseFile {

    public String getDirectory(String dialogTitle, File sourceFile, String approveButtonText) {
        String parentPath = null;
        // Overriding createDialog is the only point where the chooser's internally built dialog
        // can be given the icon; the C:/ start directory is replaced by setCurrentDirectory below.
        JFileChooser chooser = new JFileChooser(new File("C:/")) {
            protected JDialog createDialog(Component parent) throws HeadlessException {
                JDialog dialog = super.createDialog(parent);
                dialog.setIconImage(new ImageIcon(Constance.IMAGES_FOLDER_PATH + "lorlaTix.png").getImage());
                return dialog;
            }
        };
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(dialogTitle);
        // JFileChooser falls back to its default directory when sourceFile is null.
        chooser.setCurrentDirectory(sourceFile);
        chooser.setApproveButtonText(approveButtonText);
        // A null parent centers the dialog on the screen instead of over the main frame.
        int result = chooser.showOpenDialog(null);
        // Only APPROVE_OPTION sets the path, while CANCEL_OPTION and ERROR_OPTION leave it null.
        if (result == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            parentPath = f.getAbsolutePath();
        }
        return parentPath;
    }

    public String getFilePath(String dialogTitle, FileFilter fileFilter, File sourceFile, String approveButtonText) {
        String filePath = null;
        JFileChooser chooser = new JFileChooser(new File("C:/")) {
            protected JDialog createDialog(Component parent) throws HeadlessException {
                JDialog dialog = super.createDialog(parent);
                dialog.setIconImage(new ImageIcon(Constance.IMAGES_FOLDER_PATH + "lorlaTix.png").getImage());
                return dialog;
            }
        };
        chooser.setDialogTitle(dialogTitle);
        chooser.setFileFilter(fileFilter);
        // Preselecting sourceFile fills in its name, and setCurrentDirectory then opens the
        // chooser in the parent folder when sourceFile is a file.
        chooser.setSelectedFile(sourceFile);
        chooser.setCurrentDirectory(sourceFile);
        chooser.setApproveButtonText(approveButtonText);

        int result = chooser.showOpenDialog(null);
        if (result == JFileChooser.APPROVE_OPTION) {
            File f = chooser.getSelectedFile();
            filePath = f.getAbsolutePath();
        }

        return filePath;
    }
}
