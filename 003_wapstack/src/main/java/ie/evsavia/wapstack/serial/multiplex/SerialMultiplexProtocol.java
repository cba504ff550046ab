/*
 * Runs a multiplexer over one GSM serial line. start brings the modem up with AT commands ending
 * in at+cmux=0, starts a ReadFrames thread, then opens channel 0 with SABM and expects UA.
 * Outgoing frames are written under this object's monitor. The reader thread calls back into
 * handleFrame, which either completes the single pending command wait or routes UIH data to the
 * VirtualSerialPort registered for that channel. Only one command may wait for a reply at a time;
 * a second caller gets an IOException rather than queuing.
 */
package ie.evsavia.wapstack.serial.multiplex;

import EDU.oswego.cs.dl.util.concurrent.FutureResult;
import EDU.oswego.cs.dl.util.concurrent.TimeoutException;

import ie.evsavia.wapstack.serial.GsmSerialInterface;
import ie.evsavia.wapstack.serial.SerialInterfaceException;
import ie.evsavia.wapstack.util.ByteUtils;
import ie.evsavia.wapstack.util.CustomLog4jLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SerialMultiplexProtocol implements MultiplexFrameHandler {

  private Logger logger = Logger.getLogger(getClass());
  private GsmSerialInterface serialInterface;
  private InputStream inputStream;
  private OutputStream outputStream;
  /**
   * This flag and controlPacketResponse are both guarded by this object's monitor. The flag is
   * true only while a command waits, so handleFrame knows whether a reply has a taker.
   */
  private boolean controlPacketOutstanding = false;
  private FutureResult controlPacketResponse;
  static final int FLAG_SEQUENCE = 0xf9;
  private static final int SABM_CONTROL_VALUE = 0x2f;
  private static final int UA_CONTROL_VALUE = 0x63;
  private static final int DM_CONTROL_VALUE = 0x0f;
  private static final int DISC_CONTROL_VALUE = 0x43;
  private static final int UIH_CONTROL_VALUE = 0xef;
  private static final int UI_CONTROL_VALUE = 0x03;
  private static final long COMMAND_TIMEOUT = 5000;

  /**
   * Maps Integer channel numbers to VirtualSerialPort objects. Compound check-then-put or
   * check-then-remove steps lock the map itself, which is the same lock its synchronized wrapper
   * uses.
   */
  private Map channels = Collections.synchronizedMap(new HashMap());
  /**
   * Caps the data bytes per frame in sendBytes, which keeps the length field in its one-byte form.
   */
  private static final int MAX_INFO_SIZE = 31;
  private ReadFrames readFrames;


  public SerialMultiplexProtocol(GsmSerialInterface serialInterface) {
    this.serialInterface = serialInterface;
  }

  /**
   * The reader must run before openMultiplex, because the UA reply reaches the waiting command
   * only through handleFrame on that thread.
   */
  public void start() throws SerialInterfaceException, IOException {
    connectSerialInterface();
    startReadThread();
    openMultiplex();
  }

  private void startReadThread() {
    readFrames = new ReadFrames(this);
    readFrames.start();
  }

  private void openMultiplex() throws IOException {
    logger.info("Initialising multiplex control channel.");
    channels.clear();
    MultiplexPacket packet = sendCommandWaitForResponse(0, SABM_CONTROL_VALUE, true, null);
    if (packet.getControl() == UA_CONTROL_VALUE) {
      logger.info("Control channel initialised: " + packet);
    } else {
      logger.error("Control channel failed to initialise. " + packet);
      throw new IOException("Control channel failed to initialise. " + packet);
    }
  }

  /**
   * Sends a frame with the C/R bit set and the boolean argument as its P/F bit. It then waits up
   * to COMMAND_TIMEOUT ms for the next C/R frame the reader delivers, whatever its channel or
   * control value. A timeout, an interruption or a failed result each becomes an IOException, and
   * the finally block always frees the slot.
   */
  private MultiplexPacket sendCommandWaitForResponse(int channel, int control, boolean commandResponse, byte[] bytes) throws IOException {
    // The check and the claim of the slot happen in one monitor block, so two threads cannot both
    // pass the check.
    synchronized (this) {
      if (controlPacketOutstanding) {
        throw new IOException("There is already a control packet outstanding");
      }
      controlPacketOutstanding = true;
      controlPacketResponse = new FutureResult();
    }
    try {
      writePacket(channel, true, control, commandResponse, bytes);
      return (MultiplexPacket) controlPacketResponse.timedGet(COMMAND_TIMEOUT);
    } catch (TimeoutException e) {
      logger.warn("Did not receive response within " + COMMAND_TIMEOUT + "ms", e);
      throw new IOException("Did not receive response within " + COMMAND_TIMEOUT + "ms");
    } catch (InvocationTargetException e) {
      logger.warn("sendCommand", e);
      throw new IOException("Invocation target exception: " + e);
    } catch (InterruptedException e) {
      logger.warn("sendCommand", e);
      Thread.currentThread().interrupt();
      throw new IOException("Thread interrupted");
    } finally {
      synchronized (this) {
        controlPacketOutstanding = false;
        controlPacketResponse = null;
      }
    }
  }


  /**
   * A modem that stays silent to AT is treated as still being in multiplex mode. SABM and the
   * sendDisconnect frame go out as raw frames, and after a one-second pause the port is reopened
   * and probed again. The PIN, baud and at+cmux=0 commands are sent only after a good probe. Each
   * probe sends a fresh AT and may wait up to 5000 ms.
   */
  private void connectSerialInterface() throws SerialInterfaceException, IOException {
    connectPort();
    if (!checkIfModemAnswersAt()) {
      logger.info("Modem not responding. Attempting to close multiplex mode.");
      // Written directly because the reader thread has not started yet, so no reply could be
      // collected.
      writePacket(0, true, SABM_CONTROL_VALUE, true, null);
      sendDisconnect();
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      serialInterface.close();
      connectPort();
    }
    if (!checkIfModemAnswersAt()) {
      throw new SerialInterfaceException("Modem does not respond to 'AT'");
    }
    if (checkIfModemAnswersAt()) {
      serialInterface.enterPinIfRequired();
      // Set baud rate
      serialInterface.sendLine("at+ipr=115200", true);
      serialInterface.readUntilOk();
      logger.info("Entering multiplex mode.");
      serialInterface.sendLine("at+cmux=0", true);
      serialInterface.readUntilOk();
      logger.info("Multiplex mode entered.");
    }
  }

  private void sendDisconnect() throws IOException {
    writePacket(0, true, UIH_CONTROL_VALUE, false, new byte[]{(byte) 0xC3, 0x01});
  }


  private void connectPort() throws SerialInterfaceException {
    serialInterface.connectPort();
    inputStream = serialInterface.getInputStream();
    outputStream = serialInterface.getOutputStream();
  }

  /**
   * Returns true only when the echoed AT line arrives within 5000 ms and is followed by OK; any
   * SerialInterfaceException yields false.
   */
  private boolean checkIfModemAnswersAt() throws SerialInterfaceException {
    boolean answers = false;
    serialInterface.sendLine("AT", false);
    try {
      serialInterface.readUntilStartsWith(5000, "AT");
      serialInterface.readUntilOk();
      answers = true;
    } catch (SerialInterfaceException e) {
      logger.debug("Modem didn't respond to 'AT'. Disconnecting multiplex if active.");
    }
    return answers;
  }


  /**
   * A failed disconnect frame is only logged, so shutdown continues. The interface is closed
   * before the reader is joined because ReadFrames checks its interrupt flag only between frames;
   * until then it leaves only when a read fails or ends.
   */
  public void stop() {
    logger.info("Closing multiplex comms");
    try {
      sendDisconnect();
    } catch (IOException e) {
      logger.warn("Could not close down multiplex protocol on modem");
    }
    serialInterface.close();
    readFrames.stop();
    logger.info("Multiplex comms closed");
  }

  public synchronized void writePacket(int channel, boolean commandResponse, int control, boolean pollFinal, byte[] bytes) throws IOException {
    if (bytes == null) {
      writePacket(channel, commandResponse, control, pollFinal, null, 0, 0);
    } else {
      writePacket(channel, commandResponse, control, pollFinal, bytes, 0, bytes.length);
    }
  }

  /**
   * Holding this monitor for the whole method keeps the flags, header, data and FCS of one frame
   * from interleaving with another thread's frame.
   */
  private synchronized void writePacket(int channel, boolean commandResponse, int control, boolean pollFinal, byte[] bytes, int offset, int length) throws IOException {
    if (logger.isEnabledFor(CustomLog4jLevel.TRACE)) {
      logger.log(CustomLog4jLevel.TRACE, "Writing packet " + Integer.toHexString(channel) + "," + Integer.toHexString(control) + "," + ByteUtils.hexStringWithSpaces(bytes));
    }
    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // The channel goes in bits 2 and up, C/R in bit 1, and bit 0 is always set: channel 1 with C/R
    // gives 0x07.
    int addressByte = (channel << 2) | (commandResponse ? 0x02 : 0) | 0x01;
    int controlByte = control | (pollFinal ? 0x10 : 0);
    stream.write(addressByte);
    stream.write(controlByte);
    // A length up to 127 takes one byte with bit 0 set, so 5 becomes 0x0B. A longer length takes
    // two bytes: the low seven bits shifted left with bit 0 clear, then the high bits, so 200
    // becomes 0x90, 0x01.
    if (length > 0x7f) {
      stream.write((length & 0x7f) << 1);
      stream.write(length >> 7);
    } else {
      stream.write(1 | length << 1);
    }
    final byte[] header = stream.toByteArray();
    int fcs = calculateFcs(header);
    writeFlagSequence();
    writeBytes(header, 0, header.length);
    if (bytes != null) {
      writeBytes(bytes, offset, length);
    }
    writeByte(fcs);
    writeFlagSequence();
  }

  private void writeBytes(byte[] bytes, int offset, int length) throws IOException {
    outputStream.write(bytes, offset, length);
  }

  private void writeByte(int value) throws IOException {
    outputStream.write(value);
  }

  private void writeFlagSequence() throws IOException {
    writeByte(FLAG_SEQUENCE);
  }

  public VirtualSerialPort createVirtualPort(int channel) {
    return new VirtualSerialPort(this, channel);
  }

  /**
   * The port is registered before the command goes out, so data frames arriving with or after the
   * reply find it, and removed again if the channel does not open. Connecting a channel number that
   * is already in the map throws.
   */
  public void connectChannel(int channel, VirtualSerialPort port) throws IOException {
    synchronized (channels) {
      if (channels.get(new Integer(channel)) != null) {
        throw new IOException("Channel " + channel + " already connected");
      }
      channels.put(new Integer(channel), port);
    }
    try {
      MultiplexPacket packet = sendCommandWaitForResponse(channel, SABM_CONTROL_VALUE, true, null);
      // Only a UA control value counts as success; anything else falls to the catch below, which
      // unregisters the port.
      if (packet.getControl() != UA_CONTROL_VALUE) {
        throw new IOException("SABM got response of " + packet);
      }
    } catch (IOException e) {
      // A channel that did not open is free again.
      channels.remove(new Integer(channel));
      throw e;
    }
    logger.info("Virtual channel " + channel + " connected.");
  }

  /**
   * Only the port object that registered the channel may disconnect it, and a repeat call finds no
   * entry and throws. The entry is removed before DISC is sent, so data arriving in the meantime
   * is logged as having no port. The reply's control value is not checked.
   */
  public void disconnectChannel(int channel, VirtualSerialPort port) throws IOException {
    synchronized (channels) {
      if (channels.get(new Integer(channel)) != port) {
        throw new IOException("Channel not connected");
      }
      channels.remove(new Integer(channel));
    }
    MultiplexPacket packet = sendCommandWaitForResponse(channel, DISC_CONTROL_VALUE, true, null);
    logger.debug("Got response to disconnect: " + packet);
    logger.info("Virtual channel " + channel + " disconnected.");
  }

  /**
   * 70 bytes go out as frames of 31, 31 and 8, and an empty array sends nothing. Each chunk takes
   * the lock separately, so frames from concurrent callers can interleave between chunks.
   */
  public void sendBytes(int channel, byte[] bytes) throws IOException {
    for (int offset = 0; offset < bytes.length; offset += MAX_INFO_SIZE) {
      writePacket(channel, true, UIH_CONTROL_VALUE, false, bytes, offset, Math.min(MAX_INFO_SIZE, bytes.length - offset));
    }
  }

  /**
   * Runs on the reader thread. C/R frames complete a waiting command, or are dropped silently if
   * none waits. UIH frames without C/R on a nonzero channel go to that channel's port. Anything
   * else, channel 0 UIH included, is only logged.
   */
  public void handleFrame(int address, boolean commandResponse, int control, boolean pollFinal, byte[] bytes) {
    if (logger.isEnabledFor(CustomLog4jLevel.TRACE)) {
      logger.log(CustomLog4jLevel.TRACE, "Frame received: " + Integer.toHexString(address) + "," + Integer.toHexString(control) + "," + ByteUtils.hexString(bytes) + ". " + (commandResponse ? "CR " : "") + (pollFinal ? "PF" : ""));
    }
    if (commandResponse) {
      synchronized (this) {
        if (controlPacketOutstanding) {
          controlPacketResponse.set(new MultiplexPacket(address, commandResponse, control, pollFinal, bytes));
        }
      }
    } else if (control == UIH_CONTROL_VALUE && address != 0) {
      VirtualSerialPort port = (VirtualSerialPort) channels.get(new Integer(address));
      if (port != null) {
        try {
          port.queueIncomingBytes(bytes);
        } catch (IOException e) {
          logger.warn("Could not process incoming bytes on channel " + address, e);
        }
      } else {
        logger.warn("Could not process incoming bytes on channel " + address + ". No port opened.");
      }
    } else {
      logger.warn("Received command packet from modem: " + Integer.toHexString(address) + "," + Integer.toHexString(control) + "," + ByteUtils.hexString(bytes) + ". " + (commandResponse ? "CR " : "") + (pollFinal ? "PF" : ""));
    }
  }

  /**
   * ReadFrames turns the -1 end-of-stream result into an IOException.
   */
  public int readByte() throws IOException {
    return inputStream.read();
  }

  /**
   * Runs each byte through the 256-entry table, starting from INITFCS; the 0xff mask keeps
   * negative Java bytes within the index range. The register is returned subtracted from INITFCS
   * and masked to 8 bits.
   */
  static int calculateFcs(byte[] bytes) {
    int fcs = INITFCS;
    for (int i = 0; i < bytes.length; i++) {
      int tableIndex = 0xff & (fcs ^ bytes[i]);
      fcs = crctable[tableIndex];
    }
    return 0xff & (INITFCS - fcs);
  }

  /**
   * Undoes the final subtraction of calculateFcs to get the register back. Because & binds tighter
   * than ^, the received FCS is mixed in after the mask; one more table entry is then looked up
   * and compared with GOODFCS.
   */
  static boolean isCorrectFcs(byte[] bytes, int receivedFcs) {
    return crctable[0xff & (INITFCS - calculateFcs(bytes)) ^ receivedFcs] == GOODFCS;
  }

  private final static int[] crctable = {
      0x00, 0x91, 0xe3, 0x72, 0x07, 0x96, 0xe4, 0x75, 0x0e, 0x9f, 0xed, 0x7c, 0x09, 0x98, 0xea, 0x7b,
      0x1c, 0x8d, 0xff, 0x6e, 0x1b, 0x8a, 0xf8, 0x69, 0x12, 0x83, 0xf1, 0x60, 0x15, 0x84, 0xf6, 0x67,
      0x38, 0xa9, 0xdb, 0x4a, 0x3f, 0xae, 0xdc, 0x4d, 0x36, 0xa7, 0xd5, 0x44, 0x31, 0xa0, 0xd2, 0x43,
      0x24, 0xb5, 0xc7, 0x56, 0x23, 0xb2, 0xc0, 0x51, 0x2a, 0xbb, 0xc9, 0x58, 0x2d, 0xbc, 0xce, 0x5f,
      0x70, 0xe1, 0x93, 0x02, 0x77, 0xe6, 0x94, 0x05, 0x7e, 0xef, 0x9d, 0x0c, 0x79, 0xe8, 0x9a, 0x0b,
      0x6c, 0xfd, 0x8f, 0x1e, 0x6b, 0xfa, 0x88, 0x19, 0x62, 0xf3, 0x81, 0x10, 0x65, 0xf4, 0x86, 0x17,
      0x48, 0xd9, 0xab, 0x3a, 0x4f, 0xde, 0xac, 0x3d, 0x46, 0xd7, 0xa5, 0x34, 0x41, 0xd0, 0xa2, 0x33,
      0x54, 0xc5, 0xb7, 0x26, 0x53, 0xc2, 0xb0, 0x21, 0x5a, 0xcb, 0xb9, 0x28, 0x5d, 0xcc, 0xbe, 0x2f,
      0xe0, 0x71, 0x03, 0x92, 0xe7, 0x76, 0x04, 0x95, 0xee, 0x7f, 0x0d, 0x9c, 0xe9, 0x78, 0x0a, 0x9b,
      0xfc, 0x6d, 0x1f, 0x8e, 0xfb, 0x6a, 0x18, 0x89, 0xf2, 0x63, 0x11, 0x80, 0xf5, 0x64, 0x16, 0x87,
      0xd8, 0x49, 0x3b, 0xaa, 0xdf, 0x4e, 0x3c, 0xad, 0xd6, 0x47, 0x35, 0xa4, 0xd1, 0x40, 0x32, 0xa3,
      0xc4, 0x55, 0x27, 0xb6, 0xc3, 0x52, 0x20, 0xb1, 0xca, 0x5b, 0x29, 0xb8, 0xcd, 0x5c, 0x2e, 0xbf,
      0x90, 0x01, 0x73, 0xe2, 0x97, 0x06, 0x74, 0xe5, 0x9e, 0x0f, 0x7d, 0xec, 0x99, 0x08, 0x7a, 0xeb,
      0x8c, 0x1d, 0x6f, 0xfe, 0x8b, 0x1a, 0x68, 0xf9, 0x82, 0x13, 0x61, 0xf0, 0x85, 0x14, 0x66, 0xf7,
      0xa8, 0x39, 0x4b, 0xda, 0xaf, 0x3e, 0x4c, 0xdd, 0xa6, 0x37, 0x45, 0xd4, 0xa1, 0x30, 0x42, 0xd3,
      0xb4, 0x25, 0x57, 0xc6, 0xb3, 0x22, 0x50, 0xc1, 0xba, 0x2b, 0x59, 0xc8, 0xbd, 0x2c, 0x5e, 0xcf
  };
  private static final int INITFCS = 0xff;
  private static final int GOODFCS = 0xcf;
}
