/*
 * Lets the frame reader pull raw bytes through readByte and pass each checksum-valid frame to
 * handleFrame.
 */
package ie.evsavia.wapstack.serial.multiplex;

import java.io.IOException;

public interface MultiplexFrameHandler {

  void handleFrame(int address, boolean commandResponse, int control, boolean pollFinal, byte[] bytes);

  int readByte() throws IOException;
  
}
