/*
 * Encodes the common IPCP header: code, identifier and a two-byte length that covers the header
 * plus the body. The static factory chooses the subclass from the first byte. The four configure
 * codes become option-carrying packets, and any other code becomes a bare instance. Subclasses add
 * a body by overriding writeLcpData and getLcpDataLength.
 */
package ie.evsavia.wapstack.ppp.ipcp;

import ie.evsavia.wapstack.ppp.PppPacket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * IP control protocol packet: code, identifier, length, then the packet data.
 * Codes other than configure request/ack/nak/reject are kept as plain
 * packets.
 */
public class IPControlProtocolPacket extends PppPacket
{
	private int code;
	int identifier;
	
	final static int CONFIGURE_REQUEST_CODE = 0x1;
	final static int CONFIGURE_ACK_CODE = 0x2;
	final static int CONFIGURE_NAK_CODE = 0x3;
	final static int CONFIGURE_REJECT_CODE = 0x4;
	
	
	public IPControlProtocolPacket(int code, int identifier)
	{
		super(IPCP_PROTOCOL_NUMBER);
		
		this.code = code;
		this.identifier = identifier;
	}
	IPControlProtocolPacket(int code)
	{
		super(IPCP_PROTOCOL_NUMBER);

		this.code = code;
	}

	/**
	 * Keeps only the code and identifier of an unrecognised packet. Its body is dropped, so
	 * sending it again would write a length of 4.
	 */
	private IPControlProtocolPacket(byte[] data)
	{
		super(IPCP_PROTOCOL_NUMBER);
		
		code = data[0];
		identifier = data[1];
	}
	
	public String toString()
	{
		return super.toString() + "\n ::: IPControlProtocolPacket{" + 
			"code=" + code +
			", identifier=" + identifier + 
			"}";
	}
	
	public static IPControlProtocolPacket createIpcpPacket(byte[] data)
	{
		// The code byte is read as signed, and only the values 1 to 4 select a subclass.
		switch (data[0])
		{
			case CONFIGURE_REQUEST_CODE:
				return new ConfigureRequestPacket(data);
			case CONFIGURE_ACK_CODE:
				return new ConfigureAckPacket(data);
			case CONFIGURE_NAK_CODE:
				return new ConfigureNackPacket(data);
			case CONFIGURE_REJECT_CODE:
				return new ConfigureRejectPacket(data);
			default:
				return new IPControlProtocolPacket(data);
		}
	}

	protected void writePacketInformation(OutputStream stream) throws IOException
	{
		stream.write(code);
		stream.write(identifier);
		// The length is written big-endian. For example, one address option (6 bytes) gives 4 + 6
		// = 10, which is written as 0x00 then 0x0A.
		int length = getLength();
		stream.write((length >> 8) & 0xff);
		stream.write((length >> 0) & 0xff);
		writeLcpData(stream);
	}
	
	void writeLcpData(OutputStream stream) throws IOException
	{
	}
	
	private int getLength()
	{
		return 4 + getLcpDataLength();
	}
	
	int getLcpDataLength()
	{
		// on the IPControlProtocolPacket there is no lcp data
		// other lcp packets might provide their own implementation
		return 0;
	}
	public int getCode()
	{
		return code;
	}
	public int getIdentifier()
	{
		return identifier;
	}
}
