/*
 * Holds one UDP datagram and converts it to and from the data of an IPv4 packet. The IpPacket
 * constructor parses and checks the 8-byte header, keeps only the payload and verifies the
 * checksum. createIpPacket does the reverse and writes the header with a fresh checksum. Both rely
 * on calculateChecksum, which sums a pseudo-header of addresses, protocol and length together with
 * the header fields and payload. So the source address must be final before an IpPacket is built.
 */
package ie.evsavia.wapstack.ip.udp;

import ie.evsavia.wapstack.ip.IpAddress;
import ie.evsavia.wapstack.ip.IpPacket;
import ie.evsavia.wapstack.util.ByteUtils;
import ie.evsavia.wapstack.util.OnesComplement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A single UDP packet.
 */
public class UdpPacket {

	private IpAddress sourceAddress;
	private IpAddress destinationAddress;
	private int sourcePort;
	private int destinationPort;
	private byte[] data;
	/**
	 * Shared by all instances; each createIpPacket call takes the next IP identification value,
	 * starting at 1.
	 */
	private static int idGen = 1;

	public UdpPacket(IpAddress destinationAddress, int sourcePort, int destinationPort, byte[] data) {
		// A null address here is filled in by UdpProtocol.sendPacket before any checksum is
		// computed.
		this.sourceAddress = IpAddress.NULL_ADDRESS;
		this.destinationAddress = destinationAddress;
		this.sourcePort = sourcePort;
		this.destinationPort = destinationPort;
		this.data = data;
	}

	public UdpPacket(IpAddress sourceAddress, IpAddress destinationAddress, int sourcePort, int destinationPort, byte[] data) {
		this.sourceAddress = sourceAddress;
		this.destinationAddress = destinationAddress;
		this.sourcePort = sourcePort;
		this.destinationPort = destinationPort;
		this.data = data;
	}

	public UdpPacket(IpPacket packet) throws UdpProtocolException {
		if (packet.getProtocol() != UdpProtocol.UDP_PROTOCOL) {
			throw new UdpProtocolException("Protocol "+packet.getProtocol()+" is not udp");
		}
		sourceAddress = packet.getSourceAddress();
		destinationAddress = packet.getDestinationAddress();
		byte[] packetData = packet.getData();
		// The header holds four 16-bit words: source port, destination port, length and checksum,
		// at offsets 0, 2, 4 and 6.
		if (packetData.length < 8) {
			throw new UdpProtocolException("Only "+packetData.length+" bytes, less than a udp header: "+packet);
		}

		sourcePort = ByteUtils.extractWord(packetData, 0);
		destinationPort = ByteUtils.extractWord(packetData, 2);

		int udpHeaderLength = ByteUtils.extractWord(packetData, 4);

		//we have the whole packet?
		if (udpHeaderLength < 8 || packetData.length < udpHeaderLength) {
			// The length field counts header plus payload, so it must be at least 8 and no more
			// than the bytes received; e.g. a field of 20 with 30 bytes present passes, keeps 12
			// payload bytes and ignores the last 10.
			throw new UdpProtocolException("Header claims length "+udpHeaderLength+" but only "+packetData.length+" available.");
		}

		// The received checksum is not fed into the recomputation below, which works only from the
		// parsed fields.
		int checksum = ByteUtils.extractWord(packetData, 6);

		//we just want the data, not the udp header
		data = ByteUtils.subarray(packetData, 8, udpHeaderLength - 8);

		// Uses the addresses from the IP header, so the check fails if those differ from the
		// addresses the sender summed.
		int calculatedChecksum = calculateChecksum();

		// A checksum of zero means the sender computed none.
		if (checksum != 0 && checksum != calculatedChecksum) {
			throw new UdpProtocolException("Checksum mismatch. Expected "+Integer.toHexString(calculatedChecksum)+" was "+Integer.toHexString(checksum)+": "+packet);
		}
	}

