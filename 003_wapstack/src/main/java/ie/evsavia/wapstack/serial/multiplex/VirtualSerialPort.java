/*
 * Presents one multiplex channel as a serial port. Writes on its output stream go out as UIH
 * frames through sendBytes, while data the reader thread receives for the channel is written into
 * a pipe that the input stream reads from. connect builds both streams before registering, so the
 * getters return null until then. close tears down the pipe and unregisters the channel with a
 * DISC.
 */
package ie.evsavia.wapstack.serial.multiplex;

import ie.evsavia.wapstack.serial.SerialPort;
import ie.evsavia.wapstack.util.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.apache.log4j.Logger;

public class VirtualSerialPort implements SerialPort {

  private SerialMultiplexProtocol serialMultiplexProtocol;
  private int channel;
  Logger logger = Logger.getLogger(getClass());
  private VirtualOutputStream virtualOutputStream;
  private PipedOutputStream inputPipeIn;
  private VirtualInputStream virtualInputStream;

  public VirtualSerialPort(SerialMultiplexProtocol serialMultiplexProtocol, int channel) {
    this.serialMultiplexProtocol = serialMultiplexProtocol;
    this.channel = channel;
  }

  public OutputStream getOutputStream() {
    return this.virtualOutputStream;
  }

  public InputStream getInputStream() {
    return virtualInputStream;
  }

  /**
   * The pipe must exist before connectChannel, because data frames for the channel can arrive as
   * soon as it is registered.
   */
  public void connect() throws IOException {
    virtualOutputStream = new VirtualOutputStream(this);
    inputPipeIn = new PipedOutputStream();
    virtualInputStream = new VirtualInputStream(this, inputPipeIn);
    serialMultiplexProtocol.connectChannel(channel, this);
  }

  public void close() {
    closeInputSide();
    closeOutputSide();
    // Closing through a stream as well as through the port calls disconnectChannel twice; the
    // second call finds no entry, and its IOException is only logged.
    disconnectChannel();
  }

  private void disconnectChannel() {
    try {
      logger.info("Closing virtual channel " + channel);
      serialMultiplexProtocol.disconnectChannel(channel, this);
    } catch (IOException e) {
      logger.warn("IOexception on port close", e);
    }
  }

  private void closeOutputSide() {
    try {
      virtualOutputStream.realClose();
    } catch (IOException e) {
      logger.warn("IOexception on port close", e);
    }
  }

  /**
   * Both ends share one try block, so a failure closing the reading end skips closing the writing
   * end.
   */
  private void closeInputSide() {
    try {
      virtualInputStream.realClose();
      inputPipeIn.close();
    } catch (IOException e) {
      logger.warn("IOexception on port close", e);
    }
  }

  /**
   * Runs on the frame reader thread. The write blocks while the pipe buffer is full, holding up
   * frames for every channel. It throws once the pipe is closed, and handleFrame logs that.
   */
  public void queueIncomingBytes(byte[] bytes) throws IOException {
    inputPipeIn.write(bytes);
    // Wakes a reader waiting on the pipe now rather than at its next one-second poll.
    inputPipeIn.flush();
  }


  /**
   * Calling close on either stream shuts both streams and the channel. realClose is the plain
   * close the port itself uses.
   */
  static class VirtualInputStream extends PipedInputStream {

    private final VirtualSerialPort serialPort;

    public VirtualInputStream(VirtualSerialPort port, PipedOutputStream stream) throws IOException {
      super(stream);
      this.serialPort = port;
    }

    public void close() throws IOException {
      serialPort.closeInputSide();
      serialPort.closeOutputSide();
      serialPort.disconnectChannel();
    }

    void realClose() throws IOException {
      super.close();
    }
  }

  static class VirtualOutputStream extends OutputStream {
    private final VirtualSerialPort serialPort;

    VirtualOutputStream(VirtualSerialPort port) {
      this.serialPort = port;
    }

    /**
     * Each single-byte write becomes its own one-byte frame.
     */
    public void write(int value) throws IOException {
      serialPort.serialMultiplexProtocol.sendBytes(serialPort.channel, new byte[]{(byte) value});
    }

    public void write(byte[] bytes) throws IOException {
      serialPort.serialMultiplexProtocol.sendBytes(serialPort.channel, bytes);
    }

    /**
     * Copies the requested slice so that sendBytes can chunk it from offset zero.
     */
    public void write(byte[] bytes, int offset, int length) throws IOException {
      write(ByteUtils.subarray(bytes, offset, length));
    }

    public void close() throws IOException {
      serialPort.closeInputSide();
      serialPort.disconnectChannel();
    }

    void realClose() throws IOException {
      super.close();
    }
  }

}
