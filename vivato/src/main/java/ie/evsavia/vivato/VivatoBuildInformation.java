package ie.evsavia.vivato;

import java.io.InputStream;
import java.util.Properties;

/**
 * Version and build time, written into build.properties by the build.
 */
public class VivatoBuildInformation {

    private static final Properties build = new Properties();

    static {
        try (InputStream in = VivatoBuildInformation.class.getResourceAsStream("build.properties")) {
            if (in != null) {
                build.load(in);
            }
        } catch (Exception e) {
            // no build information
        }
    }

    /**
     * @return the version, or null when not built by Maven
     */
    public static String getVersion() {
        String v = build.getProperty("version");
        return v == null || v.startsWith("${") ? null : v;
    }

    public static String getBuildInformation() {
        return "Provato " + getVersion() + " built " + build.getProperty("built");
    }
}
