/*
 * Keeps an IPCP option of an unrecognised type as its raw payload. The option can then be printed
 * or written back byte for byte, but isOptionValueSupported reports it as unsupported.
 */
package ie.evsavia.wapstack.ppp.ipcp;

import ie.evsavia.wapstack.util.ByteUtils;

import java.io.IOException;
import java.io.OutputStream;

public class UnknownConfigurationOption extends IpcpConfigurationOption
{
	private byte[] optionData;
	
	public UnknownConfigurationOption(int type, byte[] optionData)
	{
		super(type);
		this.optionData = optionData;
	}
	
	/**
	 * Follows the stored payload, unlike the address options, which always report four.
	 */
	public int getOptionDataLength()
	{
		return optionData.length;
	}

	protected void writeOptionData(OutputStream stream) throws IOException
	{
		stream.write(optionData);
	}
	
	public String toString()
	{
		return super.toString() + " ::: UnknownConfigurationOption{" + 
			"optionData=" + ByteUtils.hexString(optionData) +
			"}";
	}

	public boolean isOptionValueSupported()
	{
		return false;
	}
}
