/*
 * While routing is on, its consumer thread takes each message from the router's own queue and
 * calls route. route walks the table in order and stops at the first route whose getDestinations
 * is not null, else it asks the default route. It puts the message on the queue of each
 * destination, then learn records the number's network, provider and the last application it
 * reached.
 */
package ie.evsavia.vivato.router;

import ie.evsavia.vivato.MessageDestinationComponent;
import ie.evsavia.vivato.QueueOwningComponent;
import ie.evsavia.vivato.VivatoApplication;
import ie.evsavia.vivato.container.VivatoComponent;
import ie.evsavia.vivato.container.VivatoComponentException;
import ie.evsavia.vivato.message.VivatoMessage;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The message router. While delivery is started it takes each message of its queue and puts it
 * on the queue of every destination of the first route that matches it, else of the default
 * route; a message no route takes is dropped.
 */
public class Router extends GenericRouter implements QueueOwningComponent, MessageDestinationComponent, RouteDestination {

    /**
     * An exception from route reaches the consumer, which leaves the message unacknowledged so
     * that it is tried again.
     */
    private final QueueConsumer consumer = new QueueConsumer(this) {
        protected void handle(VivatoMessage message) throws Exception {
            route(message);
        }
    };

    public MessageDestinationComponent getDestination() {
        return null;
    }

    public void startRouting() {
        super.startRouting();
        consumer.start();
    }

    public void stopRouting() {
        super.stopRouting();
        consumer.stop();
    }

    /**
     * A restart keeps delivery as it was.
     */
    public void start() throws VivatoComponentException {
        super.start();
        // stop leaves the routing flag set, so a restart resumes delivery only if routing was on.
        if (isRouting()) {
            consumer.start();
        }
    }

    public void stop() {
        consumer.stop();
        super.stop();
    }

    protected void route(VivatoMessage message) throws Exception {
        List destinations = null;
        // A matching route whose destinations all failed lookup gives an empty list, not null, so
        // the search ends there and the default route is not tried.
        for (Iterator i = getRouteTable().iterator(); destinations == null && i.hasNext();) {
            destinations = ((Route) i.next()).getDestinations(message);
        }
        if (destinations == null && getDefaultRoute() != null) {
            destinations = getDefaultRoute().getDestinations(message);
        }
        if (destinations == null) {
            destinations = Collections.EMPTY_LIST;
        }
        String application = null;
        for (Iterator i = destinations.iterator(); i.hasNext();) {
            VivatoComponent destination = (VivatoComponent) i.next();
            // A send failure ends routing of this message here; destinations earlier in the list
            // already hold it, and they get it again when the consumer retries.
            QueueConsumer.queueOf(destination.getName()).sendMessage(message);
            logger.info(getName() + " routed " + message + " to " + destination.getName());
            // With several application destinations, the last one is the one learn records.
            if (destination instanceof VivatoApplication) {
                application = destination.getName();
            }
        }
        if (destinations.isEmpty()) {
            logger.warn(getName() + " has no destination for " + message + "; it is dropped");
        }
        // learn runs even for a dropped message, so its network and provider are still recorded.
        learn(message, application);
    }
}
