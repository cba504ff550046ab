/*
 * Bridges two local serial ports so that bytes arriving on either one are written to the other.
 * main parses the port names and speeds, run opens both ports, and proxy starts one copying thread
 * for each direction. The main thread waits only for the thread that moves port 2's input to port
 * 1. When that copy ends, both ports are closed and the other thread is interrupted and joined.
 * Each copied chunk is hex-dumped at debug level.
 */
package ie.evsavia.wapstack.serial;

import ie.evsavia.util.bin.Bytes;
import ie.evsavia.util.io.GenericCommPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class ComPortJoiner
    {
    private String comPortName1;
    private int comPortSpeed1;
    private String comPortName2;
    private int comPortSpeed2;


    private Logger logger = Logger.getLogger(getClass());

    /**
     * Size of each read chunk, so a single read copies at most 2048 bytes.
     */
    private static final int DEFAULT_BUFFER_SIZE = 2048;

    public ComPortJoiner(String comPortName1, int comPortSpeed1, String comPortName2, int comPortSpeed2)
        {
        this.comPortName1 = comPortName1;
        this.comPortSpeed1 = comPortSpeed1;
        this.comPortName2 = comPortName2;
        this.comPortSpeed2 = comPortSpeed2;
        }

    private void run()
        {
        try
            {
            // If opening the second port fails, the first is closed before the exception is
            // rethrown, so no port stays open; the outer catch then logs it.
            GenericCommPort comPort1 = GenericCommPort.get(comPortName1,comPortSpeed1);

            GenericCommPort comPort2;
            try
                {
                comPort2 = GenericCommPort.get(comPortName2,comPortSpeed2);
                }
            catch (IOException e)
                {
                comPort1.close();
                throw e;
                }

            proxy(comPort1, comPort2);

            comPort1.close();
            comPort2.close();
            }
        catch (Exception e)
            {
            logger.error("Can't accept any more connections ", e);
            }
        }

    private void proxy(GenericCommPort comPort1, GenericCommPort comPort2)
        {
        try
            {
            // task1 reads comPort2 and writes comPort1, and task2 does the reverse, because
            // ReceiveData writes to its first port and reads from its second.
            ReceiveData task1 = new ReceiveData(comPort1,comPort2);
            ReceiveData task2 = new ReceiveData(comPort2,comPort1);

            Thread thread2 = new Thread(task2);
            Thread thread1 = new Thread(task1);

            thread1.start();
            thread2.start();

            // Only task1's end decides when the bridge stops; task2 is then stopped by closing the
            // ports and interrupting its thread.
            thread1.join();

            comPort1.close();
            comPort2.close();

            thread2.interrupt();
            thread2.join();
            }
        catch (InterruptedException e)
            {
            logger.error("Interrupted!", e);
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            }
        }

    /**
     * Polling copy: it checks available() and sleeps 10 ms when nothing is waiting, so an
     * interrupt is noticed between reads and ends the loop. It returns the number of bytes copied.
     */
    public int copy(InputStream inputStream, OutputStream outputStream, String debugMessagePrefix) throws IOException
        {
        int byteCount = 0;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        while (true)
            {
            if (Thread.interrupted()) break;

            int available = inputStream.available();
            if (available > 0)
                {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead == -1) break;

                outputStream.write(buffer, 0, bytesRead);
                logger.debug(debugMessagePrefix + new Bytes(buffer, bytesRead).hexDump());
                byteCount += bytesRead;
                }
            else
                {
                try
                    {
                    Thread.sleep(10);
                    }
                catch (InterruptedException e)
                    {
                    // Setting the flag again makes the next loop pass break out.
                    Thread.currentThread().interrupt();
                    }
                }
            }

        return byteCount;
        }


    public static void main(String[] args)
        {
        // Needs exactly four arguments, a name and a speed for each port; a speed that is not an
        // integer makes parseInt throw NumberFormatException.
        if (args.length!=4)
            {
            System.err.println("Usage: ComPortProxy /dev/ttyS0 19200 /dev/ttyS1 19200 ");
            System.exit(1);
            }

        String comPortName1 = args[0];
        int comPortSpeed1 = Integer.parseInt(args[1]);
        String comPortName2 = args[2];
        int comPortSpeed2 = Integer.parseInt(args[3]);

        new ComPortJoiner(comPortName1,comPortSpeed1,comPortName2,comPortSpeed2).run();
        }


    /**
     * Copies everything read from its second port to its first with blocking reads until end of
     * stream or an I/O error, then closes the port it was reading.
     */
    class ReceiveData implements Runnable
        {
        GenericCommPort commPort1;
        GenericCommPort commPort2;

        public ReceiveData(GenericCommPort commPort1, GenericCommPort commPort2)
            {
            this.commPort1 = commPort1;
            this.commPort2 = commPort2;
            }


        /**
         * Blocking copy: each read waits for data, so only end of stream (-1) or an exception ends
         * it; returns the total bytes written.
         */
        public int copy(InputStream inputStream, OutputStream outputStream, String debugMessagePrefix) throws IOException
            {
            int byteCount = 0;
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

            int bytesRead;
            while (true)
                {
                bytesRead = inputStream.read(buffer);
                if (-1 == bytesRead) break;
                outputStream.write(buffer, 0, bytesRead);
                logger.debug(debugMessagePrefix + new Bytes(buffer, bytesRead).hexDump());
                byteCount += bytesRead;
                }

            return byteCount;
            }

        public void run()
            {
            try
                {
                OutputStream outputStream = commPort1.getOutputStream();
                InputStream inputStream = commPort2.getInputStream();
                copy(inputStream, outputStream, "\n<<< ");
                }
            catch (IOException e)
                {
                // The interrupt flag is cleared while the error is logged and set again
                // afterwards, so the thread still reports the interrupt.
                boolean interrupted = Thread.interrupted();
                logger.error("Could not copy receive data", e);
                if (interrupted)
                    {
                    Thread.currentThread().interrupt();
                    }
                }

            logger.info("Receive Data finished.");

            commPort2.close();

            logger.info("Socket closed.");
            }
        }

    }
