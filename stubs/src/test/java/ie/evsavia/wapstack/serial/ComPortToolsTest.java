package ie.evsavia.wapstack.serial;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ComPortProxy and ComPortJoiner relaying both ways between pseudo-terminals.
 */
public class ComPortToolsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PtyPair pair1;
    private PtyPair pair2;

    @After
    public void closePairs() {
        if (pair1 != null) pair1.close();
        if (pair2 != null) pair2.close();
    }

    private static String read(InputStream in, int length) throws Exception {
        byte[] buffer = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(buffer, read, length - read);
            if (n < 0) break;
            read += n;
        }
        return new String(buffer, 0, read, "US-ASCII");
    }

    private static void write(OutputStream out, String text) throws Exception {
        out.write(text.getBytes("US-ASCII"));
        out.flush();
    }

    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Connects to the proxy once it listens. */
    private static Socket call(int tcpPort) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("localhost", tcpPort);
            } catch (java.net.ConnectException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test(timeout = 20000)
    public void proxyRelaysBetweenTcpClientAndPort() throws Exception {
        pair1 = new PtyPair(folder.getRoot(), "proxy");
        int tcpPort = freePort();
        ComPortProxy proxy = new ComPortProxy(new LocalSerialPort(pair1.end2, 115200), tcpPort);
        proxy.startServing();
        Socket client = call(tcpPort);
        try (FileInputStream deviceIn = new FileInputStream(pair1.end1); FileOutputStream deviceOut = new FileOutputStream(pair1.end1)) {
            write(client.getOutputStream(), "AT\r");
            assertEquals("AT\r", read(deviceIn, 3));
            write(deviceOut, "\r\nOK\r\n");
            assertEquals("\r\nOK\r\n", read(client.getInputStream(), 6));
        } finally {
            client.close();
        }
    }

    @Test(timeout = 20000)
    public void proxyEndsACallWhosePortFailsAndFreesItsListenerWhenStopped() throws Exception {
        int tcpPort = freePort();
        ComPortProxy proxy = new ComPortProxy(new LocalSerialPort(folder.getRoot() + "/none", 115200), tcpPort);
        proxy.startServing();
        try (Socket client = call(tcpPort)) {
            client.setSoTimeout(5000);
            assertEquals("the call is ended", -1, client.getInputStream().read());
        }
        proxy.stopServing();
        // a pending accept() ends with the next call, unless the flag was seen before it
        try (Socket client = new Socket("localhost", tcpPort)) {
            client.setSoTimeout(5000);
            assertEquals("the next call is ended", -1, client.getInputStream().read());
        } catch (java.net.SocketException listenerAlreadyClosed) {
            // refused, or reset while waiting in the closed listener's backlog
        }
        // the listener is closed once serving ends
        for (int i = 0; ; i++) {
            try (ServerSocket again = new ServerSocket(tcpPort)) {
                break;
            } catch (java.net.BindException stillBound) {
                if (i == 50) {
                    throw stillBound;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test(timeout = 20000)
    public void joinerRelaysBetweenTwoPorts() throws Exception {
        pair1 = new PtyPair(folder.getRoot(), "a");
        pair2 = new PtyPair(folder.getRoot(), "b");
        Thread joiner = new Thread(() -> ComPortJoiner.main(new String[] {pair1.end2, "115200", pair2.end2, "115200"}));
        joiner.setDaemon(true);
        joiner.start();
        try (FileInputStream in1 = new FileInputStream(pair1.end1); FileOutputStream out1 = new FileOutputStream(pair1.end1);
             FileInputStream in2 = new FileInputStream(pair2.end1); FileOutputStream out2 = new FileOutputStream(pair2.end1)) {
            Thread.sleep(1000);
            write(out1, "from one");
            assertEquals("from one", read(in2, 8));
            write(out2, "from two");
            assertEquals("from two", read(in1, 8));
        }
    }
}
