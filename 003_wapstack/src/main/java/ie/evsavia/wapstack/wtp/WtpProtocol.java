package ie.evsavia.wapstack.wtp;

import EDU.oswego.cs.dl.util.concurrent.ClockDaemon;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

import ie.evsavia.wapstack.ProtocolLayer;
import ie.evsavia.wapstack.ip.IpAddress;
import ie.evsavia.wapstack.ip.IpProtocol;
import ie.evsavia.wapstack.ip.IpProtocolException;
import ie.evsavia.wapstack.ip.udp.UdpPacket;
import ie.evsavia.wapstack.ip.udp.UdpProtocol;
import ie.evsavia.wapstack.util.SystemTimeAccess;
import ie.evsavia.wapstack.wsp.WspDisconnectPacket;
import ie.evsavia.wapstack.wsp.WspPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * WTP supports three classes of transaction service:<br>
 * 1. Class 0 - unreliable invoke message with no result message
 * 2. Class 1 - reliable invoke message with no result message
 * 3. Class 2 - reliable invoke message with exactly one reliable result message
 */
public class WtpProtocol implements ProtocolLayer {

	/**
	 * The ip class to which this protocol is tied
	 */
	private UdpProtocol udpProtocol;

	/**
	 * Whether this protocol has been set up for handling packets
	 */
	private boolean initialised;
	/**
	 * map of transaction-identifiers for readability of incoming data
	 * Transaction Identifiers are unique within a given stream of connectionless WTP PDUs where a stream is indicated
	 * by a <Source-address, Source-port, Destination-address, Destination port> tuple
	 * a Transaction ID identifies a Transaction (group of messages)to which this message belongs
	 */
	private Map outstandingTransactions = new HashMap();
	/**
	 * Scheduler for the periodic transaction timers
	 */
	private ClockDaemon clockDaemon;
	/**
	 * Access to system time
	 */
	private SystemTimeAccess systemTimeAccess = new SystemTimeAccess();
	/**
	 * Size of the WTP invoke header in bytes.
	 */
	static final int WTP_INVOKE_HEADER_SIZE = 4;
	/**
	 * used to create the incremented transaction identifiers
	 */
	private int transIdGen;
	/**
	 * synchronisation barrier for transaction id generation
	 */
	private Object idGenSync = new Object();
	Logger logger = Logger.getLogger(getClass());

	/**
	 * Constructor.
	 *
	 * @param udpProtocol the class that represents the layer immediately below this one
	 */
	public WtpProtocol(UdpProtocol udpProtocol) {
		this.udpProtocol = udpProtocol;
		// Start the transaction ids at a random 16-bit value.
		transIdGen = new Random().nextInt() & 0xffff;
	}

	/**
	 * Initialise the protocol.
	 * Allocates port for UDP via the classes below.
	 * Installs the WtpProtocol.class as a datagram handler for WTP
	 */
	public synchronized void initialise() {
		// Repeat calls do nothing; sendUdpPacket calls this before every send.
		if (initialised) return;
		// WTP listens on UDP port 9201; outgoing packets use the same number as their source port.
		udpProtocol.setPacketHandler(9201, this);
		udpProtocol.initialise();
		startTimers();
		initialised = true;
	}

	/**
	 * Start the time-out management thread.
	 */
	private void startTimers() {
		clockDaemon = new ClockDaemon();
		clockDaemon.setThreadFactory(new ThreadFactory() {
			public Thread newThread(final Runnable command) {
				return new Thread(command, "WTP-Timers");
			}
		});
		// The timers of every transaction are polled together on this single thread every 500 ms.
		clockDaemon.executePeriodically(500, new Runnable() {
			public void run() {
				checkAllTransactionsForTimedEvents();
			}
		}, true);
	}

	/**
	 * Called every 500ms, and forwards event to all outstanding transactions.
	 */
	private void checkAllTransactionsForTimedEvents() {
		for (Iterator iterator = getOutstandingTransactionsSnapshot().iterator(); iterator.hasNext();) {
			WtpTransaction transaction = (WtpTransaction) iterator.next();
			transaction.checkForTimedEvents();
		}
	}

	/**
	 * Called when protocol is being shutdown, to cancel all outstanding transactions.
	 */
	private void cancelAllOutstandingTransactions() {
		for (Iterator iterator = getOutstandingTransactionsSnapshot().iterator(); iterator.hasNext();) {
			WtpTransaction transaction = (WtpTransaction) iterator.next();
			transaction.cancelTransaction();
		}
	}

