/*
 * Holds a service provider's id and description as configurable settings, each with a getter and
 * setter.
 */
package ie.evsavia.vivato.router;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;

/**
 * A service provider messages can be routed by.
 */
public class ServiceProvider extends AbstractVivatoComponent implements ContainerConfigurable {

    /**
     * Each name matches a getter and setter pair below.
     */
    private static final String[] properties = {"serviceProviderId", "description"};

    private String serviceProviderId;
    private String description;

    public String[] getConfigurableProperties() {
        return properties;
    }

    public String getServiceProviderId() {
        return serviceProviderId;
    }

    public void setServiceProviderId(String serviceProviderId) {
        this.serviceProviderId = serviceProviderId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
