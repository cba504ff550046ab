package ie.evsavia.wapstack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ie.evsavia.stubs.modem.GsmModemStandIn;
import ie.evsavia.wapstack.ppp.PppProtocolException;
import ie.evsavia.wapstack.serial.GsmSerialInterface;
import ie.evsavia.wapstack.serial.LocalSerialPort;
import ie.evsavia.wapstack.serial.PtyPair;
import ie.evsavia.wapstack.serial.SerialPort;
import ie.evsavia.wapstack.serial.multiplex.SerialMultiplexProtocol;
import ie.evsavia.wapstack.serial.multiplex.VirtualSerialPort;
import ie.evsavia.wapstack.wsp.WspReplyPacket;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The stack's jobs, run against the modem stand-in: connect and disconnect, fetch, post, the
 * multiplexer and a pseudo-terminal.
 */
public class WapStackTest {

    private static final String PAGE = "<wml><card><p>Hello</p></card></wml>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File wapRoot;
    private GsmModemStandIn modem;
    private WapStack wapStack;

    @Before
    public void setUp() throws Exception {
        wapRoot = folder.newFolder("wap");
        Files.write(new File(wapRoot, "index.wml").toPath(), PAGE.getBytes("UTF-8"));
        modem = new GsmModemStandIn(wapRoot);
    }

    @After
    public void tearDown() {
        if (wapStack != null) {
            wapStack.disconnectFromNetwork();
        }
    }

    private WapStack connect(SerialPort port) throws Exception {
        wapStack = new WapStack(port);
        wapStack.connectToNetwork();
        return wapStack;
    }

    private void assertFetchesIndex(WapStack stack) throws Exception {
        WspReplyPacket reply = stack.getWmlBrowser().load("http://wap/index.wml");
        assertEquals(200, reply.getStatus());
        assertEquals("text/vnd.wap.wml", reply.getContentType());
        assertEquals(PAGE, new String(reply.getData(), "UTF-8"));
    }

    @Test(timeout = 30000)
    public void connectsInDataModeAndDisconnects() throws Exception {
        connect(modem);
        assertTrue(wapStack.getPppProtocol().isConnected());
        assertEquals(0x7F000002, wapStack.getPppProtocol().getIpcpProtocol().getIpAddress().getAddress());
        assertTrue(modem.getAtCommands().contains("at+cgdata=PPP,1"));
        wapStack.disconnectFromNetwork();
        assertFalse(wapStack.getPppProtocol().isConnected());
        assertEquals(0, wapStack.getIpProtocol().getNumberNetworkInterfaces());
    }

    @Test(timeout = 30000)
    public void dialsUpWithPinAndChap() throws Exception {
        modem.setSimPin("1234");
        modem.setChap(true);
        wapStack = new WapStack(modem);
        wapStack.setSimPinCode("1234");
        wapStack.setDataDialupNumber("*99***1#");
        wapStack.connectToNetwork();
        assertTrue(modem.getAtCommands().contains("at+cpin=\"1234\""));
        assertTrue(modem.getAtCommands().contains("atd*99***1#"));
        assertFalse(modem.getAtCommands().contains("at+cgdata=PPP,1"));
        assertFetchesIndex(wapStack);
    }

    @Test(timeout = 30000)
    public void wrongPinIsRefused() throws Exception {
        modem.setSimPin("1234");
        wapStack = new WapStack(modem);
        wapStack.setSimPinCode("4321");
        try {
            wapStack.connectToNetwork();
            fail("connected with a wrong PIN");
        } catch (PppProtocolException expected) {
        }
        assertFalse(wapStack.getPppProtocol().isConnected());
    }

    @Test(timeout = 30000)
    public void wrongPasswordIsRefusedAndTheNextConnectWorks() throws Exception {
        wapStack = new WapStack(modem);
        wapStack.setPppPassword("wrong");
        try {
            wapStack.connectToNetwork();
            fail("connected with a wrong password");
        } catch (PppProtocolException expected) {
        }
        wapStack.setPppPassword("wap");
        wapStack.connectToNetwork();
        assertTrue(wapStack.getPppProtocol().isConnected());
    }

