/*
 * Builds a segmented negative-acknowledgement PDU for sending; there is no decoding constructor.
 */
package ie.evsavia.wapstack.wtp;

import ie.evsavia.wapstack.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WtpSegNackPacket extends WtpPacket {
	public WtpSegNackPacket() {
		super(PDU_TYPE_SEGMENTED_NACK);
	}

	void writePacketDataTo(ByteArrayOutputStream os) throws IOException {
		// The continue flag is bit 7 and the type sits in bits 3-6, so byte 0 is 0x38 with no
		// continue flag.
		os.write(
				((continueFlag ? 0x80 : 0x00)
						| pduType << 3));
		ByteUtils.writeWord(os, (response ? 0x8000 : 0x0000) | transactionId);
		os.write(0x00);
	}

	public String toString() {
		return super.toString() + " :: WtpSegNackPacket{}";
	}
}
