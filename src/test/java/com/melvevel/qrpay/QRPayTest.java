/*
 * Checks that a QR pay code made with a token opens, under the token's public key with raw RSA, to
 * a PKCS#1 type 1 block that carries the encoded payload in its padding area ahead of a SHA-1
 * DigestInfo. The payload is filled to the size reported for a 1024-bit key with SHA-1, so the
 * block is tested at its fullest.
 */
package com.melvevel.qrpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melvevel.TestTokens;
import com.melvevel.mpki.MCrypto;
import com.melvevel.security.helper.cms.MelvevelSignature;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.junit.Test;

public class QRPayTest {

	@Test
	public void payCodeSignatureOpensToThePayloadAndItsDigest() throws Exception {
		MCrypto token = TestTokens.token(TestTokens.CA);
		QRPay qrPay = new QRPay();
		// Filling to the reported maximum tests the edge case where the encoded payload takes all
		// the room the block allows.
		char[] fill = new char[qrPay.getAvailablePayloadSize(1024, "SHA1")];
		Arrays.fill(fill, '7');
		byte[] payload = new String(fill).getBytes();

		// The code has two comma-separated fields: the Base64 signature block, then the status URL
		// unchanged.
		String[] code = qrPay.buildPayQRCode(token, new String(payload), "https://pay.example/status").split(",");
		assertEquals("https://pay.example/status", code[1]);
		Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, token.getX509Certificate().getPublicKey());
		// NoPadding returns the whole block, as long as the modulus (128 bytes for this key), so
		// the header and filler bytes can be compared too.
		byte[] opened = cipher.doFinal(Base64.decodeBase64(code[0]));

		byte[] encoded = new MelvevelSignature(payload).getEncoded();
		byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE),
				MessageDigest.getInstance("SHA-1").digest(payload)).getEncoded();
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(new byte[]{0x00, 0x01});
		// The 0xFF run fills what is left: it starts after 2 header bytes, the encoded payload,
		// one 0x00 separator and the DigestInfo. For example, a 128-byte block, a 35-byte SHA-1
		// DigestInfo and an 80-byte encoded payload leave 128-2-80-1-35 = 10 bytes of 0xFF.
		for (int i = 2 + encoded.length + 1 + digestInfo.length; i < opened.length; i++) {
			expected.write(0xFF);
		}
		expected.write(encoded);
		expected.write(0x00);
		expected.write(digestInfo);
		assertArrayEquals(expected.toByteArray(), opened);
		// Decoding the embedded MelvevelSignature gives back the payload bytes, so the payload can
		// be recovered from the block alone.
		assertArrayEquals(payload, MelvevelSignature.decode(encoded).getData());
	}
}
