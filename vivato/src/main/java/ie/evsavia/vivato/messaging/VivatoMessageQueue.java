package ie.evsavia.vivato.messaging;

import ie.evsavia.vivato.message.VivatoMessage;

/**
 * A queue of messages.
 */
public interface VivatoMessageQueue {

    String getName();

    /**
     * Queues the message, first giving it an id if it has none.
     */
    void sendMessage(VivatoMessage message) throws MessageServiceException;

    VivatoQueueReceiver createReceiver() throws MessageServiceException;

    /**
     * @return the number of messages queued, received ones included until acknowledged
     */
    int getSize() throws MessageServiceException;
}
