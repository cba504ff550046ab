/*
 * Models a Compression Control Protocol packet carried under protocol number 0x80FD. The
 * byte-array constructor parses the code, identifier and two-octet length from received data.
 * writePacketInformation writes the same layout back, after the protocol number that
 * PppPacket.encode emits.
 */
package ie.evsavia.wapstack.ppp;

import ie.evsavia.wapstack.util.ByteUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Compression Control Protocol packet: code, identifier, two-octet length
 * and data.
 */
public class CcpPacket extends PppPacket
{
    byte data[];
    protected int code;
    int identifier;

    public static final int CCP_REQUEST_CODE = 1;
    public static final int CCP_ACK_CODE = 2;
    public static final int CCP_REJECT_CODE = 4;
    public static final int CCP_TERMINATE_REQ_CODE = 5;
    public static final int CCP_TERMINATE_ACK_CODE = 6;

    public CcpPacket()
    {
        super(CCP_PROTOCOL_NUMBER);
    }

    public CcpPacket(byte packetData[])
    {
        super(CCP_PROTOCOL_NUMBER);
        code = packetData[0] & 0xFF;
        identifier = packetData[1] & 0xFF;
        int length = Math.min(ByteUtils.extractWord(packetData, 2), packetData.length);
        // The length is clipped to the array, so the data spans octets 4 to length-1. With 10
        // octets and a length of 8, there are four data octets and the last two are ignored as
        // padding; with a length of 20, there are six.
        data = ByteUtils.subarray(packetData, 4, Math.max(length - 4, 0));
    }

    protected void writePacketInformation(OutputStream os) throws IOException
    {
        os.write(code);
        os.write(identifier);
        // The length counts the four header octets: 6 data octets give 10, written as 0x00 then
        // 0x0A.
        int length = data.length + 4;
        os.write(length >> 8 & 0xFF);
        os.write(length >> 0 & 0xFF);
        os.write(data);
    }

    public String toString()
    {
        return super.toString() + " ::: CcpRequestPacket{" + "data=" + data + ", code=" + code + ", identifier=" + identifier + "}";
    }

    public int getCode()
    {
        return code;
    }

    public byte[] getData()
    {
        return data;
    }

    public int getIdentifier()
    {
        return identifier;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public void setIdentifier(int identifier)
    {
        this.identifier = identifier;
    }
}
