/*
 * Pairs an address string with a prefix length, given directly or counted from a dotted netmask;
 * toString gives the "address/prefix" form.
 */
package com.renlalin.openvpn;

public class CIDR {
    private final String address;
    private final int mask;

    /**
     * @param address ip address
     * @param mask netmask in form like "255.255.255.255"
     */
    public CIDR(String address, String mask) {
        this.address = address;
        this.mask = toPrefixLength(mask);
    }

    public CIDR(String address, int mask) {
        this.address = address;
        this.mask = mask;
    }

    private int toPrefixLength(String mask) {
        return Long.bitCount(toLong(mask));
    }

    public int getMask() {
        return mask;
    }

    public String getAddress() {
        return address;
    }

    public static long toLong(String ipAddress) {
        StringBuilder hex = new StringBuilder();
        for(String oct:ipAddress.split("\\."))
            hex.append(Integer.toHexString((Integer.parseInt(oct))));
        return Long.parseLong(hex.toString(), 16);
    }

    @Override
    public String toString() {
        return this.address + "/" + this.mask;
    }
}
