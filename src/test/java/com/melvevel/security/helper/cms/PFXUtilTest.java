/*
 * Generates a 1024-bit RSA key pair, has the test CA certify it and writes a PKCS#12 file. The
 * file must load through the standard KeyStore under the given password and alias and give back
 * the same key and certificate, and it must also open as an MCrypto token.
 */
package com.melvevel.security.helper.cms;

import static org.junit.Assert.assertEquals;

import com.melvevel.TestTokens;
import com.melvevel.mpki.MCrypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

public class PFXUtilTest {

	@Test
	public void pfxLoadsWithPasswordAndAliasAndOpensAsAToken() throws Exception {
		KeyPair keys = PFXUtil.generateKeyPair(1024);
		// A modulus of exactly 1024 bits means the top bit is set, so the requested size is the
		// size produced.
		assertEquals(1024, ((RSAPublicKey) keys.getPublic()).getModulus().bitLength());
		X509Certificate cert = TestTokens.cert(TestTokens.CA, keys.getPublic(), null, TestTokens.SIGNING, -1, 365);
		File pfx = File.createTempFile("pfxutil", ".pfx");
		pfx.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(pfx)) {
			PFXUtil.generatePFX(keys, cert, "secret", "melvevelKey", out);
		}

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(pfx)) {
			keyStore.load(in, "secret".toCharArray());
		}
		assertEquals(keys.getPrivate(), keyStore.getKey("melvevelKey", "secret".toCharArray()));
		assertEquals(cert, keyStore.getCertificate("melvevelKey"));

		MCrypto token = new MCrypto();
		token.init(pfx.getPath());
		token.login("secret");
		// The token finds the certificate without being given the alias, because MCrypto takes the
		// first alias and the file holds one entry.
		assertEquals(cert, token.getX509Certificate());
	}
}
