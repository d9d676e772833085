/*
 * Builds PKCS#10 requests in two ways, from a software key pair and from a token that does the
 * signing itself, and checks each one with Bouncy Castle. Each request must have a self-signature
 * that verifies, the public key and subject DN that were given, and a first attribute that is an
 * extension request whose SAN holds the e-mail as an rfc822Name.
 */
package com.melvevel.security.helper.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvevel.TestTokens;
import com.melvevel.mpki.MCrypto;

import java.security.KeyPair;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.Test;

public class CSRGeneratorTest {

	private static final String DN = "C=TW, O=Example Org Ltd, CN=Alice, E=alice@mail.example";
	private static final String EMAIL = "alice@mail.example";

	@Test
	public void requestsFromAKeyPairAndFromATokenVerifyAndHoldDnAndSan() throws Exception {
		KeyPair keys = PFXUtil.generateKeyPair(1024);
		assertRequest(new CSRGenerator().generate(DN, EMAIL, keys), keys.getPublic());
		MCrypto token = TestTokens.token(TestTokens.CA);
		PublicKey tokenKey = token.getX509Certificate().getPublicKey();
		// The token form takes the public key separately, so the key compared afterwards must be
		// the one from the token's certificate.
		assertRequest(new CSRGenerator().generate(DN, tokenKey, EMAIL, token), tokenKey);
	}

	private static void assertRequest(byte[] der, PublicKey publicKey) throws Exception {
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(der);
		// verify checks the request's signature with the public key it contains, which proves that
		// the matching private key signed it.
		assertTrue(request.verify("BC"));
		assertEquals(publicKey, request.getPublicKey("BC"));
		CertificationRequestInfo info = request.getCertificationRequestInfo();
		assertEquals(new X509Name(DN), info.getSubject());
		// The test expects the extension request to be the first attribute and the e-mail to be
		// the first SAN name; a request with a different order would fail here even if it were
		// valid.
		Attribute extensionRequest = Attribute.getInstance(info.getAttributes().getObjectAt(0));
		byte[] san = X509Extensions.getInstance(extensionRequest.getAttrValues().getObjectAt(0))
				.getExtension(X509Extensions.SubjectAlternativeName).getValue().getOctets();
		assertEquals(new GeneralName(GeneralName.rfc822Name, EMAIL), GeneralNames.getInstance(ASN1Object.fromByteArray(san)).getNames()[0]);
	}
}
