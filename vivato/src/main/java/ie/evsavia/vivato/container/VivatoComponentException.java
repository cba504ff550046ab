/*
 * Checked exception a component's start throws, carrying a message and optionally the underlying
 * cause.
 */
package ie.evsavia.vivato.container;

public class VivatoComponentException extends Exception {

    public VivatoComponentException(String message) {
        super(message);
    }

    public VivatoComponentException(String message, Throwable cause) {
        super(message, cause);
    }
}
