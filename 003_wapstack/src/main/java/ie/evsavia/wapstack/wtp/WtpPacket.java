package ie.evsavia.wapstack.wtp;

import ie.evsavia.wapstack.ip.udp.UdpPacket;
import ie.evsavia.wapstack.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Top-level class to model a WTP packet.
 */
public class WtpPacket {

	/**
	 * The packet type code.
	 */
	int pduType;

	/**
	 * Set to true if there is a subsequent part of the packet. Used to control concatenation.
	 */
	boolean continueFlag;

	/**
	 * The transaction id.
	 */
	int transactionId;

	/**
	 * If the packet carries additional data within it.
	 */
	byte[] data;

	/**
	 * An invoke packet.
	 */
	static final int PDU_TYPE_INVOKE = 1;

	/**
	 * A result packet (ie response following an invoke)
	 */
	static final int PDU_TYPE_RESULT = 2;

	/**
	 * An acknowledgement of either an invoke or result PDU.
	 */
	static final int PDU_TYPE_ACK = 3;

	/**
	 * An abort request.
	 */
	static final int PDU_TYPE_ABORT = 4;

	/**
	 * A segmented invoke packet (fragment of an invoke)
	 */
	static final int PDU_TYPE_SEGMENTED_INVOKE = 5;

	/**
	 * A segmented result packet (fragment of a result)
	 */
	static final int PDU_TYPE_SEGMENTED_RESULT = 6;

	/**
	 * Segmented negative acknowledgment
	 */
	static final int PDU_TYPE_SEGMENTED_NACK = 7;

	/**
	 * Set to true if the packet is from the Responder (as opposed to the User agent).
	 */
	protected boolean response;

	/**
	 * Package-private constructor. It is a Base Class.
	 *
	 * @param pduType the WTP code for this packet type.
	 */
	WtpPacket(int pduType) {
		this.pduType = pduType;
	}

	/**
	 * Return the type of packet
	 *
	 * @return the packet type code
	 */
	public int getPduType() {
		return pduType;
	}

	/**
	 * Return the status of the continueFlag
	 *
	 * @return true if the continue flag is set.
	 */
	public boolean isContinueFlag() {
		return continueFlag;
	}

	/**
	 * Return the transaction Id for this packet
	 *
	 * @return this packet's transaction Id.
	 */
	public int getTransactionId() {
		return transactionId;
	}

	/**
	 * Return the data attached to packet.
	 *
	 * @return data for the packet, null if no data has been set.
	 */
	public byte[] getData() {
		return data;
	}

	public String toString() {
		return "WtpPacket{" +
				"pduType=" + pduType +
				", transactionId=" + Integer.toHexString(transactionId) +
				", data=" + ByteUtils.hexString(data) +
				", continueFlag=" + continueFlag +
				'}';
	}

	/**
	 * Returns an appropriate implementation of a WTP packet based on the content of a packet.
	 *
	 * @param udpPacket the packet to decode.
	 * @return the WtpPacket type object for this UDP packet.
	 * @throws WtpProtocolException if the udpPacket could not be decoded.
	 */
	public static WtpPacket decode(UdpPacket udpPacket) throws WtpProtocolException {
		return decode(udpPacket.getData());
	}

	/**
	 * Subclasses supply their bytes through writePacketDataTo; this method is final so every
	 * encoding shares the same IOException wrapping.
	 */
	public final byte[] encode() throws WtpProtocolException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			writePacketDataTo(os);

		} catch (IOException e) {
			throw new WtpProtocolException("Could not encode packet.", e);
		}
		return os.toByteArray();
	}

	/**
	 * The base form writes nothing, so a bare packet encodes to an empty array.
	 */
	void writePacketDataTo(ByteArrayOutputStream os) throws IOException {
	}

	/**
	 * Returns an appropriate implementation of a WTP packet based on the content of a byte array.
	 *
	 * @param rawData the bytes to decode, including the WTP header.
	 * @return the WtpPacket type obect constructed from those bytes.
	 * @throws WtpProtocolException if the udpPacket could not be decoded.
	 */
	public static WtpPacket decode(byte[] rawData) throws WtpProtocolException {
		// Byte 0 is read unconditionally, so null or empty input is rejected here.
		if (rawData == null || rawData.length < 1)
			throw new WtpProtocolException("Empty WTP packet");
		int byte0 = rawData[0] & 0xff;
		// The PDU type is bits 6-3 of byte 0; 0x08 gives type 1 (invoke), 0x10 gives type 2
		// (result).
		int pduType = ((byte0 >> 3) & 0x0f);
		// Each case checks its type's minimum header length before the subclass reads fixed
		// offsets: 3 bytes for ack and result, 4 for the rest.
		switch (pduType) {
			case PDU_TYPE_ABORT:
				requireLength(rawData, 4);
				return new WtpAbortPacket(rawData);
			case PDU_TYPE_ACK:
				requireLength(rawData, 3);
				return new WtpAckPacket(rawData);
			case PDU_TYPE_INVOKE:
				requireLength(rawData, 4);
				return new WtpInvokePacket(rawData);
			case 0:
				// An all-zero first byte marks a concatenated packet; type 0 with any other bit
				// set falls back to a bare packet.
				if (byte0 == 0) {
					return new WtpConcatenatedPacket(rawData);
				} else {
					return new WtpPacket(pduType);
				}
			case PDU_TYPE_RESULT:
				requireLength(rawData, 3);
				return new WtpResultPacket(rawData);
			case PDU_TYPE_SEGMENTED_INVOKE:
				requireLength(rawData, 4);
				return new WtpSegmentedInvokePacket(rawData);
			case PDU_TYPE_SEGMENTED_RESULT:
				requireLength(rawData, 4);
				return new WtpSegmentedResultPacket(rawData);
			// Unrecognised types, including segmented NACK, decode to a bare packet holding only
			// the type code.
			default:
				return new WtpPacket(pduType);
		}
	}

	private static void requireLength(byte[] rawData, int minLength) throws WtpProtocolException {
		if (rawData.length < minLength)
			throw new WtpProtocolException("WTP packet too short: " + rawData.length + " bytes");
	}

	/**
	 * Sets the pdu type code of this packet.
	 *
	 * @param pduType the pdu type code.
	 */
	public void setPduType(int pduType) {
		this.pduType = pduType;
	}

	/**
	 * Sets the flag indicating a subsequent part of the packet.
	 *
	 * @param continueFlag the continue flag.
	 */
	public void setContinueFlag(boolean continueFlag) {
		this.continueFlag = continueFlag;
	}

	/**
	 * Sets the transaction id of this packet.
	 *
	 * @param transactionId the new transaction id.
	 */
	public void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * Sets the contents of this packet.
	 *
	 * @param data the new content.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Set whether the packet is a response or not.
	 *
	 * @param res <code>true</code> if the packet is a response, otherwise <code>false</code>.
	 */
	public void setResponse(boolean res) {
		this.response = res;
	}

	/**
	 * Test whether the packet is a response or not
	 *
	 * @return <code>true</code> if the packet is a response, otherwise <code>false</code>.
	 */
	public boolean isResponse() {
		return response;
	}

	/**
	 * Subclasses that may carry part of a segmented message override this.
	 */
	public boolean isFragment() {
		return false;
	}
}
