/*
 * Defines the IPCP configure-reject packet, which uses the shared option-list encoding with the
 * reject code and adds its own label to the debug text.
 */
package ie.evsavia.wapstack.ppp.ipcp;

import java.util.List;

public class ConfigureRejectPacket extends ConfigureOptionsIPCPPacket
{
	public ConfigureRejectPacket(int identifier, List options)
	{
		super(CONFIGURE_REJECT_CODE, identifier, options);
	}
	
	public ConfigureRejectPacket(byte[] data)
	{
		super(CONFIGURE_REJECT_CODE, data);
	}
	
	public String toString()
	{
		return super.toString() + " :: ConfigureRejectPacket{}";
	}
}
