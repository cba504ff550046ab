/*
 * Each gateway runs at most one worker thread, which the lock, the worker field and the attempted
 * flag coordinate with callers. start or setWantToBeConnected launch the worker, and halt clears
 * the worker field so the loop ends and the link is closed. The worker loop connects through
 * connectLink, calls pollLink, takes messages from the gateway's own queue at the throttled rate
 * and passes each to send, which decides between sent, failover, dropped or kept. Subclasses
 * supply the link through the overridable methods, and they call received for what comes in.
 * Device properties are kept as strings and saved as one URL-encoded line.
 */
package ie.evsavia.vivato.gateway;

import ie.evsavia.vivato.DialingDomain;
import ie.evsavia.vivato.MessageDestinationComponent;
import ie.evsavia.vivato.QueueOwningComponent;
import ie.evsavia.vivato.VivatoBootstrap;
import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.ContainerConfigurable;
import ie.evsavia.vivato.container.VivatoComponentException;
import ie.evsavia.vivato.message.VivatoMessage;
import ie.evsavia.vivato.messaging.MessageServiceException;
import ie.evsavia.vivato.messaging.VivatoMessageQueue;
import ie.evsavia.vivato.messaging.VivatoQueueReceiver;
import ie.evsavia.vivato.router.QueueConsumer;
import ie.evsavia.vivato.router.RouteDestination;
import ie.evsavia.vivato.transactionlog.TransactionLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A link to a network. While it wants to be connected, its own thread connects the link (again
 * every reconnectEverySeconds after a failure), sends each message of its queue over it and hands
 * what the link receives to its destination's queue. Subclasses make the link.
 */
