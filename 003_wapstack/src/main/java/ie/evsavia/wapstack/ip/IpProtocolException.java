/*
 * Checked exception for IP layer failures, such as no interface, a failed PPP connect or an
 * oversized packet.
 */
package ie.evsavia.wapstack.ip;

import ie.evsavia.wapstack.WapStackException;

public class IpProtocolException extends WapStackException {
	public IpProtocolException() {
	}
	public IpProtocolException(String s) {
		super(s);
	}

	public IpProtocolException(Throwable e) {
		super(e);
	}

	public IpProtocolException(String p, Throwable e) {
		super(p, e);
	}
}
