/*
 * Loads key-value settings once, at construction, and answers lookups by key; a missing or
 * unreadable file makes the constructor throw.
 */
package lorlaTix.properties;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import lorlaTix.Constance;

public class PropertiesManagement {

    private final Properties properties = new Properties();

    /** Reads the program's settings from Constance.PROPERTIES_PATH. */
    public PropertiesManagement() throws IOException {
        // Read as UTF-8 instead of the ISO-8859-1 that Properties uses for byte streams, so
        // non-Latin values load as written.
        try (Reader reader = new InputStreamReader(new FileInputStream(Constance.PROPERTIES_PATH), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
    }

    public String getProperties(String key) {
        // Null when the key is absent.
        return properties.getProperty(key);
    }
}
