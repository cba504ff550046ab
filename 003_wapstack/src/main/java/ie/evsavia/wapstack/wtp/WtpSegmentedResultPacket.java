/*
 * Decodes a received result fragment, with its sequence number at index 3 and its payload from
 * index 4.
 */
package ie.evsavia.wapstack.wtp;

import ie.evsavia.wapstack.util.ByteUtils;

public class WtpSegmentedResultPacket extends SegmentableWtpPacket {
	private int sequenceNumber;

	public WtpSegmentedResultPacket(byte[] rawData) {
		super(PDU_TYPE_SEGMENTED_RESULT);

		parseByte0(rawData);
		parseTransactionId(rawData);
		// The mask makes byte 0xff read as 255 rather than -1.
		sequenceNumber = 0xff & rawData[3];
		data = ByteUtils.subarray(rawData, 4);
	}

	public String toString() {
		return super.toString() + " ::: WtpSegmentedResultPacket{" +
				"sequenceNumber=" + sequenceNumber +
				'}';
	}

	public boolean isFragment() {
		return true;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}
}
