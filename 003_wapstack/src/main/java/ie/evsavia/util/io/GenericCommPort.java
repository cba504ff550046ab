/*
 * Opens a serial port through jSerialComm with 8 data bits, no parity, one stop bit and RTS/CTS
 * flow control, then hands out the port's streams. get is the only way to build one. close
 * releases the port.
 */
package ie.evsavia.util.io;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An operating system serial port, opened by name and speed: 8 data bits, no parity, one stop bit, RTS/CTS.
 */
public class GenericCommPort {

    private SerialPort port;

    private GenericCommPort(SerialPort port) {
        this.port = port;
    }

    /**
     * Opens the named port anew.
     */
    public static GenericCommPort get(String name, int speed) throws IOException {
        SerialPort port;
        try {
            port = SerialPort.getCommPort(name);
        } catch (RuntimeException e) {
            throw new IOException("No serial port " + name + ": " + e.getMessage());
        }
        port.setComPortParameters(speed, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        port.setFlowControl(SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED);
        // Semi-blocking with a zero timeout: a read waits for at least one byte, then returns what
        // is available.
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        // openPort reports failure by returning false instead of throwing.
        if (!port.openPort()) {
            throw new IOException("Could not open serial port " + name);
        }
        return new GenericCommPort(port);
    }

    public InputStream getInputStream() throws IOException {
        return port.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return port.getOutputStream();
    }

    /**
     * Synchronized and guarded by isOpen, so repeated or concurrent calls close the port once.
     */
    public synchronized void close() {
        if (port.isOpen()) {
            port.closePort();
        }
    }
}
