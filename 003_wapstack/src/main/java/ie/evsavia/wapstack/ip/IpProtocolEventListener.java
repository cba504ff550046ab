/*
 * Callbacks IpProtocol makes after an interface is added or removed, passing itself and that
 * interface.
 */
package ie.evsavia.wapstack.ip;

public interface IpProtocolEventListener {

	public void onNetworkInterfaceConnected(IpProtocol ipProtocol, NetworkInterface networkInterface);

	public void onNetworkInterfaceDisconnected(IpProtocol ipProtocol, NetworkInterface networkInterface);
}
