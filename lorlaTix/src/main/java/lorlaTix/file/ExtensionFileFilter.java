package lorlaTix.file;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** Shows folders and the files whose names end with one of the extensions, ignoring case. */
public class ExtensionFileFilter extends FileFilter {

    private final String description;
    private final String[] extensions;

    public ExtensionFileFilter(String description, String[] extensions) {
        this.description = description;
        this.extensions = extensions;
    }

    public boolean accept(File file) {
        if (file.isDirectory())
            return true;
        for (String extension : extensions)
            if (file.getName().toLowerCase().endsWith(extension.toLowerCase()))
                return true;
        return false;
    }

    public String getDescription() {
        return description;
    }
}
