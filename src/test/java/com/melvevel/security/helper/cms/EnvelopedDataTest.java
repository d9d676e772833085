/*
 * Encrypts one message for two recipient certificates, with both encrypt and encrypt2. Either
 * recipient's token must open it, while a third token from the same CA gets null instead of an
 * exception. The recipient infos must name the CA as issuer and list exactly the two recipients'
 * serial numbers.
 */
package com.melvevel.security.helper.cms;

import static com.melvevel.TestTokens.CA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melvevel.TestTokens;
import com.melvevel.mpki.MCrypto;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class EnvelopedDataTest {

	@Test
	public void recipientsOpenTheEnvelopeAndOthersGetNull() throws Exception {
		MCrypto alice = TestTokens.token(CA);
		MCrypto bob = TestTokens.token(CA);
		// eve's certificate comes from the same CA, so her failure can only come from not being a
		// recipient, not from an unknown issuer.
		MCrypto eve = TestTokens.token(CA);
		X509Certificate[] recipients = {alice.getX509Certificate(), bob.getX509Certificate()};
		byte[] data = "helloworld".getBytes();
		EnvelopedData enveloped = new EnvelopedData();

		byte[] p7e = enveloped.encrypt(data, recipients);
		assertArrayEquals(data, enveloped.decrypt(new ByteArrayInputStream(p7e), bob));
		assertNull(enveloped.decrypt(new ByteArrayInputStream(p7e), eve));
		assertArrayEquals(data, enveloped.decrypt(new ByteArrayInputStream(enveloped.encrypt2(data, recipients)), alice));

		Set<BigInteger> serials = new HashSet<BigInteger>();
		// The serials go into a set so the check ignores the order of the recipient infos; the
		// issuer is compared in this comma form without spaces.
		for (Object each : enveloped.getRecipientInfo(new ByteArrayInputStream(p7e))) {
			RecipientInfo info = (RecipientInfo) each;
			assertEquals("CN=Stand-in CA,O=RA VA stand-in", info.getIssuerAsString());
			serials.add(info.getSerialNumber());
		}
		assertEquals(new HashSet<BigInteger>(Arrays.asList(recipients[0].getSerialNumber(), recipients[1].getSerialNumber())), serials);
	}
}
