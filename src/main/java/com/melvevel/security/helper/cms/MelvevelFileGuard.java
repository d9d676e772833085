/*
 * Encrypts and decrypts whole streams in memory using a hybrid scheme. Each encrypt call generates
 * a random 192-bit AES key and a 16-byte IV, and encrypts the data in independent 4096-byte chunks
 * with AES/CTS through the BC provider. The key and IV are concatenated and wrapped for one X.509
 * recipient by EnvelopedData. The output is the wrapped blob, then a fixed separator, then the
 * ciphertext. decrypt finds the first separator, unwraps the key blob through MCrypto, splits it
 * back into key and IV, and reverses the chunked cipher. isEncrypt checks that the separator
 * appears exactly once.
 */
package com.melvevel.security.helper.cms;

import org.apache.commons.codec.binary.Hex;
import com.melvevel.io.util.IOUtils;
import com.melvevel.mpki.MCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MelvevelFileGuard {

    /**
     * These settings are static and non-final, so every instance shares them. Encrypt and decrypt
     * must see the same values, because decrypt takes the IV length and the chunk boundaries from
     * them.
     */
    private static String algorithm     = "AES";
    /**
     * 192 bits is a 24-byte key, so the key-plus-IV blob that gets wrapped is 40 bytes.
     */
    private static int    keySize       = 192;
    private static int    ivLength      = 16;
    private static int    blockSize     = 16;
    private static int    chunkSize     = 1024 * 4;
    private static String transformation = "AES/CTS/NoPadding";
    /**
     * Sixteen ASCII bytes of the literal, in the platform default charset, written between the
     * wrapped key blob and the ciphertext.
     */
    private static final byte[] separator = "2512168325121683".getBytes();

    /**
     * Returns the start of the first occurrence of pattern in data, or -1, using a
     * Knuth-Morris-Pratt scan. j counts how many pattern bytes are currently matched, and a
     * mismatch falls back through the failure table instead of rescanning data. Example: for
     * pattern 01 02 and data 01 01 02, i=1 drops j to 0 and then rematches to 1, i=2 reaches j=2,
     * and the method returns 2-2+1=1.
     */
    public int indexOf(byte[] data, byte[] pattern) {
        int[] failure = computeFailureTable(pattern);

        int j = 0;
        if (data.length == 0)
            return -1;

        for (int i = 0; i < data.length; i++) {
            while (j > 0 && pattern[j] != data[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i]) {
                j++;
            }
            if (j == pattern.length) {
                return i - pattern.length + 1;
            }
        }
        return -1;
    }

    /**
     * failure[i] is the length of the longest proper prefix of pattern that is also a suffix of
     * pattern[0..i]. For bytes A B A B the table is 0 0 1 2.
     */
    private int[] computeFailureTable(byte[] pattern) {
        int[] failure = new int[pattern.length];

        int j = 0;
        for (int i = 1; i < pattern.length; i++) {
            while (j > 0 && pattern[j] != pattern[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == pattern[i]) {
                j++;
            }
            failure[i] = j;
        }
        return failure;
    }

    /**
     * 解密檔案
     */
    public InputStream decrypt(InputStream file, MCrypto mCrypto)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException {
        // file decode

        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        // Buffers the whole input. The expected layout is wrapped key blob, separator, ciphertext,
        // exactly as both encrypt methods build it.
        IOUtils.copy(file, out2);
        byte[] src = out2.toByteArray();
        // Only the first occurrence counts; later copies of the marker bytes stay inside the
        // ciphertext part.
        int splitIndex = indexOf(src, separator);
        if (splitIndex < 0) {
            throw new IOException("not an encrypted file");
        }
        byte[] encKeyMaterial = new byte[splitIndex];
        System.arraycopy(src, 0, encKeyMaterial, 0, encKeyMaterial.length);
        // The ciphertext length is the total minus the key blob minus the 16 separator bytes.
        byte[] encContent = new byte[src.length - splitIndex - separator.length];
        System.arraycopy(src, splitIndex + separator.length, encContent, 0,
                encContent.length);

        EnvelopedData m = new EnvelopedData();
        byte[] keyArray = m.decrypt(new ByteArrayInputStream(encKeyMaterial),
                mCrypto);
        // The last ivLength bytes are the IV and everything before them is the key. A 40-byte blob
        // yields a 24-byte key and a 16-byte IV.
        byte[] key = new byte[keyArray.length - ivLength];
        byte[] iv = new byte[ivLength];
        System.arraycopy(keyArray, 0, key, 0, keyArray.length - ivLength);
        System.arraycopy(keyArray, keyArray.length - ivLength, iv, 0,
                ivLength);
        // AES CTS decryption

        byte[] plainbuf = decryptChunks(toSecretKey(key, algorithm), iv,
                encContent);
        return new ByteArrayInputStream(plainbuf);

    }

    /**
     * 使用 MCrypto 匯出的憑證加密檔案
     */
    public InputStream encrypt(InputStream plain, MCrypto mCrypto) {

        // Any failure, checked or not, is rethrown unchanged through sneakyThrow. This overload
        // declares no checked exceptions, yet callers can still receive them.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtils.copy(plain, out);
            // The recipient certificate comes out of MCrypto as encoded bytes and is parsed as
            // X.509, so EnvelopedData can wrap the key blob for it.
            byte[] certificateBytes = mCrypto.exportCert();
            CertificateFactory certificateFactory = CertificateFactory
                    .getInstance("X509");
            X509Certificate certificate = (X509Certificate) certificateFactory
                    .generateCertificate(new ByteArrayInputStream(certificateBytes));

            // A fresh key and IV are made on every call. They only reach the output inside the
            // wrapped blob.
            SecretKey key = generateKey(algorithm);
            byte[] iv = generateIv();
            byte[] plainbuf = encryptChunks(key, iv, out.toByteArray());
            EnvelopedData m = new EnvelopedData();
            // The blob is key bytes followed by IV bytes, the order decrypt relies on when it
            // splits off the trailing ivLength bytes.
            byte[] keyArray = new byte[key.getEncoded().length + iv.length];
            System.arraycopy(key.getEncoded(), 0, keyArray, 0, key
                    .getEncoded().length);
            System.arraycopy(iv, 0, keyArray, key.getEncoded().length, iv.length);
            byte[] encKeyMaterial = m.encrypt(keyArray,
                    new X509Certificate[]{certificate});
            // Output size is ciphertext plus wrapped blob plus 16 separator bytes.
            byte[] finalOut = new byte[plainbuf.length + encKeyMaterial.length
                    + separator.length];

            System.arraycopy(encKeyMaterial, 0, finalOut, 0,
                    encKeyMaterial.length);
            System.arraycopy(separator, 0, finalOut,
                    encKeyMaterial.length, separator.length);
            System.arraycopy(plainbuf, 0, finalOut, encKeyMaterial.length
                    + separator.length, plainbuf.length);

            return new ByteArrayInputStream(finalOut);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }


    /**
     * 單純的加密方法
     */
    public InputStream encrypt(InputStream file, X509Certificate cert)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException {
        // Same steps and output layout as the MCrypto overload, but with a caller-supplied
        // certificate and declared checked exceptions.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtils.copy(file, out);

        SecretKey key = generateKey(algorithm);
        byte[] iv = generateIv();
        byte[] plainbuf = encryptChunks(key, iv, out.toByteArray());

        EnvelopedData m = new EnvelopedData();
        byte[] keyArray = new byte[key.getEncoded().length + iv.length];
        System.arraycopy(key.getEncoded(), 0, keyArray, 0, key.getEncoded().length);
        System.arraycopy(iv, 0, keyArray, key.getEncoded().length, iv.length);
        byte[] encKeyMaterial = m.encrypt(keyArray,
                new X509Certificate[]{cert});
        byte[] finalOut = new byte[plainbuf.length + encKeyMaterial.length
                + separator.length];

        System.arraycopy(encKeyMaterial, 0, finalOut, 0, encKeyMaterial.length);
        System.arraycopy(separator, 0, finalOut, encKeyMaterial.length,
                separator.length);
        System.arraycopy(plainbuf, 0, finalOut,
                encKeyMaterial.length + separator.length, plainbuf.length);

        return new ByteArrayInputStream(finalOut);

    }

    /**
     * 判斷是不是加密檔案
     * @param encryptedFile
     * @return boolean
     */
    public boolean isEncrypt(InputStream encryptedFile) {
        // Consumes the whole stream.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtils.copy(encryptedFile, out);
        // Splitting with limit -1 keeps trailing empty strings, so the piece count is the number
        // of matches in the hex text plus one. The result is true only for exactly one match,
        // including a match at the very end.
        if (Hex.encodeHexString(out.toByteArray()).
                split(Hex.encodeHexString(separator), -1).length == 2)
            return true;
        return false;
    }

    private SecretKey toSecretKey(byte[] keyArray, String algorithm) {
        return new SecretKeySpec(keyArray, algorithm);
    }


    private SecretKey generateKey(String algorithm)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        // Requires the BC provider to be registered. Otherwise NoSuchProviderException is thrown.
        KeyGenerator generator = KeyGenerator.getInstance(algorithm, "BC");
        generator.init(keySize);
        return generator.generateKey();
    }

    /**
     * Reads the ciphertext in 4096-byte slices and decrypts each with a freshly initialised
     * cipher. This lines up only because encryptChunks output keeps every chunk's length, except
     * that a final chunk under 16 bytes becomes exactly 16. Example: a 4100-byte plaintext
     * encrypts to 4096 + 16 bytes, and those decrypt back to 4096 + 4.
     */
    private byte[] decryptChunks(SecretKey key, byte[] iv, byte[] dataBuffer)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException {
        ByteArrayOutputStream bAOut = new ByteArrayOutputStream();
        ByteArrayInputStream bAIn = new ByteArrayInputStream(dataBuffer);
        byte[] currentChunk = new byte[chunkSize];
        int readBytes = 0;
        while ((readBytes = bAIn.read(currentChunk)) != -1) {
            // Copies just the bytes read, so the last slice is passed at its true length and not
            // as the full 4096-byte buffer.
            ByteArrayOutputStream bAOut2 = new ByteArrayOutputStream();
            bAOut2.write(currentChunk, 0, readBytes);
            byte[] retValue = processCipher(key, iv, bAOut2.toByteArray(),
                    false);
            bAOut.write(retValue);
        }
        return bAOut.toByteArray();
    }

    /**
     * Splits the plaintext into 4096-byte slices; only the last slice can be shorter. CTS output
     * has the same length as its input, so any slice of 16 bytes or more encrypts to the same
     * size.
     */
    private byte[] encryptChunks(SecretKey key, byte[] iv, byte[] dataBuffer)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException {
        ByteArrayOutputStream bAOut = new ByteArrayOutputStream();
        ByteArrayInputStream bAIn = new ByteArrayInputStream(dataBuffer);
        byte[] currentChunk = new byte[chunkSize];
        int readBytes = 0;
        while ((readBytes = bAIn.read(currentChunk)) != -1) {
            // chunks shorter than one block are padded before encryption
            ByteArrayOutputStream bAOut2 = new ByteArrayOutputStream();
            bAOut2.write(currentChunk, 0, readBytes);
            byte[] retValue = processCipher(key, iv, bAOut2.toByteArray(),
                    true);
            bAOut.write(retValue);
        }
        return bAOut.toByteArray();
    }

    private byte[] processCipher(SecretKey key, byte[] iv, byte[] buff_in,
                                 boolean isEncryption) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException {
        // A new cipher is made on every call. CTS with NoPadding needs at least one full block of
        // input, which is why encryption pads shorter input first.
        Cipher cipher = Cipher.getInstance(transformation, "BC");
        if (isEncryption) {
            if (buff_in.length < blockSize) {
                buff_in = padBlock(buff_in);
            }
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

        } else {
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(buff_in);
        CipherOutputStream cOut = new CipherOutputStream(out, cipher);
        // Bytes go through the cipher stream one at a time.
        byte[] buffer = new byte[1];
        int read = 0;
        while ((read = in.read(buffer)) != -1) {
            cOut.write(buffer, 0, read);
        }
        in.close();
        cOut.flush();
        // Closing runs the cipher's final step, which emits the last blocks. The output buffer is
        // read only after close so it is complete.
        cOut.close();

        byte[] buff_out = out.toByteArray();
        // Every 16-byte decrypt result is passed to unpadBlock, which trims it only when its tail
        // forms a valid pad.
        if (!isEncryption && buff_out.length == blockSize) {
            buff_out = unpadBlock(buff_out);
        }

        return buff_out;
    }

    private byte[] generateIv() throws IOException, NoSuchAlgorithmException {
        byte[] byteIv = new byte[ivLength];
        new SecureRandom().nextBytes(byteIv);
        return byteIv;

    }

    /**
     * Builds a 16-byte block whose fill byte is 16 minus the input length, then copies the input
     * over the front. Five input bytes give those 5 bytes followed by eleven 0x0B bytes. Chunks
     * are never empty here, so the fill value stays between 1 and 15.
     */
    private static byte[] padBlock(byte[] inBlock) {
        byte paddingByte = (byte) (blockSize - inBlock.length);
        byte[] padding = new byte[blockSize];
        for (int i = 0; i < padding.length; i++) {
            padding[i] = paddingByte;
        }
        System.arraycopy(inBlock, 0, padding, 0, inBlock.length);
        return padding;
    }

    /**
     * Reverses padBlock. For a block ending in eleven 0x0B bytes, it checks indexes 15 down to 5
     * and returns the first 5 bytes. A block of another length, or a last byte outside 1..15, is
     * returned unchanged.
     */
    private static byte[] unpadBlock(byte[] inBlock) {
        byte[] unpadded;
        if (inBlock.length != blockSize) {
            return inBlock;
        }
        if (inBlock[blockSize - 1] < 1 || inBlock[blockSize - 1] >= blockSize) {
            return inBlock;
        }
        byte paddingByte = inBlock[blockSize - 1];

        // check for padding
        boolean correctPadding = true;
        // Compares each byte from the last index down to length minus the pad value; any mismatch
        // keeps the whole block.
        for (int i = blockSize - 1; i >= inBlock.length - paddingByte; i--) {
            if (inBlock[i] != paddingByte) {
                correctPadding = false;
                break;
            }
        }
        if (correctPadding) {
            unpadded = new byte[inBlock.length - paddingByte];
            System.arraycopy(inBlock, 0, unpadded, 0, unpadded.length);
        } else {
            unpadded = inBlock;
        }

        return unpadded;
    }

    /**
     * The unchecked cast lets T be inferred as RuntimeException at the call site, so checked
     * exceptions are thrown without being declared. The method never returns; its return type only
     * lets callers write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t)
            throws T {
        throw (T) t;
    }

}
