package ie.evsavia.wapstack.ppp.hdlc;

import ie.evsavia.wapstack.ppp.FrameHandler;
import ie.evsavia.wapstack.ppp.FramingProtocol;
import ie.evsavia.wapstack.ppp.PppProtocolException;
import ie.evsavia.wapstack.serial.GsmSerialInterface;
import ie.evsavia.wapstack.serial.SerialInterfaceException;
import ie.evsavia.wapstack.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * RFC 1662 HDLC-like framing of PPP over the modem's data connection: flags, octet stuffing with the
 * default ACCM (every octet below 0x20 escaped), FF 03 address/control and FCS-16.
 */
public class HdlcFramingProtocol implements FramingProtocol
{
    static final int FLAG = 0x7E;
    static final int ESCAPE = 0x7D;
    static final int GOOD_FCS = 0xF0B8;
    private static final int[] FCS_TABLE = new int[256];

    static
    {
        for (int b = 0; b < 256; b++)
        {
            int v = b;
            for (int i = 0; i < 8; i++)
            {
                v = (v & 1) != 0 ? (v >>> 1) ^ 0x8408 : v >>> 1;
            }
            FCS_TABLE[b] = v;
        }
    }

    private final Logger logger = Logger.getLogger(getClass());
    private final GsmSerialInterface gsi;
    private FrameHandler frameHandler;
    private String dialupPhoneNumber;
    /**
     * Set while started; stop() clears it.
     */
    private volatile OutputStream outputStream;
    /**
     * The current reader thread; cleared by stop() or when the stream ends.
     */
    private volatile Thread reader;

    public HdlcFramingProtocol(GsmSerialInterface gsi)
    {
        this.gsi = gsi;
    }

    /**
     * Opens the port, brings the modem into data mode (dial-up when a number is set) and starts the
     * reader thread. On failure the port is closed again.
     */
    public void start() throws PppProtocolException
    {
        boolean connected = false;
        try
        {
            gsi.connect();
            if (dialupPhoneNumber == null || dialupPhoneNumber.trim().length() == 0)
            {
                gsi.connectDataMode();
            }
            else
            {
                gsi.connectDialup(dialupPhoneNumber.trim());
            }
            connected = true;
        }
        catch (SerialInterfaceException e)
        {
            throw new PppProtocolException("Modem did not enter data mode", e);
        }
        finally
        {
            if (!connected)
            {
                closePort();
            }
        }
        final InputStream inputStream = gsi.getInputStream();
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                readFrames(inputStream);
            }
        }, "HdlcReader");
        thread.setDaemon(true);
        synchronized (this)
        {
            outputStream = gsi.getOutputStream();
            reader = thread;
        }
        thread.start();
    }

    /**
     * Idempotent, and safe on the reader thread itself: closing the port releases the reader.
     */
    public void stop()
    {
        synchronized (this)
        {
            if (outputStream == null) return;
            outputStream = null;
            reader = null;
        }
        closePort();
    }

    private void closePort()
    {
        try
        {
            gsi.close();
        }
        catch (RuntimeException e)
        {
            logger.warn("Could not close serial port", e);
        }
    }

    public void setFrameHandler(FrameHandler handler)
    {
        this.frameHandler = handler;
    }

    public void writePacket(byte[] packetData) throws IOException
    {
        OutputStream os = outputStream;
        if (os == null) throw new IOException("HDLC framing is not started");
        os.write(encodeFrame(packetData));
        os.flush();
    }

    public void setDialupPhoneNumber(String number)
    {
        this.dialupPhoneNumber = number;
    }

    private void readFrames(InputStream inputStream)
    {
        Thread me = Thread.currentThread();
        Decoder decoder = new Decoder();
        byte[] chunk = new byte[1024];
        try
        {
            int n;
            while (reader == me && (n = inputStream.read(chunk)) >= 0)
            {
                for (int i = 0; i < n && reader == me; i++)
                {
                    byte[] frame = decoder.feed(chunk[i] & 0xFF);
                    if (frame == null) continue;
                    try
                    {
                        frameHandler.handleFrame(frame);
                    }
                    catch (RuntimeException e)
                    {
                        logger.warn("Frame handler failed on " + ByteUtils.hexString(frame), e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            if (reader == me) logger.warn("Serial read failed", e);
        }
        synchronized (this)
        {
            // Nothing to report when stop() ended the read.
            if (reader != me) return;
            reader = null;
        }
        logger.info("Framing ended: the data connection closed");
        frameHandler.onFramingProtocolEnd();
    }

    /**
     * FCS-16 register (not complemented) after the first len octets, starting from 0xFFFF. Over a
     * whole received frame including its FCS it gives GOOD_FCS.
     */
    static int fcs(byte[] data, int len)
    {
        int fcs = 0xFFFF;
        for (int i = 0; i < len; i++)
        {
            fcs = (fcs >>> 8) ^ FCS_TABLE[(fcs ^ data[i]) & 0xFF];
        }
        return fcs;
    }

    /**
     * Flag, FF 03, the packet, FCS (LSB first), all escaped, and a closing flag.
     */
    static byte[] encodeFrame(byte[] packetData)
    {
        byte[] raw = new byte[packetData.length + 4];
        raw[0] = (byte) 0xFF;
        raw[1] = 0x03;
        System.arraycopy(packetData, 0, raw, 2, packetData.length);
        int fcs = fcs(raw, raw.length - 2) ^ 0xFFFF;
        raw[raw.length - 2] = (byte) fcs;
        raw[raw.length - 1] = (byte) (fcs >> 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length * 2 + 2);
        out.write(FLAG);
        for (int i = 0; i < raw.length; i++)
        {
            int c = raw[i] & 0xFF;
            if (c < 0x20 || c == FLAG || c == ESCAPE)
            {
                out.write(ESCAPE);
                c ^= 0x20;
            }
            out.write(c);
        }
        out.write(FLAG);
        return out.toByteArray();
    }

    /**
     * Cuts the received octet stream into frames and returns each good one as the 2-octet protocol
     * plus information, as PppPacket.decode reads it.
     */
    static class Decoder
    {
        private final byte[] buffer = new byte[4096];
        /**
         * Octets in the buffer; -1 until a flag is seen (start, or after an overlong frame).
         */
        private int length = -1;
        private boolean escaped;

        /**
         * Returns a frame when this octet ends a good one, else null.
         */
        byte[] feed(int c)
        {
            if (c == FLAG)
            {
                // 7D 7E aborts the frame.
                byte[] frame = escaped ? null : unwrap();
                length = 0;
                escaped = false;
                return frame;
            }
            if (length < 0) return null;
            if (c == ESCAPE)
            {
                escaped = true;
                return null;
            }
            if (escaped)
            {
                c ^= 0x20;
                escaped = false;
            }
            else if (c < 0x20)
            {
                // Raw control octets are line noise under the default ACCM.
                return null;
            }
            if (length == buffer.length)
            {
                length = -1;
                return null;
            }
            buffer[length++] = (byte) c;
            return null;
        }

        private byte[] unwrap()
        {
            if (length < 4 || fcs(buffer, length) != GOOD_FCS) return null;
            int start = (buffer[0] & 0xFF) == 0xFF && buffer[1] == 0x03 ? 2 : 0;
            int end = length - 2;
            if (end <= start) return null;
            // A compressed (odd, one-octet) protocol gets its leading zero back.
            int pad = (buffer[start] & 1) != 0 ? 1 : 0;
            byte[] frame = new byte[end - start + pad];
            System.arraycopy(buffer, start, frame, pad, end - start);
            return frame;
        }
    }
}
