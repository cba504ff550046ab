package ie.evsavia.wapstack;

import ie.evsavia.wapstack.ip.IpAddress;
import ie.evsavia.wapstack.ip.IpProtocol;
import ie.evsavia.wapstack.ip.IpProtocolException;
import ie.evsavia.wapstack.ip.udp.UdpProtocol;
import ie.evsavia.wapstack.ppp.PppProtocol;
import ie.evsavia.wapstack.ppp.PppProtocolException;
import ie.evsavia.wapstack.serial.GsmSerialInterface;
import ie.evsavia.wapstack.serial.SerialPort;
import ie.evsavia.wapstack.wml.WmlBrowser;
import ie.evsavia.wapstack.wsp.WspNetworkLayer;
import ie.evsavia.wapstack.wsp.WspProtocol;
import ie.evsavia.wapstack.wtp.WtpProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Main API entry point for the WAP Stack.  This provides a simple programming interface to other classes
 * in this package, most of which provide access to the individual protocol layers.
 * <p/>
 * There is one and only one WAP Stack instance required during the life of any process.  Getters and
 * setters are provided in order to check and change any configurable WAP Stack entities.  As well as
 * using getters and setters, properties files may be loaded using the configure() method.
 * <p/>
 * Referencing the protocol stack is made simple by providing direct access to the class at each
 * protocol layer.
 * <p/>
 * To connect to the network a simple call to connectToNetwork() is made.
 * <p/>
 * To disconnect from the network call disconnectFromNetwork().
 *
 */
public class WapStack {
    private ie.evsavia.wapstack.serial.GsmSerialInterface serialInterface;
    private ie.evsavia.wapstack.ip.IpProtocol ipProtocol;
    private ie.evsavia.wapstack.ppp.PppProtocol pppProtocol;
    private UdpProtocol udpProtocol;
    private WtpProtocol wtpProtocol;
    private WspProtocol wspProtocol;
    private WmlBrowser wmlBrowser;
    private WspNetworkLayer wspNetworkLayer;

    Logger logger = Logger.getLogger(getClass());

    public WapStack(SerialPort serialPort) {
        this(new GsmSerialInterface(serialPort));
    }

    private WapStack(GsmSerialInterface gsmSerialInterface) {
        this.serialInterface = gsmSerialInterface;
        ipProtocol = new IpProtocol();
        pppProtocol = new PppProtocol(gsmSerialInterface, ipProtocol);
        ipProtocol.setPppProtocol(pppProtocol);
        udpProtocol = new UdpProtocol(ipProtocol);
        wtpProtocol = new WtpProtocol(udpProtocol);
        wspProtocol = new WspProtocol(wtpProtocol);
        wmlBrowser = new WmlBrowser();
        wspNetworkLayer = new WspNetworkLayer(wspProtocol, IpAddress.NULL_ADDRESS);
        wmlBrowser.setNetworkLayer(wspNetworkLayer);
        try {
            configure("ie/evsavia/wapstack/WapStack.properties");
        } catch (Exception exp) {
            logger.warn("Could not load 'ie/evsavia/wapstack/WapStack.properties'", exp);
        }
    }

