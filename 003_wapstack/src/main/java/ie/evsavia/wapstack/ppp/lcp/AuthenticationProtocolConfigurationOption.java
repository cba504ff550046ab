/*
 * Holds the LCP option that names an authentication protocol. The first two payload bytes form a
 * 16-bit protocol id, and any bytes after them are kept as extra protocol data. The option writes
 * both back in the same order and counts only the PAP and CHAP ids as supported. Once the option
 * is accepted, saveOption hands the id to the PPP object.
 */
package ie.evsavia.wapstack.ppp.lcp;

import ie.evsavia.wapstack.ppp.PppProtocol;
import ie.evsavia.wapstack.util.ByteUtils;

import java.io.IOException;
import java.io.OutputStream;

public class AuthenticationProtocolConfigurationOption extends LcpConfigurationOption {
    private final int protocolId;
    private final byte[] protocolInfo;
    public static final int PAP_AUTHENTICATION = 0xc023;
    public static final int CHAP_AUTHENTICATION = 0xc223;

    public AuthenticationProtocolConfigurationOption(int optionType, byte[] optionData) {
        super(optionType);
        // Reads the first two payload bytes as the id, so the payload must be at least two bytes
        // long. For example, bytes C2 23 give 0xc223, which matches CHAP_AUTHENTICATION.
        protocolId = ByteUtils.extractWord(optionData, 0);
        protocolInfo = ByteUtils.subarray(optionData, 2);
    }

    public String toString() {
        return "AuthenticationProtocolConfigurationOption{" +
                "protocolId=" + Integer.toHexString(protocolId) +
                ", protocolInfo=" + ByteUtils.hexStringWithSpaces(protocolInfo) +
                '}';
    }

    /**
     * Counts the two id bytes plus the trailing info. ConfigurationOption adds two more bytes for
     * the type and length header.
     */
    public int getOptionDataLength() {
        return 2 + protocolInfo.length;
    }

    protected void writeOptionData(OutputStream os) throws IOException {
        os.write((protocolId >> 8) & 0xff);
        os.write((protocolId >> 0) & 0xff);

        os.write(protocolInfo);
    }

    /**
     * Any other id makes the whole request be rejected by LinkEstablishmentState.
     */
    public boolean isOptionValueSupported() {
        return protocolId == CHAP_AUTHENTICATION || protocolId == PAP_AUTHENTICATION;
    }

    public void saveOption(PppProtocol ppp) {
        ppp.setAuthenticationProtocol(protocolId);
    }
}
