/*
 * Drives a modem with AT commands over a SerialPort. Commands are written with a trailing CR, and
 * replies are read line by line until one starts with an expected prefix such as OK or CONNECT.
 * Line reading polls the input byte by byte with a per-line timeout, drops empty lines, and
 * diverts unsolicited event lines into a queue instead of returning them. connect must run first,
 * because it sets the streams that every read and write uses. connectDataMode and connectDialup
 * then check the SIM PIN and put the line into a data call.
 */
package ie.evsavia.wapstack.serial;

import ie.evsavia.util.Fifo;
import ie.evsavia.util.text.Words;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class GsmSerialInterface
    {
    private SerialPort serialPort;

    private Logger logger = Logger.getLogger(getClass());

    private static final String CR = "\r";
    private static final String EV_RECEIVED_RING = "RING";
    private static final String EV_RECEIVED_MESSAGE = "+CMTI:";
    private static final String EV_RECEIVED_REPORT_REQUIRES_ACK = "+CDS:";
    private static final String EV_RECEIVED_REPORT = "+CDSI:";
    private static final String EV_RECEIVED_CALLER_ID = "+CLIP:";

    /**
     * Receives each event line diverted by isUnsolicitedEvent, including rejoined +CDS: reports.
     */
    private Fifo interceptedEvents = new Fifo();

    private OutputStream outputStream;
    private InputStream inputStream;

    /**
     * Milliseconds of silence that end a flush; a line arriving sooner is discarded and the wait
     * starts again.
     */
    private int flushWaittime = 100;
    /**
     * Per-line wait in ms for command replies and echoes.
     */
    private int responseTimeout = 20000;
    /**
     * Per-line wait in ms for CONNECT after at+cgdata; dialling waits eight times as long.
     */
    private int dataConnectTimeout = 15000;

    /**
     * Sleep in ms between checks of available() while no byte is waiting.
     */
    private int dataPollInterval = 5;
    private String accessPointName = "wap.vodafone.ie";
    /**
     * Context id used in both at+cgdcont and at+cgdata, so the two commands refer to the same
     * context.
     */
    private int cid = 1;
    /**
     * Sent by enterPinIfRequired only when the SIM reports that it needs a PIN.
     */
    private String pin;
    private String lastLineIntercepted = null;



    public GsmSerialInterface(SerialPort serialPort)
        {
        this.serialPort = serialPort;
        }

    public void connect() throws SerialInterfaceException
        {
        connectPort();
        checkIfResponds();
        }

    public void connectPort() throws SerialInterfaceException
        {
        try
            {
            serialPort.connect();
            }
        catch (IOException e)
            {
            throw new SerialInterfaceException("Could not initialise to serial port",e);
            }

        // Both streams are cached here and every read and write in this class goes through them,
        // so they are null until this runs.
        outputStream = serialPort.getOutputStream();
        inputStream = serialPort.getInputStream();
        }

    private void checkIfResponds() throws SerialInterfaceException
        {
        // Stale output is discarded first, so the OK that follows belongs to this AT. If the modem
        // echoes, readUntilOk skips the echoed AT line, because it neither starts with OK nor is
        // an error.
        flush(flushWaittime);
        sendLine("AT",false);
        readUntilOk();
        }

    public void connectDataMode() throws SerialInterfaceException
        {
        enterPinIfRequired();
        // With the defaults the two commands are at+cgdcont=1,IP,... and at+cgdata=PPP,1, and each
        // echo must match exactly.
        sendLine("at+cgdcont=" + cid + ",IP,\"" + accessPointName + "\"",true);
        readUntilOk();

        logger.info("Connecting to " + accessPointName + " over GPRS");
        sendLine("at+cgdata=PPP,"+cid,true);
        readUntilStartsWith(dataConnectTimeout,"CONNECT");
        logger.info("Connected to " + accessPointName + " over GPRS");
        }

    public void connectDialup(String number) throws SerialInterfaceException
        {
        enterPinIfRequired();

        logger.info("Connecting to " + number);
        sendLine("atd"+number,true);
        // With the default 15000 ms, this waits up to 120000 ms per line for CONNECT.
        readUntilStartsWith(dataConnectTimeout*8,"CONNECT");
        logger.info("Connected to " + number);
        }

    public void resetModem() throws SerialInterfaceException
        {
        logger.info("Resetting modem");
        sendLine("at+cfun=1,1",true);
        readUntilOk();
        try
            {
            Thread.sleep(5000);
            }
        catch (InterruptedException e)
            {
            Thread.currentThread().interrupt();
            }
        checkIfResponds();
        logger.info("Modem reset.");
        }

    /**
     * Raw stream: reading it directly bypasses the event interception done by readLine.
     */
    public OutputStream getOutputStream()
        {
        return outputStream;
        }

    public InputStream getInputStream()
        {
        return inputStream;
        }

    private void sleep(int millis)
        {
        try
            {
            Thread.sleep(millis);
            }
        catch (InterruptedException e)
            {
            Thread.currentThread().interrupt();
            }
        }

    /**
     * Reads and discards lines until none arrives within millis. The NoResponseReceived timeout is
     * the normal exit, and other errors propagate.
     */
    private void flush(int millis) throws SerialInterfaceException
        {
        while (true)
            {
            try
                {
                String line = readLine(millis);
                logger.debug("Discarding '" + line + "'");
                }
            catch (NoResponseReceived response)
                {
                return;
                }
            }
        }

    /**
     * Returns the next non-empty line that is not an unsolicited event. The timeout restarts for
     * every raw line, so a run of events or blank lines extends the wait. An interrupt clears the
     * flag and leads to an exception instead of a line.
     */
    private String readLine(long timeout) throws SerialInterfaceException
        {
        String line = null;
        while (!Thread.interrupted())
            {
            line = readUntilNewLine(timeout);
            if (isUnsolicitedEvent(line))
                {
                logger.debug("<-- received & intercepted '" + line + "'");
                line = null;
                continue;
                }
            if (line.length()!=0) break;
            line = null;
            }

        if (line!=null)
            {
            return line;
            }

        throw new SerialInterfaceException("Interrupted while reading line");
        }


    /**
     * The field lastLineIntercepted is the held +CDS: header. The +CDS: and continuation checks must
     * stay ahead of the prefix list.
     */
    private boolean isUnsolicitedEvent(String line)
        {
        // Some modems send an extra CR LF, so a "+CDS:" report can arrive split over two lines.
        // The header line is held here and joined with the following line by a space.
        if (line.startsWith(EV_RECEIVED_REPORT_REQUIRES_ACK))
            {
            // A second header replaces one still held. A following line counts as the continuation
            // only if it is longer than 16 characters after trimming and Words counts one word in
            // it. For example, a 20-character word after '+CDS: 25' is queued as '+CDS: 25 '
            // followed by that word.
            this.lastLineIntercepted = line;
            return true;
            }
        else if (this.lastLineIntercepted!=null && line.trim().length()>16 && new Words(line).wordCount()==1)
            {
            // deliberately rejoin lines
            interceptedEvents.push(this.lastLineIntercepted + " " + line);
            // Clearing the header means later single-word lines are returned as ordinary replies.
            this.lastLineIntercepted = null;
            return true;
            }

        else if (line.startsWith(EV_RECEIVED_RING) ||
                line.startsWith(EV_RECEIVED_CALLER_ID) ||
                line.startsWith(EV_RECEIVED_MESSAGE) ||
                line.startsWith(EV_RECEIVED_REPORT))
            {
            // These events are queued whole and never returned as replies.
            interceptedEvents.push(line);
            return true;
            }
        return false;
        }

    /**
     * Builds one line from single-byte reads: LF is skipped, CR ends the line and is not included,
     * 0 is skipped with a warning, and values above 128 or end of stream throw. The timeout counts
     * from the start of this call, so with 20000 ms a line still unfinished 20 s later raises
     * NoResponseReceived even while bytes are arriving.
     */
    private String readUntilNewLine(long timeout) throws SerialInterfaceException
        {
        long readStart = System.currentTimeMillis();
        StringBuffer line = new StringBuffer();
        try
            {
            while (true)
                {
                if (System.currentTimeMillis() - readStart >= timeout)
                    {
                    logger.debug("Read line reached timeout of " + timeout);
                    throw new NoResponseReceived(timeout);
                    }
                int i = inputStream.available();
                if (i > 0)
                    {
                    i = inputStream.read();
                    if (i == 0)
                        {
                        logger.warn("Received possible framing error on serial line input. This may be cause by an unsually long serial cable or high baud speed.");
                        continue;
                        }
                    // 128 itself is still accepted; 129 to 255 are rejected.
                    if (i > 128)
                        {
                        throw new SerialInterfaceException("Corrupt data on serial line input (shorten lead or change baud - read " + i + " value).");
                        }
                    if (i == -1)
                        {
                        throw new SerialInterfaceException("Com port was closed");
                        }
                    if (i == 10)
                        {
                        continue;
                        }

                    char data = (char) i;
                    if (CR.charAt(0) == data)
                        {
                        logger.debug("Read line '" + line + "'");
                        return line.toString();
                        }

                    line.append((char) i);
                    }
                else
                    {
                    sleep(dataPollInterval);
                    }
                }
            }
        catch (IOException e)
            {
            throw new SerialInterfaceException("Couldn't read line", e);
            }
        }



    /**
     * The command is encoded with the platform default charset and ended by CR alone. With
     * expectEcho, the next reply line must equal the command exactly, or an exception is thrown.
     */
    public void sendLine(String s, boolean expectEcho) throws SerialInterfaceException
        {
        logger.debug("Sending '" + clean(s) + "'");
        write(s.getBytes());
        write(CR.getBytes());
        if (expectEcho)
            {
            logger.debug("Discarding echo of '" + s + "'");
            expectLine(s);
            }
        }

    private void expectLine(String expected) throws SerialInterfaceException
        {
        String line = readLine(responseTimeout);
        logger.debug("expectLine() comparing: '" + line + "' to expected '" + expected + "'");
        if (expected.equals(line))
            {
            logger.debug("expectLine()  *** MATCH");
            }
        else
            {
            throw new SerialInterfaceException("Echoed response from '" + clean(expected) + "' was '" + clean(line) + "'.");
            }
        }

    /**
     * Makes control characters visible in logs and messages: characters 32 to 127 pass through and
     * anything else becomes its code in angle brackets, so AT followed by CR prints as AT<13>.
     */
    private static String clean(String line)
        {
        String cleaned = "";
        for (int i = 0; i < line.length(); i++)
            {
            char c = line.charAt(i);
            if (c >= 32 && c <= 127)
                {
                cleaned += c;
                }
            else
                {
                cleaned += "<" + (int) c + ">";
                }
            }
        return cleaned;
        }

    private void write(byte[] b) throws SerialInterfaceException
        {
        try
            {
            outputStream.write(b);
            }
        catch (IOException e)
            {
            throw new SerialInterfaceException("Could not write to serial port",e);
            }
        }

    public void readUntilOk() throws SerialInterfaceException
        {
        readUntilStartsWith(responseTimeout,"OK");
        }

    /**
     * Lines that neither start with lineStart nor report an error are discarded. The timeout
     * applies to each line, not to the whole wait.
     */
    public String readUntilStartsWith(int timeout, String lineStart) throws SerialInterfaceException
        {
        while (true)
            {
            String line = readLine(timeout);
            if (line.startsWith(lineStart)) return line;
            checkNotAnError(line);
            }
        }

    /**
     * Any of the three error prefixes aborts the wait that called this.
     */
    private void checkNotAnError(String line) throws SerialInterfaceException
        {
        if (!line.startsWith("+CME ERROR") &&
                !line.startsWith("+CMS ERROR") &&
                !line.startsWith("ERROR")) return;

        throw new SerialInterfaceException("Got generic error '" + line + "'");
        }


    public void close()
        {
        serialPort.close();
        }

    public SerialPort getSerialPort()
        {
        return serialPort;
        }

    public int getFlushWaittime()
        {
        return flushWaittime;
        }

    public void setFlushWaittime(int flushWaittime)
        {
        this.flushWaittime = flushWaittime;
        }

    public int getResponseTimeout()
        {
        return responseTimeout;
        }

    public void setResponseTimeout(int responseTimeout)
        {
        this.responseTimeout = responseTimeout;
        }

    public int getDataConnectTimeout()
        {
        return dataConnectTimeout;
        }

    public void setDataConnectTimeout(int dataConnectTimeout)
        {
        this.dataConnectTimeout = dataConnectTimeout;
        }

    public int getDataPollInterval()
        {
        return dataPollInterval;
        }

    public void setDataPollInterval(int dataPollInterval)
        {
        this.dataPollInterval = dataPollInterval;
        }

    public String getAccessPointName()
        {
        return accessPointName;
        }

    public void setAccessPointName(String accessPointName)
        {
        this.accessPointName = accessPointName;
        }

    public int getCid()
        {
        return cid;
        }

    public void setCid(int cid)
        {
        this.cid = cid;
        }

    /**
     * Queries the SIM state. READY needs only the OK. SIM PIN sends the stored pin and expects OK
     * as the very next line. Any other reply throws, as an error when checkNotAnError recognises
     * it and otherwise as unexpected.
     */
    public void enterPinIfRequired() throws SerialInterfaceException
        {
        sendLine("at+cpin?",true);
        String line = readLine(responseTimeout);

        if (line.equals("+CPIN: READY"))
            {
            readUntilOk();
            return;
            }
        else if (line.equals("+CPIN: SIM PIN"))
            {
            readUntilOk();
            sendLine("at+cpin=\"" + pin + '\"',true);
            line = readLine(responseTimeout);
            if (line.equals("OK"))
                {
                return;
                }
            else if (line.indexOf("ERROR") != -1)
                {
                // A reply containing ERROR anywhere, not only at its start, is treated as a wrong
                // PIN.
                throw new SerialInterfaceException("Pin incorrect. (" + clean(line) + ")");
                }
            else
                {
                checkNotAnError(line);

                throw new SerialInterfaceException("Unexpected response: " + clean(line));
                }
            }
        else
            {
            checkNotAnError(line);

            throw new SerialInterfaceException("Unexpected response: " + clean(line));
            }
        }

    public void setPin(String pin)
        {
        this.pin = pin;
        }
    }
