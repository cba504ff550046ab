/*
 * Defines the IPCP configure-nak packet, which uses the shared option-list encoding with the nak
 * code and adds its own label to the debug text.
 */
package ie.evsavia.wapstack.ppp.ipcp;

import java.util.List;

public class ConfigureNackPacket extends ConfigureOptionsIPCPPacket
{
	public ConfigureNackPacket(int identifier, List options)
	{
		super(CONFIGURE_NAK_CODE, identifier, options);
	}
	
	public ConfigureNackPacket(byte[] data)
	{
		super(CONFIGURE_NAK_CODE, data);
	}
	
	public String toString()
	{
		return super.toString() + " :: ConfigureNackPacket{}";
	}
}
