package ie.evsavia.wapstack.wtp;

import ie.evsavia.wapstack.util.ByteUtils;

import org.apache.log4j.Logger;

/**
 * Sends the invoke of a transaction, fragmenting it into groups
 * when it does not fit into one WTP packet.
 */
public class SegmentedInvokeSender {
    
	
	/**
	 * Number of fragments sent in one group before waiting for an acknowledgement.
	 */
    public static final int GROUP_SIZE = 3;
    
    /**
     * Amount of time between retries. 
     */
    static final long INVOKE_RETRY_INTERVAL = 8000; // 8 seconds
    /**
     * Maximum number of trials that an invoke packet can be transmited.
     * The invoke has been sent (and timed-out) more than three times.
     */
    static final int MAXIMUM_INVOKE_TRANSMISSIONS = 3;

    /**
     * Number of times the current group has timed out.
     */
    private int invokeTransmissions = 0;

    /**
     * Last acknowledged fragment.
     */
	private int ackedUpTo = -1;
	
	/**
	 * last update to re-send/fragment. Initialized with zero time.
	 */
    private long lastUpdate = 0;
    /**
     * Transaction whose data is being sent.
     */
    private WtpTransaction transaction;
    
    private Logger logger;
    
    /**
     * Check if invoke has been acknowledged.
     */
	private boolean invokeSendAcked;
	
    public SegmentedInvokeSender(final WtpTransaction transaction, final Logger logger) {
        this.transaction = transaction;
        this.logger = logger;
    }

    int getNumberFragments() {
        // Ceiling division. With a 1400-byte packet limit, 1396 bytes fit per fragment, so 3000
        // bytes give (3000 + 1395) / 1396 = 3 fragments, numbered 0 to 2.
        return ((getDataLength() + getMaxDataInOneFragment() - 1) / getMaxDataInOneFragment());
    }

    /**
     * 
     * @return returns the minimum value between
     *  #getTransmissionEndFragment() and number from last ack plus {@link #GROUP_SIZE}  
     */
    int getCurrentGroupEndFragment() {
        // ackedUpTo starts at -1, so with GROUP_SIZE 3 the first group is 0-2 and the next is 3-5.
        // The group never runs past the last fragment.
        return Math.min(getTransmissionEndFragment(), ackedUpTo + GROUP_SIZE);
    }

    /**
     * @return Length of userdata to be transmitted.
     */
    private int getDataLength() {
        return getData().length;
    }

    public void sendOutstandingPackets() {
		sendOutstandingPackets(false);
	}
    
	public void resendOutstandingPackets() {
		sendOutstandingPackets(true);
	}
	
	private void sendOutstandingPackets(final boolean retransmitted) {
        if (doesInvokePacketNeedFragmentation()) {
            // Only fragments after the last acknowledged one are sent, so a resend repeats just
            // the current group.
            for (int sequenceNumber = ackedUpTo + 1;
                        sequenceNumber <= getCurrentGroupEndFragment(); sequenceNumber++) {
                sendFragment(sequenceNumber, retransmitted);
            }
        } else {
            
            // Data that fits in one packet goes as a single Invoke, and a resend repeats the whole
            // packet.
            final WtpInvokePacket invoke = new WtpInvokePacket();
            invoke.setTransactionId(getTransactionId());
            invoke.setTransactionClass(WtpInvokePacket.TRANSACTION_CLASS_CONFIRMED);
            invoke.setData(getData());
            invoke.setRetransmitted(retransmitted);
            
            sendPacket(invoke);
        }

        // Restarted after every send, including resends, so the retry interval counts from the
        // latest transmission.
        resetTimer();
	}

	private void sendFragment(final int sequenceNumber, final boolean retransmitted) {
        // Fragment n starts at offset n * max; for example, with 1396 bytes per fragment, fragment
        // 2 starts at 2792.
        final byte[] fragmentData = ByteUtils.subarray(
          getData(), sequenceNumber * getMaxDataInOneFragment(), getMaxDataInOneFragment());

        WtpPacket packet;
        // Fragment 0 travels as an ordinary Invoke carrying the transaction class. Later fragments
        // are Segmented Invokes carrying their sequence number.
        if (sequenceNumber == 0) {
            final WtpInvokePacket invokePacket = new WtpInvokePacket();
            invokePacket.setTransactionClass(WtpInvokePacket.TRANSACTION_CLASS_CONFIRMED);
            // The last fragment can be both group trailer and transmission trailer.
            invokePacket.setGroupTrailer(sequenceNumber == getCurrentGroupEndFragment());
            invokePacket.setTransmissionTrailer(sequenceNumber == getTransmissionEndFragment());

            invokePacket.setRetransmitted(retransmitted);
            packet = invokePacket;
        } else {
            final WtpSegmentedInvokePacket segmentedInvokePacket = new WtpSegmentedInvokePacket();
            segmentedInvokePacket.setGroupTrailer(sequenceNumber == getCurrentGroupEndFragment());
            segmentedInvokePacket.setTransmissionTrailer(sequenceNumber == getTransmissionEndFragment());

            segmentedInvokePacket.setSequenceNumber(sequenceNumber);
            segmentedInvokePacket.setRetransmitted(retransmitted);
            packet = segmentedInvokePacket;
        }

        packet.setTransactionId(getTransactionId());
        packet.setData(fragmentData);

        transaction.sendPacketAbortIfFail(packet);
    }