    @Test(timeout = 30000)
    public void idleLinkIsDroppedAndRedialled() throws Exception {
        wapStack = new WapStack(modem);
        wapStack.setIdleConnectionTimeout(1000);
        wapStack.connectToNetwork();
        for (int i = 0; i < 100 && wapStack.getPppProtocol().isConnected(); i++) {
            Thread.sleep(100);
        }
        assertFalse(wapStack.getPppProtocol().isConnected());
        assertFetchesIndex(wapStack);
    }

    @Test(timeout = 30000)
    public void captureFileIsLibpcap() throws Exception {
        File capture = new File(folder.getRoot(), "ppp.pcap");
        wapStack = new WapStack(modem);
        wapStack.setPppCaptureFileName(capture.getPath());
        wapStack.connectToNetwork();
        wapStack.disconnectFromNetwork();
        try (DataInputStream in = new DataInputStream(new FileInputStream(capture))) {
            assertEquals(0xA1B2C3D4, in.readInt());
            assertEquals(2, in.readShort());
            assertEquals(4, in.readShort());
            in.skipBytes(12);
            assertEquals("LINKTYPE_PPP", 9, in.readInt());
            in.skipBytes(8);
            int length = in.readInt();
            assertEquals(length, in.readInt());
            byte[] frame = new byte[length];
            in.readFully(frame);
            // our LCP Configure-Request, protocol field first
            assertArrayEquals(new byte[] {(byte) 0xC0, 0x21, 0x01}, java.util.Arrays.copyOf(frame, 3));
        }
    }

    @Test(timeout = 30000)
    public void fetchesPagesAndPostsContent() throws Exception {
        connect(modem);
        assertFetchesIndex(wapStack);
        assertEquals(404, wapStack.getWmlBrowser().load("http://wap/missing.wml").getStatus());
        byte[] body = new byte[5000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        // four result segments: the last group holds one
        Files.write(new File(wapRoot, "long.bin").toPath(), body);
        assertArrayEquals(body, wapStack.getWmlBrowser().load("http://wap/long.bin").getData());
        WspReplyPacket reply = wapStack.getWspNetworkLayer().post("http://wap/mms/sent.bin", "application/vnd.wap.mms-message", body);
        assertEquals(200, reply.getStatus());
        assertArrayEquals(body, Files.readAllBytes(new File(wapRoot, "sent.bin").toPath()));
    }

    @Test(timeout = 60000)
    public void multiplexerCarriesTheStackOnAVirtualPort() throws Exception {
        SerialMultiplexProtocol multiplexer = new SerialMultiplexProtocol(new GsmSerialInterface(modem));
        multiplexer.start();
        try {
            assertTrue(modem.getAtCommands().contains("at+cmux=0"));
            assertFetchesIndex(connect(multiplexer.createVirtualPort(1)));
            wapStack.disconnectFromNetwork();
            wapStack = null;
            // closing a channel's input stream ends a read waiting on it
            VirtualSerialPort channel = multiplexer.createVirtualPort(2);
            channel.connect();
            FutureTask<Integer> read = new FutureTask<>(() -> channel.getInputStream().read());
            Thread reader = new Thread(read);
            reader.start();
            while (reader.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(10);
            }
            channel.getInputStream().close();
            assertEquals(-1, (int) read.get(5, TimeUnit.SECONDS));
        } finally {
            multiplexer.stop();
        }
    }

    @Test(timeout = 60000)
    public void fetchesThroughAPseudoTerminal() throws Exception {
        PtyPair pty = new PtyPair(folder.getRoot(), "tty");
        Thread standIn = new Thread(() -> {
            try {
                GsmModemStandIn.main(new String[] {pty.end1, wapRoot.getPath()});
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        standIn.setDaemon(true);
        standIn.start();
        try {
            assertFetchesIndex(connect(new LocalSerialPort(pty.end2, 115200)));
        } finally {
            pty.close();
        }
    }
}