	public IpPacket createIpPacket() {
		IpPacket ipPacket = new IpPacket();
		ipPacket.setProtocol(UdpProtocol.UDP_PROTOCOL);
		ipPacket.setIdentification(idGen++);

		ipPacket.setDestinationAddress(destinationAddress);
		ipPacket.setSourceAddress(sourceAddress);

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Ports and length are written high byte first; e.g. port 9201 (0x23F1) becomes 0x23 then
		// 0xF1.
		buffer.write((sourcePort >> 8) & 0xFF);
		buffer.write((sourcePort >> 0) & 0xFF);
		buffer.write((destinationPort >> 8) & 0xFF);
		buffer.write((destinationPort >> 0) & 0xFF);

		// Counts the 8 header bytes plus the payload; e.g. 100 payload bytes give 108.
		int udpPacketLength = 8 + data.length;
		buffer.write((udpPacketLength >> 8) & 0xFF);
		buffer.write((udpPacketLength >> 0) & 0xFF);

		// Computed from the fields with the checksum field taken as zero, so sourceAddress must
		// already be set.
		int checksum = calculateChecksum();

		buffer.write((checksum >> 8) & 0xFF);
		buffer.write((checksum >> 0) & 0xFF);

		try {
			// OutputStream.write(byte[]) declares IOException; it is rethrown unchecked here.
			buffer.write(data);
		} catch (IOException e) {
			throw new RuntimeException("ByteArrayOutputStream", e);
		}

		ipPacket.setData(buffer.toByteArray());

		return ipPacket;
	}

	private int calculateChecksum() {
		// Adds the 16-bit quantities into an int and folds the carries back in only once, at the
		// end.
		int word32 = 0;

		// The length is summed twice: once in the pseudo-header and once as the header field.
		int udpLength = 8 + data.length;
		word32 += OnesComplement.doCarry(sourceAddress.getAddress());
		word32 += OnesComplement.doCarry(destinationAddress.getAddress());

		// The pseudo-header adds the source and destination addresses, protocol 17 and the UDP
		// length.
		word32 += UdpProtocol.UDP_PROTOCOL;
		word32 += udpLength;

		//udp header fields and data
		word32 += sourcePort;
		word32 += destinationPort;
		word32 += udpLength;
		word32 += OnesComplement.doOnesComplementAdd(data);

		// Folds the carries into 16 bits, then inverts those bits to give the ones' complement of
		// the sum.
		return OnesComplement.doCarry(word32) ^ 0xFFFF;
	}

	public IpAddress getSourceAddress() {
		return sourceAddress;
	}

	public IpAddress getDestinationAddress() {
		return destinationAddress;
	}

	public int getSourcePort() {
		return sourcePort;
	}

	public int getDestinationPort() {
		return destinationPort;
	}

	public byte[] getData() {
		return data;
	}

	public String toString() {
		return ("UdpPacket{" +
			"sourceAddress=" + sourceAddress +
			", destinationAddress=" + destinationAddress +
			", sourcePort=" + sourcePort +
			", destinationPort=" + destinationPort +
			", data=" + ByteUtils.hexString(data) +
			'}');
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof UdpPacket)) return false;

		final UdpPacket udpPacket = (UdpPacket) o;

		if (destinationPort != udpPacket.destinationPort) return false;
		if (sourcePort != udpPacket.sourcePort) return false;
		if (!Arrays.equals(data, udpPacket.data)) return false;
		if (destinationAddress != null ? !destinationAddress.equals(udpPacket.destinationAddress) : udpPacket.destinationAddress != null) return false;
		if (sourceAddress != null ? !sourceAddress.equals(udpPacket.sourceAddress) : udpPacket.sourceAddress != null) return false;

		return true;
	}

	/**
	 * Leaves out data, which equals does compare, so equal packets still get equal hashes.
	 */
	public int hashCode() {
		int result;
		result = (sourceAddress != null ? sourceAddress.hashCode() : 0);
		result = 29 * result + (destinationAddress != null ? destinationAddress.hashCode() : 0);
		result = 29 * result + sourcePort;
		result = 29 * result + destinationPort;
		return result;
	}

	/**
	 * The checksum depends on this value, so set it before calling createIpPacket.
	 */
	public void setSourceAddress(IpAddress sourceAddress) {
		this.sourceAddress = sourceAddress;
	}
}
