/*
 * Runs VAService against a local RaVaServer and checks the status strings it returns. The
 * certificate statuses cover a good certificate, one from another CA, an expired one, one without
 * signing usage, and "-1" when nothing listens at the endpoint. The signature statuses cover a
 * detached signature checked against its file and against changed content. Some statuses are
 * fetched in one call, and others through certVerify or signatureVerify followed by the status
 * getter on the result.
 */
package com.melvevel.service;

import static org.junit.Assert.assertEquals;

import com.melvevel.TestTokens;
import com.melvevel.io.util.IOUtils;
import com.melvevel.mpki.MCrypto;
import com.melvevel.security.helper.cms.SignedData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.RaVaServer;

public class VAServiceTest {

	private static RaVaServer server;
	private static VAService va;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new RaVaServer().start(0);
		va = new VAService("http://localhost:" + server.getPort() + "/va/VAService");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static String status(VAService service, X509Certificate cert) throws Exception {
		// The certificate is sent as Base64 of its DER encoding.
		return service.getCertificateVerifyStatus("test", Base64.encodeBase64String(cert.getEncoded()), false);
	}

	@Test
	public void certificateStatusNamesTheRuleThatFails() throws Exception {
		PublicKey key = server.caCert.getPublicKey();
		// The subject key is the server CA's own public key; only the issuer, the dates and the
		// key usage change between cases.
		X509Certificate good = TestTokens.cert(server, key, null, TestTokens.SIGNING, -1, 365);
		assertEquals("0", va.getCertificateVerifyStatus(va.certVerify("test", Base64.encodeBase64String(good.getEncoded()), false)));
		assertEquals("0", status(va, good));
		// The server reports 5 for another issuer, 6 for expired and 8 for missing signing usage,
		// a numbering that differs from CertificateVerifyException's codes in SignedDataTest.
		assertEquals("5", status(va, TestTokens.cert(TestTokens.CA, key, null, TestTokens.SIGNING, -1, 365)));
		assertEquals("6", status(va, TestTokens.cert(server, key, null, TestTokens.SIGNING, -30, -1)));
		assertEquals("8", status(va, TestTokens.cert(server, key, null, KeyUsage.keyEncipherment, -1, 365)));

		int closedPort;
		// Opening and then closing a ServerSocket gives a port that was free a moment before, so
		// the connection is refused and the client reports "-1" instead of throwing.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertEquals("-1", status(new VAService("http://localhost:" + closedPort + "/va/VAService"), good));
	}

	@Test
	public void signatureStatusIsGoodForItsFileAndInvalidForAChangedOne() throws Exception {
		// The token is certified by this server's CA, so the certificate inside the signature
		// passes the server's checks.
		MCrypto token = TestTokens.token(server);
		byte[] content = "<invoice>42</invoice>".getBytes();
		File file = File.createTempFile("signed", ".xml");
		file.deleteOnExit();
		IOUtils.copy(new ByteArrayInputStream(content), new FileOutputStream(file));
		String signature = Base64.encodeBase64String(new SignedData().sign(token, content, "SHA256", false));

		// fileToBase64 sends the file's content as Base64; with the detached signature, the
		// original file gives "0" and the changed content gives "5".
		assertEquals("0", va.getSignatureVerifyStatus("test", signature, VAService.fileToBase64(file), true, false, "comment"));
		String changed = Base64.encodeBase64String("<invoice>43</invoice>".getBytes());
		assertEquals("5", va.getSignatureVerifyStatus(va.signatureVerify("test", signature, changed, true, false, "comment")));
	}
}
