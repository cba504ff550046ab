/*
 * Routes IPv4 packets between connected network interfaces and the handlers registered for each IP
 * protocol number. Outgoing packets go through sendPacket, which starts PPP when no interface is
 * connected, then sends through the first interface after filling a null source address and
 * checking the MTU. Incoming packets enter handlePacket. Fragments are held in a map keyed by
 * packet identifier until reassembly completes, and whole packets go to the handler for their
 * protocol number or are dropped. Adding or removing an interface notifies the listeners, and
 * removing the last interface shuts down every handler.
 */
package ie.evsavia.wapstack.ip;

import ie.evsavia.wapstack.ProtocolLayer;
import ie.evsavia.wapstack.ppp.PppProtocol;
import ie.evsavia.wapstack.ppp.PppProtocolException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * An IPv4 protocol layer.
 */
public class IpProtocol implements ProtocolLayer {

	/**
	 * Interfaces in the order they were added; the first one is the default for sending and for
	 * the MTU.
	 */
	private List networkInterfaces = new ArrayList();
	private Logger logger = Logger.getLogger(getClass());
	/**
	 * Maps an Integer IP protocol number to its IpProtocolHandler; a later registration for the
	 * same number replaces the earlier one.
	 */
	private Map protocolHandlers = new HashMap();
	private PppProtocol pppProtocol;
	/**
	 * Partly reassembled packets keyed by IpPacketIdentifier; an entry is removed as soon as its
	 * packet completes.
	 */
	private Map fragmentedPackets = new HashMap();
	/**
	 * A set, so a listener added twice is notified once, in no fixed order.
	 */
	private Set eventListeners = new HashSet();

	public void setPppProtocol(PppProtocol pppProtocol) {
		this.pppProtocol = pppProtocol;
	}

	public void addNetworkInterface(NetworkInterface networkInterface) {
		networkInterfaces.add(networkInterface);
		logger.info("Added network interface with address " + networkInterface.getIpAddress());
		for (Iterator iterator = eventListeners.iterator(); iterator.hasNext();) {
			IpProtocolEventListener eventListener = ((IpProtocolEventListener) iterator.next());
			eventListener.onNetworkInterfaceConnected(this, networkInterface);
		}
	}

	public void removeNetworkInterface(NetworkInterface networkInterface) {
		networkInterfaces.remove(networkInterface);
		logger.info("Removed network interface with address " + networkInterface.getIpAddress());
		// Handlers are shut down before the listeners hear of the disconnect.
		if (hasNoConnectedInterfaces()) {
			logger.info("No network interfaces available - disconnecting higher protocols");
			shutdown();
		}
		for (Iterator iterator = eventListeners.iterator(); iterator.hasNext();) {
			IpProtocolEventListener eventListener = ((IpProtocolEventListener) iterator.next());
			eventListener.onNetworkInterfaceDisconnected(this, networkInterface);
		}
	}

	public int getNumberNetworkInterfaces() {
		return networkInterfaces.size();
	}

	/**
	 * If the PPP connect attempt leaves no interface, getDefaultInterface returns null and this
	 * method throws instead of sending.
	 */
	public void sendPacket(IpPacket packet) throws IpProtocolException {
		ensureConnected();
		NetworkInterface defaultInterface = getDefaultInterface();
		if (defaultInterface == null) {
			throw new IpProtocolException("No network interface currently connected.");
		} else {
			sendViaInterface(defaultInterface, packet);
		}
	}

	private void sendViaInterface(NetworkInterface networkInterface, IpPacket packet) throws IpProtocolException {
		// A source still null here is taken from the sending interface; UdpProtocol fills it
		// earlier because the UDP checksum covers the source address.
		if (packet.getSourceAddress().isNullAddress()) {
			packet.setSourceAddress(networkInterface.getIpAddress());
		}
		int maximumTransmissionUnit = networkInterface.getMaximumTransmissionUnit();
		// Oversized packets are rejected, not fragmented; e.g. a 600-byte packet on a 512-byte MTU
		// interface throws.
		if (packet.getTotalLength() > maximumTransmissionUnit) {
			throw new IpProtocolException("The packet size of "+packet.getTotalLength()+" exceeds the MTU of "+maximumTransmissionUnit);
		}
		networkInterface.sendPacket(packet);
	}

