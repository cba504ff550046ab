package ie.evsavia.wapstack.wtp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/** Handles receiving of a fragmented result. */
public class SegmentedResultReceiver {
    /**
     * Amount of time waited if result are stall.
     */
    private static final long SEGMENTED_KICKSTART_TIME = 10000L; // 10 seconds

    /**
     * Maximum number of times we can kickstart. If we've done it more
     * than three times, then abort the transaction.
     */
    private static final int MAXIMUM_SEGMENTED_KICKSTARTS = 3;
    
    
    /**
     * Transaction receiving this result. 
     */
    private WtpTransaction transaction;

    /**
     * Indexed by sequence number. Slots for fragments not yet received hold null.
     */
    private ArrayList fragments;

    /**
     * Lowest sequence number in the current group. Starts at zero because
     * it assumes it hasn't received anything.
     */
    private int currentGroupStart = 0;

    /**
     * Highest sequence number in the current group: it determine when
     * ack is going to be performed. Below currentGroupStart until a trailer arrives.
     */
    private int currentGroupEnd = -1;

    /**
     * The highest sequence number in the result; -1 until the transmission trailer arrives.
     */
    private int transmissionLastSeq = -1;

    /**
     * How many times have we attempted a kickstart? If we've done this
     * more than MAXIMUM_SEGMENTED_KICKSTARTS times, then abort the transaction.
     */
    private int segmentedKickstarts = 0;
    
    /**
     * Last time it received a message chunk...
     */
    private long lastUpdate;

    /**
     * Complete result, once it has been received.
     */
    private WtpResultPacket response;

    /**
     * Logger for debug and warning output.
     */
    private Logger logger;

    public SegmentedResultReceiver(final WtpTransaction transaction, final Logger logger) {
        this.transaction = transaction;
        this.logger = logger;
    }

    /**
     * Add this fragment to the queue of fragments and potenially (re)sends an ACK.
     * The handling of each fragmentation depends on events:
     * <ul>
     * <li> fragment belongs to a group already received:
     *   ACK to group if it's group or transmission trailer
     * <li> transmission trailer:
     *   sets the last sequence number and is then handled as a group trailer
     * <li> group trailer:
     *   sets the current end of the group, put the fragment in the queue and
     *   if group is complete send an ACK, otherwise a NACK.
     * <li> regular fragment:
     *   put the fragment in the queue, if group is complete send an ACK
     * </ul>
     * 
     * If all fragments up to the transmission trailer have been acknowledged,
     * triggers response complete event (invoke {@link #onResponseComplete(WtpResultPacket)}.
     * 
     * @param fragment The received fragment.
     */
    void handleFragment(final SegmentableWtpPacket fragment) {
        // Every fragment, even a repeat, restarts the stall timer and clears the kickstart count.
        resetTimer();
        segmentedKickstarts = 0;

        final int seqNo = storeFragment(fragment);
        sendAcksOrNacks(fragment, seqNo);

        // This becomes true only after the group containing the transmission trailer has been
        // acked, which moves currentGroupStart past it. A repeated trailer is only re-acked.
        if (response == null && allFragsAcked()) {
            logger.debug("Received trans trailer " + seqNo + " for " +
                         Integer.toHexString(getTransactionId()));
            
            final WtpResultPacket reassembledPacket = new WtpResultPacket();
            reassembledPacket.setTransactionId(getTransactionId());
            reassembledPacket.setData(concatenateFrags());
            onResponseComplete(reassembledPacket);
        }
    }

    private void onResponseComplete(final WtpResultPacket reassembledPacket) {
        this.response = reassembledPacket;
        transaction.onResponseComplete(reassembledPacket);
    }

    private boolean allFragsAcked() {
        // For example, with the transmission trailer at 5, acking the group ending at 5 sets
        // currentGroupStart to 6.
        return (transmissionLastSeq >= 0 && currentGroupStart == transmissionLastSeq + 1);
    }

    /**
     * store (if it hasn't been stored) the fragment according to it's sequence number
     * @param fragment The fragment to store.
     * @return number of the sequence fragment.
     */
    private int storeFragment(final SegmentableWtpPacket fragment) {
        if (fragments == null) {
            fragments = new ArrayList();
        }

        int seqNo = 0;
        // A Result packet is always fragment 0; a Segmented Result carries its own number.
        if (fragment instanceof WtpResultPacket) {
            seqNo = 0;
        } else if (fragment instanceof WtpSegmentedResultPacket) {
            seqNo = ((WtpSegmentedResultPacket)fragment).getSequenceNumber();
        }

        logger.debug("Received fragment " + seqNo + " for " + Integer.toHexString(getTransactionId()));

        fragments.ensureCapacity(seqNo + 1);
        // Pads with null so that set() works for fragments arriving out of order. A repeated
        // fragment overwrites the stored one.
        while (fragments.size() <= seqNo) {
            fragments.add(null);
        }

        fragments.set(seqNo, fragment);
        return seqNo;
    }