	/**
	 * Returns a copy of outstanding transactions, as transactions deregister from
	 * WtpProtocol while being iterated over.
	 *
	 * @return a copy of the outstanding transactions.
	 */
	private Collection getOutstandingTransactionsSnapshot() {
		// Copied under the map lock so that transactions can remove themselves while the caller is
		// still looping over them.
		synchronized (outstandingTransactions) {
			Collection handlers = new ArrayList();
			handlers.addAll(outstandingTransactions.values());
			return handlers;
		}
	}

	/**
	 * Shuts down WTP protocol, removes packet handler from UDP.
	 */
	public synchronized void shutdown() {
		if (!initialised) return;
		// The flag is cleared first; a later sendUdpPacket would initialise the protocol again.
		initialised = false;
		clockDaemon.shutDown();
		udpProtocol.removePacketHandler(9201, this);
		// Cancelling aborts each transaction and wakes any caller blocked waiting for its
		// response.
		cancelAllOutstandingTransactions();
	}

	/**
	 * Initiate a transaction (with no wait for response)
	 *
	 * @param ipAddress the target address
	 * @param port      the target port
	 * @param data      the data to send
	 * @throws WtpProtocolException if the transaction could not be initiated.
	 */
	public WtpTransaction invoke(IpAddress ipAddress, int port, byte[] data) throws WtpProtocolException {
		// The transaction is registered and its first send is started before this returns; the
		// caller does not wait for a result.
		WtpTransaction transaction = new WtpTransaction(this, ipAddress, port, generateTransactionId(), data);
		transaction.invoke();
		return transaction;
	}

	/**
	 * Initiate a transaction (with no wait for response)
	 *
	 * @param ipAddress the target address
	 * @param port      the target port
	 * @param wspPacket the WSP data to send
	 * @throws WtpProtocolException if the transaction could not be initiated.
	 */
	public WtpTransaction invoke(IpAddress ipAddress, int port, WspPacket wspPacket) throws WtpProtocolException {
		logger.debug("Sending to " + ipAddress + ": \n" + wspPacket);
		return invoke(ipAddress, port, wspPacket.encode());
	}

	/**
	 * Initiate a transaction and wait for a responding WTP packet
	 *
	 * @param ipAddress the target address
	 * @param port      the target port
	 * @param wspPacket the WSP data to send
	 * @throws WtpProtocolException if the transaction could not be initiated.
	 */
	public WtpResultPacket invokeWaitResponse(IpAddress ipAddress, int port, WspPacket wspPacket) throws WtpProtocolException, InterruptedException {
		logger.debug("Sending to " + ipAddress + ": \n" + wspPacket);
		byte[] wspData = wspPacket.encode();
		// Blocks until the response completes or the transaction aborts.
		WtpTransaction transaction = new WtpTransaction(this, ipAddress, port, generateTransactionId(), wspData);
		return transaction.invokeWaitForResponse();
	}

	/**
	 * Initiate an unreliable transaction (no wait for response)
	 *
	 * @param ipAddress the target address
	 * @param port      the target port
	 * @param wspPacket the WSP data to send
	 * @throws WtpProtocolException if the transaction could not be initiated.
	 */
	public void invokeUnreliable(IpAddress ipAddress, int port, WspDisconnectPacket wspPacket) throws WtpProtocolException {
		logger.debug("Sending to " + ipAddress + ": \n" + wspPacket);
		// A class 0 invoke is sent as a single packet with no transaction registered, so nothing
		// retransmits it and any reply to its id is logged as unknown.
		WtpInvokePacket wtpInvokePacket = new WtpInvokePacket();
		wtpInvokePacket.setTransactionId(generateTransactionId());
		wtpInvokePacket.setTransactionClass(WtpInvokePacket.TRANSACTION_CLASS_UNCONFIRMED);
		wtpInvokePacket.setData(wspPacket.encode());
		UdpPacket udpPacket = new UdpPacket(ipAddress, 9201, port, wtpInvokePacket.encode());
		try {
			sendUdpPacket(udpPacket);
		} catch (IpProtocolException e) {
			throw new WtpProtocolException("Transaction invoke failed", e);
		}
	}

	/**
	 * Generates a unique transaction id for use on this protocol.
	 *
	 * @return the generated id.
	 */
	private int generateTransactionId() {
		synchronized (idGenSync) {
			transIdGen++;
			// Ids stay within 15 bits and wrap to 0: 0x7FFF increments to 0x8000, which fails the
			// mask and becomes 0. A random start above 0x7FFF also makes the first id 0. The top
			// bit of the 16-bit field is left for the response flag.
			if (transIdGen != (transIdGen & 0x7FFF)) transIdGen = 0;
			return transIdGen;
		}
	}

