/*
 * Collects the IP fragments of one datagram and rebuilds the whole packet once every byte from
 * offset zero to the end of the final fragment is covered. Each addFragment call records the total
 * length if the fragment has no more-fragments flag, stores the fragment and retries assembly. The
 * rebuilt packet is cached and never recomputed. Callers check isComplete before using
 * getCompletePacket.
 */
package ie.evsavia.wapstack.ip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FragmentedIpPacket {

    private List fragments = new ArrayList();
    /**
     * -1 means the fragment without the more-fragments flag has not arrived yet, so assembly is
     * not attempted.
     */
    private int packetLength = -1;
    /**
     * Orders fragments by ascending byte offset so that assembly can walk them from the start.
     */
    private static Comparator fragmentComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            IpPacket p1 = (IpPacket) o1;
            IpPacket p2 = (IpPacket) o2;
            return p1.getFragmentOffsetBytes() - p2.getFragmentOffsetBytes();
        }
    };
    private IpPacket completedPacket;

    /**
     * Constructor, call with first fragment.
     */
    public FragmentedIpPacket(IpPacket initialFragment) {
        addFragment(initialFragment);
    }

    public void addFragment(IpPacket ipPacket) {
        if (!ipPacket.isMoreFragmentsSet()) {
            // For example, a final fragment at byte offset 1480 carrying 520 bytes gives a
            // packetLength of 2000.
            this.packetLength = ipPacket.getFragmentOffsetBytes() + ipPacket.getDataLength();
        }
        fragments.add(ipPacket);
        attemptComplete();
    }

    private void attemptComplete() {
        if (packetLength == -1) {
            return;
        }
        if (completedPacket != null) {
            return;
        }
        // Fragments may arrive in any order, so they are sorted on every attempt.
        Collections.sort(fragments, fragmentComparator);
        // Now check that we represent the required range
        int position = 0;
        // For example, with fragments at 0 (1480 bytes) and 1480 (520 bytes), position goes from 0
        // to 1480 to 2000. If the second fragment started at 1488, the gap would cause an early
        // return.
        for (Iterator fIter = fragments.iterator(); fIter.hasNext();) {
            IpPacket ipPacket = (IpPacket) fIter.next();
            if (ipPacket.getFragmentOffsetBytes() > position) {
                // Cannot be done yet as have missing a chunk
                return;
            }
            // A repeated or overlapping fragment adds only what lies past the position.
            position = Math.max(position, ipPacket.getFragmentOffsetBytes() + ipPacket.getDataLength());
        }
        // A covered range that stops short of packetLength, or runs past it, leaves the packet
        // incomplete.
        if (position != packetLength) {
            return;
        }

        // All fragments complete so put the complete IP packet together
        byte[] completeData = new byte[packetLength];
        for (Iterator fIter = fragments.iterator(); fIter.hasNext();) {
            IpPacket ipPacket = (IpPacket) fIter.next();
            int offset = ipPacket.getFragmentOffsetBytes();
            byte[] fragementData = ipPacket.getData();
            // Where fragments overlap, the fragment later in sorted order overwrites the shared
            // bytes.
            System.arraycopy(fragementData, 0, completeData, offset, fragementData.length);
        }
        // Copy header details from first packet
        IpPacket firstPacket = (IpPacket) fragments.get(0);
        IpPacket completePacket = new IpPacket();
        completePacket.setData(completeData);
        completePacket.setSourceAddress(firstPacket.getSourceAddress());
        completePacket.setIdentification(firstPacket.getIdentification());
        completePacket.setDestinationAddress(firstPacket.getDestinationAddress());
        completePacket.setTypeOfService(firstPacket.getTypeOfService());
        completePacket.setTtl(firstPacket.getTTL());
        // Offset zero and a cleared flag make the result report false from isAFragment.
        completePacket.setFragmentOffset(0);
        completePacket.setMoreFragments(false);
        completePacket.setProtocol(firstPacket.getProtocol());

        this.completedPacket = completePacket;
    }

    public boolean isComplete() {
        return completedPacket != null;
    }

    public IpPacket getCompletePacket() {
        return completedPacket;
    }
}
