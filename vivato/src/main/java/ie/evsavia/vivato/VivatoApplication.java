/*
 * Holds an application's settings, its client interface and a queue consumer that hands messages
 * to that interface. start runs the consumer only when the interface is a push one, and the
 * consumer's readiness is the time window, so outside the configured hours it reports not ready.
 * The client interface type is chosen by name through two parallel tables, and the time
 * constraints are checked and normalised when set, which lets isInTimeWindow parse them without
 * further checks.
 */
package ie.evsavia.vivato;

import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.database.correlationid.CorrelationIdDatabase;
import ie.evsavia.vivato.message.VivatoMessage;
import ie.evsavia.vivato.messaging.ClientInterface;
import ie.evsavia.vivato.messaging.jms.JmsClientInterface;
import ie.evsavia.vivato.messaging.jms.XmlOverJmsClientInterface;
import ie.evsavia.vivato.messaging.rest.RestClientInterface;
import ie.evsavia.vivato.messaging.soap.InterProvatoClientInterface;
import ie.evsavia.vivato.messaging.soap.SoapClientInterface;
import ie.evsavia.vivato.router.QueueConsumer;
import ie.evsavia.vivato.router.RouteDestination;

import java.time.LocalTime;

/**
 * An application: it owns its queue, and while started a push client interface delivers what
 * arrives there; with a pull one the messages stay queued for the client. Time constraints
 * "from to" (hours of the day) hold the messages outside that window.
 */
public class VivatoApplication extends AbstractVivatoComponent implements ContainerConfigurable,
        QueueOwningComponent, MessageDestinationComponent, RouteDestination {

    /**
     * The order matters when saving: clientInterfaceType is written before the clientInterface.*
     * entries, so on reload the interface exists before its nested properties are set on it.
     */
    private static final String[] properties = {"description", "clientInterfaceType", "clientInterface.serverUrl",
        "clientInterface.connectionTimeout", "clientInterface.socketTimeout", "clientInterface.queueName", "destination",
        "correlationIdEnabled", "correlationIdDatabase", "startedOnAllNodes", "preferredNode", "messageTimeConstraints"};

    /** The client interface types, as the console names them, and their classes. */
    private static final String[] TYPES = {"soap", "jms-xml", "soap-push", "jms", "rest"};
    /**
     * Parallel to TYPES: the class at each index is the one named at the same index.
     */
    private static final Class[] CLASSES = {SoapClientInterface.class, XmlOverJmsClientInterface.class,
        InterProvatoClientInterface.class, JmsClientInterface.class, RestClientInterface.class};

    private String description;
    private ClientInterface clientInterface;
    private CorrelationIdDatabase correlationIdDatabase;
    private boolean correlationIdEnabled;
    private boolean startedOnAllNodes;
    private String preferredNode;
    private String messageTimeConstraints;
    private MessageDestinationComponent destination;

    /**
     * isReady is the time window and handle delivers through the client interface under this
     * application's name, logging each delivery.
     */
    private final QueueConsumer consumer = new QueueConsumer(this) {
        protected boolean isReady() {
            return isInTimeWindow();
        }

        protected void handle(VivatoMessage message) throws Exception {
            clientInterface.deliver(message, getName());
            logger.info(getName() + " delivered " + message);
        }
    };

    public String[] getConfigurableProperties() {
        return properties;
    }

    public void start() {
        // A pull interface or none leaves the consumer unstarted; stop still calls consumer.stop
        // either way.
        if (clientInterface != null && clientInterface.isPush()) {
            consumer.start();
        }
        setStarted(true);
    }

    public void stop() {
        consumer.stop();
        setStarted(false);
    }

    /**
     * @return true if no time constraints hold the messages now
     */
    public boolean isInTimeWindow() {
        // No constraints means messages are never held.
        if (messageTimeConstraints == null) {
            return true;
        }
        // The setter stores exactly one space between the two hours, so the split always yields
        // two numbers in 0 to 23.
        String[] hours = messageTimeConstraints.split(" ");
        int from = Integer.parseInt(hours[0]);
        int to = Integer.parseInt(hours[1]);
        int now = LocalTime.now().getHour();
        // Equal hours mean all day. From below to is a same-day window: 9 17 holds messages
        // outside 9:00 to 16:59. Otherwise it wraps midnight: 22 6 lets them through from 22:00 to
        // 5:59. The hour is that of the JVM's default time zone.
        return from == to || (from < to ? now >= from && now < to : now >= from || now < to);
    }

    public ClientInterface getClientInterface() {
        return clientInterface;
    }

    public void setClientInterface(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    /**
     * @return soap, jms-xml, soap-push, jms or rest; null without a client interface
     */
    public String getClientInterfaceType() {
        // The first class the interface is an instance of decides the name; a null interface
        // matches none and gives null.
        for (int i = 0; i < CLASSES.length; i++) {
            if (CLASSES[i].isInstance(clientInterface)) {
                return TYPES[i];
            }
        }
        return null;
    }

    /**
     * Makes a new client interface of the type, unless the current one is of that type.
     */
    public void setClientInterfaceType(String type) throws Exception {
        // An unknown or null type changes nothing, and a type the current interface already has
        // keeps that instance with its settings.
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(type) && !CLASSES[i].isInstance(clientInterface)) {
                // Needs a public no-argument constructor; reflection failures propagate to the
                // caller.
                clientInterface = (ClientInterface) CLASSES[i].getDeclaredConstructor().newInstance();
            }
        }
    }

    public MessageDestinationComponent getDestination() {
        return destination;
    }

    public void setDestination(MessageDestinationComponent destination) {
        this.destination = destination;
    }

    public CorrelationIdDatabase getCorrelationIdDatabase() {
        return correlationIdDatabase;
    }

    public void setCorrelationIdDatabase(CorrelationIdDatabase correlationIdDatabase) {
        this.correlationIdDatabase = correlationIdDatabase;
    }

    public boolean isCorrelationIdEnabled() {
        return correlationIdEnabled;
    }

    public void setCorrelationIdEnabled(boolean correlationIdEnabled) {
        this.correlationIdEnabled = correlationIdEnabled;
    }

    public boolean isStartedOnAllNodes() {
        return startedOnAllNodes;
    }

    public void setStartedOnAllNodes(boolean startedOnAllNodes) {
        this.startedOnAllNodes = startedOnAllNodes;
    }

    public String getPreferredNode() {
        return preferredNode;
    }

    public void setPreferredNode(String preferredNode) {
        this.preferredNode = preferredNode;
    }

    public String getMessageTimeConstraints() {
        return messageTimeConstraints;
    }

    /**
     * @param constraints "from to", two hours of the day (0 to 23); null or blank for none
     */
    public void setMessageTimeConstraints(String constraints) {
        // Leading and trailing spaces are dropped before checking, so "  9   17 " is accepted.
        constraints = constraints == null ? "" : constraints.trim();
        // The whole text must match: 1?[0-9] covers 0 to 19 and 2[0-3] covers 20 to 23, so "09 17"
        // and "24 6" are refused.
        if (constraints.length() > 0 && !constraints.matches("(1?[0-9]|2[0-3]) +(1?[0-9]|2[0-3])")) {
            throw new IllegalArgumentException("The time constraints '" + constraints + "' are not two hours of the day, from and to");
        }
        // Runs of spaces collapse to one, "9   17" becoming "9 17"; blank input clears the
        // constraints.
        this.messageTimeConstraints = constraints.length() == 0 ? null : constraints.replaceAll(" +", " ");
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
