package ie.evsavia.wapstack.wtp;

import ie.evsavia.wapstack.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Concatenated WTP packet. Concatenation can be
 * used when the total size of the PDUs can be less than the maximum underlying datagram size. 
 *
 */
public class WtpConcatenatedPacket extends WtpPacket {
	/** List of packets/pdus concatenated. */
	List packets = new ArrayList();

	/**
	 * Creates a concatenated WTP packet. It reads
	 * the data until reach end (array). It depends on <code>length</code> and <code>extendedLength</code>
	 * to consume the next bytes in the buffer/array.
	 * @param data Data array containing the PDUs/packets (including <code>Descriptor</code>).
	 * @throws WtpProtocolException
	 */
	public WtpConcatenatedPacket(final byte[] data) throws WtpProtocolException {
		// The PDU type is fixed at 0 for a concatenated packet.
		super(0);

		// read the pdu's
		for (int ptr = 1; ptr < data.length;) {
			// Octet 0 is skipped. Each PDU is preceded by its own length octet or octets.
			int length = data[ptr] & 0xFF;
			// a set high bit marks a 15-bit length spread over two octets
			if ((length & 0x80) != 0) {
				if (ptr + 1 >= data.length) {
					throw new WtpProtocolException("Truncated PDU length in concatenated packet");
				}
				// For example, 0x81 0x20 gives ((0x01) << 8) + 0x20 = 288.
				length = ((length & 0x7F) << 8) + (data[ptr + 1] & 0xFF);
				ptr += 2;

			} else {
				ptr++;
			}
			
			// A length running past the end is rejected; a length of 0 passes an empty array to
			// decode.
			if (length > data.length - ptr) {
				throw new WtpProtocolException("PDU length " + length +
					" exceeds concatenated packet size");
			}
			final byte[] bytes = ByteUtils.subarray(data, ptr, length);
			// Each inner PDU is decoded on its own, and a decode failure ends the whole packet.
			packets.add(WtpPacket.decode(bytes));
			ptr += length;
		}
	}

	public String toString() {
		return super.toString() + " ::: " + "WtpConcatenatedPacket{" +
		packets.size() + " packets" +
		"}";
	}

	/**
	 * @return The list of WTP packets/PDU that a datagram contains. 
	 */
	public List getPackets() {
		return packets;
	}

}
