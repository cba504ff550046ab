/*
 * Carries one numbered fragment of an invoke. The byte constructor decodes the header, the
 * sequence number and the payload, while the no-argument constructor and setters build a fragment
 * that writePacketDataTo writes back in the same layout.
 */
package ie.evsavia.wapstack.wtp;

import ie.evsavia.wapstack.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Class to represent a segmented invoke PDU
 */
public class WtpSegmentedInvokePacket extends SegmentableWtpPacket {
	private int sequenceNumber;

	public WtpSegmentedInvokePacket(byte[] rawData) {
		super(PDU_TYPE_SEGMENTED_INVOKE);
		parseByte0(rawData);
		parseTransactionId(rawData);
		// The mask keeps the value in 0-255, so byte 0x80 reads as 128, not -128.
		sequenceNumber = 0xff & rawData[3];
		data = ByteUtils.subarray(rawData, 4);
	}

	public WtpSegmentedInvokePacket() {
		super(PDU_TYPE_SEGMENTED_INVOKE);
	}

	@Override
	public String toString() {
		return super.toString() + " ::: WtpSegmentedInvokePacket{" +
				"sequenceNumber=" + sequenceNumber +
				'}';
	}

	public boolean isFragment() {
		return true;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * For sending packets created in code.
	 */
	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	void writePacketDataTo(ByteArrayOutputStream os) throws IOException {
		writeByte0AndTid(os);
		// Only the low eight bits are written, so the sequence number must stay below 256.
		os.write(sequenceNumber);
		if (data != null) {
			os.write(data);
		}
	}
}
