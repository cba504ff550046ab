/*
 * Runs one PPP session over HDLC framing on a GSM serial interface. connect() installs itself as
 * frame handler, enters link establishment and starts a 500 ms timer that polls the current state
 * for timeouts and enforces the idle limit, then blocks until a network protocol reports up or a
 * failure is posted. Incoming frames are captured, decoded and queued to one worker thread that
 * hands them to the current PppProtocolState, which advances through gotoAuthenticationPhase and
 * gotoNetworkPhase. Outgoing packets and capture writes share packetSendSync; disconnect() and
 * failed connects release everything through shutdownResources.
 */
package ie.evsavia.wapstack.ppp;

import EDU.oswego.cs.dl.util.concurrent.ClockDaemon;
import EDU.oswego.cs.dl.util.concurrent.QueuedExecutor;
import EDU.oswego.cs.dl.util.concurrent.ThreadFactory;

import ie.evsavia.wapstack.ip.IpProtocol;
import ie.evsavia.wapstack.ppp.auth.PppProtocolAuthenticationState;
import ie.evsavia.wapstack.ppp.hdlc.HdlcFramingProtocol;
import ie.evsavia.wapstack.ppp.ipcp.IPControlProtocol;
import ie.evsavia.wapstack.ppp.lcp.LinkEstablishmentState;
import ie.evsavia.wapstack.ppp.lcp.TerminateRequestPacket;
import ie.evsavia.wapstack.serial.GsmSerialInterface;
import ie.evsavia.wapstack.util.ByteUtils;
import ie.evsavia.wapstack.util.LibpcapFile;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * PPP implementation
 *
 */
public final class PppProtocol implements FrameHandler
{
    private final FramingProtocol framingProtocol;
    private final Logger logger = Logger.getLogger(getClass());

    /**
     * Rebuilt on each connect; its single PppIncoming thread passes packets to the state one at a
     * time, in the order they were queued.
     */
    private QueuedExecutor incomingPacketProcessor;
    /**
     * Starts as the dead state, so packets are discarded until connect swaps in link
     * establishment; it is never null for the timer or for shutdown.
     */
    private PppProtocolState protocolState = new PppProtocolDeadState();
    private final IPControlProtocol ipcpProtocol;
    private LibpcapFile libpcapFile;
    private int maximumTransmissionUnit = 1500;
    private boolean connected = false;
    /**
     * Set by onPppConnectFailure and cleared at connect; a non-null value ends
     * waitForNetworkConnect by throwing it.
     */
    private PppProtocolException connectFailedReason = null;
    /**
     * Stamped on each frame received and each packet sent or recorded; the idle check measures
     * from it.
     */
    private long lastTrafficTime;
    private String dialupPhoneNumber = null;
    private String authenticationUsername = "";
    private String authenticationPassword = "";
    private String captureFileName;
    /**
     * In milliseconds; 0 or less turns the idle disconnect off.
     */
    private long idleConnectionTimeout = 0;
    private int authenticationProtocol = -1;
    private ClockDaemon clockDaemon;

    // Synchronise on this for when we send/write packets
    private final Object packetSendSync = new Object();
    /**
     * Lock and condition for waitForNetworkConnect; each of the three network callbacks notifies
     * on it after changing the count or the failure reason.
     */
    private final Object networkProtocolConnectMonitor = new Object();
    /**
     * Net number of network protocols up: incremented by onNetworkProtocolConnect and decremented
     * by onNetworkProtocolDisconnect.
     */
    private int numberNetworkProtocolsConnected = 0;

    public PppProtocol(GsmSerialInterface gsi)
    {
        this.framingProtocol = new HdlcFramingProtocol(gsi);
        this.ipcpProtocol = new IPControlProtocol(this);
    }

    public PppProtocol(GsmSerialInterface gsi, IpProtocol ipProtocol)
    {
        this.framingProtocol = new HdlcFramingProtocol(gsi);
        this.ipcpProtocol = new IPControlProtocol(this);
        this.ipcpProtocol.setIpProtocol(ipProtocol);
    }

    public boolean isConnected()
    {
        return connected;
    }

    public void connect() throws PppProtocolException
    {
        // A second call on a live link returns at once.
        if(connected) return;

        logger.info("Connecting PPP protocol");

        recordTrafficTime();
        connectFailedReason = null;
        // Cleared so that a count or failure left over from an earlier session cannot end the new
        // wait early.
        numberNetworkProtocolsConnected = 0;

        if(captureFileName!=null)
        {
            logger.info("Storing network trace at '"+captureFileName+"'");
            // 9 is the libpcap link type for PPP
            libpcapFile = new LibpcapFile(captureFileName, 9);
        }

        incomingPacketProcessor = new QueuedExecutor();
        incomingPacketProcessor.setThreadFactory(new ThreadFactory(){
            public Thread newThread(Runnable runnable)
            {
                return new Thread(runnable, "PppIncoming");
            }
        });
        framingProtocol.setDialupPhoneNumber(dialupPhoneNumber);
        // The handler is set before the framing starts, so no frame arrives with nowhere to go.
        framingProtocol.setFrameHandler(PppProtocol.this);
        protocolState = new LinkEstablishmentState(this);
        // A failure here is thrown as is, before the try block, so the teardown below does not run
        // for it.
        framingProtocol.start();
        try
        {
            protocolState.start();
            setupTimers();
            // Blocks with no time limit until the count reaches 1 or a failure reason is set.
            waitForNetworkConnect();
        }
        catch (Exception e)
        {
            try
            {
                shutdownResources();
            }
            catch (Exception e1)
            {
                logger.warn("Error while closing in response to connection-failure", e1);
            }
            // Every failure inside the try, including the reason thrown by the wait, becomes the
            // cause of this exception after teardown.
            throw new PppProtocolException("Interrupted while connecting protocol", e);
        }
        // Set only once a network protocol is up, so isConnected stays false throughout
        // negotiation.
        connected = true;
    }