	void addOutstandingTransaction(WtpTransaction transaction) {
		synchronized (outstandingTransactions) {
			logger.debug("Transaction outstanding: " + transaction);
			// Entries are keyed by transaction id, so registering a second transaction with the
			// same id replaces the first.
			outstandingTransactions.put(new Integer(transaction.getTransactionId()), transaction);
		}
	}

	/**
	 * Handle an incoming UDP packet.
	 *
	 * @param udpPacket the UDP packet (with WTP encoded data)
	 */
	public void handleUdpPacket(UdpPacket udpPacket) {
		// Decode failures are logged and the packet is dropped; nothing is thrown back to the UDP
		// layer.
		try {
			handleWtpPacket(WtpPacket.decode(udpPacket));
		} catch (WtpProtocolException e) {
			logger.warn("Undecodable or unhandled: " + udpPacket, e);
		}
	}

	/**
	 * Handle an incoming decoded WPT packet.
	 *
	 * @param wtpPacket the WTP packet
	 */
	void handleWtpPacket(WtpPacket wtpPacket) {
		// split up the concatenated WTP packet. This is synchronous reading of incomming packets.
		if (wtpPacket instanceof WtpConcatenatedPacket) {
			handleConcatenated((WtpConcatenatedPacket) wtpPacket);

		} else {
			logger.debug("Received wtp packet: " + wtpPacket);
			int tid = wtpPacket.getTransactionId();
			WtpTransaction matchingTransaction;
			synchronized (outstandingTransactions) {
				matchingTransaction = (WtpTransaction) outstandingTransactions.get(new Integer(tid));
			}
			if (matchingTransaction != null) {
				logger.debug("Matched response to transaction " + matchingTransaction);
				matchingTransaction.handlePacket(wtpPacket);

			} else {
				// Replies that arrive after their transaction has been reaped end up here and are
				// only logged.
				logger.warn("Received packet for non-existant/old transaction " + Integer.toHexString(tid));
			}
		}
	}

	/**
	 * Handle an incoming concatenated WTP packet.
	 *
	 * @param wtpPacket the concatenated WTP packet
	 */
	private void handleConcatenated(WtpConcatenatedPacket wtpPacket) {
		logger.debug("Received concatenated packet: " + wtpPacket);
		List packetList = wtpPacket.getPackets();
		// now repeat the steps above for each packet in the list
		// Recursion will resolve the case that a WTP packet can again contain a concatenated WTP packet.
		for (Iterator iter = packetList.iterator(); iter.hasNext();) {
			WtpPacket nextPacket = (WtpPacket) iter.next();
			handleWtpPacket(nextPacket);
		}
	}

	/**
	 * Utility method for use by WtpTransaction to send UDP packets.
	 *
	 * @param udpPacket the UDP packet to send
	 * @throws IpProtocolException when it can't send the packet.
	 */
	public void sendUdpPacket(UdpPacket udpPacket) throws IpProtocolException {
		// Sending initialises the protocol on first use, which starts the listener and the timer
		// thread.
		initialise();
		udpProtocol.sendPacket(udpPacket);
	}

	void removeOutstandingTransaction(WtpTransaction transaction) {
		synchronized (outstandingTransactions) {
			outstandingTransactions.remove(new Integer(transaction.getTransactionId()));
			logger.debug("Transaction removed: " + transaction);
		}
	}

	/**
	 * Returns the maximum packet size that can be sent without the prospect of fragmentation
	 *
	 * @return the maximum packet size
	 */
	public int getMaximumWtpPacketSize() {
		return udpProtocol.getMaxPacketSize();
	}

	/**
	 * Returns the current time in ms from the System
	 *
	 * @return long time in milliseconds
	 */
	public long currentTime() {
		return systemTimeAccess.getCurrentTime();
	}

	/**
	 * Lets the transaction timers run from a substitute clock.
	 */
	public void setSystemTimeAccess(SystemTimeAccess systemTimeAccess) {
		this.systemTimeAccess = systemTimeAccess;
	}

	public UdpProtocol getUdpProtocol() {
		return udpProtocol;
	}

	public IpProtocol getIpProtocol() {
		return udpProtocol.getIpProtocol();
	}
}
