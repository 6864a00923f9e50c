/*
 * Checks that Address parses IPv6 text into 16 bytes printed dot-separated, and that and() with a
 * 64-bit mask clears the low eight bytes.
 */
package com.renlalin.openvpn;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The addresses and masks the routes are built from. */
public class RoutesTest {
    @Test
    public void ipv6AddressesParseAndTakeAMaskOfTheirLength() {
        assertEquals("0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.1", new Address("::1").toString());
        Address address = new Address("2001:db8:1:2::1");
        address.and(new Address(64, false));
        assertEquals("32.1.13.184.0.1.0.2.0.0.0.0.0.0.0.0", address.toString());
    }
}
