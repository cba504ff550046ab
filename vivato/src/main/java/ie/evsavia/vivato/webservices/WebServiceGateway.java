package ie.evsavia.vivato.webservices;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.gateway.MobileNetwork;

/**
 * Takes web-service requests from a network and passes them to its destination. The server web
 * application that hands it requests is not part of this project: here it holds its settings and
 * is started and stopped.
 */
public class WebServiceGateway extends AbstractVivatoComponent implements WebServiceComponent, ContainerConfigurable {

    private static final String[] properties = {"description", "destination", "mobileNetwork", "noRouteError",
            "throttleMaximumPerHour"};

    private WebServiceDestinationComponent destination;
    private String description;
    private MobileNetwork mobileNetwork;
    private String noRouteError;
    private int throttleMaximumPerHour;

    public String[] getConfigurableProperties() {
        return properties;
    }

    /**
     * Declared without VivatoComponentException: the console calls it with nothing to catch it.
     */
    public void start() {
        setStarted(true);
    }

    public WebServiceDestinationComponent getDestination() {
        return destination;
    }

    public void setDestination(WebServiceDestinationComponent destination) {
        this.destination = destination;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public MobileNetwork getMobileNetwork() {
        return mobileNetwork;
    }

    public void setMobileNetwork(MobileNetwork mobileNetwork) {
        this.mobileNetwork = mobileNetwork;
    }

    public String getNoRouteError() {
        return noRouteError;
    }

    public void setNoRouteError(String noRouteError) {
        this.noRouteError = noRouteError;
    }

    public int getThrottleMaximumPerHour() {
        return throttleMaximumPerHour;
    }

    public void setThrottleMaximumPerHour(int throttleMaximumPerHour) {
        this.throttleMaximumPerHour = throttleMaximumPerHour;
    }
}
