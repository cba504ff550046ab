/*
 * Defines the IPCP configure-request packet, which uses the shared option-list encoding with the
 * request code and adds its own label to the debug text.
 */
package ie.evsavia.wapstack.ppp.ipcp;

import java.util.List;

public class ConfigureRequestPacket extends ConfigureOptionsIPCPPacket
{
	public ConfigureRequestPacket(int identifier, List options)
	{
		super(CONFIGURE_REQUEST_CODE, identifier, options);
	}
	
	public ConfigureRequestPacket(byte[] data)
	{
		super(CONFIGURE_REQUEST_CODE, data);
	}
	
	public String toString()
	{
		return super.toString() + " :: ConfigureRequestPacket{}";
	}
}
