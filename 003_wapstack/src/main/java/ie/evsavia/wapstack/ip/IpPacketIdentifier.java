/*
 * Key that identifies which datagram an IP fragment belongs to, using its source address and
 * identification field. Fragments of the same datagram compare equal and hash alike, which makes
 * the key usable in hashed collections.
 */
package ie.evsavia.wapstack.ip;

public class IpPacketIdentifier {
    private IpAddress sourceAddress;
    private int identification;

    public IpPacketIdentifier(IpPacket ipPacket) {
        // Both values are taken once at construction, so later changes to the packet's fields do
        // not alter the key.
        sourceAddress = ipPacket.getSourceAddress();
        identification = ipPacket.getIdentification();
    }

    public String toString() {
        return "IpPacketIdentifier{" +
            "sourceAddress=" + sourceAddress +
            ", identification=" + identification +
            "}";
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IpPacketIdentifier)) {
            return false;
        }

        IpPacketIdentifier that = (IpPacketIdentifier) o;

        if (identification != that.identification) {
            return false;
        }
        // Null-safe comparison: two null addresses count as equal.
        if (sourceAddress != null ? !sourceAddress.equals(that.sourceAddress) : that.sourceAddress != null) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result;
        result = (sourceAddress != null ? sourceAddress.hashCode() : 0);
        // Mixes the fields with multiplier 29, the same scheme used in IpPacket.
        result = 29 * result + identification;
        return result;
    }
}
