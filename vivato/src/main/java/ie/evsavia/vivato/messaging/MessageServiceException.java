/*
 * Checked exception for failures of queues and message services, with an optional cause.
 */
package ie.evsavia.vivato.messaging;

public class MessageServiceException extends Exception {

    public MessageServiceException(String message) {
        super(message);
    }

    public MessageServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
