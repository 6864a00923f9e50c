/*
 * Holds an IPv4 or IPv6 address as an int array of byte values (4 or 16 entries), least
 * significant byte first, so bytes[0] is the last octet. Parsing, netmask building, bitwise
 * and/or/invert and carrying addition all change this array in place, and Network combines them to
 * derive first and last addresses and to split ranges. toString and compareTo walk from the top
 * byte down, so output and ordering follow the written address.
 */
package com.renlalin.openvpn;

public class Address implements Comparable<Address> {
    private final int[] bytes;

    public Address(String addr) {
        // A colon marks IPv6; groups are padded to four hex digits. A leading or trailing "::"
        // gets a zero group on its outer side, so "::" leaves one empty section, which is filled
        // with the missing zero groups.
        if (addr.contains(":")) {
            this.bytes = new int[16];
            String[] sections = addr.replaceFirst("^::", "0::").replaceFirst("::$", "::0").split(":");
            StringBuilder sb = new StringBuilder();
            for (String s : sections) {
                if (s.isEmpty()) {
                    for (int i = 0; i < 9 - sections.length; i++) sb.append("0000");
                } else {
                    sb.append("0000".substring(s.length())).append(s);
                }
            }
            addr = sb.toString();
            // Reads the 32-digit hex string two digits at a time from its end, so byte 0 gets the
            // last pair; for "fe80::1" the split gives 3 sections, the empty one adds 9-3=6 zero
            // groups, and bytes[0] becomes 1.
            for (int i = 0; i < 16; i++) {
                this.bytes[i] = Integer.parseInt(addr.substring(30 - i * 2, 32 - i * 2), 16);
            }
        } else {
            String[] sections = addr.split("\\.");
            StringBuilder sb = new StringBuilder();
            for (String s : sections) {
                String hex = Integer.toHexString(Integer.parseInt(s));
                if (hex.length() == 1) sb.append("0");
                sb.append(hex);
            }
            addr = sb.toString();

            this.bytes = new int[4];
            for (int i = 0; i < 4; i++) {
                this.bytes[i] = Integer.parseInt(addr.substring(6 - i * 2, 8 - i * 2), 16);
            }
        }
    }

    public Address(int mask, boolean ipv4) {
        int size;
        if (ipv4) size = 4;
        else size = 16;

        bytes = new int[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = 0;
        }
        // Sets the top mask bits: mask 24 with IPv4 sets bits 8..31, which prints as
        // 255.255.255.0.
        if (mask > 0) {
            setBits(8 * size - mask, 8 * size - 1, true);
        }
    }

    public Address(Address other) {
        this.bytes = other.bytes.clone();
    }

    public void setBit(int n, boolean val) {
        int byteNumber = n / 8;
        if (val) {
            this.bytes[byteNumber] = this.bytes[byteNumber] | (1 << (n % 8));
        } else {
            // Clears the bit by ANDing with 255 minus the bit's value, so the byte stays within
            // 0..255.
            this.bytes[byteNumber] = this.bytes[byteNumber] & (255 - (1 << (n % 8)));
        }
    }

    public void setBits(int from, int to, boolean val) {
        for (int i = from; i <= to; i++) {
            setBit(i, val);
        }
    }

    public void and(Address other) {
        for (int i = 0; i < this.bytes.length; i++) {
            this.bytes[i] &= other.bytes[i];
        }
    }

    public void or(Address other) {
        for (int i = 0; i < this.bytes.length; i++) {
            this.bytes[i] |= other.bytes[i];
        }
    }

    /**
     * Adds n to byte 0 and carries any overflow into the next byte: 255 + 1 stores 0 in byte 0 and
     * carries 1 into byte 1.
     */
    public void add(int n) {
        for (int i = 0; ; i++) {
            this.bytes[i] += n;

            if (this.bytes[i] <= 255) break;
            n = this.bytes[i] >> 8;
            this.bytes[i] = bytes[i] & 0xFF;
        }
    }

    public void invert() {
        for (int i = 0; i < bytes.length; i++) {
            this.bytes[i] = (~this.bytes[i]) & 0xFF;
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (int i = bytes.length - 1; i >= 0; i--) {
            result.append(bytes[i]);
            if (i > 0) result.append(".");
        }
        return result.toString();
    }

    @Override
    public int compareTo(Address address) {
        for (int i = bytes.length - 1; i >= 0; i--) {
            if (bytes[i] > address.bytes[i]) {
                return 1;
            } else if (bytes[i] < address.bytes[i]) {
                return -1;
            }
        }
        return 0;
    }
}
