package ie.evsavia.vivato.sms;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;

/**
 * Settings of joining the parts of concatenated SMS: on or off, and how long to wait for the
 * missing parts.
 */
public class LongMessageReassembler extends AbstractVivatoComponent implements ContainerConfigurable {

    private static final String[] properties = {"enabled", "timeoutSeconds"};

    private boolean enabled = true;
    private int timeoutSeconds = 300;

    public String[] getConfigurableProperties() {
        return properties;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }
}
