package ie.evsavia.vivato.messaging;

import ie.evsavia.vivato.message.VivatoMessage;

/**
 * Reads a queue. A received message stays queued until acknowledged.
 */
public interface VivatoQueueReceiver {

    /**
     * @param timeoutMillis 0 to not wait
     * @return the head message, or null
     */
    VivatoMessage receive(long timeoutMillis) throws MessageServiceException;

    void acknowledge(VivatoMessage message) throws MessageServiceException;

    void close() throws MessageServiceException;
}
