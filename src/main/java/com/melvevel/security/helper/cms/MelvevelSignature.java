/*
 * Wraps a byte payload in a reversible encoding. The payload is Base64-encoded and prefixed with a
 * fixed 6-byte header and a bit-inverted 2-byte big-endian length of the Base64 text, and then the
 * whole array is byte-reversed. decode undoes the same steps. decode does not compare the header
 * bytes; it skips them by position.
 */
package com.melvevel.security.helper.cms;

import org.bouncycastle.util.encoders.Base64;

public class MelvevelSignature {

    static byte[] header = new byte[]{0x30, 0x01, 0x02, 0x03, 0x04, 0x05};
    private byte[] data;
    private short dataLength = 0;

    public MelvevelSignature(byte[] signature) {
        data = signature;
        dataLength = (short) signature.length;
    }

    MelvevelSignature() {
    }


    /**
     * Big-endian: {0x01, 0x2C} gives 300. The low byte is masked so its sign bit does not spread.
     */
    public static short byteArrayToShort(byte[] b) {
        return (short) (b[0] << 8 | b[1] & 0xff);
    }

    public static byte[] shortToByteArray(short s) {
        return new byte[]{(byte) ((s & 0xFF00) >> 8),
                (byte) (s & 0x00FF)};
    }

    public static MelvevelSignature decode(byte[] encoded) {
        // The input is cloned because reverseBytes works in place, which leaves the caller's array
        // untouched.
        byte[] reverseEncoded = reverseBytes(encoded.clone());

        byte[] t = new byte[2];
        // The bitwise NOT undoes the all-ones XOR applied in getEncoded.
        t[0] = (byte) (~reverseEncoded[header.length]);
        t[1] = (byte) (~reverseEncoded[header.length + 1]);
        short dataLength = byteArrayToShort(t);

        byte[] b = new byte[dataLength];
        // The Base64 text starts right after the header and the 2 length bytes.
        System.arraycopy(reverseEncoded, header.length + 2, b, 0, dataLength);
        byte[] decoded = Base64.decode(b);
        MelvevelSignature signature = new MelvevelSignature();
        signature.dataLength = (short) decoded.length;
        signature.data = decoded;

        return signature;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getEncoded() {
        // Example: 3 payload bytes give 4 Base64 bytes. The length {0x00, 0x04} is inverted to
        // {0xFF, 0xFB}, and 6+2+4 = 12 bytes are then reversed.
        byte[] data = Base64.encode(this.data);
        byte[] dl = shortToByteArray((short) data.length);

        dl[0] = (byte) (dl[0] ^ 0xffffffff);
        dl[1] = (byte) (dl[1] ^ 0xffffffff);

        byte[] encoded = new byte[header.length
                + 2 + data.length];
        System.arraycopy(header, 0, encoded, 0, header.length);
        System.arraycopy(dl, 0, encoded, header.length,
                dl.length);
        System.arraycopy(data, 0, encoded, header.length
                + dl.length, data.length);

        return reverseBytes(encoded);
    }

    /**
     * Swaps from both ends toward the middle and returns the same array it was given.
     */
    private static byte[] reverseBytes(byte[] data) {
        // Reverse the order of the bytes in place
        if (data == null) {

            return null;
        }
        int j = data.length - 1;

        for (int i = 0; j > i; i++, j--) {
            byte tempj = data[j];
            data[j] = data[i];
            data[i] = tempj;
        }

        return data;
    }
}
