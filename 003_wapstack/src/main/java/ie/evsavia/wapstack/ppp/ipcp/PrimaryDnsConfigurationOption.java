/*
 * The IPCP option that carries the primary DNS server address. It reuses the four-byte address
 * handling, and with no argument it holds four zero bytes.
 */
package ie.evsavia.wapstack.ppp.ipcp;

public class PrimaryDnsConfigurationOption extends ContainsIpAddressConfigurationOption
{
	public PrimaryDnsConfigurationOption(byte[] data)
	{
		super(IpcpConfigurationOption.PRIMARY_DNS_ADDRESS_TYPE);
		
		address = data;
	}
	
	public PrimaryDnsConfigurationOption()
	{
		super(IpcpConfigurationOption.PRIMARY_DNS_ADDRESS_TYPE);
		
		address = new byte[] {0, 0, 0, 0};
	}

	public boolean isOptionValueSupported()
	{
		return true;
	}
	
	public String toString()
	{
		return super.toString() + " :: PrimaryDnsConfigurationOption{}";
	}
}
