package com.melvevel;

import com.melvevel.mpki.MCrypto;
import com.melvevel.security.helper.cms.PFXUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Name;

import standin.RaVaServer;

/** Test helper: certificates of a stand-in CA, and tokens on PKCS#12 files that PFXUtil makes. */
public class TestTokens {

	/**
	 * Two separate issuers: a certificate from one must fail the checks made with the other's
	 * caCert.
	 */
	public static final RaVaServer CA = new RaVaServer();
	public static final RaVaServer OTHER_CA = new RaVaServer();
	/**
	 * Includes keyEncipherment so token certificates can also be envelope and file-guard
	 * recipients.
	 */
	public static final int SIGNING = KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment;
	/**
	 * The E attribute is what CertUtil.getEmailFromCert falls back to when a certificate has no
	 * SAN e-mail.
	 */
	private static final String SUBJECT = "CN=Signer, E=dn@mail.example";
	/**
	 * A long, so day offsets don't overflow int: 365 days is 31,536,000,000 ms.
	 */
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	/** A certificate for SUBJECT, with sanEmail as its SAN e-mail when not null, valid between the two days from today. */
	public static X509Certificate cert(RaVaServer ca, PublicKey key, String sanEmail, int keyUsage, int fromDay, int toDay) {
		X509Extension san = sanEmail == null ? null
				: new X509Extension(false, new DEROctetString(new GeneralNames(new GeneralName(GeneralName.rfc822Name, sanEmail))));
		// Offsets count from now; -30 to -1 gives a certificate that has already expired.
		long now = System.currentTimeMillis();
		return ca.issue(new X509Name(SUBJECT), key, san, keyUsage, new Date(now + fromDay * DAY_MS), new Date(now + toDay * DAY_MS));
	}

	/** A token with a new key and a signing certificate of ca, opened with its pin. */
	public static MCrypto token(RaVaServer ca) throws Exception {
		// A 1024-bit key, so each of its signatures is 128 bytes.
		KeyPair keys = PFXUtil.generateKeyPair(1024);
		File pfx = File.createTempFile("token", ".pfx");
		pfx.deleteOnExit();
		try (OutputStream out = new FileOutputStream(pfx)) {
			PFXUtil.generatePFX(keys, cert(ca, keys.getPublic(), "signer@mail.example", SIGNING, -1, 365), "pin", "signer", out);
		}
		MCrypto token = new MCrypto();
		token.init(pfx.getPath());
		token.login("pin");
		return token;
	}
}
