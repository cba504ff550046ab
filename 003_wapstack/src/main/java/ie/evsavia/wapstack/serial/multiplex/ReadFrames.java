/*
 * Background reader that turns the serial byte stream into frames. It resynchronises on flag
 * bytes, then reads the address, the control byte, a one- or two-byte length, the data and an FCS
 * byte. It checks the FCS over the header bytes only, hands good frames to the handler and logs
 * bad ones. The thread ends on end of stream, on a read error, or on an interrupt noticed between
 * frames.
 */
package ie.evsavia.wapstack.serial.multiplex;

import ie.evsavia.wapstack.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

class ReadFrames implements Runnable {

  MultiplexFrameHandler handler;
  Logger logger = Logger.getLogger(getClass());
  /**
   * Every readByte call updates this flag, so it reflects only the most recent byte, data bytes
   * included.
   */
  private boolean lastByteReadWasFlagSequence;
  private Thread readFramesThread;
  private boolean started;

  public ReadFrames(MultiplexFrameHandler handler) {
    this.handler = handler;
  }

  public void run() {
    final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
    final ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
    try {
      while (!Thread.interrupted()) {
        headerStream.reset();
        dataStream.reset();
        while (!lastByteReadWasFlagSequence) {
          readByte();
        }
        int addressByte = -1;
        // Consecutive flags are skipped, so when a closing flag is followed by an opening flag,
        // the first non-flag byte is still taken as the address.
        while (lastByteReadWasFlagSequence) {
          addressByte = readByte();
        }
        headerStream.write(addressByte);
        int controlByte = readByte(headerStream);
        int length;
        int lengthByte = readByte(headerStream);
        // Bit 0 clear means a second byte follows with the high bits: bytes 0x90, 0x01 give 72 |
        // 128 = 200.
        if ((lengthByte & 0x01) == 0) {
          length = lengthByte >> 1 | readByte(headerStream) << 7;
        } else {
          length = lengthByte >> 1;
        }
        dataStream.reset();
        for (int i = 0; i < length; i++) {
          readByte(dataStream);
        }
        int fcs = readByte();
        if (SerialMultiplexProtocol.isCorrectFcs(headerStream.toByteArray(), fcs)) {
          // The address bits above bit 1 give the channel and bit 1 gives the C/R flag. Bit 4 of
          // the control byte is split off as P/F, so 0x73 becomes control 0x63 with P/F set.
          handler.handleFrame(addressByte >> 2, (addressByte & 0x02) != 0, controlByte & 0xef, (controlByte & 0x10) != 0, dataStream.toByteArray());
        } else {
          logger.warn("Discarding bad frame - checksum mismatch. FCS was " + Integer.toHexString(fcs) + ": " + ByteUtils.hexStringWithSpaces(headerStream.toByteArray()) + "(" + ByteUtils.hexStringWithSpaces(dataStream.toByteArray()) + ")");
        }
      }
    } catch (IOException e) {
      logger.warn("Serial interface has been closed", e);
    }
    logger.debug("Stream reading thread finished");

  }

  private int readByte() throws IOException {
    int readByte = handler.readByte();
    lastByteReadWasFlagSequence = (readByte == SerialMultiplexProtocol.FLAG_SEQUENCE);
    if (readByte == -1) {
      throw new IOException("End of stream");
    }
    return readByte;
  }

  private int readByte(ByteArrayOutputStream stream) throws IOException {
    int readByte = readByte();
    stream.write(readByte);
    return readByte;
  }

  public void start() {
    readFramesThread = new Thread(this, "MultiplexProtocol-read");
    readFramesThread.start();
  }

  public void stop() {
    logger.debug("Stopping reading frames");
    started = false;
    readFramesThread.interrupt();
    try {
      readFramesThread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

}
