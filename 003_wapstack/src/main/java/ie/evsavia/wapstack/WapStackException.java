package ie.evsavia.wapstack;

/**
 * Base exception type for WAP Stack dependent APIs.
 * <br/>
 * This type should be sub-classed to denote a more specific
 * exceptional condition.
 *
 */
public class WapStackException extends Exception {
    /**
     * Default constructor.
     */
    public WapStackException() {
        super();
    }

    protected WapStackException(String message) {
        super(message);
    }

    protected WapStackException(Throwable cause) {
        super(cause);
    }

    protected WapStackException(String message, Throwable cause) {
        super(message, cause);
    }
}
