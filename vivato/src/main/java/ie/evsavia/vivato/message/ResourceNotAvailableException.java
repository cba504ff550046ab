/*
 * Checked exception thrown when a requested content part of a message cannot be found.
 */
package ie.evsavia.vivato.message;

public class ResourceNotAvailableException extends Exception {

    public ResourceNotAvailableException(String message) {
        super(message);
    }
}