public abstract class Gateway extends AbstractVivatoComponent implements ContainerConfigurable, QueueOwningComponent,
        MessageDestinationComponent, RouteDestination {

    /**
     * Names of the properties the container may set on every gateway; subclasses append their own
     * through withProperties.
     */
    private static final String[] properties = {"description", "destination", "mobileNetwork", "dialingDomain",
            "transactionLog", "failoverGateway", "transactionLogValue", "receiptDatabaseGroup",
            "numberOfReceiptsPerMessage", "startedOnAllNodes", "preferredNode", "reconnectEverySeconds",
            "connectAtStartup", "sendingEnrouteMessages", "originalMessageStoredInReceiptDatabase",
            "mobileNumberNotUsedToRetrieveReceiptMapping", "removeSourceAddressesMT", "messageRules",
            "inboundMessageRules", "throttleMaximumPerHour", "deviceProperties"};

    private MessageDestinationComponent destination;
    private boolean connectAtStartup;
    private String description;
    private MobileNetwork mobileNetwork;
    private DialingDomain dialingDomain;
    private TransactionLog transactionLog;
    private Gateway failoverGateway;
    private String transactionLogValue;
    private String receiptDatabaseGroup;
    private int numberOfReceiptsPerMessage;
    private boolean startedOnAllNodes;
    private String preferredNode;
    /**
     * In seconds; values below 1 are treated as 1 wherever the worker waits.
     */
    private int reconnectEverySeconds = 30;
    private boolean sendingEnrouteMessages;
    private boolean originalMessageStoredInReceiptDatabase;
    private boolean mobileNumberNotUsedToRetrieveReceiptMapping;
    private boolean removeSourceAddressesMT;
    private String messageRules;
    private String inboundMessageRules;
    private int throttleMaximumPerHour;
    /**
     * Final and only ever cleared or updated in place, so copies handed out never alias it.
     */
    private final Properties deviceProperties = new Properties();

    /**
     * Guards worker and attempted, and is the monitor that pause waits on and that halt, attempted
     * and setWantToBeConnected notify.
     */
    private final Object lock = new Object();
    /**
     * Volatile because it is read and written from caller threads and the worker without the lock.
     */
    private volatile boolean wantToBeConnected;
    private volatile boolean connected;
    private volatile String connectError;
    /**
     * Identity of the current worker: the loop in work runs only while this equals its own thread,
     * so setting it to null is how the worker is told to stop.
     */
    private volatile Thread worker;
    /**
     * Set once the worker has an outcome for a connect attempt, and reset by launch and
     * setWantToBeConnected so a caller waits for a fresh outcome; only touched under lock.
     */
    private boolean attempted;

    public String[] getConfigurableProperties() {
        return properties;
    }

    /**
     * @return the base properties followed by more
     */
    protected static String[] withProperties(String[] more) {
        // Base names come first, then the extra ones: the 21 base names plus PopGateway's 6 give
        // 27 entries.
        String[] all = new String[properties.length + more.length];
        System.arraycopy(properties, 0, all, 0, properties.length);
        System.arraycopy(more, 0, all, properties.length, more.length);
        return all;
    }

    /**
     * Opens the link; throws when it cannot.
     */
    protected void connectLink() throws Exception {
        // A gateway that does not override this never connects: work logs the failure and retries
        // every reconnectEverySeconds.
        throw new VivatoComponentException("This kind of gateway has no link yet");
    }

    /**
     * Called only from disconnect and only when the link had connected; anything it throws is
     * logged.
     */
    protected void disconnectLink() {
    }

    /**
     * Sends the message over the connected link.
     *
     * @return the id the link gave it, or null
     */
    protected String sendOverLink(VivatoMessage message) throws Exception {
        // When this throws, send tries the failover gateway, then isLinkUp decides whether the
        // message is dropped or kept.
        throw new VivatoComponentException("This kind of gateway cannot send");
    }

    /**
     * Called about every second while connected, to take in what the link received (see received).
     */
    protected void pollLink() throws Exception {
    }

    /**
     * Whether the link is still up after a failed send: if not, the message is kept and the link
     * connected again.
     */
    protected boolean isLinkUp() {
        // Returning true means a failed send with no failover queue drops the message and
        // acknowledges it.
        return true;
    }

    public void start() throws VivatoComponentException {
        setStarted(true);
        // connectAtStartup can only turn the wish on, so a wish set earlier through
        // setWantToBeConnected also launches the worker here.
        if (connectAtStartup) {
            wantToBeConnected = true;
        }
        if (wantToBeConnected) {
            launch();
        }
    }

    public void stop() {
        // Halting before clearing the started state gives the worker up to 15 seconds to close the
        // link.
        halt();
        setStarted(false);
    }

    /**
     * Starts or stops connecting. When started, waits up to 5 seconds for an attempt to connect, so
     * that isConnected and getConnectError tell its outcome.
     */
    public void setWantToBeConnected(boolean wantToBeConnected) {
        this.wantToBeConnected = wantToBeConnected;
        // While the component is not started the wish is only recorded, and start launches the
        // worker later.
        if (!wantToBeConnected) {
            halt();
        } else if (isStarted()) {
            Thread t = launch();
            // Deadline for the wait below.
            long end = System.currentTimeMillis() + 5000;
            synchronized (lock) {
                if (!connected) {
                    // a worker waiting to reconnect tries again now
                    attempted = false;
                    lock.notifyAll();
                }
                try {
                    // Stops at the first of three events: the worker reports an attempt, it dies,
                    // or 5 seconds pass. The wait is at least 1 ms because wait(0) would block
                    // with no timeout.
                    while (!attempted && t.isAlive() && System.currentTimeMillis() < end) {
                        lock.wait(Math.max(1, end - System.currentTimeMillis()));
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public boolean isWantToBeConnected() {
        return wantToBeConnected;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * @return why the last connect failed or the link went down, or null after a good connect
     */
    public String getConnectError() {
        return connectError;
    }

    private Thread launch() {
        synchronized (lock) {
            // A live worker is reused, and a new one is made only when there is none or it has
            // ended. The attempted flag is reset so a caller waits for the new thread's first
            // attempt.
            if (worker == null || !worker.isAlive()) {
                attempted = false;
                worker = new Thread(new Runnable() {
                    public void run() {
                        work();
                    }
                }, "gateway " + getName());
                // A daemon thread, so a worker never keeps the JVM alive on its own.
                worker.setDaemon(true);
                worker.start();
            }
            return worker;
        }
    }

    /**
     * Stops the worker and waits up to 15 seconds for it to close the link.
     */
    private void halt() {
        Thread t;
        synchronized (lock) {
            t = worker;
            worker = null;
            // Wakes a worker sleeping in pause so it sees that it is no longer the worker and
            // leaves its loop. A worker blocked in receive or connectLink stops only once that
            // call returns.
            lock.notifyAll();
        }
        // No join when halt runs on the worker itself, since a thread joining itself would only
        // wait out the timeout; after 15 seconds halt returns even if the thread still runs.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(15000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void pause(long millis) {
        synchronized (lock) {
            // A thread that is no longer the worker returns at once. The wait also ends early on
            // notifyAll from halt or from setWantToBeConnected.
            if (worker == Thread.currentThread()) {
                try {
                    lock.wait(Math.max(1, millis));
                } catch (InterruptedException e) {
                    // Being interrupted ends this worker's loop, just as halt does.
                    worker = null;
                }
            }
        }
    }

    /**
     * Wakes setWantToBeConnected callers waiting for the outcome of an attempt.
     */
    private void attempted() {
        synchronized (lock) {
            attempted = true;
            lock.notifyAll();
        }
    }

    private void work() {
        Thread me = Thread.currentThread();
        // The queue and its receiver belong to this thread alone, and nextSend is the earliest
        // time the throttle allows the next send.
        VivatoMessageQueue queue = null;
        VivatoQueueReceiver receiver = null;
        long nextSend = 0;
        while (worker == me) {
            try {
                if (!connected) {
                    try {
                        // Connects only while not connected; after a failure the error is
                        // recorded, waiters are told, and the loop sleeps and then checks again
                        // whether it is still the worker.
                        connectLink();
                    } catch (Exception e) {
                        logger.warn(getName() + " could not connect", e);
                        connectError = describe(e);
                        attempted();
                        pause(Math.max(1, reconnectEverySeconds) * 1000L);
                        continue;
                    }
                    // Set only after connectLink returned, so isConnected never reports a
                    // half-open link.
                    connected = true;
                    connectError = null;
                    logger.info(getName() + " connected");
                    attempted();
                }
                // Runs once per loop pass, about once a second, because each pass pauses or
                // receives for up to 1000 ms; anything it throws counts as a lost link.
                pollLink();
                VivatoMessageQueue q = getConsumedQueue();
                // The queue may appear late or be replaced, so the receiver is rebuilt for each
                // new queue and the old one is closed.
                if (q != queue) {
                    close(receiver);
                    queue = q;
                    receiver = q == null ? null : q.createReceiver();
                }
                long wait = nextSend - System.currentTimeMillis();
                // No queue yet, or the throttle still holds: sleep at most a second so pollLink
                // keeps running.
                if (receiver == null || wait > 0) {
                    pause(receiver == null ? 1000 : Math.min(wait, 1000));
                    continue;
                }
                // Blocks for up to a second and returns null when nothing is queued.
                VivatoMessage message = receiver.receive(1000);
                if (message != null) {
                    // Set before sending, so failed sends are spaced out too; with 120 per hour,
                    // 3600000 / 120 = 30000 ms between sends, and 0 or less means no spacing.
                    nextSend = throttleMaximumPerHour > 0 ? System.currentTimeMillis() + 3600000L / throttleMaximumPerHour : 0;
                    send(message, receiver);
                }
            } catch (Exception e) {
                // A message that send threw on was never acknowledged. The receiver is closed and
                // the queue forgotten, so a new receiver is made after reconnecting.
                logger.warn(getName() + " lost its link", e);
                connectError = describe(e);
                close(receiver);
                receiver = null;
                queue = null;
                disconnect();
                pause(Math.max(1, reconnectEverySeconds) * 1000L);
            }
        }
        // Reached only once this thread is no longer the worker.
        close(receiver);
        disconnect();
    }

    /**
     * Sends the message, or hands it to the failover gateway, or drops it if the link is still up;
     * else throws, leaving it queued.
     */
    private void send(VivatoMessage message, VivatoQueueReceiver receiver) throws Exception {
        // Addresses are changed before sending, so a message handed to the failover gateway
        // carries the changed addresses, and the cleared source when that applies.
        if (dialingDomain != null) {
            dialingDomain.internationaliseAllAddresses(message);
        }
        if (removeSourceAddressesMT) {
            message.setSource(null);
        }
        try {
            String id = sendOverLink(message);
            logger.info(getName() + " sent " + message + (id == null ? "" : " as " + id));
            record("sent", message);
        } catch (Exception e) {
            // The failover is used only when its own queue can be found; otherwise the decision
            // falls to isLinkUp.
            VivatoMessageQueue failover = failoverGateway == null ? null : failoverGateway.getConsumedQueue();
            if (failover != null) {
                logger.warn(getName() + " could not send " + message + ", handed to " + failoverGateway.getName(), e);
                failover.sendMessage(message);
            } else if (isLinkUp()) {
                logger.error(getName() + " could not send " + message + ", dropped", e);
            } else {
                // Skipping the acknowledge below keeps the message queued, and work disconnects
                // and later reconnects.
                throw e;
            }
        }
        // Reached when the message was sent, handed on or dropped, so each of these removes it
        // from this queue. If the failover queue itself throws, this line is skipped.
        receiver.acknowledge(message);
    }

    /**
     * Puts a message the link received in the queue of the destination.
     */
    protected void received(VivatoMessage message) throws Exception {
        if (mobileNetwork != null) {
            // Each inbound message is stamped with the network id under the attribute
            // "MobileNetwork".
            message.setStringAttribute("MobileNetwork", mobileNetwork.getNetworkId());
        }
        if (destination == null) {
            // The caller gets the exception; PopGateway then leaves the mail in the mailbox.
            throw new MessageServiceException(getName() + " has no destination queue for " + message);
        }
        // The destination's queue is looked up by name on every message.
        QueueConsumer.queueOf(destination.getName()).sendMessage(message);
        logger.info(getName() + " received " + message + ", queued for " + destination.getName());
        record("received", message);
    }

    private void record(String direction, VivatoMessage message) {
        // Nothing is recorded when no transaction log is set.
        if (transactionLog != null) {
            transactionLog.record(getName(), transactionLogValue, direction, message);
        }
    }

    private void disconnect() {
        // Does nothing unless connected. The flag is cleared first, so the worker reconnects later
        // even if disconnectLink throws.
        if (connected) {
            connected = false;
            try {
                disconnectLink();
            } catch (Exception e) {
                logger.warn(getName() + " could not disconnect cleanly", e);
            }
            logger.info(getName() + " disconnected");
        }
    }

    private void close(VivatoQueueReceiver receiver) {
        try {
            // Accepts null, and failures are only logged, so cleanup never ends the worker loop.
            if (receiver != null) {
                receiver.close();
            }
        } catch (Exception e) {
            logger.warn("Could not close the receiver of " + getName(), e);
        }
    }

    private static String describe(Throwable e) {
        // Falls back to toString when there is no message; a bare NullPointerException, for
        // example, gives its class name.
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    /**
     * @return the preferred node, or this node when it is unset or "#ALL"
     */
    public String getCurrentPreferredNode() {
        return preferredNode == null || preferredNode.equals("#ALL") ? VivatoBootstrap.getNodeName() : preferredNode;
    }

    /**
     * @return this gateway's queue in the installed message service, or null while there is none
     */
    public VivatoMessageQueue getConsumedQueue() {
        try {
            // Any failure becomes null, which work treats as no queue yet and waits a second
            // before asking again.
            return QueueConsumer.queueOf(getName());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets one device property.
     */
    public void setProperties(String key, String value) {
        deviceProperties.setProperty(key, value);
    }

    public void removeProperty(String key) {
        deviceProperties.remove(key);
    }

    /**
     * @return the device properties, by key
     */
    public Map getProperties() {
        // A sorted copy, so changing it does not touch the stored properties.
        return new TreeMap(deviceProperties);
    }

    /**
     * Gives subclasses their own copy to read or change.
     */
    protected Properties copyDeviceProperties() {
        Properties p = new Properties();
        p.putAll(deviceProperties);
        return p;
    }

    /**
     * @return the device properties as saved, on one line, URL-encoded: {@code host=10.0.0.1&port=2775}
     */
    public String getDeviceProperties() throws UnsupportedEncodingException {
        StringBuffer b = new StringBuffer();
        for (Iterator i = getProperties().entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            b.append(b.length() == 0 ? "" : "&").append(URLEncoder.encode((String) e.getKey(), "UTF-8"));
            b.append('=').append(URLEncoder.encode((String) e.getValue(), "UTF-8"));
        }
        return b.toString();
    }

    public void setDeviceProperties(String text) throws UnsupportedEncodingException {
        // The text replaces all earlier properties, and null leaves them empty.
        deviceProperties.clear();
        String[] pairs = text == null ? new String[0] : text.trim().split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            // Pairs without '=' or with an empty key are skipped, and a value keeps any later '='.
            // For example "a=1&=2&b&c=x=y" stores a=1 and c=x=y.
            if (eq > 0) {
                deviceProperties.setProperty(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
    }

    public MessageDestinationComponent getDestination() {
        return destination;
    }

    public void setDestination(MessageDestinationComponent destination) {
        this.destination = destination;
    }

    public boolean getConnectAtStartup() {
        return connectAtStartup;
    }

    public void setConnectAtStartup(boolean connectAtStartup) {
        this.connectAtStartup = connectAtStartup;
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

    public DialingDomain getDialingDomain() {
        return dialingDomain;
    }

    public void setDialingDomain(DialingDomain dialingDomain) {
        this.dialingDomain = dialingDomain;
    }

    public TransactionLog getTransactionLog() {
        return transactionLog;
    }

    public void setTransactionLog(TransactionLog transactionLog) {
        this.transactionLog = transactionLog;
    }

    public Gateway getFailoverGateway() {
        return failoverGateway;
    }

    public void setFailoverGateway(Gateway failoverGateway) {
        this.failoverGateway = failoverGateway;
    }

    public String getTransactionLogValue() {
        return transactionLogValue;
    }

    public void setTransactionLogValue(String transactionLogValue) {
        this.transactionLogValue = transactionLogValue;
    }

    public String getReceiptDatabaseGroup() {
        return receiptDatabaseGroup;
    }

    public void setReceiptDatabaseGroup(String receiptDatabaseGroup) {
        this.receiptDatabaseGroup = receiptDatabaseGroup;
    }

    public int getNumberOfReceiptsPerMessage() {
        return numberOfReceiptsPerMessage;
    }

    public void setNumberOfReceiptsPerMessage(int numberOfReceiptsPerMessage) {
        this.numberOfReceiptsPerMessage = numberOfReceiptsPerMessage;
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

    public int getReconnectEverySeconds() {
        return reconnectEverySeconds;
    }

    public void setReconnectEverySeconds(int reconnectEverySeconds) {
        // Read by the worker each time it waits after a failure.
        this.reconnectEverySeconds = reconnectEverySeconds;
    }

    public boolean isSendingEnrouteMessages() {
        return sendingEnrouteMessages;
    }

    public void setSendingEnrouteMessages(boolean sendingEnrouteMessages) {
        this.sendingEnrouteMessages = sendingEnrouteMessages;
    }

    public boolean isOriginalMessageStoredInReceiptDatabase() {
        return originalMessageStoredInReceiptDatabase;
    }

    public void setOriginalMessageStoredInReceiptDatabase(boolean originalMessageStoredInReceiptDatabase) {
        this.originalMessageStoredInReceiptDatabase = originalMessageStoredInReceiptDatabase;
    }

    public boolean isMobileNumberNotUsedToRetrieveReceiptMapping() {
        return mobileNumberNotUsedToRetrieveReceiptMapping;
    }

    public void setMobileNumberNotUsedToRetrieveReceiptMapping(boolean mobileNumberNotUsedToRetrieveReceiptMapping) {
        this.mobileNumberNotUsedToRetrieveReceiptMapping = mobileNumberNotUsedToRetrieveReceiptMapping;
    }

    public boolean isRemoveSourceAddressesMT() {
        return removeSourceAddressesMT;
    }

    public void setRemoveSourceAddressesMT(boolean removeSourceAddressesMT) {
        this.removeSourceAddressesMT = removeSourceAddressesMT;
    }

    public String getMessageRules() {
        return messageRules;
    }

    public void setMessageRules(String messageRules) {
        this.messageRules = messageRules;
    }

    public String getInboundMessageRules() {
        return inboundMessageRules;
    }

    public void setInboundMessageRules(String inboundMessageRules) {
        this.inboundMessageRules = inboundMessageRules;
    }

    public int getThrottleMaximumPerHour() {
        return throttleMaximumPerHour;
    }

    public void setThrottleMaximumPerHour(int throttleMaximumPerHour) {
        // Read by the worker after each message it takes from the queue.
        this.throttleMaximumPerHour = throttleMaximumPerHour;
    }
}
