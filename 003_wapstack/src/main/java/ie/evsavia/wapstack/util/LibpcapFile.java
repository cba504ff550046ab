/*
 * Records frames in a libpcap capture file: the constructor writes the global header, writeFrame
 * appends one timestamped record per frame and flushes it, and close ends the file. After a failed
 * open or a close the stream is null, so later writes are skipped; writeFrame and close lock the
 * instance, so records from several threads don't interleave.
 */
package ie.evsavia.wapstack.util;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Writes frames to a capture file in the libpcap format.
 */
public class LibpcapFile {

    private Logger logger = Logger.getLogger(getClass());
    private DataOutputStream out;

    public LibpcapFile(String fileName, int linkType) {
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
            // Global header, big-endian: magic number, version 2.4, zero time zone offset and
            // accuracy, snapshot length 65535, then the link type.
            out.writeInt(0xA1B2C3D4);
            out.writeShort(2);
            out.writeShort(4);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(65535);
            out.writeInt(linkType);
        } catch (IOException e) {
            logger.error("Could not open capture file " + fileName, e);
            close();
        }
    }

    public synchronized void writeFrame(byte[] frame) {
        if (out == null) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            out.writeInt((int) (now / 1000));
            // Milliseconds within the second as microseconds, e.g. 234 ms gives 234000.
            out.writeInt((int) (now % 1000) * 1000);
            out.writeInt(frame.length);
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            logger.error("Could not write capture file", e);
        }
    }

    public synchronized void close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                logger.warn("Could not close capture file", e);
            }
            out = null;
        }
    }
}
