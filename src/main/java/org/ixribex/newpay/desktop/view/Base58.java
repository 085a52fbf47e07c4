/*
 * Encodes bytes as Base58 text with a version byte and a checksum, and decodes such text back
 * after checking the checksum. Both directions treat the bytes as one big unsigned number written
 * in base 58. Leading zero bytes are carried separately as leading '1' characters, since the
 * number drops them.
 */
package org.ixribex.newpay.desktop.view;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Base58 with a version byte and a four byte checksum: the first four bytes of the double SHA-256
 * of the version byte and the payload.
 */
public class Base58 {

    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final BigInteger BASE = BigInteger.valueOf(58);

    public static String encodeChecked(int version, byte[] payload) {
        // The layout is version, payload, then four checksum bytes. A 20-byte payload gives 25
        // bytes.
        byte[] data = new byte[payload.length + 5];
        // Only the low eight bits of version are kept.
        data[0] = (byte) version;
        System.arraycopy(payload, 0, data, 1, payload.length);
        // The checksum covers the version byte and the payload only, the first payload.length + 1
        // bytes.
        System.arraycopy(checksum(data, payload.length + 1), 0, data, payload.length + 1, 4);
        return encode(data);
    }

    /**
     * Gives the version byte followed by the payload.
     */
    public static byte[] decodeChecked(String input) {
        byte[] data = decode(input);
        // Four bytes is enough to pass this check; the content is then empty and is compared
        // against the checksum of nothing.
        if (data.length < 4) {
            throw new IllegalArgumentException("Base58 input too short");
        }
        byte[] content = Arrays.copyOfRange(data, 0, data.length - 4);
        if (!Arrays.equals(checksum(content, content.length), Arrays.copyOfRange(data, data.length - 4, data.length))) {
            throw new IllegalArgumentException("Base58 checksum does not match");
        }
        // The result still starts with the version byte; callers strip it.
        return content;
    }

    private static String encode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // Signum 1 makes the bytes an unsigned value, so a set high bit is not read as negative.
        BigInteger value = new BigInteger(1, data);
        while (value.signum() > 0) {
            BigInteger[] divRem = value.divideAndRemainder(BASE);
            // Digits come out least significant first; the reverse at the end puts them in order.
            sb.append(ALPHABET.charAt(divRem[1].intValue()));
            value = divRem[0];
        }
        // each leading zero byte is one leading '1'
        for (int i = 0; i < data.length && data[i] == 0; i++) {
            sb.append(ALPHABET.charAt(0));
        }
        return sb.reverse().toString();
    }

    private static byte[] decode(String input) {
        BigInteger value = BigInteger.ZERO;
        int zeros = 0;
        // The count of leading '1's tells how many zero bytes to put back in front.
        while (zeros < input.length() && input.charAt(zeros) == ALPHABET.charAt(0)) {
            zeros++;
        }
        for (char c : input.toCharArray()) {
            int digit = ALPHABET.indexOf(c);
            if (digit < 0) {
                throw new IllegalArgumentException("Invalid Base58 character: " + c);
            }
            // Each digit shifts the value one base-58 place. For example, "21" is 1×58 + 0 = 58.
            value = value.multiply(BASE).add(BigInteger.valueOf(digit));
        }
        // An all-'1' input has value zero and gives only the counted zero bytes.
        byte[] bytes = value.signum() == 0 ? new byte[0] : value.toByteArray();
        // toByteArray may add a sign byte
        if (bytes.length > 0 && bytes[0] == 0) {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        byte[] result = new byte[zeros + bytes.length];
        System.arraycopy(bytes, 0, result, zeros, bytes.length);
        return result;
    }

    private static byte[] checksum(byte[] data, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data, 0, length);
            // digest() resets the digest, so the outer call hashes the first hash: a double
            // SHA-256, cut to four bytes.
            return Arrays.copyOf(digest.digest(digest.digest()), 4);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
