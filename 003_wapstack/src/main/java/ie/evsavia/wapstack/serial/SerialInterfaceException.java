/*
 * Checked error of the AT-command layer, covering wrapped port IOExceptions, timeouts, modem ERROR
 * replies, echo mismatches and corrupt input.
 */
package ie.evsavia.wapstack.serial;

public class SerialInterfaceException extends Exception
    {
    SerialInterfaceException()
        {
        }

    public SerialInterfaceException(String message)
        {
        super(message);
        }


    public SerialInterfaceException(Throwable cause)
        {
        super(cause);
        }


    public SerialInterfaceException(String message, Throwable cause)
        {
        super(message, cause);
        }
    }
