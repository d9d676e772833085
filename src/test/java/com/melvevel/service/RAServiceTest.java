/*
 * Runs RAService against a RaVaServer started on a free port. The first test submits a Base64
 * PKCS#10 request and exchanges the returned uid for a certificate. It checks the certificate's
 * key, DN, SAN and CA signature, then finds it again by CN, DN, e-mail and hex serial. The second
 * test runs PFXUtil.main end to end through its default endpoint by routing HTTP through the
 * server as a proxy, then checks the .cer and .pfx files it writes.
 */
package com.melvevel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melvevel.mpki.MCrypto;
import com.melvevel.security.helper.cms.CSRGenerator;
import com.melvevel.security.helper.cms.CertUtil;
import com.melvevel.security.helper.cms.PFXUtil;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.RaVaServer;

public class RAServiceTest {

	private static RaVaServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and getPort reports it back for the endpoint
		// URLs.
		server = new RaVaServer().start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void aRequestComesBackAsACertificateThatEachQueryFinds() throws Exception {
		KeyPair keys = PFXUtil.generateKeyPair(1024);
		String dn = "C=TW, O=Example Org Ltd, CN=Enrollee, E=enrollee@mail.example";
		byte[] csr = new CSRGenerator().generate(dn, "enrollee@mail.example", keys);
		RAService ra = new RAService();
		ra.setServiceEndpoint("http://localhost:" + server.getPort() + "/ra/GetCertsWS");

		// reqCertByP10 takes the request as Base64 text together with the "b64" format name and
		// returns a uid, which fetchCertByUid turns into the issued certificate.
		X509Certificate cert = ra.fetchCertByUid(ra.reqCertByP10(new String(Base64.encodeBase64(csr)), "b64"));
		assertEquals(keys.getPublic(), cert.getPublicKey());
		assertEquals(new X509Name(dn), PrincipalUtil.getSubjectX509Principal(cert));
		assertEquals("enrollee@mail.example", CertUtil.getRFC822Name(cert));
		// verify throws, and so fails the test, if the server CA's key did not sign the
		// certificate.
		cert.verify(server.caCert.getPublicKey());

		String[][] queries = {{RAService.CERT_QUERY_TYPE_CN, "Enrollee"}, {RAService.CERT_QUERY_TYPE_DN, dn},
				{RAService.CERT_QUERY_TYPE_EMAIL, "enrollee@mail.example"},
				{RAService.CERT_QUERY_TYPE_SERIALNUMBER, cert.getSerialNumber().toString(16)}};
		for (String[] query : queries) {
			Certificates found = ra.fetchCerts(query[0], query[1]);
			assertEquals(query[0], 1, found.size());
			assertEquals(cert, ((Certificate) found.getCertificates().get(0)).toX509Certificate());
		}
		// A query with no match gives an empty result and an unknown uid gives null; neither
		// throws.
		assertEquals(0, ra.fetchCerts(RAService.CERT_QUERY_TYPE_CN, "Nobody").size());
		assertNull(ra.fetchCertByUid("no-such-uid"));
		// readFetchCertResult works on XML alone without the server, and one certificate element
		// counts as one result.
		assertEquals(1, ra.readFetchCertResult("<certificates>\n  <certificate><serial>1</serial></certificate>\n</certificates>").size());
	}

	@Test(timeout = 180000)
	public void pfxUtilMainEnrolsThroughTheDefaultEndpointAndWritesCerAndPfx() throws Exception {
		File cer = new File("/tmp/example.cer");
		File pfx = new File("/tmp/example.pfx");
		// main writes to these fixed paths, so they are deleted first to keep files from an
		// earlier run from passing the check.
		cer.delete();
		pfx.delete();
		// main is given no endpoint, so these proxy settings send its HTTP requests to the local
		// server whatever host the default names. The properties are JVM-wide, so they are cleared
		// in finally so that later connections go direct.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		try {
			PFXUtil.main(new String[0]);
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		X509Certificate cert = CertUtil.decodeCertificate(new FileInputStream(cer));
		MCrypto token = new MCrypto();
		token.init(pfx.getPath());
		token.login("<keystore-password>");
		assertEquals(cert, token.getX509Certificate());
		// ExampleCN is the common name that the certificate issued through main carries.
		assertEquals("ExampleCN", CertUtil.getCommonName(cert));
	}
}