	/**
	 * Calls ensureConnected, so even this lookup may start a PPP connection.
	 */
	public NetworkInterface getDefaultInterface() throws IpProtocolException {
		ensureConnected();
		if (networkInterfaces.size() < 1) {
			return null;
		} else {
			return (NetworkInterface) networkInterfaces.get(0);
		}
	}

	private void ensureConnected() throws IpProtocolException {
		// Only an empty list triggers PPP, and the list is not checked again afterwards;
		// sendPacket covers that case by testing for a null default interface.
		if (hasNoConnectedInterfaces()) {
			logger.info("No network interfaces available - autoconnecting PPP");
			try {
				// The PPP failure is wrapped so that callers only see IpProtocolException.
				pppProtocol.connect();
			} catch (PppProtocolException e) {
				throw new IpProtocolException("Could not connect any network interfaces", e);
			}
			logger.info("Connected PPP interface.");
		}
	}
	
	private boolean hasNoConnectedInterfaces() {
		return networkInterfaces.size() == 0;
	}
	
	public void handlePacket(IpPacket packet) {
		if (packet.isAFragment()) {
			handleFragment(packet);
		} else {
			handleCompletePacket(packet);
		}
	}

	private void handleFragment(IpPacket packet) {
		// All fragments of one packet share this identifier, which selects their reassembly entry.
		IpPacketIdentifier identifier = new IpPacketIdentifier(packet);
		FragmentedIpPacket fragmentedPacket = (FragmentedIpPacket) fragmentedPackets.get(identifier);
		// The first fragment seen only starts an entry; completeness is checked only when a later
		// fragment arrives.
		if (fragmentedPacket == null) {
			fragmentedPacket = new FragmentedIpPacket(packet);
			fragmentedPackets.put(identifier, fragmentedPacket);
			logger.debug("Recorded packet fragment for new packet "+identifier+": "+packet);
		} else {
			fragmentedPacket.addFragment(packet);
			if (fragmentedPacket.isComplete()) {
				// Removing the entry before dispatch means a later packet with the same identifier
				// starts a fresh reassembly.
				fragmentedPackets.remove(identifier);
				IpPacket completePacket = fragmentedPacket.getCompletePacket();
				logger.debug("Completed reassembly of packet: " + completePacket);
				handleCompletePacket(completePacket);
			} else {
				logger.debug("Recorded packet fragment for "+identifier+": "+packet);
			}
		}
	}

	private void handleCompletePacket(IpPacket packet) {
		IpProtocolHandler protocolHandler = getProtocolHandler(packet.getProtocol());
		if (protocolHandler != null) {
			protocolHandler.handlePacket(packet);
		} else {
			logger.debug("Discarding unhandled ip packet: " + packet);
		}
	}

	private IpProtocolHandler getProtocolHandler(int protocol) {
		// The number is boxed to match the Integer keys; an unregistered number gives null.
		return (IpProtocolHandler) protocolHandlers.get(new Integer(protocol));
	}

	public void setProtocolHandler(int protocol, IpProtocolHandler handler) {
		initialise();
		logger.info("Handler for protocol "+protocol+" is "+handler);
		protocolHandlers.put(new Integer(protocol), handler);
	}

	public void removeProtocolHandler(int protocol, IpProtocolHandler handler) {
		logger.info("Removing Handler for protocol "+protocol+" ("+handler+")");
		// Removes by number alone, whatever handler is registered there; the handler argument
		// appears only in the log.
		protocolHandlers.remove(new Integer(protocol));
	}

	/**
	 * Does nothing; setProtocolHandler and UdpProtocol.initialise call it anyway.
	 */
	public void initialise() {
	}

	/**
	 * Shuts down every registered handler but leaves each one in the map.
	 */
	public void shutdown() {
		for (Iterator iterator = Collections.unmodifiableCollection(protocolHandlers.values()).iterator(); iterator.hasNext();) {
			IpProtocolHandler handler = (IpProtocolHandler) iterator.next();
			handler.shutdown();
		}
	}

	public int getMaximumTransmissionUnit() {
		// Uses the same first interface that sendPacket sends through.
		if (networkInterfaces != null && networkInterfaces.size() > 0) {
			return ((NetworkInterface) networkInterfaces.get(0)).getMaximumTransmissionUnit();
		} else {
			return 512; //default when no interface is connected
		}
	}

	public void addEventListener(IpProtocolEventListener eventListener) {
		eventListeners.add(eventListener);
	}

	public void removeEventListener(IpProtocolEventListener eventListener) {
		eventListeners.remove(eventListener);
	}
}
