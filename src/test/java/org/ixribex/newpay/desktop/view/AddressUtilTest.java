/*
 * Tests the round trip between 0x addresses and the NEW form, which carries a chain id, and checks
 * that bad NEW text is passed through unchanged.
 */
package org.ixribex.newpay.desktop.view;

import org.ixribex.newpay.desktop.Utils.AddressUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The NEW form that the table, the monitor, pay and batch pay rest on.
 */
class AddressUtilTest {

    /**
     * The address starts with a zero byte, so leading zeros must survive the Base58 step.
     */
    private static final String ADDRESS = "0x00a329c0648769a73afac7f9381e08fb43dbea72";

    @Test
    void newAndOriginalFormsRoundTripForChainId1007() {
        String newAddress = AddressUtil.ethAddress2NewAddress(ADDRESS, "1007");
        assertEquals(39, newAddress.length());
        assertEquals("NEW", newAddress.substring(0, 3));
        assertEquals(ADDRESS, AddressUtil.newAddress2ethAddress(newAddress));
        // The chain-id variant puts the chain id in four hex digits before the bare address; 1007
        // is 0x03ef.
        assertEquals("03ef" + ADDRESS.substring(2), AddressUtil.newAddress2ethAddressWithChainID(newAddress));
        // An address already in NEW form is given back as it is.
        assertEquals(newAddress, AddressUtil.ethAddress2NewAddress(newAddress, "1007"));
    }

    @Test
    void newAddressesOfChainIdsBelow256OrFrom0x8000GiveTheirAddressBack() {
        assertEquals(ADDRESS, AddressUtil.newAddress2ethAddress(AddressUtil.ethAddress2NewAddress(ADDRESS, "1")));
        assertEquals(ADDRESS, AddressUtil.newAddress2ethAddress(AddressUtil.ethAddress2NewAddress(ADDRESS, "32768")));
    }

    @Test
    void brokenNewAddressIsGivenBackUnchanged() {
        String newAddress = AddressUtil.ethAddress2NewAddress(ADDRESS, "1007");
        char last = newAddress.charAt(38);
        // Swapping the last character for a different one breaks the checksum.
        String broken = newAddress.substring(0, 38) + (last == 'a' ? 'b' : 'a');
        assertEquals(broken, AddressUtil.newAddress2ethAddress(broken));
        // '0' is not in the Base58 alphabet, so this input fails decoding rather than the
        // checksum.
        String badCharacter = newAddress.substring(0, 38) + "0";
        assertEquals(badCharacter, AddressUtil.newAddress2ethAddress(badCharacter));
    }
}