    /**
     * @return Last fragment of the transmission.
     */
    private int getTransmissionEndFragment() {
        return getNumberFragments() - 1;
    }

    /**
     * @return The maximum size of data (that's WTP payload without the WTP header).
     */
    private int getMaxDataInOneFragment() {
        // Leaves 4 octets for the header. doesInvokePacketNeedFragmentation uses the same
        // allowance, so the two must match.
        return transaction.getMaximumWtpPacketSize() - WtpProtocol.WTP_INVOKE_HEADER_SIZE;
    }

    private int getTransactionId() {
        return transaction.getTransactionId();
    }

    private byte[] getData() {
        return transaction.getData();
    }

    public void handleNack(final WtpSegNackPacket nack) {
        // A NACK resends the entire current group, whichever fragments were missing.
        resendOutstandingPackets();
    }

    public void handleAck(final WtpAckPacket ack) {
        
        // Only an ack naming the current group's last fragment advances ackedUpTo. Any other ack
        // leaves it unchanged.
        final byte[] tpi = WtpEncodingUtils.extractTpi(ack.getData(), WtpAckPacket.SEQNO_TPI_CODE);
        if (tpi != null) {
            final int seqNo = (0xFF & tpi[0]);
            if (seqNo == getCurrentGroupEndFragment()) {
                ackedUpTo = seqNo;
                // Progress clears the timeout count, so the limit applies per group.
                invokeTransmissions = 0;
            }
        }

        // An ack that does not advance, including one with no sequence number TPI, causes the
        // current group to be sent again. Any ack acknowledges a single invoke.
        if (doesInvokePacketNeedFragmentation() && ackedUpTo < getTransmissionEndFragment()) {
            sendOutstandingPackets();
        } else {
            onInvokeAcknowledged();
        }
    }

	void onInvokeAcknowledged() {
        // Only the first acknowledgement restarts the timer.
        if (! invokeSendAcked) {
	        invokeSendAcked = true;
	        resetTimer();
        }
	}

    private boolean doesInvokePacketNeedFragmentation() {
        return getData().length + WtpProtocol.WTP_INVOKE_HEADER_SIZE > transaction.getMaximumWtpPacketSize();
    }

    public void startSending() {
        sendOutstandingPackets();
    }

    private void resetTimer() {
        lastUpdate = currentTime();
    }

    public long getTimer() {
        return (currentTime() - lastUpdate);
    }

    /**
     * @return The current time of the transaction's WTP layer.
     */
    long currentTime() {
        return transaction.wtp.currentTime();
    }

    private void sendPacket(final WtpPacket packet) {
        transaction.sendPacketAbortIfFail(packet);
    }

    void checkForTimedOutInvoke() {
        if (isInvokeSendAcked()) return;

        // A lastUpdate of 0 means nothing has been sent yet, so no timeout applies.
        if ((lastUpdate != 0) && (getTimer() >= INVOKE_RETRY_INTERVAL)) {
            invokeTransmissions++;

            // The count exceeds the limit on the fourth timeout of the same group.
            if (invokeTransmissions > MAXIMUM_INVOKE_TRANSMISSIONS) {
                abort(new WtpProtocolException("Invoke has been sent (and timed-out) "+
                                               invokeTransmissions + " times"));
            }

            logger.warn("Haven't received response to invoke in " +
                           getTimer() + "ms. Resending.");
            resendOutstandingPackets();
        }
    }

    /**
     * Aborts the transaction of this sender.
     */
    private void abort(final WtpProtocolException cause) {
        transaction.abort(cause);
    }

    /**
     * Packets of any other type are ignored.
     */
    public void handlePacket(final WtpPacket packet) {
        if (packet instanceof WtpSegNackPacket) {
            handleNack((WtpSegNackPacket)packet);
        } else if (packet instanceof WtpAckPacket) {
            handleAck((WtpAckPacket)packet);
        }
    }

	public boolean isInvokeSendAcked() {
		return invokeSendAcked;
	}

}
