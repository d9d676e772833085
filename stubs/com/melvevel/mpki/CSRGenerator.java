/* Stand-in for the maker's token SDK: its PKCS#10 request maker, handing on to Bouncy Castle. */
package com.melvevel.mpki;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;

import lombok.SneakyThrows;

public class CSRGenerator {

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	private final PKCS10CertificationRequest request;

	@SneakyThrows
	public CSRGenerator(String signatureAlgorithm, X509Name subject, PublicKey publicKey, ASN1Set attributes, PrivateKey signingKey) {
		request = new PKCS10CertificationRequest(signatureAlgorithm, subject, publicKey, attributes, signingKey);
	}

	public byte[] getEncoded() {
		return request.getEncoded();
	}
}
