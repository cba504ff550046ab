/*
 * Reads a java.util.Properties as trimmed strings, booleans or ints, using the caller's default
 * when a key is missing.
 */
package ie.evsavia.util;

/**
 * Typed reads of a java.util.Properties, each with a default for a missing key.
 */
public class Properties {

    private java.util.Properties properties;

    public Properties(java.util.Properties properties) {
        this.properties = properties;
    }

    public String getString(String key, String def) {
        String value = properties.getProperty(key);
        // Only a found value is trimmed; the default is returned as given.
        return value == null ? def : value.trim();
    }

    public boolean getBoolean(String key, String def) {
        // The default goes through the same parse, so any text other than "true" in any case gives
        // false.
        return Boolean.valueOf(getString(key, def)).booleanValue();
    }

    public int getInt(String key, int def) {
        String value = getString(key, null);
        // A present but non-numeric value throws NumberFormatException instead of falling back to
        // the default.
        return value == null ? def : Integer.parseInt(value);
    }
}
