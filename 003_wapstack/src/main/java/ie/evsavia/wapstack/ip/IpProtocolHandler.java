package ie.evsavia.wapstack.ip;

import ie.evsavia.wapstack.ProtocolLayer;

/**
 * An interface for higher protocols to implement if they want IP packets.
 */
public interface IpProtocolHandler extends ProtocolLayer {

	/**
	 * Handles an incoming IP packet.
	 */
	public void handlePacket(IpPacket packet);
}
