/*
 * Holds an IPv4 address as one int with the first octet in the highest byte. It converts from a
 * four-byte array or four octets, and back to bytes or dotted text. Equality and the hash code use
 * only that int.
 */
package ie.evsavia.wapstack.ip;

import ie.evsavia.wapstack.util.ByteUtils;

public class IpAddress {
    private int address;

    /**
     * The all-zero value, which isNullAddress tests for.
     */
    public static final IpAddress NULL_ADDRESS = new IpAddress(0);

    public IpAddress(int address) {
        this.address = address;
    }

    public IpAddress(byte[] addressBytes) throws IpProtocolException {
        // Any length other than four is rejected, including null.
        if (addressBytes == null || addressBytes.length != 4) {
            throw new IpProtocolException("IP Address must be of length 4: " + ByteUtils.hexStringWithSpaces(addressBytes));
        }
        this.address = ByteUtils.extract4Word(addressBytes, 0);
    }

    public IpAddress(int address1, int address2, int address3, int address4) {
        // Octets are not masked, so values outside 0–255 spill into neighbouring bytes. For
        // example, (10,0,0,1) gives 0x0A000001.
        this.address = (address1 << 24) | (address2 << 16) | (address3 << 8) | address4;
    }

    public int getAddress() {
        return address;
    }

    public String toString() {
        return "IpAddress{" + getByte1() + "." + getByte2() + "." + getByte3() + "." + getByte4() + "}";
    }

    private int getByte1() {
        // The mask undoes sign extension from >>, so 0xC0A80001 yields 192 rather than a negative
        // number.
        return (address >> 24) & 255;
    }

    private int getByte2() {
        return (address >> 16) & 255;
    }

    private int getByte3() {
        return (address >> 8) & 255;
    }

    private int getByte4() {
        return (address >> 0) & 255;
    }

    public byte[] getAddressAsBytes() {
        return new byte[]{(byte) getByte1(), (byte) getByte2(), (byte) getByte3(), (byte) getByte4()};
    }

    public boolean isNullAddress() {
        return this.address == 0;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IpAddress)) {
            return false;
        }

        IpAddress that = (IpAddress) o;

        if (address != that.address) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        return address;
    }

}
