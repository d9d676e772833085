/*
 * Builds an RSA signature block that carries an extra payload. It lays out a PKCS#1 type-1 block
 * (00 01, FF fill, 00, DigestInfo) sized to the signer's modulus. It then overwrites the fill just
 * before the 00 byte with the MelvevelSignature encoding of the payload, and hands the block to
 * MCrypto.signRecovery. getAvailablePayloadSize and digestInfoLength compute how large a payload
 * fits.
 */
package com.melvevel.security.helper.cms;

import org.bouncycastle.asn1.x509.DigestInfo;
import com.melvevel.mpki.MCrypto;
import com.melvevel.mpki.MCryptoException;

import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;

import lombok.SneakyThrows;

public class ShortSignedData {

	/**
	 * Measures the encoded DigestInfo size by encoding an all-zero digest of the algorithm's
	 * output length. A name not listed leaves the digest null.
	 */
	@SneakyThrows
	public static int digestInfoLength(String algorithm) {
		byte[] digestBytes = null;
		if (algorithm.equals("SHA1")) {
			digestBytes = new byte[20];
		}
		else if (algorithm.equals("SHA224")) {
			digestBytes = new byte[28];
		}
		else if (algorithm.equals("SHA256")) {
			digestBytes = new byte[32];
		}
		else if (algorithm.equals("SHA384")) {
			digestBytes = new byte[48];
		}
		else if (algorithm.equals("SHA512")) {
			digestBytes = new byte[64];
		}
		else if (algorithm.equals("MD5")) {
			digestBytes = new byte[16];
		}
		else if (algorithm.equals("RIPEMD128")) {
			digestBytes = new byte[16];
		}
		else if (algorithm.equals("RIPEMD160")) {
			digestBytes = new byte[20];
		}
		else if (algorithm.equals("RIPEMD256")) {
			digestBytes = new byte[32];
		}

		DigestInfo digestInfo = new DigestInfo(SignedData.getAlgorithmIdentifier(algorithm), digestBytes);
		return digestInfo.getEncoded().length;

	}

	public static int getAvailablePayloadSize(int keySize, String algorithm) {
		int decryptedEnvelopeSize = keySize / 8;
		int lengthField = 4;
		int melvevelSignatureHeaderLength = MelvevelSignature.header.length + 2;

		// The 3 reserved bytes line up with the 00, 01 and 00 bytes written by shortSigSign. The
		// header takes 6 bytes plus 2 length bytes.
		int div = decryptedEnvelopeSize - digestInfoLength(algorithm) - lengthField - melvevelSignatureHeaderLength - 3;
		// The payload is stored Base64-encoded, 4 bytes per 3, so 3/4 of the free space is usable.
		// With a 2048-bit key and a 51-byte DigestInfo, div = 256-51-4-8-3 = 190 and the result is
		// 142.
		int availablePayloadSize = (div * 3) / 4;

		return availablePayloadSize;
	}

	public byte[] shortSigSign(MCrypto mpkiAPI, byte[] payload, byte[] toBeSigned, String algorithm) {
		try {
			byte[] hash = MessageDigest.getInstance(algorithm).digest(toBeSigned);
			// The block size comes from the certificate's RSA modulus: 2048 bits give a 256-byte
			// block.
			int modulusBitLength = ((RSAPublicKey) mpkiAPI.getX509Certificate().getPublicKey()).getModulus().bitLength();
			DigestInfo di = createDigestInfo(hash, algorithm);
			byte[] digestInfoBytes = di.getEncoded();

			byte[] decryptedEnvelope = new byte[modulusBitLength / 8];
			for (int i = 0; i < decryptedEnvelope.length; i++) {
				decryptedEnvelope[i] = (byte) 0xFF;
			}

			decryptedEnvelope[0] = 0x00;
			decryptedEnvelope[1] = 0x01;
			// This 00 byte sits right before the DigestInfo. The encoded payload is placed
			// immediately before it, and fill bytes between index 2 and the payload stay 0xFF.
			decryptedEnvelope[decryptedEnvelope.length - digestInfoBytes.length - 1] = 0x00;
			System.arraycopy(digestInfoBytes, 0, decryptedEnvelope, decryptedEnvelope.length - digestInfoBytes.length, digestInfoBytes.length);

			MelvevelSignature signature = new MelvevelSignature(payload);
			byte[] encodedSignature = signature.getEncoded();

			// A payload too large for the block makes the destination index negative. The
			// resulting exception is caught below and rethrown wrapped.
			System.arraycopy(encodedSignature, 0, decryptedEnvelope, decryptedEnvelope.length - digestInfoBytes.length - 1 - encodedSignature.length, encodedSignature.length);

			return mpkiAPI.signRecovery(decryptedEnvelope);
		} catch (Exception e) {
			// Every failure, including unknown algorithms and an oversized payload, surfaces as
			// MCryptoException with the cause attached.
			throw new MCryptoException("Short Signature sign error, cause: " + e.getMessage(), e);
		}
	}

	private DigestInfo createDigestInfo(byte[] digest, String algorithm) {
		return new DigestInfo(SignedData.getAlgorithmIdentifier(algorithm), digest);
	}

}
