package ie.evsavia.vivato.webservices;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.gateway.MobileNetwork;

/**
 * Takes web-service requests from a network and passes them to its destination.
 */
public class WebServiceGateway extends AbstractVivatoComponent implements WebServiceComponent {

    private WebServiceDestinationComponent destination;
    private String description;
    private MobileNetwork mobileNetwork;
    private String noRouteError;
    private int throttleMaximumPerHour;

    public void start() {
        setStarted(true);
    }

    public void stop() {
        setStarted(false);
    }

    public WebServiceDestinationComponent getDestination() {
        return destination;
    }

    public void setDestination(WebServiceDestinationComponent destination) {
        this.destination = destination;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMobileNetwork(MobileNetwork mobileNetwork) {
        this.mobileNetwork = mobileNetwork;
    }

    public void setNoRouteError(String noRouteError) {
        this.noRouteError = noRouteError;
    }

    public void setThrottleMaximumPerHour(int throttleMaximumPerHour) {
        this.throttleMaximumPerHour = throttleMaximumPerHour;
    }
}
