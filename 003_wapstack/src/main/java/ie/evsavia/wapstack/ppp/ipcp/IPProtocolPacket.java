/*
 * Carries an IP datagram over PPP. It either parses incoming bytes into an IpPacket or wraps an
 * outgoing one, and writing the packet out just writes the datagram.
 */
package ie.evsavia.wapstack.ppp.ipcp;

import ie.evsavia.wapstack.ip.IpPacket;
import ie.evsavia.wapstack.ip.IpProtocolException;
import ie.evsavia.wapstack.ppp.PppPacket;
import ie.evsavia.wapstack.ppp.PppProtocolException;

import java.io.IOException;
import java.io.OutputStream;

public class IPProtocolPacket extends PppPacket
{
	private IpPacket ipPacket;
	
	public IPProtocolPacket(byte[] data) throws PppProtocolException
	{
		super(IP_PROTOCOL_NUMBER);
		try
		{
			ipPacket = new IpPacket(data);
		}
		catch (IpProtocolException e)
		{
			// Parse errors are wrapped as PppProtocolException so the PPP layer can handle them
			// with its other failures.
			throw new PppProtocolException("Could not parse incoming packet", e);
		}
	}
	
	public IPProtocolPacket(IpPacket ipPacket)
	{
		super(IP_PROTOCOL_NUMBER);
		this.ipPacket = ipPacket;
	}
	
	protected void writePacketInformation(OutputStream stream) throws IOException
	{
		ipPacket.writeTo(stream);
	}
	
	public String toString()
	{
		return super.toString() + "\n ::: IPProtocolPacket{" + 
			"ipPacket=\n" + ipPacket +
			"\n}";
	}

	public IpPacket getIpPacket()
	{
		return ipPacket;
	}
}
