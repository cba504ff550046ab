/*
 * Checked exception for IP data that is not UDP, is truncated, or fails the checksum.
 */
package ie.evsavia.wapstack.ip.udp;

import ie.evsavia.wapstack.WapStackException;

public class UdpProtocolException extends WapStackException {
	public UdpProtocolException() {
	}
	public UdpProtocolException(String s) {
		super(s);
	}

	public UdpProtocolException(Throwable e) {
		super(e);
	}

	public UdpProtocolException(String p, Throwable e) {
		super(p, e);
	}
}
