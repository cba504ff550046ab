/*
 * Keeps message queues in memory, each message as its serialized bytes. The queues are made on
 * demand by the base service, and their contents are lost when it stops or the process ends.
 */
package ie.evsavia.vivato.messaging.inmemory;

import ie.evsavia.vivato.message.VivatoMessage;
import ie.evsavia.vivato.messaging.AbstractMessageService;
import ie.evsavia.vivato.messaging.LocalMessageQueue;
import ie.evsavia.vivato.messaging.MessageServiceException;
import ie.evsavia.vivato.messaging.VivatoMessageQueue;

/**
 * Message queues kept in memory, each message as its serialized copy. They are lost when the
 * service stops.
 */
public class InMemoryMessageService extends AbstractMessageService {

    protected VivatoMessageQueue createQueue(String name) {
        return new LocalMessageQueue(name) {
            protected Object store(VivatoMessage message) throws MessageServiceException {
                // Storing bytes rather than the object means later changes by the sender do not
                // reach the queued message, and each load gives a new copy.
                return toBytes(message);
            }

            protected VivatoMessage load(Object stored) throws MessageServiceException {
                return fromBytes((byte[]) stored);
            }

            // Nothing to release; the bytes go when the entry is removed.
            protected void discard(Object stored) {
            }
        };
    }
}
