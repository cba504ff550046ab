package ie.evsavia.wapstack.ip;

/**
 * Internet Control Message Protocol.
 * <br/>
 * This class provides support for creating ping (echo request) packets.
 */
class Icmp {

    /**
     * Unique identifier associated with ICMP based packets starts with 1
     */
    private static int idGen = 1;
    private static final byte ECHO_MESSAGE = 0x08;

    public static final int ICMP_PROTOCOL = 1;

    public static IpPacket createIcmpPacket(IpAddress destinationAddress) {
        IpPacket ipPacket = new IpPacket();
        ipPacket.setProtocol(ICMP_PROTOCOL);
        ipPacket.setIdentification(idGen++);
        ipPacket.setDestinationAddress(destinationAddress);
        ipPacket.setData(new byte[]{
            ECHO_MESSAGE, 0, // type and code
            (byte) 0xF7, (byte) 0xFF, // checksum
            0, 0, 0, 0 // identifier and sequence number
        });
        return ipPacket;
    }
}
