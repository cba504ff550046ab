/*
 * Decodes and encodes a WTP result PDU: the parent's helpers handle byte 0 and the transaction id,
 * and the rest is payload. WtpPacket.decode picks this class for PDU type 2.
 */
package ie.evsavia.wapstack.wtp;

import ie.evsavia.wapstack.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Class to model a Result PDU
 */
public class WtpResultPacket extends SegmentableWtpPacket {
	public WtpResultPacket(byte[] resultData) {
		super(PDU_TYPE_RESULT);

		parseByte0(resultData);
		parseTransactionId(resultData);
		// The header is three bytes, so the payload starts at index 3.
		data = ByteUtils.subarray(resultData, 3);
	}

	public WtpResultPacket() {
		super(PDU_TYPE_RESULT);
	}

	void writePacketDataTo(ByteArrayOutputStream os) throws IOException {
		writeByte0AndTid(os);
		if (data != null) {
			os.write(data);
		}
	}

	public String toString() {
		return super.toString() + " ::: WtpResultPacket{" +
				"groupTrailer=" + groupTrailer +
				", transmissionTrailer=" + transmissionTrailer +
				", retransmitted=" + retransmitted +
				", response=" + response +
				'}';
	}

	/**
	 * The acknowledgement copies only the transaction id, so the peer can match it to this
	 * transaction.
	 */
	public WtpAckPacket createAck() {
		WtpAckPacket wtpAckPacket = new WtpAckPacket();
		wtpAckPacket.setTransactionId(getTransactionId());
		return wtpAckPacket;
	}
}
