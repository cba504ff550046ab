/*
 * Checked exception for container operations such as adding a component, optionally wrapping a
 * cause.
 */
package ie.evsavia.vivato.container;

public class VivatoContainerException extends Exception {

    public VivatoContainerException(String message) {
        super(message);
    }

    public VivatoContainerException(String message, Throwable cause) {
        super(message, cause);
    }
}
