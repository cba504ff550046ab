package ie.evsavia.wapstack.wtp;

import ie.evsavia.wapstack.ip.IpAddress;
import ie.evsavia.wapstack.ip.IpProtocolException;
import ie.evsavia.wapstack.ip.udp.UdpPacket;
import ie.evsavia.wapstack.util.ByteUtils;

/**
 * Class used for managing a single forward transaction (ie WTP Invoke).
 * this class provides the protocol logic for segmented messages
 * depending on its state, this class handles a defined number (a window size) of incoming or outgoing SegmentedResults
 * these are small amounts of data fitting into the window system
 * if the remote WTP ACKs not all SegmentedResults, there are retransmitted by this
 */
public class WtpTransaction {
	/**
	 * The WTP protocol that initiated this outgoing transaction
	 */
	WtpProtocol wtp;
	private IpAddress ipAddress;
	private int port;
	private int transactionId;
	private byte[] data;
	private volatile WtpResultPacket response;
	private volatile WtpProtocolException abortReason;
	private long completionTime;
	private SegmentedResultReceiver resultReceiver;
	/**
	 * How long to keep hold of old transactions after they have been destroyed - 5 seconds.
	 */
	private static final long TRANSACTION_REAP_TIME = 5000;
	private SegmentedInvokeSender invokeSender;
	/**
	 * How long to wait for the start of a response after the invoke has been sent
	 */
	private final int RESPONSE_TIMEOUT = 15000;

	public WtpTransaction(WtpProtocol wtp, IpAddress ipAddress, int port, int transactionId, byte[] data) {
		this.wtp = wtp;
		this.ipAddress = ipAddress;
		this.port = port;
		this.transactionId = transactionId;
		this.data = data;
	}

	public int getTransactionId() {
		return transactionId;
	}

	private UdpPacket createUdpPacket(WtpPacket wtpPacket) throws WtpProtocolException {
		return new UdpPacket(ipAddress, 9201, port, wtpPacket.encode());
	}

	/**
	 * Frame the transaction as a printable string to ease debugging
	 *
	 * @return a description of this transaction
	 */
	public String toString() {
		return "WtpTransaction{" +
				"ipAddress=" + ipAddress +
				", port=" + port +
				", transactionId=" + Integer.toHexString(transactionId) +
				", data=" + ByteUtils.hexString(data) +
				'}';
	}

	public void waitForResponse() throws InterruptedException, WtpProtocolException {
		// The result packet represents a Response message that is the result of an earlier invoke message.
		synchronized (this) {
			while (this.response == null && abortReason == null) {
				wait();
			}
		}
		// An abort rethrows the stored exception to the waiting caller.
		if (abortReason != null) throw abortReason;
	}

	public WtpResultPacket invokeWaitForResponse() throws WtpProtocolException, InterruptedException {
		invoke();
		waitForResponse();
		return getResponse();
	}

	/**
	 * Initiates an invoke for this matching transaction.
	 * throws WtpProtocolException if cannot send the packet.
	 */
	public void invoke() throws WtpProtocolException {
		wtp.logger.debug("Invoking transaction " + this);
		// The transaction is registered before anything is sent, so a reply that arrives
		// immediately can still be matched by id.
		wtp.addOutstandingTransaction(this);

		invokeSender = new SegmentedInvokeSender(this, wtp.logger);
		// The result receiver must exist before sending starts, because handlePacket passes
		// incoming results to it.
		resultReceiver = new SegmentedResultReceiver(this, wtp.logger);
		invokeSender.startSending();
	}

	/**
	 * Sends a WTP packet to the ip address
	 */
	private void sendPacket(WtpPacket wtpPacket) throws WtpProtocolException {
		try {
			UdpPacket udpPacket = createUdpPacket(wtpPacket);
			wtp.logger.debug("Sending udp packet " + udpPacket);
			wtp.sendUdpPacket(udpPacket);
		} catch (IpProtocolException e) {
			throw new WtpProtocolException(e);
		}
	}

	public WtpResultPacket getResponse() {
		return response;
	}

	public void handleAbort(WtpAbortPacket wtpPacket) {
		wtp.logger.warn("Transaction " + Integer.toHexString(getTransactionId()) + " received abort " + wtpPacket);
		abort(new WtpProtocolException("Transaction aborted: " + wtpPacket));
	}