    private void recordTrafficTime()
    {
        lastTrafficTime = System.currentTimeMillis();
    }

    private void setupTimers()
    {
        // A new daemon per connect; the true flag runs the first check at once rather than after
        // 500 ms.
        clockDaemon = new ClockDaemon();
        clockDaemon.setThreadFactory(new ThreadFactory(){
            public Thread newThread(Runnable runnable)
            {
                return new Thread(runnable, "PPP-Timers");
            }
        });
        clockDaemon.executePeriodically(500, new Runnable(){
            public void run()
            {
                checkProtocolStateForTimeout();
            }
        }, true);
    }

    private void checkProtocolStateForTimeout()
    {
        if(protocolState!=null)
        {
            protocolState.checkForTimeouts();
        }
        // Example: with a 60000 ms limit and the last traffic 61000 ms ago, a Terminate-Request
        // with identifier 0 goes out and the link is torn down. A send failure is only logged, and
        // the disconnect still runs.
        if(idleConnectionTimeout>0)
        {
            long idleTime = System.currentTimeMillis()-lastTrafficTime;
            if(idleTime>idleConnectionTimeout)
            {
                logger.info("Disconnecting due to inactivity for "+idleTime+"ms");
                try
                {
                    // Politely send terminate
                    sendPacket(new TerminateRequestPacket(0));
                }
                catch (PppProtocolException e)
                {
                    logger.warn("Couldn't terminate link cleanly", e);
                }
                disconnect();
            }
        }
    }

    public void disconnect()
    {
        // The check and the clear happen under one lock, so when the timer, the framing end and a
        // user call at once, only one of them reaches shutdownResources.
        synchronized (this)
        {
            if(!connected) return;
            connected = false;
        }
        shutdownResources();
    }

    private void shutdownResources()
    {
        // Framing stops first so that no new frames are queued while the state, IPCP, worker and
        // timers shut down; the worker still finishes the packets already queued.
        framingProtocol.stop();
        protocolState.shutdown();
        ipcpProtocol.stop();
        incomingPacketProcessor.shutdownAfterProcessingCurrentlyQueuedTasks();
        shutdownTimers();
        // The capture is closed under the send lock, so no concurrent send or receive writes to a
        // closed file.
        synchronized (packetSendSync)
        {
            if(libpcapFile!=null)
            {
                libpcapFile.close();
                // A later connect without a capture name writes no trace.
                libpcapFile = null;
            }
        }
    }

    private void shutdownTimers()
    {
        if(clockDaemon!=null)
        {
            clockDaemon.shutDown();
        }
    }

    public void handleFrame(byte[] frameData)
    {
        logger.debug("Received PPP frame:" + ByteUtils.hexString(frameData));
        // Written before decoding, so frames that fail to decode still appear in the capture.
        synchronized (packetSendSync)
        {
            if (libpcapFile != null)
            {
                libpcapFile.writeFrame(frameData);
            }
        }
        recordTrafficTime();

        try
        {
            // Decoding runs on the caller's thread and only processing is queued; a decode failure
            // drops the frame with a warning.
            handleDecodedPacket(PppPacket.decode(frameData));
        }
        catch (PppProtocolException e)
        {
            logger.warn("Could not decode packet, discarding: "+ByteUtils.hexString(frameData), e);
        }
    }

    public void onFramingProtocolEnd()
    {
        // While connect is still waiting, connected is false, so this has no effect then.
        if (connected)
        {
            disconnect();
        }
    }

