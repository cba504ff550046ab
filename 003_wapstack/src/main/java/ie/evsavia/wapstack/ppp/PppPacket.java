package ie.evsavia.wapstack.ppp;

import ie.evsavia.wapstack.ppp.auth.ChapPacket;
import ie.evsavia.wapstack.ppp.auth.PapPacket;
import ie.evsavia.wapstack.ppp.ipcp.IPControlProtocolPacket;
import ie.evsavia.wapstack.ppp.ipcp.IPProtocolPacket;
import ie.evsavia.wapstack.ppp.lcp.LinkControlProtocolPacket;
import ie.evsavia.wapstack.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * General packet format
 *
 * A summary of the PPP packet format is shown below. The fields are
 * transmitted from left to right.
 *
 * <pre>
 *    .        2        3        4     5                                  n
 *    .<---- 8 bits --->+<---- 8 bits --->+<- 8 bits-><---- --- --- ---------->
 *    .+--------+--------+--------+--------+--------+--------+--------+--------+
 *    .|Protocol...      |      Code       | Identifier|     Length      |    Data...
 *    .+--------+--------+--------+--------+--------+--------+--------+--------+
 *    .Figure 1 - PPP Packet Fields
 *    .
 *    .     Protocol
 *    .         Identifies  the protocol field of the PPP encapsulated
 *    .         packet.  Valid Protocol field values are listed in the
 *    .         PPP  Assigned  Numbers  document [1].  Desciption of the
 *    .         bit order of the  option  fields  is  presented  in  [2].
 *    .         2.2. Code
 *    .
 *    .         The Code field is one octet, and  identifies  the detailed
 *    .         function  of the packet. Code field values are listed in
 *    .         section 5.
 *    .
 *    .     Identifier
 *    .         The    Identifier   field   is   one   octet,   and   aids
 *    .         in matching requests and replies.
 *    .
 *    .     Length
 *    .         The Length field is two octets, and indicates the length of
 *    .         the  packet  including the Code, Identifier, Length and Data
 *    .         fields.  Octets outside the range of the Length field should
 *    .         be  treated  as Padding and should be ignored on reception.
 *    .         If a packet is received with a shorter Length than indicated
 *    .         by  the  Length  field  in  the IP header a packet should be
 *    .         interpreted according to the Length in the IP header and not
 *    .         the Length in the PPP packet.
 *    .
 *    .     Data
 *    .         Zero or more octets, Contents  are  dependent  on the Code  field.
 *   </pre>
 */

public class PppPacket
{
    /**
     * Written as the first two octets, high octet first.
     */
    private final int protocolNumber;

    protected static final int LINK_CONTROL_PROTOCOL_NUMBER = 0xC021;
    protected static final int CHAP_PROTOCOL_NUMBER = 0xC223;
    protected static final int PAP_PROTOCOL_NUMBER = 0xC023;
    protected static final int IPCP_PROTOCOL_NUMBER = 0x8021;
    protected static final int IP_PROTOCOL_NUMBER = 0x21;
    public static final int CCP_PROTOCOL_NUMBER = 0x80FD;

    protected static final Logger logger = Logger.getLogger(PppPacket.class);

    protected PppPacket(int protocolNumber)
    {
        this.protocolNumber = protocolNumber;
    }

    /**
     * The first two octets select the packet type, and the rest goes to that type's parser. An
     * unknown protocol number gives a bare PppPacket that keeps only the number, so encoding it
     * writes just those two octets.
     */
    public static PppPacket decode(byte[] packetData) throws PppProtocolException
    {
        int protocolNumber = ByteUtils.extractWord(packetData, 0);
        byte[] packetInformation = ByteUtils.subarray(packetData, 2);
        switch (protocolNumber)
        {
            case LINK_CONTROL_PROTOCOL_NUMBER:
                return LinkControlProtocolPacket.createLinkControlProtocolPacket(packetInformation);
            case PAP_PROTOCOL_NUMBER:
                return PapPacket.createPapPacket(packetInformation);
            case IPCP_PROTOCOL_NUMBER:
                return IPControlProtocolPacket.createIpcpPacket(packetInformation);
            case IP_PROTOCOL_NUMBER:
                return new IPProtocolPacket(packetInformation);
            case CHAP_PROTOCOL_NUMBER:
                return ChapPacket.createChapPacket(packetInformation);
            case CCP_PROTOCOL_NUMBER:
                // The CcpPacket constructor reads code, identifier and Length from the first four
                // octets, so shorter input must be rejected here.
                if (packetInformation.length < 4)
                {
                    throw new PppProtocolException("CCP packet too short: " + packetInformation.length + " octets");
                }
                return new CcpPacket(packetInformation);
            default:
                return new PppPacket(protocolNumber);
        }
    }

    public String toString()
    {
        return "PppPacket{protocolNumber=" + Integer.toHexString(protocolNumber) + "}";
    }

    /**
     * Subclasses add their body through writePacketInformation, not by overriding this. A
     * ByteArrayOutputStream is not expected to throw, so any IOException is rethrown unchecked.
     */
    public final byte[] encode()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            writePacketTo(baos);
        }
        catch (IOException e)
        {
            throw new RuntimeException("IOException writing to byte array", e);
        }
        return baos.toByteArray();
    }

    /**
     * Big-endian, for example 0xC021 is written as C0 then 21.
     */
    private void writePacketTo(OutputStream outputStream) throws IOException
    {
        // Write in network byte order
        outputStream.write((this.protocolNumber & 0xff00) >> 8);
        outputStream.write(this.protocolNumber & 0x00ff);
        writePacketInformation(outputStream);
    }

    /**
     * The default adds no body, so the packet is only the protocol number.
     */
    protected void writePacketInformation(OutputStream outputStream) throws IOException
    {
        // Do nothing
    }
}
