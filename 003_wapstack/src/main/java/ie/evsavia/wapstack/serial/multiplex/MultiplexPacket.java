/*
 * Holds the fields of one received frame, set once in the constructor and only read afterwards.
 * sendCommandWaitForResponse returns it to the command that was waiting for the reply.
 */
package ie.evsavia.wapstack.serial.multiplex;

import ie.evsavia.wapstack.util.ByteUtils;

public class MultiplexPacket {

  private int address;
  private boolean commandResponse;
  /**
   * Holds the control value as the reader decoded it, with the 0x10 poll/final bit already masked
   * out, so it compares directly against the protocol's control constants.
   */
  private int control;
  private boolean pollFinal;
  private byte[] bytes;

  public MultiplexPacket(int address, boolean commandResponse, int control, boolean pollFinal, byte[] bytes) {
    this.address = address;
    this.commandResponse = commandResponse;
    this.control = control;
    this.pollFinal = pollFinal;
    this.bytes = bytes;
  }

  public String toString() {
    return "MultiplexPacket{" +
        "address=" + address +
        ", commandResponse=" + commandResponse +
        ", control=" + Integer.toHexString(control) +
        ", pollFinal=" + pollFinal +
        ", bytes=" + ByteUtils.hexString(bytes) +
        "}";
  }

  public int getAddress() {
    return address;
  }

  public boolean isCommandResponse() {
    return commandResponse;
  }

  public int getControl() {
    return control;
  }

  public boolean isPollFinal() {
    return pollFinal;
  }

  public byte[] getBytes() {
    return bytes;
  }
}
