/*
 * Defines the IPCP configure-ack packet, which uses the shared option-list encoding with the ack
 * code and adds its own label to the debug text.
 */
package ie.evsavia.wapstack.ppp.ipcp;

import java.util.List;

public class ConfigureAckPacket extends ConfigureOptionsIPCPPacket
{
	public ConfigureAckPacket(int identifier, List options)
	{
		super(CONFIGURE_ACK_CODE, identifier, options);
	}
	
	public ConfigureAckPacket(byte[] data)
	{
		super(CONFIGURE_ACK_CODE, data);
	}
	
	public String toString()
	{
		return super.toString() + " :: ConfigureAckPacket{}";
	}
}
