/*
 * Holds the alert email settings as container-configurable properties and only stores and returns
 * them. The defaults are disabled, host localhost on port 25, and no sender or recipients.
 */
package ie.evsavia.vivato;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;

/**
 * Settings of the alert emails: on or off, the mail server, sender and recipients.
 */
public class EmailAlerts extends AbstractVivatoComponent implements ContainerConfigurable {

    /**
     * The names the container may configure, one for each getter and setter pair below.
     */
    private static final String[] properties = {"enabled", "smtpHost", "smtpPort", "from", "to"};

    private boolean enabled;
    private String smtpHost = "localhost";
    /**
     * 25 is the standard SMTP port.
     */
    private int smtpPort = 25;
    private String from;
    private String to;

    public String[] getConfigurableProperties() {
        return properties;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public int getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
