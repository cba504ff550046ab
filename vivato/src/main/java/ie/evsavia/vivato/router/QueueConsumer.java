package ie.evsavia.vivato.router;

import ie.evsavia.vivato.VivatoBootstrap;
import ie.evsavia.vivato.container.VivatoComponent;
import ie.evsavia.vivato.message.VivatoMessage;
import ie.evsavia.vivato.messaging.MessageServiceException;
import ie.evsavia.vivato.messaging.VivatoMessageQueue;
import ie.evsavia.vivato.messaging.VivatoMessageService;
import ie.evsavia.vivato.messaging.VivatoQueueReceiver;

import org.apache.log4j.Logger;

/**
 * Takes, in a thread of its own, each message of its owner's queue and hands it to handle. A
 * message is acknowledged when handle returns; when it throws, the message stays queued and is
 * tried again a few seconds later.
 */
public abstract class QueueConsumer implements Runnable {

    private final Logger logger = Logger.getLogger(getClass());
    private final VivatoComponent owner;
    private volatile Thread thread;

    public QueueConsumer(VivatoComponent owner) {
        this.owner = owner;
    }

    protected abstract void handle(VivatoMessage message) throws Exception;

    /**
     * @return false to leave the queue alone for now
     */
    protected boolean isReady() {
        return true;
    }

    /**
     * @return the queue of the installed message service for that component
     */
    public static VivatoMessageQueue queueOf(String componentName) throws Exception {
        VivatoMessageService service = VivatoBootstrap.getContainer(0).getLocalNode().getComponentOfType(VivatoMessageService.class);
        VivatoMessageQueue queue = service == null ? null : service.getActiveQueue(componentName);
        if (queue == null) {
            throw new MessageServiceException("No queue for " + componentName);
        }
        return queue;
    }

    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, owner.getName());
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void stop() {
        thread = null;
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            VivatoQueueReceiver receiver = null;
            VivatoMessage message = null;
            try {
                if (!isReady()) {
                    Thread.sleep(1000);
                    continue;
                }
                receiver = queueOf(owner.getName()).createReceiver();
                message = receiver.receive(500);
                if (message != null && thread == Thread.currentThread()) {
                    handle(message);
                    receiver.acknowledge(message);
                }
            } catch (Exception e) {
                logger.warn(owner.getName() + ": " + (message == null ? "" : message + " stays queued: ") + e.getMessage());
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ie) {
                    return;
                }
            } finally {
                try {
                    if (receiver != null) {
                        receiver.close();
                    }
                } catch (Exception e) {
                    logger.debug("While closing", e);
                }
            }
        }
    }
}
