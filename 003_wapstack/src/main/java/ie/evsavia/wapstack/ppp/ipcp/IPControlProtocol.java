/*
 * Runs IPCP address negotiation over a PPP link, then acts as the IP network interface for that
 * link. Incoming packets arrive through processPacket. CCP packets are always answered. Other
 * packets go to configuration handling until one ack has been sent and one received, and after
 * that IP packets are passed to the attached IpProtocol. Each configuration step calls
 * continueNegotiation, which either announces the connection or sends another configure request.
 * stop clears the negotiated state, and checkForTimeouts reports a failure if configuration
 * traffic stalls.
 */
package ie.evsavia.wapstack.ppp.ipcp;

import ie.evsavia.wapstack.ip.IpAddress;
import ie.evsavia.wapstack.ip.IpPacket;
import ie.evsavia.wapstack.ip.IpProtocol;
import ie.evsavia.wapstack.ip.IpProtocolException;
import ie.evsavia.wapstack.ip.NetworkInterface;
import ie.evsavia.wapstack.ppp.CcpPacket;
import ie.evsavia.wapstack.ppp.NetworkControlProtocol;
import ie.evsavia.wapstack.ppp.PppPacket;
import ie.evsavia.wapstack.ppp.PppProtocol;
import ie.evsavia.wapstack.ppp.PppProtocolException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * IP Control Protocol: negotiates the IP address and then carries IP packets.
 */
public class IPControlProtocol implements NetworkInterface, NetworkControlProtocol
{
	private PppProtocol pppProtocol;
	private Logger logger = Logger.getLogger(getClass());
	
	/**
	 * Set when the peer acks our request, and cleared only by stop.
	 */
	private boolean ackReceived;
	/**
	 * Set when we ack the peer's request. Negotiation is complete only when both this and
	 * ackReceived are true.
	 */
	private boolean ackSent;
	private IpAddress ipAddress;
	private IpProtocol ipProtocol;
	private boolean sendInitialConfigRequest = true;
	/**
	 * Time of the last configuration-phase packet. Zero means the timeout check is off until such
	 * a packet arrives.
	 */
	private long lastReceived;
	/**
	 * Identifier for our next configure request. It rises by one on each send, so the first
	 * request uses 3.
	 */
	private int idGen = 3;

	public IPControlProtocol(PppProtocol pppProtocol)
	{
		this.pppProtocol = pppProtocol;
	}
	
	public void processPacket(PppPacket packet) throws PppProtocolException
	{
		if (packet instanceof CcpPacket)
		{
			CcpPacket ccpPacket = (CcpPacket)packet;
			// Terminate-acks are dropped. Any other CCP packet is sent back with its code changed
			// to ack or reject.
			if (ccpPacket.getCode() != CcpPacket.CCP_TERMINATE_ACK_CODE)
			{
				// empty request is acknowledged, anything else rejected
				if (ccpPacket.getData().length == 0)
				{
					ccpPacket.setCode(CcpPacket.CCP_ACK_CODE);
				}
				else
				{
					ccpPacket.setCode(CcpPacket.CCP_REJECT_CODE);
				}
				pppProtocol.sendPacket(ccpPacket);
			}
		}
		else if (isNegotiationComplete())
		{
			processActivePhase(packet);
		}
		else
		{
			lastReceived = System.currentTimeMillis();
			processConfigurationPhase(packet);
		}
	}

	private void processActivePhase(PppPacket packet)
	{
		// IP packets that arrive before an IpProtocol is attached are silently dropped.
		if (packet instanceof IPProtocolPacket)
		{
			IPProtocolPacket ipProtocolPacket = (IPProtocolPacket)packet;
			if (ipProtocol != null)
			{
				ipProtocol.handlePacket(ipProtocolPacket.getIpPacket());
			}
		}
		else
		{
			logger.debug("Packet received in network active phase: " + packet);
		}
	}

	private void processConfigurationPhase(PppPacket packet) throws PppProtocolException
	{
		if (packet instanceof ConfigureRequestPacket)
		{
			ConfigureRequestPacket configureRequestPacket = (ConfigureRequestPacket)packet;
			
			extractIpAddress(configureRequestPacket);
			
			// Echoes the peer's own identifier and option list, so every configure request from
			// the peer is accepted as it is.
			ConfigureAckPacket ackPacket = new ConfigureAckPacket(configureRequestPacket.getIdentifier(), configureRequestPacket.getOptions());
			logger.debug("Processing configure request: sending " + ackPacket);
			pppProtocol.sendPacket(ackPacket);
			ackSent = true;
			continueNegotiation();
		}
		else if (packet instanceof ConfigureNackPacket)
		{
			ConfigureNackPacket nackPacket = (ConfigureNackPacket)packet;
			// Takes only the first option and casts it, assuming the nak suggests an address. The
			// next request will then carry that address.
			IpAddressConfigurationOption addressOption = (IpAddressConfigurationOption)nackPacket.getOptions().get(0);
			ipAddress = addressOption.getAsIpAddress();
			logger.debug("Got ip address " + addressOption);
			continueNegotiation();
		}
		else if (packet instanceof ConfigureAckPacket)
		{
			logger.debug("Got config ack: " + packet);
			ackReceived = true;
			continueNegotiation();
		}
		else
		{
			logger.debug("Discarding received packet " + packet);
		}
	}
	
