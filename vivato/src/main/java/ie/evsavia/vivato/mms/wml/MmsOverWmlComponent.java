package ie.evsavia.vivato.mms.wml;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;

/**
 * Settings of MMS delivered as WML pages: where the pages are served, the text sent before the
 * link, and how long a page is kept.
 */
public class MmsOverWmlComponent extends AbstractVivatoComponent implements ContainerConfigurable {

    private static final String[] properties = {"baseUrl", "notificationText", "expiryHours"};

    private String baseUrl;
    private String notificationText = "You have a new message: ";
    private int expiryHours = 72;

    public String[] getConfigurableProperties() {
        return properties;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public int getExpiryHours() {
        return expiryHours;
    }

    public void setExpiryHours(int expiryHours) {
        this.expiryHours = expiryHours;
    }
}