	public void handlePacket(WtpPacket wtpPacket) {
		if (wtpPacket instanceof WtpAbortPacket) {
			handleAbort((WtpAbortPacket) wtpPacket);

		} else {
			if (wtpPacket instanceof WtpResultPacket || wtpPacket instanceof WtpSegmentedResultPacket) {
				// A result also acknowledges the invoke, so the sender is told once if no explicit
				// ack arrived first.
				if (!invokeSender.isInvokeSendAcked()) {
					invokeSender.onInvokeAcknowledged();
				}
				resultReceiver.handlePacket(wtpPacket);

			} else {
				// Acks and segmented NACKs go to the invoke sender; other packet types are
				// ignored.
				if (wtpPacket instanceof WtpSegNackPacket || wtpPacket instanceof WtpAckPacket) {
					invokeSender.handlePacket(wtpPacket);
				}
			}
		}
	}

	/**
	 * Called by the WtpProtocol every 500ms to enable the timers inside the transaction to fire.
	 */
	public void checkForTimedEvents() {
		// A finished transaction only waits out the reap time; an unfinished one polls the
		// receiver and sender timers.
		if (isTransactionFinished())
			checkForTransactionReap();
		else {
			// Check if a segmented resultReceiver is being received, and has stalled
			// Don't checkFor stalled receive if there is no resultReceiver for an invoke that has died.
			if (resultReceiver != null) {
				resultReceiver.checkForStalledSegmentedReceive();
			}

			// Here we have the SegmentedInvokeSender but the initialisation still takes place in the invoke()
			// that lacks the concurrency aspect.
			if (invokeSender != null) {
				invokeSender.checkForTimedOutInvoke();
			}
		}

		// Aborts an unfinished transaction once the invoke is acknowledged, no result has started,
		// and the sender's timer exceeds RESPONSE_TIMEOUT.
		if (!isTransactionFinished() && invokeSender != null && resultReceiver != null
				&& invokeSender.isInvokeSendAcked() && !resultReceiver.isResultReceiveStarted()
				&& invokeSender.getTimer() > RESPONSE_TIMEOUT) {

			abort(new WtpProtocolException("Invoke was sent and acked, but no response received for " + RESPONSE_TIMEOUT + "ms"));
		}
	}

	private boolean isTransactionFinished() {
		return response != null || abortReason != null;
	}

	/**
	 * Removes transaction if is finished, and it has remained in memory after destruction for at least the reap time.
	 */
	private void checkForTransactionReap() {
		if (isTransactionFinished()) {
			// A finished transaction stays registered for at least 5000 ms after completion, so
			// late packets are still matched instead of being logged as unknown.
			if (wtp.currentTime() - completionTime >= TRANSACTION_REAP_TIME) {
				wtp.logger.debug("Removing old transaction: " + this);
				wtp.removeOutstandingTransaction(this);
			}
		}
	}

	/**
	 * A send failure ends the transaction instead of propagating to the caller.
	 */
	void sendPacketAbortIfFail(WtpPacket wtpPacket) {
		try {
			sendPacket(wtpPacket);
		} catch (WtpProtocolException e) {
			abort(e);
		}
	}

	void abort(WtpProtocolException abortReason) {
		// The reason is stored before waiters are woken so the wait loop sees it and throws;
		// completionTime starts the reap countdown.
		this.abortReason = abortReason;
		completionTime = wtp.currentTime();
		synchronized (this) {
			notifyAll();
		}
	}

	public void cancelTransaction() {
		// Called on protocol shutdown; any blocked caller receives this exception.
		abort(new WtpProtocolException("WTP Protocol was shut down"));
	}

	void onResponseComplete(WtpResultPacket resultPacket) {
		// The response is set before notifyAll so waiters leave their loop; completionTime starts
		// the reap countdown.
		this.response = resultPacket;
		wtp.logger.debug("Transaction " + Integer.toHexString(getTransactionId()) + " received response " + response);
		completionTime = wtp.currentTime();
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * Returns the maximum packet size that can be sent without the prospect of fragmentation
	 *
	 * @return the maximum packet size
	 */
	int getMaximumWtpPacketSize() {
		return wtp.getMaximumWtpPacketSize();
	}

	public byte[] getData() {
		return data;
	}

	public boolean isInvokeSendAcked() {
		return invokeSender.isInvokeSendAcked();
	}

	/**
	 * Returns the current time in ms from the System
	 *
	 * @return long time in milliseconds
	 */
	public long currentTime() {
		return wtp.currentTime();
	}
}
