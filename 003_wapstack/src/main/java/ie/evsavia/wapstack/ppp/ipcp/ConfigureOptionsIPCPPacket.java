/*
 * Holds the list of IPCP configuration options carried by the configure packet family and encodes
 * or decodes it. When parsing, it reads the identifier and length header from a raw buffer and
 * hands the option bytes to IpcpConfigurationOption.extractOptions. When sending, it supplies the
 * options' total length and bytes to the base packet's writer, which puts them after the four-byte
 * header. Subclasses differ only in the code they pass in.
 */
package ie.evsavia.wapstack.ppp.ipcp;

import ie.evsavia.wapstack.ppp.lcp.ConfigurationOption;
import ie.evsavia.wapstack.util.ByteUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base for IPCP packets that carry a list of configuration options:
 * configure-request, configure-ack, configure-nak and configure-reject.
 */
public class ConfigureOptionsIPCPPacket extends IPControlProtocolPacket
{
	private List options = new ArrayList();
	
	public ConfigureOptionsIPCPPacket(int code)
	{
		super(code);
	}
	
	ConfigureOptionsIPCPPacket(int code, byte[] data)
	{
		super(code);
		// Stored as a signed byte, so identifiers above 127 become negative. The header writer
		// keeps only the low eight bits, so they still encode back correctly.
		identifier = data[1];
		// The length word is capped at the buffer size. For example, a declared length of 20 with
		// 14 bytes present gives 10 option bytes. Math.max keeps a declared length below 4 from
		// giving a negative count.
		int packetLength = Math.min(ByteUtils.extractWord(data, 2), data.length);
		byte[] optionData = ByteUtils.subarray(data, 4, Math.max(0, packetLength - 4));
		options = IpcpConfigurationOption.extractOptions(optionData);
	}
	
	ConfigureOptionsIPCPPacket(int code, int identifier, List options)
	{
		super(code);
		this.identifier = identifier;
		this.options = options;
	}
	
	protected void writeLcpData(OutputStream stream) throws IOException
	{
		for (Iterator iter = options.iterator(); iter.hasNext();)
		{
			ConfigurationOption option = (ConfigurationOption)iter.next();
			option.writeTo(stream);
		}
	}
	
	protected int getLcpDataLength()
	{
		return ConfigurationOption.sumLengths(options);
	}
	
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(super.toString()).append("\n ::: ConfigureOptionsIPCPPacket{")
			.append("options={");
		Iterator iter = options.iterator();
		while (iter.hasNext())
		{
			buff.append(", \n    ")
				.append((ConfigurationOption)iter.next());
		}
		buff.append("\n}");
		return buff.toString();
	}

	public List getOptions()
	{
		return options;
	}
}