    private void sendAcksOrNacks(final SegmentableWtpPacket fragment, final int seqNo) {
        // A fragment from an already acked group suggests the ack was lost. Re-acking its trailer
        // lets the sender move on without changing the current group.
        if (seqNo < currentGroupStart) {
            logger.debug("Got packet from old group: " + fragment);

            if (fragment.isGroupTrailer() || fragment.isTransmissionTrailer()) {
              sendGroupAck(fragment.getSequenceNumber());
            }
            return;
        }

        // A transmission trailer is then handled as a group trailer as well.
        if (fragment.isTransmissionTrailer()) {
            transmissionLastSeq = seqNo;
        }

        if (fragment.isGroupTrailer() || fragment.isTransmissionTrailer()) {
          currentGroupEnd = seqNo;

          // The trailer arrived but earlier slots are empty, so a NACK is sent. The NACK names no
          // fragments, and the sender repeats the whole group.
          if (isCurrentGroupComplete()) {
            logger.debug("Received group trailer " + seqNo + " for " + Integer.toHexString(getTransactionId()));    
            sendGroupAck(currentGroupEnd);
            
            // update the lower limit of the current group
            currentGroupStart = (currentGroupEnd + 1);
        } else {
            sendGroupNack();
        }
      } else { // regular fragment
          // The trailer came earlier and this fragment filled the last gap. Before any trailer,
          // currentGroupEnd is below currentGroupStart, so this stays false.
          if (isCurrentGroupComplete()) {                        
              logger.debug("Sending ack for group completed out-of-order " +
                              Integer.toHexString(getTransactionId()) +
                              " (" + currentGroupStart + "-" + currentGroupEnd + ")");
              sendGroupAck(currentGroupEnd);
              currentGroupStart = currentGroupEnd + 1;
          }
      }
    }

    private boolean isCurrentGroupComplete() {
        // A new or just-finished group has currentGroupEnd below currentGroupStart and counts as
        // incomplete; a group of one fragment has both equal.
        if (currentGroupEnd < currentGroupStart) return false;

        for (int seqNo = currentGroupStart; seqNo <= currentGroupEnd; seqNo++) {
            // The list reaches at least currentGroupEnd, because the trailer at that number was
            // stored.
            if (fragments.get(seqNo) == null) {
                return (false);
            }
        }
        return true;
    }

    private void sendGroupAck(final int seqNo) {
        final WtpAckPacket ackPacket = new WtpAckPacket();
        ackPacket.setTransactionId(getTransactionId());
        ackPacket.addSequenceNumber(seqNo);
        logger.debug("ACKing seqNo " + seqNo + " for " + getTransactionId());

        sendPacketAbortIfFail(ackPacket);
    }

    private void sendPacketAbortIfFail(final WtpPacket packet) {
        transaction.sendPacketAbortIfFail(packet);
    }

    private void sendGroupNack() {
        final WtpSegNackPacket nackPacket = new WtpSegNackPacket();
        nackPacket.setTransactionId(getTransactionId());
        logger.debug("NACKing for " + getTransactionId());

        sendPacketAbortIfFail(nackPacket);
    }

    void checkForStalledSegmentedReceive() {
        // The stall check only runs after the first fragment; a lastUpdate of 0 means none has
        // arrived.
        if (isResultReceiveStarted() && (getTimer() >= SEGMENTED_KICKSTART_TIME)) {
            segmentedKickstarts++;
            // This aborts on the fourth consecutive stall. Any fragment resets the count in
            // handleFragment.
            if (segmentedKickstarts > MAXIMUM_SEGMENTED_KICKSTARTS) {
                transaction.abort(new WtpProtocolException(
                    "Stopped receiving packets " + segmentedKickstarts +
                    " times. Aborting."));
            }

            logger.warn("Haven't received any packets in " + getTimer() +
                           "ms. Sending NACK to attempt kickstart.");
            // Resetting here makes the next kickstart wait a full interval after this NACK.
            resetTimer();

            sendGroupNack();
        }
    }

    boolean isResultReceiveStarted() {
        return (lastUpdate != 0);
    }

    public long getTimer() {
        return transaction.currentTime() - lastUpdate;
    }

    /**
     * @return Whether a fragment has been stored yet.
     */
    boolean haveReceivedFragments() {
        return (fragments != null);
    }

    private byte[] concatenateFrags() {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            // List order is sequence order, so concatenation restores the original byte order.
            // Every slot must hold a fragment.
            for (Iterator it = fragments.iterator(); it.hasNext(); ) {
                final SegmentableWtpPacket fragment = (SegmentableWtpPacket)it.next();
                stream.write(fragment.getData());
            }
        } catch (final IOException e) {
            // ByteArrayOutputStream declares IOException through OutputStream, so it is rethrown
            // unchecked.
            throw new RuntimeException("ByteArrayOutputStream", e);
        }

        return stream.toByteArray();
    }

    private void resetTimer() {
        lastUpdate = transaction.currentTime();
    }

    public int getTransactionId() {
        return transaction.getTransactionId();
    }

    public void handlePacket(final WtpPacket packet) {
        // A packet reporting isFragment is buffered for reassembly. Any other result packet is
        // taken as the whole response.
        if (packet.isFragment()) {
            handleFragment((SegmentableWtpPacket)packet);
        } else if ((packet instanceof WtpResultPacket) ||
            (packet instanceof WtpSegmentedResultPacket)) {
            
            handleResponse((WtpResultPacket)packet);
        }
    }

    public void handleResponse(final WtpResultPacket resultPacket) {
        // Only the first complete response is delivered. Repeats are still acked.
        if (response == null) {
            onResponseComplete(resultPacket);
        }

        final WtpAckPacket ackPacket = resultPacket.createAck();

        logger.debug("Transaction " + Integer.toHexString(getTransactionId()) +
                      " sending ack: " + ackPacket);

        sendPacket(ackPacket);
    }

    private void sendPacket(final WtpAckPacket ack) {
        transaction.sendPacketAbortIfFail(ack);
    }
}
