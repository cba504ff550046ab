/*
 * Parent of every IPCP option type. It holds the type codes and turns an option byte block into a
 * list of typed option objects. Address and primary-DNS types get classes that read addresses, and
 * any other type is kept as raw bytes.
 */
package ie.evsavia.wapstack.ppp.ipcp;

import ie.evsavia.wapstack.ppp.lcp.ConfigurationOption;
import ie.evsavia.wapstack.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * STUFF IN COMMON FOR UNKNOWN AND KNOWN CONFIGURATION OPTIONS
 * 
 * 
 */
public class IpcpConfigurationOption extends ConfigurationOption
{
	private static final int IP_COMPRESSION_PROTOCOL_TYPE = 0x2;
	
	final static int IP_ADDRESS_TYPE = 0x3;
	final static int PRIMARY_DNS_ADDRESS_TYPE = 0x81;

	IpcpConfigurationOption(int optionType)
	{
		super(optionType);
	}

	private static IpcpConfigurationOption createConfigurationOption(int type, byte[] optionData)
	{
		switch (type)
		{
			case IP_ADDRESS_TYPE:
				return new IpAddressConfigurationOption(optionData);
			case PRIMARY_DNS_ADDRESS_TYPE:
				return new PrimaryDnsConfigurationOption(optionData);
			default:
				return new UnknownConfigurationOption(type, optionData);
		}
	}
	
	public String toString()
	{
		return "ConfigurationOption{" +
			"optionType=" + getOptionType() +
			"}";
	}

	static List extractOptions(byte[] data)
	{
		int pos = 0;
		List options = new ArrayList();
		// Walks type-length records in which the length counts its own two header bytes. For
		// example, 03 06 a b c d gives one address option with the four bytes a b c d. A length
		// below 2, or one that runs past the buffer, stops the walk, and the options parsed so far
		// are kept.
		while (pos + 1 < data.length)
		{
			int type = data[pos] & 0xff;
			int length = data[pos + 1] & 0xff;
			if (length < 2 || length > data.length - pos)
			{
				break;
			}
			options.add(createConfigurationOption(type, ByteUtils.subarray(data, pos + 2, length - 2)));
			pos += length;
		}
		return options;
	}

	public boolean isOptionValueSupported()
	{
		return false;
	}
}
