/*
 * Checked failure type for PPP work, built on the stack's base exception; each constructor passes
 * the message and cause straight to the superclass.
 */
package ie.evsavia.wapstack.ppp;

import ie.evsavia.wapstack.WapStackException;

public class PppProtocolException extends WapStackException
{
    public PppProtocolException()
    {
    }

    public PppProtocolException(String string)
    {
        super(string);
    }

    public PppProtocolException(Throwable throwable)
    {
        super(throwable);
    }

    public PppProtocolException(String string, Throwable throwable)
    {
        super(string, throwable);
    }
}
