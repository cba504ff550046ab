/*
 * Shared base of the message services. Queues are kept in a map by name and made by the subclass's
 * createQueue the first time getQueue asks for one. A queue is active only while the local
 * container node holds a component of that name that owns a queue. The static helpers give
 * messages ids and turn them into serialized bytes and back, for the queue implementations to
 * store.
 */
package ie.evsavia.vivato.messaging;

import ie.evsavia.vivato.QueueOwningComponent;
import ie.evsavia.vivato.VivatoBootstrap;
import ie.evsavia.vivato.container.AbstractVivatoComponent;
import ie.evsavia.vivato.container.VivatoComponentNameComparator;
import ie.evsavia.vivato.container.VivatoContainerNode;
import ie.evsavia.vivato.message.VivatoMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base of the message services: a queue per name, made on first use; the active ones are those
 * of the container's queue-owning components.
 */
public abstract class AbstractMessageService extends AbstractVivatoComponent implements VivatoMessageService {

    /**
     * Guarded by this object's lock through getQueue and stop.
     */
    private final Map queues = new HashMap();

    protected abstract VivatoMessageQueue createQueue(String name) throws MessageServiceException;

    /**
     * createQueue runs while holding the lock, so two threads asking for the same new name get one
     * queue, not two.
     */
    public synchronized VivatoMessageQueue getQueue(String name) throws MessageServiceException {
        VivatoMessageQueue queue = (VivatoMessageQueue) queues.get(name);
        if (queue == null) {
            queue = createQueue(name);
            queues.put(name, queue);
        }
        return queue;
    }

    public VivatoMessageQueue getActiveQueue(String name) {
        VivatoContainerNode node = getLocalNode();
        // A name counts only if the node's component of that name owns a queue; any other
        // component, or none, gives null.
        if (name == null || node == null || !(node.getComponent(name) instanceof QueueOwningComponent)) {
            return null;
        }
        try {
            return getQueue(name);
        } catch (MessageServiceException e) {
            logger.error("No queue " + name, e);
            return null;
        }
    }

    public List getActiveQueues() {
        List list = new ArrayList();
        VivatoContainerNode node = getLocalNode();
        if (node != null) {
            List owners = node.getInstancesOf(QueueOwningComponent.class);
            // Sorted by component name so the list comes back in a stable order.
            Collections.sort(owners, new VivatoComponentNameComparator());
            for (Iterator i = owners.iterator(); i.hasNext();) {
                VivatoMessageQueue queue = getActiveQueue(((QueueOwningComponent) i.next()).getName());
                if (queue != null) {
                    list.add(queue);
                }
            }
        }
        return list;
    }

    /**
     * Any failure in reaching container 0, such as a container that is not running yet, gives
     * null, so getActiveQueue returns null and getActiveQueues returns an empty list.
     */
    private VivatoContainerNode getLocalNode() {
        try {
            return VivatoBootstrap.getContainer(0).getLocalNode();
        } catch (Exception e) {
            logger.debug("No container yet", e);
            return null;
        }
    }

    public synchronized void stop() {
        // After this, getQueue makes new queue objects; in-memory queues lose their messages,
        // while folder queues reload theirs from disk.
        queues.clear();
        setStarted(false);
    }

    /**
     * Gives the message an id if it has none.
     */
    public static void giveId(VivatoMessage message) {
        // An id that is already set is kept, so a message sent again keeps its identity.
        if (message.getMessageId() == null) {
            message.setMessageId(UUID.randomUUID().toString());
        }
    }

    public static byte[] toBytes(VivatoMessage message) throws MessageServiceException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(message);
            // Closing flushes the stream's buffered data; without it toByteArray could miss the
            // end of the object.
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            // Covers a message that cannot be serialized, for example an attribute value that is
            // not Serializable.
            throw new MessageServiceException("Cannot serialize " + message, e);
        }
    }

    public static VivatoMessage fromBytes(byte[] bytes) throws MessageServiceException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // Bytes holding some other class fail this cast, and that failure is wrapped the same
            // way.
            return (VivatoMessage) in.readObject();
        } catch (Exception e) {
            throw new MessageServiceException("Cannot read a message", e);
        }
    }
}
