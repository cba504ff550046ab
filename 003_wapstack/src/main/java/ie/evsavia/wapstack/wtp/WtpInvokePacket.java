package ie.evsavia.wapstack.wtp;

import ie.evsavia.wapstack.ip.udp.UdpPacket;
import ie.evsavia.wapstack.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Class representing a WTP invoke packet.
 */
public class WtpInvokePacket extends SegmentableWtpPacket {
	/**
	 * Whether the Transaction Identifier in this PDU is new (as opposed to a retransmission)
	 */
	private boolean tidNew;
	/**
	 * Whether user acknowledgement of WTP results is requested by initiator
	 */
	private boolean userAckRequested;
	/**
	 * Whether the transaction requested by WTP is confirmed or unconfirmed.
	 */
	private int transactionClass;
	/**
	 * A transaction class value for confirmed transactions.
	 */
	public static final int TRANSACTION_CLASS_CONFIRMED = 2;

	/**
	 * A transaction class value for unconfirmed transactions.
	 */
	public static final int TRANSACTION_CLASS_UNCONFIRMED = 0;

	/**
	 * Basic constructor.
	 *
	 * @param wtpPacketBytes the WTP pdu byte-stream (header and data).
	 * @throws WtpProtocolException if the packet version is unsupported.
	 */
	public WtpInvokePacket(byte[] wtpPacketBytes) throws WtpProtocolException {
		super(PDU_TYPE_INVOKE);
		// Byte 3 is read below, so input shorter than 4 bytes is rejected before any parsing.
		if (wtpPacketBytes == null || wtpPacketBytes.length < 4)
			throw new WtpProtocolException("WTP invoke packet too short");
		parseByte0(wtpPacketBytes);
		parseTransactionId(wtpPacketBytes);
		// Byte 3 layout: bits 7-6 version, bit 5 TID-new, bit 4 user-ack, bits 1-0 transaction
		// class. For 0x12: class 2, user-ack set, TID-new clear.
		int thirdByte = wtpPacketBytes[3] & 0xff;
		transactionClass = thirdByte & 0x03;
		userAckRequested = (0 != (thirdByte & 0x10));
		tidNew = (0 != (thirdByte & 0x20));
		// Any nonzero version bit rejects the packet; only version 0 is accepted.
		if ((thirdByte & 0xc0) != 0)
			throw new WtpProtocolException("Unsupported packet version " + (thirdByte >> 6));
		// The payload is everything after the 4-byte header.
		data = ByteUtils.subarray(wtpPacketBytes, 4);
	}

	/**
	 * Basic constructor for no content.
	 */
	public WtpInvokePacket() {
		super(PDU_TYPE_INVOKE);
	}

	void writePacketDataTo(ByteArrayOutputStream os) throws IOException {
		writeByte0AndTid(os);
		// Version bits are always written as 0, and the class is masked to 2 bits, so a class set
		// to 4 is sent as 0.
		os.write(
				((tidNew ? 0x20 : 0x00)
						| (userAckRequested ? 0x10 : 0x00)
						| (transactionClass & 0x03)));
		if (data != null) {
			os.write(data);
		}
	}

	@Override
	public String toString() {
		return super.toString() + " ::: WtpInvokePacket{" +
				"groupTrailer=" + groupTrailer +
				", transmissionTrailer=" + transmissionTrailer +
				", retransmitted=" + retransmitted +
				", response=" + response +
				", tidNew=" + tidNew +
				", userAckRequested=" + userAckRequested +
				", transactionClass=" + transactionClass +
				'}';
	}

	public WtpInvokePacket(UdpPacket udpPacket) throws WtpProtocolException {
		this(udpPacket.getData());
	}

	public boolean isTidNew() {
		return tidNew;
	}

	public boolean isUserAckRequested() {
		return userAckRequested;
	}

	public int getTransactionClass() {
		return transactionClass;
	}

	/**
	 * Set whether the transaction identifer is new
	 */
	public void setTidNew(boolean tidNew) {
		this.tidNew = tidNew;
	}

	/**
	 * Set whether user acknowledgement of WTP results is requested by initiator
	 */
	public void setUserAckRequested(boolean userAckRequested) {
		this.userAckRequested = userAckRequested;
	}

	/**
	 * Set whether the transaction requested by WTP is confirmed or unconfirmed
	 */
	public void setTransactionClass(int transactionClass) {
		this.transactionClass = transactionClass;
	}
}
