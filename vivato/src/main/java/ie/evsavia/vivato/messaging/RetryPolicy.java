/*
 * Keeps one retry setting string per error message, in the order the messages were first added.
 * The whole map can be saved and restored as a single encoded string through its one configurable
 * property. Every method locks the object, and getSettings hands out a copy.
 */
package ie.evsavia.vivato.messaging;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Retry settings per error message, in their text form. They are saved as encodedSettings:
 * "error=setting" pairs joined by '&', both URL-encoded.
 */
public class RetryPolicy extends AbstractVivatoComponent implements ContainerConfigurable {

    /**
     * Names the single property backed by getEncodedSettings and setEncodedSettings.
     */
    private static final String[] properties = {"encodedSettings"};

    /**
     * Replacing an existing key keeps its first position, so the encoded string keeps a stable
     * order.
     */
    private final Map settings = new LinkedHashMap();

    public String[] getConfigurableProperties() {
        return properties;
    }

    /**
     * Adds or replaces the setting for the error message; a null error message is ignored.
     */
    public synchronized void addSettings(String errorMessage, String asString) {
        if (errorMessage != null) {
            // A null setting is stored as "", so encoding never meets a null value.
            settings.put(errorMessage, asString == null ? "" : asString);
        }
    }

    public synchronized void deleteSettingFor(String errorMessage) {
        settings.remove(errorMessage);
    }

    public synchronized Map getSettings() {
        return new LinkedHashMap(settings);
    }

    public synchronized String getEncodedSettings() {
        StringBuffer s = new StringBuffer();
        for (Iterator i = settings.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (s.length() > 0) {
                s.append('&');
            }
            // URLEncoder turns '&' and '=' into %26 and %3D, so keys and values cannot break the
            // pairs; for example "Time out" and "3 x 60" encode as "Time+out=3+x+60".
            s.append(URLEncoder.encode((String) e.getKey(), StandardCharsets.UTF_8)).append('=');
            s.append(URLEncoder.encode((String) e.getValue(), StandardCharsets.UTF_8));
        }
        return s.toString();
    }

    public synchronized void setEncodedSettings(String encoded) {
        settings.clear();
        // An empty string splits into one empty pair, which has no '=' and so adds nothing.
        String[] pairs = encoded == null ? new String[0] : encoded.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            // Pairs with no '=' or with an empty key, such as "=5", are skipped; when a key
            // appears twice, the later value wins.
            if (eq > 0) {
                settings.put(URLDecoder.decode(pairs[i].substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pairs[i].substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }
}
