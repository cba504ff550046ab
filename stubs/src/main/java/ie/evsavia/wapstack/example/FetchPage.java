package ie.evsavia.wapstack.example;

import ie.evsavia.stubs.modem.GsmModemStandIn;
import ie.evsavia.wapstack.WapStack;
import ie.evsavia.wapstack.serial.LocalSerialPort;
import ie.evsavia.wapstack.serial.SerialPort;
import ie.evsavia.wapstack.wsp.WspReplyPacket;

import java.io.File;

/**
 * The example: builds a WapStack on a serial port, connects, fetches a page and disconnects.
 * <p/>
 * <code>FetchPage url folder</code> runs on the in-process modem stand-in serving the folder;
 * <code>FetchPage url device speed</code> opens the named serial port.
 */
public class FetchPage {

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 3) {
            System.err.println("Usage: FetchPage url folder | FetchPage url device speed");
            System.exit(1);
        }
        SerialPort port = args.length == 2 ? (SerialPort) new GsmModemStandIn(new File(args[1]))
                : new LocalSerialPort(args[1], Integer.parseInt(args[2]));
        WapStack wapStack = new WapStack(port);
        try {
            wapStack.connectToNetwork();
            WspReplyPacket reply = wapStack.getWmlBrowser().load(args[0]);
            System.out.println(reply.getStatus() + " " + reply.getContentType());
            System.out.println(new String(reply.getData(), "UTF-8"));
        } finally {
            wapStack.disconnectFromNetwork();
        }
        System.exit(0);
    }
}
