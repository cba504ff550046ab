/*
 * Carries UDP on top of IpProtocol and registers itself for protocol 17 only when it is first sent
 * through or given a port handler. Outgoing UdpPackets take their source address from the default
 * interface before being wrapped in IP. Incoming IP packets are parsed and passed to the handler
 * registered for their destination port. Shutdown stops the port handlers and unregisters from IP,
 * and any later call registers again.
 */
package ie.evsavia.wapstack.ip.udp;

import ie.evsavia.wapstack.ProtocolLayer;
import ie.evsavia.wapstack.ip.IpPacket;
import ie.evsavia.wapstack.ip.IpProtocol;
import ie.evsavia.wapstack.ip.IpProtocolException;
import ie.evsavia.wapstack.ip.IpProtocolHandler;
import ie.evsavia.wapstack.wtp.WtpProtocol;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A protocol layer for UDP packets.
 */
public class UdpProtocol implements IpProtocolHandler, ProtocolLayer {

	private Logger logger = Logger.getLogger(getClass());

	private IpProtocol ipProtocol;
	/**
	 * Maps an Integer destination port to the WtpProtocol that receives its datagrams; one handler
	 * per port.
	 */
	private Map packetHandlers = new HashMap();
	/**
	 * Records registration with IpProtocol, so repeated initialise or shutdown calls do nothing.
	 */
	private boolean initialised;
	public static final int UDP_PROTOCOL = 17;
	private static final int UDP_HEADER_SIZE = 8;
	private static final int IP_HEADER_SIZE = 20;

	public UdpProtocol(IpProtocol ipProtocol) {
		this.ipProtocol = ipProtocol;
	}

	public void initialise() {
		if (initialised) {
			return;
		}
		ipProtocol.setProtocolHandler(UDP_PROTOCOL, this);
		ipProtocol.initialise();
		initialised = true;
	}

	public void shutdown() {
		if (!initialised) {
			return;
		}
		for (Iterator iterator = Collections.unmodifiableCollection(packetHandlers.values()).iterator(); iterator.hasNext();) {
			WtpProtocol handler = (WtpProtocol) iterator.next();
			handler.shutdown();
		}
		// Unregistering and clearing the flag lets a later initialise register again.
		ipProtocol.removeProtocolHandler(UDP_PROTOCOL, this);
		initialised = false;
	}

	public void sendPacket(UdpPacket packet) throws IpProtocolException {
		initialise();
		// The source must be set before createIpPacket, because the UDP checksum covers it.
		if (packet.getSourceAddress().isNullAddress()) {
			packet.setSourceAddress(ipProtocol.getDefaultInterface().getIpAddress());
		}
		ipProtocol.sendPacket(packet.createIpPacket());
	}

	public void handlePacket(IpPacket packet) {
		try {
			UdpPacket udpPacket = new UdpPacket(packet);
			int destinationPort = udpPacket.getDestinationPort();
			// Unmatched ports are only logged at debug level, and parse or checksum failures are
			// logged as warnings and dropped.
			WtpProtocol packetHandler = (WtpProtocol) packetHandlers.get(new Integer(destinationPort));
			if (packetHandler != null) {
				packetHandler.handleUdpPacket(udpPacket);
			} else {
				logger.debug("Received udp packet: "+udpPacket);
			}
		} catch (UdpProtocolException e) {
			logger.warn("Discarding unreadable packet: "+packet, e);
		}
	}

	public void setPacketHandler(int port, WtpProtocol packetHandler) {
		initialise();
		logger.info("UDP Packet handler for port "+port+" is "+packetHandler);
		packetHandlers.put(new Integer(port), packetHandler);
	}

	public void removePacketHandler(int port, WtpProtocol packetHandler) {
		logger.info("Removing Packet handler for port "+port+" ("+packetHandler+")");
		// Removes by port only; the handler argument appears only in the log.
		packetHandlers.remove(new Integer(port));		
	}

	public int getMaxPacketSize() {
		// Subtracts a 20-byte IP header with no options and the 8-byte UDP header; e.g. an MTU of
		// 1500 gives 1472, and the 512 default with no interface gives 484.
		return ipProtocol.getMaximumTransmissionUnit() - IP_HEADER_SIZE - UDP_HEADER_SIZE;
	}

	public IpProtocol getIpProtocol() {
		return ipProtocol;
	}
}
