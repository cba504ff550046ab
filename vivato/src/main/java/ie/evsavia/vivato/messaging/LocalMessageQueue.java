/*
 * A queue held in this process as an ordered list of entries, each wrapping whatever the
 * subclass's store returned. A receiver takes the oldest entry that no receiver holds and loads it
 * into a message. It then holds the entry until acknowledge discards and removes it, or until
 * close releases it. Entry lists and holders change only under the queue's monitor, and sending
 * and releasing an entry notify receivers that are waiting.
 */
package ie.evsavia.vivato.messaging;

import ie.evsavia.vivato.message.VivatoMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A queue kept in this process, oldest message first. A receiver holds each message it receives
 * until it acknowledges it (which removes it) or closes (which gives it back).
 */
public abstract class LocalMessageQueue implements VivatoMessageQueue {

    private final String name;
    /**
     * An entry leaves this list only on acknowledgement, so getSize counts held messages too.
     */
    private final LinkedList entries = new LinkedList();

    protected LocalMessageQueue(String name) {
        this.name = name;
    }

    /**
     * Stores the message; called holding the queue's lock.
     *
     * @return what load and discard are given for it
     */
    protected abstract Object store(VivatoMessage message) throws MessageServiceException;

    protected abstract VivatoMessage load(Object stored) throws MessageServiceException;

    protected abstract void discard(Object stored) throws MessageServiceException;

    /**
     * Puts a message stored earlier at the end of the queue.
     */
    protected synchronized void restore(Object stored) {
        // Does not notify waiting receivers; it is meant for loading messages stored earlier
        // before any receiver runs.
        entries.add(new Entry(stored));
    }

    public String getName() {
        return name;
    }

    public synchronized int getSize() {
        return entries.size();
    }

    public void sendMessage(VivatoMessage message) throws MessageServiceException {
        // The id is given before storing, so the stored copy already carries it.
        AbstractMessageService.giveId(message);
        synchronized (this) {
            // Storing under the lock keeps the order of the stored items the same as the order of
            // the entries.
            entries.add(new Entry(store(message)));
            notifyAll();
        }
    }

    public VivatoQueueReceiver createReceiver() {
        return new Receiver();
    }

    /**
     * The first entry that no receiver holds, waiting up to timeout ms for one.
     */
    private synchronized Entry take(Receiver receiver, long timeout) throws InterruptedException {
        // The deadline is fixed once, so wakeups that find nothing free do not extend the total
        // wait.
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            for (Iterator i = entries.iterator(); i.hasNext();) {
                Entry e = (Entry) i.next();
                if (e.holder == null) {
                    e.holder = receiver;
                    return e;
                }
            }
            long left = end - System.currentTimeMillis();
            // A timeout of 0 or less makes one pass and returns null at once, because wait(0)
            // would wait with no limit.
            if (timeout <= 0 || left <= 0) {
                return null;
            }
            // Woken by sendMessage or giveBack; left is always above 0 here.
            wait(left);
        }
    }

    private synchronized void giveBack(Entry e) {
        // Making the entry free again leaves it in its place, so it is still taken ahead of newer
        // messages.
        e.holder = null;
        notifyAll();
    }

    public String toString() {
        return "queue " + name;
    }

    /**
     * holder is the receiver holding the entry, or null when it is free; messageId is set after a
     * load so acknowledge can find the entry.
     */
    private static class Entry {
        final Object stored;
        Object holder;
        String messageId;

        Entry(Object stored) {
            this.stored = stored;
        }
    }

    private class Receiver implements VivatoQueueReceiver {
        private final List held = new ArrayList();

        public VivatoMessage receive(long timeoutMillis) throws MessageServiceException {
            Entry e;
            try {
                e = take(this, timeoutMillis);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag that wait cleared, and reports this as no message.
                Thread.currentThread().interrupt();
                return null;
            }
            if (e == null) {
                return null;
            }
            VivatoMessage message;
            try {
                message = load(e.stored);
            } catch (MessageServiceException mse) {
                // A message that cannot be loaded is released again, so another attempt can take
                // it.
                giveBack(e);
                throw mse;
            }
            // Acknowledge compares ids rather than objects, since each load can give a new message
            // object.
            e.messageId = message.getMessageId();
            held.add(e);
            return message;
        }

        public void acknowledge(VivatoMessage message) throws MessageServiceException {
            for (Iterator i = held.iterator(); i.hasNext();) {
                Entry e = (Entry) i.next();
                // For example, acknowledging a copy whose id is "abc" finds the held entry that
                // loaded "abc".
                if (e.messageId != null && e.messageId.equals(message.getMessageId())) {
                    // If discard throws, the entry stays held and queued, and acknowledge can be
                    // called again.
                    discard(e.stored);
                    i.remove();
                    synchronized (LocalMessageQueue.this) {
                        entries.remove(e);
                    }
                    return;
                }
            }
            throw new MessageServiceException("Not received here: " + message);
        }

        public void close() {
            // Messages not yet acknowledged become free for other receivers, in their original
            // order.
            for (Iterator i = held.iterator(); i.hasNext();) {
                giveBack((Entry) i.next());
            }
            held.clear();
        }
    }
}