	private void extractIpAddress(ConfigureRequestPacket configureRequestPacket)
	throws PppProtocolException
	{
		for (Iterator iter = configureRequestPacket.getOptions().iterator(); iter.hasNext();)
		{
			IpcpConfigurationOption ipcpOption = (IpcpConfigurationOption)iter.next();
			// Only the first address seen is kept. Once ipAddress is set, later requests do not
			// change it.
			if (ipcpOption instanceof IpAddressConfigurationOption && ipAddress == null)
			{
				IpAddressConfigurationOption addressConfigOption = (IpAddressConfigurationOption)ipcpOption;
				ipAddress = addressConfigOption.getAsIpAddress();
			}
		}
	}

	private void continueNegotiation() throws PppProtocolException
	{
		if (isNegotiationComplete())
		{
			logger.info("Connected successfully with ip address: " + ipAddress);
			if (ipProtocol != null)
			{
				ipProtocol.addNetworkInterface(this);
			}
			pppProtocol.onNetworkProtocolConnect(this);
		}
		else if (!ackReceived)
		{
			sendConfigureRequest();
		}
	}
	
	private boolean isNegotiationComplete()
	{
		return ackReceived && ackSent;
	}

	public void start() throws PppProtocolException
	{
		logger.info("IPCP starting.");
		lastReceived = 0;
		if (sendInitialConfigRequest)
		{
			sendConfigureRequest();
		}
	}

	private void sendConfigureRequest() throws PppProtocolException
	{
		List options = new ArrayList();
		if (ipAddress == null)
		{
			// The option is all zeros when no address is known yet, leaving the peer to supply one
			// with a nak.
			options.add(new IpAddressConfigurationOption());
		}
		else
		{
			options.add(new IpAddressConfigurationOption(ipAddress.getAddressAsBytes()));
		}
		pppProtocol.sendPacket(new ConfigureRequestPacket(idGen++, options));
	}

	public IpProtocol getIpProtocol()
	{
		return ipProtocol;
	}

	public void setIpProtocol(IpProtocol ipProtocol)
	{
		// first time it is set there is no ip protocol..
		if (this.ipProtocol != null)
		{
			this.ipProtocol.removeNetworkInterface(this);
		}
		
		this.ipProtocol = ipProtocol;
		// Registers at once when negotiation has already finished. Otherwise continueNegotiation
		// registers the interface when it completes.
		if (isNegotiationComplete())
			ipProtocol.addNetworkInterface(this);
	}

	public IpAddress getIpAddress()
	{
		return ipAddress;
	}

	public int getMaximumTransmissionUnit()
	{
		return pppProtocol.getMaximumTransmissionUnit() - 2;
	}

	public void stop()
	{
		if (ipProtocol != null)
		{
			ipProtocol.removeNetworkInterface(this);
		}
		ackReceived = false;
		ackSent = false;
		// Clearing the address makes the next start ask for a new one with a zero-address request.
		ipAddress = null;
		logger.info("Network interface shutdown");
		pppProtocol.onNetworkProtocolDisconnect(this);
	}

	public void sendPacket(IpPacket ipPacket) throws IpProtocolException
	{
		logger.debug("Sending packet: " + ipPacket);
		try
		{
			pppProtocol.sendPacket(new IPProtocolPacket(ipPacket));
		}
		catch (PppProtocolException e)
		{
			throw new IpProtocolException("Could not send packet", e);
		}
	}
	
	public boolean isSendInitialConfigRequest()
	{
		return sendInitialConfigRequest;
	}

	public void setSendInitialConfigRequest(boolean sendInitialConfigRequest)
	{
		this.sendInitialConfigRequest = sendInitialConfigRequest;
	}

	public void checkForTimeouts()
	{
		if (lastReceived == 0)
		{
			return;
		}
		// After negotiation completes, the method never reports anything. While negotiation is
		// pending, every call made more than 10000 ms after the last configuration packet reports
		// another failure.
		if (!isNegotiationComplete())
		{
			long elapsed = System.currentTimeMillis() - lastReceived;
			if (elapsed > 10000)
			{
				pppProtocol.onPppConnectFailure(new PppProtocolException("IPCP negotiation not received packet for last " + elapsed + "ms"));
			}
		}
	}

	public void reset()
	{
		lastReceived = 0;
	}
}
