/*
 * Tests CertUtil on certificates issued by the shared test CA. It packs certificates into a
 * certs-only CMS (p7b) and reads them back, either all of them or by range. It also reads the
 * common name, the SAN e-mail and subject attributes from certificates and from DN strings.
 */
package com.melvevel.security.helper.cms;

import static com.melvevel.TestTokens.CA;
import static com.melvevel.TestTokens.OTHER_CA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvevel.TestTokens;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;

public class CertUtilTest {

	/**
	 * The CA's own public key is reused as the subject key just to have a key to certify; none of
	 * these checks needs a private key.
	 */
	private static final PublicKey KEY = CA.caCert.getPublicKey();

	@Test
	public void p7bCountsAndSlicesItsCertificates() throws Exception {
		X509Certificate signer = TestTokens.cert(CA, KEY, null, TestTokens.SIGNING, -1, 365);
		X509Certificate[] certs = {CA.caCert, OTHER_CA.caCert, CertUtil.decodeCertificate(signer.getEncoded())};
		byte[] p7b = CertUtil.getCMSSignedDataEncoded(certs);
		assertEquals(3, CertUtil.getCMSSignedDataCertificateCount(new ByteArrayInputStream(p7b)));
		assertTrue(CertUtil.getAllCertsFromCMSSignedData(new ByteArrayInputStream(p7b)).containsAll(Arrays.asList(certs)));
		// With three certificates, (1, 2) must give two and (2, 2) must give one; any change in
		// how these bounds are read shows up here.
		Collection slice = CertUtil.getCertsFromCMSSignedData(new ByteArrayInputStream(p7b), 1, 2);
		assertEquals(2, slice.size());
		assertTrue(Arrays.asList(certs).containsAll(slice));
		assertEquals(1, CertUtil.getCertsFromCMSSignedData(new ByteArrayInputStream(p7b), 2, 2).size());
	}

	@Test
	public void namesAndEmailsAreReadFromCertificates() {
		X509Certificate withSan = TestTokens.cert(CA, KEY, "san@mail.example", TestTokens.SIGNING, -1, 365);
		X509Certificate withoutSan = TestTokens.cert(CA, KEY, null, TestTokens.SIGNING, -1, 365);
		assertEquals("Signer", CertUtil.getCommonName(withSan));
		assertEquals("san@mail.example", CertUtil.getRFC822Name(withSan));
		// getEmailFromCert prefers the SAN e-mail and falls back to the E attribute of the subject
		// DN when there is no SAN, as the withoutSan case shows.
		assertEquals("san@mail.example", CertUtil.getEmailFromCert(withSan));
		assertNull(CertUtil.getRFC822Name(withoutSan));
		assertEquals("dn@mail.example", CertUtil.getEmailFromCert(withoutSan));
		// An escaped comma does not end the value and is kept with its backslash, so O=\, Berhad
		// yields "\, Berhad".
		assertEquals("\\, Berhad", CertUtil.getAttributeFromSubjectDN("CN=Open LDAP,O=\\, Berhad,C=BD", "O"));
		// SURNAME=Lee contains the text E=, so a plain substring search would return Lee; the
		// attribute name has to match as a whole.
		assertEquals("lee@mail.example", CertUtil.getAttributeFromSubjectDN("CN=Ann Lee,SURNAME=Lee,E=lee@mail.example", "E"));
	}
}
