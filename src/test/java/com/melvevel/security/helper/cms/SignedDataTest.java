/*
 * Tests SignedData's CMS signing and checking with one token that is opened once for the class.
 * Every sign and sign2 form must verify, attached ones with no separate content and detached ones
 * with it. verify must report tampered, undecodable and content-less input by throwing distinct
 * exceptions, and certificate checks must give a code for each rule. Signatures built from a
 * precomputed hash must still verify against the content, and digest names must map to OIDs and
 * back.
 */
package com.melvevel.security.helper.cms;

import static com.melvevel.TestTokens.CA;
import static com.melvevel.TestTokens.OTHER_CA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melvevel.TestTokens;
import com.melvevel.mpki.MCrypto;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.junit.BeforeClass;
import org.junit.Test;

public class SignedDataTest {

	private static final byte[] CONTENT = "pay 100 to shop 42".getBytes();
	private static MCrypto token;
	/**
	 * Not static: JUnit creates a new instance for each test, so each test gets its own SignedData
	 * while all of them share the token.
	 */
	private final SignedData signedData = new SignedData();

	@BeforeClass
	public static void openToken() throws Exception {
		// The token is created once here and shared by all tests, which only read from it and sign
		// with it.
		token = TestTokens.token(CA);
	}

	private static ByteArrayInputStream in(byte[] bytes) {
		// Passing null through lets a test give verify no detached content, which attached
		// signatures need and the content-less check relies on.
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}

	private boolean verify(byte[] p7, byte[] content) {
		return signedData.verify(in(p7), in(content));
	}

	@Test
	public void everySignFormMakesAttachedAndDetachedSignaturesThatVerify() {
		// A true flag puts the content inside, so verify gets null; false makes a detached
		// signature that needs CONTENT. The attached sign2 case is still given the content, and
		// verify accepts it.
		assertTrue(verify(signedData.sign(token, CONTENT, true), null));
		assertTrue(verify(signedData.sign(token, CONTENT, "SHA256", false), CONTENT));
		assertTrue(verify(signedData.sign(token, SignedData.getDigestAlgorithmOID("SHA256"), CONTENT, true), null));
		assertTrue(verify(signedData.sign2(token, CONTENT, false), CONTENT));
		assertTrue(verify(signedData.sign2(token, CONTENT, "SHA1", true), CONTENT));
	}

	@Test
	public void verifyReadsTheSignerAndRejectsWhatItCannotCheck() {
		byte[] detached = signedData.sign(token, CONTENT, "SHA256", false);
		X509Certificate signer = token.getX509Certificate();
		assertEquals(signer, signedData.getSignerCertificates(in(detached), in(CONTENT)).get(0));
		// A 1024-bit RSA key gives a 128-byte signature value; asking with a certificate that did
		// not sign gives null instead.
		assertEquals(128, signedData.getSignatureValue(in(detached), in(CONTENT), signer).length);
		assertNull(signedData.getSignatureValue(in(detached), in(CONTENT), CA.caCert));
		// Changed content is reported by a thrown digest mismatch exception, not by a false
		// result.
		assertThrows(CMSSignerDigestMismatchException.class, () -> verify(detached, "pay 900 to shop 42".getBytes()));
		assertThrows(SignatureDecodeException.class, () -> verify("not a signature".getBytes(), CONTENT));
		// A detached signature with no content to check it against throws CMSNoContentException.
		assertThrows(CMSNoContentException.class, () -> verify(detached, null));
	}

	@Test
	public void signatureAndCertificateAreCheckedByTheRules() throws Exception {
		CertificateVerifyRule[] rules = CertificateVerifyRule.values();
		byte[] attached = signedData.sign(token, CONTENT, true);
		// With every rule on, the attached signature passes against the issuing CA and returns
		// false, rather than throwing, against another CA.
		assertTrue(signedData.verifySignatureAndCertificate(in(attached), null, CA.caCert, rules));
		assertFalse(signedData.verifySignatureAndCertificate(in(attached), null, OTHER_CA.caCert, rules));

		X509Certificate good = token.getX509Certificate();
		// These certificates use the token's key, so only the validity period (from 30 days ago to
		// 1 day ago) or the key usage (keyEncipherment alone) differs from the good one.
		X509Certificate expired = TestTokens.cert(CA, good.getPublicKey(), null, TestTokens.SIGNING, -30, -1);
		X509Certificate noSigning = TestTokens.cert(CA, good.getPublicKey(), null, KeyUsage.keyEncipherment, -1, 365);
		// The codes seen here are 1 for the date, 3 for a certificate not signed by the given CA,
		// 4 for missing signing usage and 5 for an empty rule array.
		assertEquals(1, assertThrows(CertificateVerifyException.class, () -> signedData.verifyCertificateDate(expired)).getCode());
		assertEquals(3, assertThrows(CertificateVerifyException.class, () -> signedData.verifyCertificateSignature(good, OTHER_CA.caCert)).getCode());
		assertEquals(4, assertThrows(CertificateVerifyException.class, () -> signedData.verifyCertificateSignUsage(noSigning)).getCode());
		assertEquals(5, assertThrows(CertificateVerifyException.class, () -> signedData.verifyCertificate(good, CA.caCert, new CertificateVerifyRule[0])).getCode());
	}

	@Test
	public void signedDataFromATokenSignedHashVerifiesAgainstItsContent() throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(CONTENT);
		X509Certificate cert = token.getX509Certificate();
		// The token signs only the SHA-256 hash, and the CMS built around it must still verify
		// against the full content, which verify hashes again.
		byte[] p7 = signedData.generateSignedDataFromDigest(token, hash, "SHA256", cert);
		assertTrue(verify(p7, CONTENT));
		// The stored signature value equals a fresh token.sign of the same hash, because PKCS#1
		// v1.5 signing is deterministic.
		assertArrayEquals(token.sign(hash, "SHA256"), signedData.getSignatureValue(in(p7), cert));
		assertTrue(signedData.signatureEquals(p7, cert, token.sign(hash, "SHA256")));
		assertTrue(signedData.contentDigestEquals(p7, cert, hash));
		// contentDigestEquals compares against the message digest stored in the CMS, so the digest
		// of different text gives false.
		assertFalse(signedData.contentDigestEquals(p7, cert, MessageDigest.getInstance("SHA-256").digest("other".getBytes())));
		// The overload without an algorithm name gets a SHA-1 hash and still verifies, so it
		// treats the hash as SHA-1.
		assertTrue(verify(signedData.generateSignedDataFromDigest(token, new Digester().sha1(CONTENT), cert), CONTENT));
	}

	@Test
	public void digestNamesMapToOidsAndBack() {
		assertEquals("2.16.840.1.101.3.4.2.1", SignedData.getDigestAlgorithmOID("SHA256"));
		assertEquals("SHA256", SignedData.getDigestAlgorithm("2.16.840.1.101.3.4.2.1"));
		assertEquals("2.16.840.1.101.3.4.2.1", SignedData.getAlgorithmIdentifier("SHA256").getAlgorithm().getId());
		// An unknown name throws NoSuchAlgorithmException instead of returning null.
		assertThrows(NoSuchAlgorithmException.class, () -> SignedData.getDigestAlgorithmOID("SHA3"));
	}
}
