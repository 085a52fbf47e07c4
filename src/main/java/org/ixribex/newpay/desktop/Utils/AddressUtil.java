/*
 * Converts wallet addresses between the 0x hex form and a Base58Check form that starts with "NEW".
 * ethAddress2NewAddress puts the hex chain id in front of the address bytes and encodes them. The
 * two decode methods strip the prefix, decode with the checksum and read hex back out. Any input
 * that fails checkNewAddress is returned unchanged.
 */
package org.ixribex.newpay.desktop.Utils;

import java.math.BigInteger;

import org.ixribex.newpay.desktop.view.Base58;

public class AddressUtil {

    final private static String PREFIX = "NEW";

    public static String newAddress2ethAddress(String newAddress) {

        if (checkNewAddress(newAddress)) {
            // Drops "NEW", then keeps the last 40 hex digits, the address, whatever number of
            // digits the version byte and the chain id took before it.
            String addressData = bytesToHexString(Base58.decodeChecked(newAddress.substring(3))).toLowerCase();
            return "0x" + addressData.substring(addressData.length() - 40);
        }
        return newAddress;
    }

    /**
     * Keeps everything after the first decoded byte, which is the chain id digits followed by the
     * address, in lower case and without "0x".
     */
    public static String newAddress2ethAddressWithChainID(String newAddress) {

        if (checkNewAddress(newAddress)) {
            return bytesToHexString(Base58.decodeChecked(newAddress.substring(3)))
                    .substring(2).toLowerCase();
        }
        return newAddress;
    }

    /**
     * True only for non-null text that starts with "NEW" and whose remainder decodes; the decoded
     * value is only a test and is discarded. An IllegalArgumentException is printed and gives
     * false.
     */
    private static boolean checkNewAddress(String newAddress) {

        if (null == newAddress || !newAddress.startsWith(PREFIX)) {
            return false;
        }

        try {
            // decoding throws if the checksum or encoding is invalid
            String addressData = bytesToHexString(Base58.decodeChecked(newAddress.substring(3))).substring(2);
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            System.out.println(e.getLocalizedMessage());

        }

        return false;
    }

    public static String ethAddress2NewAddress(String ethAddress, String chainId) {
        if (ethAddress == null) {
            return null;
        }

        if (ethAddress.startsWith(PREFIX)) {
            return ethAddress;
        }

        System.out.println("ethAddress " + ethAddress);

        String prefix = "0x";

        if (ethAddress.startsWith(prefix)) {
            ethAddress = ethAddress.substring(2);
        }

        System.out.println("chain id(int) " + Integer.valueOf(chainId));

        // The chain id is read as decimal and written as unpadded hex: "1000" gives "3e8", so
        // addressData has 43 digits and toByteArray yields 22 bytes, 0x03, 0xE8 and the 20 address
        // bytes. A non-numeric chainId throws NumberFormatException.
        String chainIdHex = Integer.toHexString(Integer.valueOf(chainId));
        String addressData = chainIdHex + ethAddress;

        System.out.println("ethAddress " + ethAddress);

        BigInteger bigInteger = new BigInteger(addressData, 16);
        byte[] addressBytes = bigInteger.toByteArray();
        return PREFIX + Base58.encodeChecked(0, addressBytes);
    }

    /**
     * Writes two upper-case digits per byte, zero-padded, so 0x0A gives "0A"; both callers
     * lower-case the result.
     */
    private static String bytesToHexString(byte[] bArray) {
        StringBuilder sb = new StringBuilder(bArray.length);
        String sTemp;
        for (byte aBArray : bArray) {
            sTemp = Integer.toHexString(0xFF & aBArray);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }
}
