/*
 * Connectable byte-stream link; LocalSerialPort opens a comm port on connect and exposes its
 * streams.
 */
package ie.evsavia.wapstack.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SerialPort
    {
    OutputStream getOutputStream();

    InputStream getInputStream();

    void connect() throws IOException;

    void close();

    }
