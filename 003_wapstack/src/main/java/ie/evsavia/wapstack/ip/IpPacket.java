package ie.evsavia.wapstack.ip;

import ie.evsavia.wapstack.util.ByteUtils;
import ie.evsavia.wapstack.util.OnesComplement;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * IpDatagram is representated as read from the PppProtocol, with as many fields exposed as possible.
 */
public final class IpPacket {
    private final static byte[] EMPTY_DATA = new byte[0];
    private int typeOfService;
    private int identification;
    private boolean dontFragment;
    private boolean moreFragments;
    private int fragmentOffset;
    private int ttl = 64; // Default value
    private int protocol;
    private IpAddress sourceAddress = IpAddress.NULL_ADDRESS;
    private IpAddress destinationAddress = IpAddress.NULL_ADDRESS;
    private byte[] options = EMPTY_DATA;
    private byte[] data;

    public IpPacket() {
    }

    /**
     * Constructor which reads IP Datagram details from the byte array of data.
     *
     * @param packetData
     * @throws ie.evsavia.wapstack.ip.IpProtocolException
     */
    public IpPacket(byte[] packetData) throws IpProtocolException {
        // Internet header length in 4-octets
        int ihl = (packetData[0] & 0xF) * 4;
        // ip version number should always be 4
        int ipVersion = (packetData[0] & 0xFF) >> 4;
        if (ipVersion != 4) {
            throw new IpProtocolException("Ip packet version " + ipVersion + " not supported");
        }
        // Type of service
        typeOfService = packetData[1] & 0xFF;
        // total length of ipdatagram (i.e. ipheader and ipdata)
        int totalLength = ByteUtils.extractWord(packetData, 2);
        // identification number used in reassembly of fragments
        identification = ByteUtils.extractWord(packetData, 4);
        // Flags & fragment offset
        int flagsAndFragementOffset = ByteUtils.extractWord(packetData, 6);
        fragmentOffset = flagsAndFragementOffset & 0x1FFF;
        int flags = flagsAndFragementOffset >> 13;
        dontFragment = (flags & 0x2) != 0;
        moreFragments = (flags & 0x1) != 0;

        // time to live
        ttl = packetData[8] & 0xFF;
        // Protocol number - TCP, UDP etc
        protocol = packetData[9] & 0xFF;
        // header checksum
        int headerChecksum = ByteUtils.extractWord(packetData, 10);
        // src & Dest IP address
        sourceAddress = new IpAddress(ByteUtils.extract4Word(packetData, 12));
        destinationAddress = new IpAddress(ByteUtils.extract4Word(packetData, 16));
        // Options for this host
        options = ByteUtils.subarray(packetData, 20, ihl - 20);
        // Data for this packet... rest of packet
        data = ByteUtils.subarray(packetData, ihl, totalLength - ihl);

        if (getTotalLength() != totalLength) {
            throw new IpProtocolException("Header total length incorrect. Was " + totalLength + ", should be " + getTotalLength());
        }

        int expectedChecksum = getHeaderChecksum();

        if (headerChecksum != expectedChecksum) {
            throw new IpProtocolException("Packet checksum did not match! Expected " + Integer.toHexString(expectedChecksum) + " got " + Integer.toHexString(headerChecksum) + " for " + this);
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write((getVersion() << 4) | getInternetHeaderLength());
        out.write(getTypeOfService());
        out.write(getTotalLength() >> 8);
        out.write(getTotalLength() & 0xFF);
        out.write(getIdentification() >> 8);
        out.write(getIdentification() & 0xFF);
        out.write((getFlagsField() << 5) | (getFragmentOffset() >> 8));
        out.write(getFragmentOffset() & 0xFF);
        out.write(getTTL());
        out.write(getProtocol());
        int headerChecksum = getHeaderChecksum();
        out.write(headerChecksum >> 8);
        out.write(headerChecksum & 0xFF);
        int sourceAddressAsInt = sourceAddress.getAddress();
        out.write((sourceAddressAsInt >> 24) & 0xFF);
        out.write((sourceAddressAsInt >> 16) & 0xFF);
        out.write((sourceAddressAsInt >> 8) & 0xFF);
        out.write(sourceAddressAsInt & 0xFF);
        int destinationAddressAsInt = destinationAddress.getAddress();
        out.write((destinationAddressAsInt >> 24) & 0xFF);
        out.write((destinationAddressAsInt >> 16) & 0xFF);
        out.write((destinationAddressAsInt >> 8) & 0xFF);
        out.write(destinationAddressAsInt & 0xFF);
        if (options != null) {
            out.write(options);
            // Pad to word
            int padding = (4 - (options.length % 4)) % 4;
            for (int i = 0; i < padding; i++) {
                out.write(0);
            }
        }
        out.write(data);
    }

    private int getVersion() {
        return 4;
    }

    private int getInternetHeaderLength() {
        if (options == null) {
            return 5;
        }
        // Pad out to word boundary and add 20 byte Ip header
        return 5 + (options.length / 4) + ((((options.length % 4) == 0) ? 0 : 1));
    }

    public int getTypeOfService() {
        return typeOfService;
    }

    /**
     * @return The total length of this <b>IpPacket</b> in bytes, including header.
     */
    public int getTotalLength() {
        return 4 * getInternetHeaderLength() + getDataLength();
    }

    /**
     * @return The length of the data within this IpPacket not including the header and options.
     * @see IpPacket#getData()
     */
    public int getDataLength() {
        return getData().length;
    }

    public int getIdentification() {
        return identification;
    }

    /**
     * @return The value of the <code>do not fragment</code> bit within the
     *         Ip flags field.
     *         <br/>
     *         This indicates the Ip fragmentation state of the packet.
     */
    private boolean isDontFragmentSet() {
        return dontFragment;
    }

    /**
     * @return The value of the <code>more fragments</code> bit within the
     *         Ip flags field.
     *         <br/>
     *         This indicates the Ip fragmentation state of this packet.  If <code>true</code>
     *         other IP packets will follow as part of a fragmented chain.
     */

    public boolean isMoreFragmentsSet() {
        return moreFragments;
    }

    /**
     * @return The position within the chain of fragments of the start of the data
     *         in this <code>IpPacket</code> instance, or zero if packet is not a fragment.
     * @see IpPacket#getFragmentOffsetBytes()
     */
    private int getFragmentOffset() {
        return fragmentOffset;
    }

    /**
     * @return Like <code>getFragmentOffset()<code> but in bytes instead of 8octet units.
     *         Return zero if <code>IpDatagram</code> instance not a fragment.
     */
    public int getFragmentOffsetBytes() {
        return fragmentOffset * 8;
    }

    public int getTTL() {
        return ttl;
    }

    public int getProtocol() {
        return protocol;
    }

    public IpAddress getSourceAddress() {
        return sourceAddress;
    }

    public IpAddress getDestinationAddress() {
        return destinationAddress;
    }

    public byte[] getOptions() {
        return options;
    }

    public byte[] getData() {
        return data;
    }

    private int getHeaderChecksum() {
        int checksum = 0;
        checksum += (getVersion() << 12) + (getInternetHeaderLength() << 8) + getTypeOfService() + getTotalLength();
        checksum += getIdentification() + (getFlagsField() << 13) + getFragmentOffset();
        checksum += (getTTL() << 8) + getProtocol();
        checksum += (sourceAddress.getAddress() & 0xffff) + (sourceAddress.getAddress() >>> 16);
        checksum += (destinationAddress.getAddress() & 0xffff) + (destinationAddress.getAddress() >>> 16);
        checksum += OnesComplement.doOnesComplementAdd(options);
        // XOR to negate / NOT
        return OnesComplement.doCarry(checksum) ^ 0xFFFF;
    }

    private int getFlagsField() {
        return (isDontFragmentSet() ? 0x2 : 0) + (isMoreFragmentsSet() ? 0x1 : 0);
    }

    public String toString() {
        return "IpPacket{" +
            "typeOfService=" + typeOfService +
            ", identification=" + identification +
            ", dontFragment=" + dontFragment +
            ", moreFragments=" + moreFragments +
            ", fragmentOffset=" + fragmentOffset +
            ", ttl=" + ttl +
            ", protocol=" + protocol +
            ", sourceAddress=" + sourceAddress +
            ", destinationAddress=" + destinationAddress +
            ", options=" + ByteUtils.hexString(options) +
            ", data=" + ByteUtils.hexString(data) +
            '}';
    }

    public void setTypeOfService(int typeOfService) {
        this.typeOfService = typeOfService;
    }

    public void setIdentification(int identification) {
        this.identification = identification;
    }

    public void setDontFragment(boolean dontFragment) {
        this.dontFragment = dontFragment;
    }

    public void setMoreFragments(boolean moreFragments) {
        this.moreFragments = moreFragments;
    }

    public void setFragmentOffset(int fragmentOffset) {
        this.fragmentOffset = fragmentOffset;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void setSourceAddress(int sourceAddress) {
        this.sourceAddress = new IpAddress(sourceAddress);
    }

    public void setDestinationAddress(int destinationAddress) {
        this.destinationAddress = new IpAddress(destinationAddress);
    }

    public void setSourceAddress(IpAddress sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public void setDestinationAddress(IpAddress destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public void setOptions(byte[] options) {
        this.options = options;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IpPacket)) {
            return false;
        }

        IpPacket packet = (IpPacket) o;

        if (dontFragment != packet.dontFragment) {
            return false;
        }
        if (fragmentOffset != packet.fragmentOffset) {
            return false;
        }
        if (identification != packet.identification) {
            return false;
        }
        if (moreFragments != packet.moreFragments) {
            return false;
        }
        if (protocol != packet.protocol) {
            return false;
        }
        if (ttl != packet.ttl) {
            return false;
        }
        if (typeOfService != packet.typeOfService) {
            return false;
        }
        if (!Arrays.equals(data, packet.data)) {
            return false;
        }
        if (destinationAddress != null ? !destinationAddress.equals(packet.destinationAddress) : packet.destinationAddress != null) {
            return false;
        }
        if (!Arrays.equals(options, packet.options)) {
            return false;
        }
        if (sourceAddress != null ? !sourceAddress.equals(packet.sourceAddress) : packet.sourceAddress != null) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result;
        result = typeOfService;
        result = 29 * result + identification;
        result = 29 * result + (dontFragment ? 1 : 0);
        result = 29 * result + (moreFragments ? 1 : 0);
        result = 29 * result + fragmentOffset;
        result = 29 * result + ttl;
        result = 29 * result + protocol;
        result = 29 * result + (sourceAddress != null ? sourceAddress.hashCode() : 0);
        result = 29 * result + (destinationAddress != null ? destinationAddress.hashCode() : 0);
        return result;
    }

    public boolean isAFragment() {
        return this.moreFragments || this.fragmentOffset != 0;
    }
}
