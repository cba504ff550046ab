/*
 * Exception with a message for a dependency that was not supplied.
 */
package ie.evsavia.vivato.container;

public class DependencyNotSuppliedException extends Exception {

    public DependencyNotSuppliedException(String message) {
        super(message);
    }
}
