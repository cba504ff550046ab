/*
 * Base for IPCP options whose payload is a single address held as raw bytes. The bytes are written
 * out as they are, and getAsIpAddress converts them on demand into an IpAddress. A conversion
 * failure is rethrown as a PppProtocolException.
 */
package ie.evsavia.wapstack.ppp.ipcp;

import ie.evsavia.wapstack.ip.IpAddress;
import ie.evsavia.wapstack.ip.IpProtocolException;
import ie.evsavia.wapstack.ppp.PppProtocolException;
import ie.evsavia.wapstack.util.ByteUtils;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class ContainsIpAddressConfigurationOption extends IpcpConfigurationOption
{
	byte[] address;

	ContainsIpAddressConfigurationOption(int optionType)
	{
		super(optionType);
	}

	public String toString()
	{
		try
		{
			return "ContainsIpAddressConfigurationOption{" +
				"address=" + ByteUtils.hexStringWithSpaces(address) + 
				" (" + getAsIpAddress() + ")" + 
				"}";
		}
		catch (PppProtocolException e)
		{
			// Reached only when the stored bytes cannot form an IpAddress. The text then falls
			// back to hex alone, so printing never throws.
			Logger.getLogger(IpAddressConfigurationOption.class).error("in toString()", e);
			return "ContainsIpAddressConfigurationOption{" +
				"address=" + ByteUtils.hexStringWithSpaces(address) + 
				"}";
		}
	}

	public IpAddress getAsIpAddress() throws PppProtocolException
	{
		try
		{
			return new IpAddress(address);
		}
		catch (IpProtocolException e)
		{
			throw new PppProtocolException(e);
		}
	}

	/**
	 * Fixed at four, the size of an IPv4 address. The address array must hold exactly four bytes
	 * for the written option to match the length in its header.
	 */
	public int getOptionDataLength()
	{
		return 4;
	}

	protected void writeOptionData(OutputStream stream) throws IOException
	{
		stream.write(address);
	}
}
