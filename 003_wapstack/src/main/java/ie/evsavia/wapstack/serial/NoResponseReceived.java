/*
 * Thrown by the line reader when no line ends within the timeout; flush catches it to learn that
 * the line has gone quiet.
 */
package ie.evsavia.wapstack.serial;

class NoResponseReceived extends SerialInterfaceException
    {
    private long responseTimeout;

    NoResponseReceived(long responseTimeout)
        {
        super("No response received within " + responseTimeout + "ms");
        this.responseTimeout = responseTimeout;
        }


    public long getResponseTimeout()
        {
        return responseTimeout;
        }
    }