    /**
     * Apply configuration information to the wap stack instance as read from the given resource location.
     *
     * @param propertiesResourceName
     * @throws IOException
     * @throws WapStackException
     */
    public void configure(String propertiesResourceName) throws IOException, WapStackException {
        Properties props = new Properties();
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(propertiesResourceName)) {
            props.load(inputStream);
        }
        configure(props);
    }

    /**
     * Apply configuration information to the WapStack instance as read from the supplied
     * <code>java.util.Properties</code> instance.
     *
     * @param properties
     * @see WapStack#configure(String)
     */
    public void configure(Properties properties) throws WapStackException {
        ie.evsavia.util.Properties utilProps = new ie.evsavia.util.Properties(properties);
        setAccessPointName(utilProps.getString("gprs.accesspoint", ""));
        setWapGatewayAddress(utilProps.getString("wap.gateway", ""));
        setPppUserName(utilProps.getString("ppp.username", ""));
        setPppPassword(utilProps.getString("ppp.password", ""));
        setPppCaptureFileName(utilProps.getString("ppp.capture", null));
        setSimPinCode(utilProps.getString("sim.pin", null));
        setDataDialupNumber(utilProps.getString("dialup.phonenumber", null));
        setInitiateIpcp(utilProps.getBoolean("ipcp.initiate", "true"));
        setUserAgent(utilProps.getString("user.agent", null));
        setIdleConnectionTimeout(utilProps.getInt("ppp.idletimeout", 20000));
    }

    /**
     * Sets the user agent description string to the specified string for future HTTP GET requests.
     * Format of the user agent strings is standardised and defined by the WAP Forum.
     * <p/>
     * May be null in which case it will default to a minimal user agent profile.
     *
     * @param userAgent
     * @see WapStack#configure(String)
     */
    public void setUserAgent(String userAgent) {
        logger.info("user.agent = " + userAgent);
        wspNetworkLayer.setUserAgent(userAgent);
    }

    /**
     * Set whether the IPCP layer should send the initial IPCP config request packet.
     *
     * @param initiateIpcp
     */
    public void setInitiateIpcp(boolean initiateIpcp) {
        logger.info("ipcp.initiate = " + initiateIpcp);
        pppProtocol.getIpcpProtocol().setSendInitialConfigRequest(initiateIpcp);
    }

    /**
     * Set the time in milliseconds that the connection should be held for
     * when no data is received.  After the specified time, the connection
     * will be brought down.
     *
     * @param timeoutInMillis
     */
    public void setIdleConnectionTimeout(int timeoutInMillis) {
        logger.info("ppp.idletimeout = " + timeoutInMillis);
        pppProtocol.setIdleConnectionTimeout(timeoutInMillis);
    }

    /**
     * Set the phone number to dial up for a WAP data connection.
     *
     * @param dialupPhoneNumber Dialup number in the format <code>*DNUM*asterisk*phone number*#</code>, OR
     *                          <code>string of digits</code>.
     */
    public void setDataDialupNumber(String dialupPhoneNumber) {
        logger.info("dialup.phonenumber = " + dialupPhoneNumber);
        pppProtocol.setDialupPhoneNumber(dialupPhoneNumber);
    }

    /**
     * Set the PIN code for the SIM card as required to unlock the SIM if required.
     *
     * @param simPinCode
     */
    public void setSimPinCode(String simPinCode) {
        logger.info("sim.pin = " + (simPinCode == null ? null : "****"));
        serialInterface.setPin(simPinCode);
    }

    /**
     * Set the name of the optional capture file which can record the PPP data stream for later analysis.
     *
     * @param capturePppFileName
     */
    public void setPppCaptureFileName(String capturePppFileName) {
        logger.info("ppp.capture = " + capturePppFileName);
        pppProtocol.setCaptureFileName(capturePppFileName);
    }

    /**
     * Set the password which is used to authenticate the WAP Stack
     * with the WAP Gateway.
     *
     * @param authenticationPassword
     */
    public void setPppPassword(String authenticationPassword) {
        logger.info("ppp.password = " + (authenticationPassword == null ? null : "****"));
        pppProtocol.setAuthenticationPassword(authenticationPassword);
    }

    /**
     * Set the user name which is used to authenticate the WAP Stack
     * with the WAP Gateway.
     *
     * @param authenticationUserName
     */
    public void setPppUserName(String authenticationUserName) {
        logger.info("ppp.username = " + authenticationUserName);
        pppProtocol.setAuthenticationUsername(authenticationUserName);
    }

    /**
     * Set the GPRS Access Point Name that will define the network to
     * connect to.
     *
     * @param accessPointName GPRS Access Point Name.
     */
    public void setAccessPointName(String accessPointName) {
        logger.info("gprs.accesspoint = " + accessPointName);
        serialInterface.setAccessPointName(accessPointName);
    }

    /**
     * Set the IP Address of the WAP Gateway to connect to using the
     * IP Address value sourced from resolving the given host name.
     *
     * @param gatewayHostName
     * @throws WapStackException
     */
    public void setWapGatewayAddress(String gatewayHostName) throws WapStackException {
        try {
            IpAddress ipAddress = new IpAddress(InetAddress.getByName(gatewayHostName).getAddress());
            logger.info("wap.gateway = " + ipAddress);
            setWapGatewayAddress(ipAddress);
        } catch (IpProtocolException e) {
            throw new WapStackException("Invalid address " + gatewayHostName);
        } catch (UnknownHostException e) {
            throw new WapStackException("Invalid address " + gatewayHostName);
        }
    }

    /**
     * Set the IP Address of the WAP Gateway.
     *
     * @param ipAddress
     */
    public void setWapGatewayAddress(IpAddress ipAddress) {
        wspNetworkLayer.setIpAddress(ipAddress);
    }

    /**
     * Creates the required stack bindings and establishes a GPRS Link.
     * <p/>
     * Once the bindings have been created and the GPRS Link established the PPP layer itself
     * will begin to establish the final link.
     *
     * @throws PppProtocolException Link could not be established.
     */
    public void connectToNetwork() throws PppProtocolException {
        // Presuming bindings have been created
        // Create GPRS Link
        wtpProtocol.initialise();
        pppProtocol.connect();
    }

    public GsmSerialInterface getSerialInterface() {
        return serialInterface;
    }

    public IpProtocol getIpProtocol() {
        return ipProtocol;
    }

    public PppProtocol getPppProtocol() {
        return pppProtocol;
    }

    public UdpProtocol getUdpProtocol() {
        return udpProtocol;
    }

    public WtpProtocol getWtpProtocol() {
        return wtpProtocol;
    }

    public WspProtocol getWspProtocol() {
        return wspProtocol;
    }

    public WmlBrowser getWmlBrowser() {
        return wmlBrowser;
    }

    /**
     * Bring down IP and PPP links.
     */
    public void disconnectFromNetwork() {
        wspNetworkLayer.close();
        ipProtocol.shutdown();
        pppProtocol.disconnect();
    }

    public WspNetworkLayer getWspNetworkLayer() {
        return wspNetworkLayer;
    }

    public int getIdleConnectionTimeout() {
        return (int) pppProtocol.getIdleConnectionTimeout();
    }
}
