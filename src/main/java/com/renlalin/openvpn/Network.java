/*
 * Represents an address block as a base address, a prefix length and an included/excluded flag.
 * First and last addresses are derived on each call by masking the base with a 4-byte mask built
 * from the prefix. split, compareTo and contains build on them, and NetworkSpace uses these to
 * sort and cut overlapping routes.
 */
package com.renlalin.openvpn;

public class Network implements Comparable<Network> {
    private final boolean included;
    private final Address base;
    private final int mask;
    private final Address binaryMask;

    public Network(CIDR addr, boolean included) {
        this.included = included;
        this.mask = addr.getMask();
        this.base = new Address(addr.getAddress());
        this.binaryMask = new Address(mask, true);
    }

    public Network(Address base, int mask, boolean included) {
        this.base = base;
        this.mask = mask;
        this.binaryMask = new Address(mask, true);
        this.included = included;
    }

    public String signature() {
        return base.toString() + "/" + mask;
    }

    public Address getFirstAddress() {
        Address firstAddr = new Address(base);
        firstAddr.and(binaryMask);
        return firstAddr;
    }

    public Address getLastAddress() {
        Address lastAddr = getFirstAddress();
        Address negBinaryMask = new Address(binaryMask);
        negBinaryMask.invert();
        lastAddr.or(negBinaryMask);
        return lastAddr;
    }

    public int getMask() {
        return mask;
    }

    public boolean isIncluded() {
        return included;
    }

    public Network[] split() {
        Network[] result = new Network[2];
        result[0] = new Network(this.getFirstAddress(), mask + 1, included);
        Address addr = result[0].getLastAddress();
        addr.add(1);
        result[1] = new Network(addr, mask + 1, included);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Network)) {
            return false;
        }
        Network other = (Network) o;
        if (other.base.compareTo(base)!=0) return false;
        return mask == other.mask;
    }

    @Override
    public int compareTo(Network network) {
        int baseDiff = getFirstAddress().compareTo(network.getFirstAddress());
        if (baseDiff != 0) return baseDiff;
        // On equal start the narrower network, with the larger mask, sorts first.
        return Integer.compare(network.mask, mask);
    }

    /**
     * True when this block starts at or before the other and ends at or after it; equal blocks
     * contain each other.
     */
    public boolean contains(Network network) {
        Address firstAddr = getFirstAddress();
        Address lastAddr = getLastAddress();
        Address firstOtherAddr = network.getFirstAddress();
        Address lastOtherAddr = network.getLastAddress();
        if (firstAddr.compareTo(firstOtherAddr) > 0) {
            return false;
        }

        return lastAddr.compareTo(lastOtherAddr) >= 0;
    }
}
