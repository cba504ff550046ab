package ie.evsavia.vivato.router;

import ie.evsavia.vivato.container.VivatoComponent;
import ie.evsavia.vivato.message.VivatoMessage;

import java.util.Collections;
import java.util.List;

/**
 * A route to the application the number's last message was routed to, if that application is
 * one of the route's destinations or the route has none.
 */
public class LastApplicationRoute extends Route {

    public String getType() {
        return "lastapplication";
    }

    public List getDestinations(VivatoMessage message) throws Exception {
        String name = getRouter().getLastApplication(message);
        VivatoComponent application = name == null ? null : lookup(name);
        if (application instanceof RouteDestination && (getDestinationNames().isEmpty() || getDestinationNames().contains(name))) {
            return Collections.singletonList(application);
        }
        return null;
    }
}
