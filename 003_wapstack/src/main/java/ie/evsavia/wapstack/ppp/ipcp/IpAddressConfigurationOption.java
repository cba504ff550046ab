/*
 * The IPCP option that carries an IP address, built from four received bytes. With no argument it
 * holds four zero bytes, the form sent when no address is known yet.
 */
package ie.evsavia.wapstack.ppp.ipcp;

public class IpAddressConfigurationOption extends ContainsIpAddressConfigurationOption
{
	public IpAddressConfigurationOption(byte[] data)
	{
		super(IpcpConfigurationOption.IP_ADDRESS_TYPE);
		
		address = data;
	}
	
	public IpAddressConfigurationOption()
	{
		super(IpcpConfigurationOption.IP_ADDRESS_TYPE);
		
		address = new byte[] {0, 0, 0, 0};
	}

	public boolean isOptionValueSupported()
	{
		return true;
	}
	
	public String toString()
	{
		return super.toString() + " :: IpAddressConfigurationOption{}";
	}
}