    private void handleDecodedPacket(final PppPacket packet)
    {
        logger.debug("Decoded frame as: "+packet);
        try
        {
            // If the queuing thread is interrupted, the packet is dropped and the thread's
            // interrupt flag is set again.
            incomingPacketProcessor.execute(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Reads protocolState when the task runs, so a packet queued before a
                        // phase change is handled by the new state.
                        processPacket(packet);
                    }
                    catch (PppProtocolException e)
                    {
                        logger.warn("Could not process packet " + packet, e);
                    }
                }
            });
        }
        catch (InterruptedException e)
        {
            logger.error("Thread was interrupted while queuing processing of " + packet, e);
            Thread.currentThread().interrupt();
        }
    }

    private void processPacket(PppPacket packet) throws PppProtocolException
    {
        protocolState.processPacket(packet);
    }

    public void sendPacket(PppPacket packet) throws PppProtocolException
    {
        logger.debug("Sending packet "+packet);
        recordTrafficTime();

        try
        {
            // Encoding happens outside the lock. The capture write and the wire write share it, so
            // the capture order matches the send order and packets from the timer, worker and user
            // threads do not interleave on the link.
            byte[] encoded = packet.encode();
            synchronized (packetSendSync)
            {
                if(libpcapFile!=null)
                {
                    libpcapFile.writeFrame(encoded);
                }

                framingProtocol.writePacket(encoded);
            }
        }
        catch (IOException e)
        {
            logger.warn("Could not write", e);
            throw new PppProtocolException("Could not write", e);
        }
    }

    /**
     * Adds a packet to the capture and refreshes the traffic time without sending it.
     */
    public void recordPacket(PppPacket packet)
    {
        recordTrafficTime();

        byte[] encoded = packet.encode();
        synchronized (packetSendSync)
        {
            if(libpcapFile!=null)
            {
                libpcapFile.writeFrame(encoded);
            }
        }
    }

    public void gotoAuthenticationPhase() throws PppProtocolException
    {
        // The new state replaces the old one before its start runs on the calling thread.
        protocolState = new PppProtocolAuthenticationState(this);
        protocolState.start();
    }

    public void gotoNetworkPhase() throws PppProtocolException
    {
        protocolState = new PppProtocolNetworkState(this);
        protocolState.start();
    }

    public IPControlProtocol getIpcpProtocol()
    {
        return ipcpProtocol;
    }

    public synchronized void onNetworkProtocolConnect(NetworkControlProtocol protocol)
    {
        logger.info("Protocol "+protocol+" connected");
        // The count changes under this object's lock, and then the waiter in connect is woken to
        // re-check it.
        numberNetworkProtocolsConnected++;
        synchronized (networkProtocolConnectMonitor)
        {
            networkProtocolConnectMonitor.notifyAll();
        }
    }

    public synchronized void onPppConnectFailure(PppProtocolException reason)
    {
        logger.info("PPP connection failed!", reason);

        // A non-null reason makes the wait throw it, even if a protocol had already counted as up.
        connectFailedReason = reason;
        synchronized (networkProtocolConnectMonitor)
        {
            networkProtocolConnectMonitor.notifyAll();
        }
    }

    public synchronized void onNetworkProtocolDisconnect(NetworkControlProtocol protocol)
    {
        logger.info("Protocol "+protocol+" disconnected");
        // Example: with one protocol up, a disconnect takes the count to 0, and a connect that is
        // still waiting keeps waiting.
        numberNetworkProtocolsConnected--;
        synchronized (networkProtocolConnectMonitor)
        {
            networkProtocolConnectMonitor.notifyAll();
        }
    }

    private void waitForNetworkConnect() throws InterruptedException, PppProtocolException
    {
        synchronized (networkProtocolConnectMonitor)
        {
            // Re-checks after every wake-up, including spurious ones; only a count of exactly one
            // connected protocol ends the wait.
            while(numberNetworkProtocolsConnected!=1 && connectFailedReason==null)
            {
                networkProtocolConnectMonitor.wait();
            }
        }

        if(connectFailedReason!=null)
        {
            throw connectFailedReason;
        }

        logger.debug("Network protocols connected");
    }

    public int getMaximumTransmissionUnit()
    {
        return maximumTransmissionUnit;
    }

    public String getAuthenticationPassword()
    {
        return authenticationPassword;
    }

    public String getAuthenticationUsername()
    {
        return authenticationUsername;
    }

    public void setAuthenticationUsername(String authenticationUsername)
    {
        this.authenticationUsername = authenticationUsername;
    }

    public void setAuthenticationPassword(String authenticationPassword)
    {
        this.authenticationPassword = authenticationPassword;
    }

    public String getCaptureFileName()
    {
        return captureFileName;
    }

    public void setCaptureFileName(String captureFileName)
    {
        // Read only by connect, so a change takes effect on the next connect.
        this.captureFileName = captureFileName;
    }

    public void setAuthenticationProtocol(int authenticationProtocol)
    {
        this.authenticationProtocol = authenticationProtocol;
    }

    public int getAuthenticationProtocol()
    {
        return authenticationProtocol;
    }

    public FramingProtocol getFramingProtocol()
    {
        return framingProtocol;
    }

    public String getDialupPhoneNumber()
    {
        return dialupPhoneNumber;
    }

    public void setDialupPhoneNumber(String dialupPhoneNumber)
    {
        // Handed to the framing protocol at the next connect.
        this.dialupPhoneNumber = dialupPhoneNumber;
    }

    public long getIdleConnectionTimeout()
    {
        return idleConnectionTimeout;
    }

    /**
     * The idle timeout will close the connect after the specified number of millis without traffic
     */
    public void setIdleConnectionTimeout(long idleConnectionTimeout)
    {
        // Checked on each 500 ms tick, so a change also applies to a live link, and the disconnect
        // can come up to about half a second after the limit passes.
        this.idleConnectionTimeout = idleConnectionTimeout;
    }
}
