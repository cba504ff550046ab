package ie.evsavia.wapstack.ip;

import ie.evsavia.wapstack.ppp.PppProtocolException;

/**
 * An interface which can route packets over a network.
 */
public interface NetworkInterface {
	public void sendPacket(IpPacket packet) throws IpProtocolException;

	public IpAddress getIpAddress();

	public int getMaximumTransmissionUnit();

	public void start() throws PppProtocolException;

	public void stop();
}
