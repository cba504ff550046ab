/*
 * SerialPort backed by a GenericCommPort, which connect opens with the stored name and speed; the
 * streams are those of the open port.
 */
package ie.evsavia.wapstack.serial;

import ie.evsavia.util.io.GenericCommPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LocalSerialPort implements SerialPort
    {
    private String name;
    private int speed;

    private GenericCommPort commPort;

    private InputStream inputStream;
    private OutputStream outputStream;

    
    public LocalSerialPort(String name, int speed)
        {
        this.name = name;
        this.speed = speed;
        }

    public OutputStream getOutputStream()
        {
        return outputStream;
        }

    public InputStream getInputStream()
        {
        return inputStream;
        }

    /**
     * The streams are null and close cannot be used until this has run; each call replaces the
     * held port and streams.
     */
    public void connect() throws IOException
        {
        commPort = GenericCommPort.get(name,speed);
        outputStream = commPort.getOutputStream();
        inputStream = commPort.getInputStream();
        }

    public void close()
        {
        commPort.close();
        }
    }
