/*
 * Stand-in for the RA (certificate enrolment) and VA (validation) SOAP web services that
 * RAService and VAService call, which can't be had here. It keeps its own CA, made at start,
 * issues certificates for PKCS#10 requests, finds them again, and checks certificates and CMS
 * signatures against that CA. Run: java standin.RaVaServer <port>; it listens on loopback and
 * writes its CA certificate to stand-in-ca.cer in the working directory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

public class RaVaServer {

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	/** The VA's rules in the order VAService reads them, and the status code each gives when it fails. */
	private static final String[] RULES = {"Signature", "DateValidity", "CRL", "HasDigitalSignatureKeyUsage", "CAIsRevoked"};
	private static final String[] RULE_STATUS = {"5", "6", "7", "8", "9"};

	private final X509Name caName = new X509Name("CN=Stand-in CA, O=RA VA stand-in");
	private final KeyPair caKeys;
	public final X509Certificate caCert;
	private final Map<String, X509Certificate> issued = new LinkedHashMap<String, X509Certificate>();
	private HttpServer server;

	@SneakyThrows
	public RaVaServer() {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		caKeys = generator.generateKeyPair();
		caCert = issue(caName, caKeys.getPublic(), null, KeyUsage.keyCertSign | KeyUsage.cRLSign, new Date(), new Date(System.currentTimeMillis() + 3650 * DAY_MS));
	}

	/** Issues a certificate signed by this CA. */
	@SneakyThrows
	public X509Certificate issue(X509Name subject, PublicKey publicKey, X509Extension subjectAltName, int keyUsage, Date notBefore, Date notAfter) {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(new BigInteger(64, new SecureRandom()));
		generator.setIssuerDN(caName);
		generator.setSubjectDN(subject);
		generator.setNotBefore(notBefore);
		generator.setNotAfter(notAfter);
		generator.setPublicKey(publicKey);
		generator.setSignatureAlgorithm("SHA256withRSA");
		generator.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
		if (subjectAltName != null) {
			generator.addExtension(X509Extensions.SubjectAlternativeName, false, subjectAltName.getValue().getOctets());
		}
		return generator.generate(caKeys.getPrivate(), "BC");
	}

	/** Starts serving /ra/GetCertsWS and /va/VAService on a loopback port (0: a free one). */
	public RaVaServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ra/GetCertsWS", this::handle);
		server.createContext("/va/VAService", this::handle);
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int httpStatus = 200;
		String reply;
		try (InputStream in = exchange.getRequestBody()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element body = firstElement(factory.newDocumentBuilder().parse(in).getDocumentElement(), "Body");
			Element request = firstElement(body, null);
			Map<String, String> params = new HashMap<String, String>();
			for (Node child = request.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element) {
					params.put(child.getLocalName(), child.getTextContent());
				}
			}
			String operation = exchange.getHttpContext().getPath() + "#" + request.getLocalName();
			String result;
			if (operation.equals("/ra/GetCertsWS#reqCertByP10")) {
				result = reqCertByP10(params.get("p10"), params.get("encode"));
			} else if (operation.equals("/ra/GetCertsWS#fetchCert")) {
				result = fetchCert(params.get("matchType"), params.get("matchValue"));
			} else if (operation.equals("/va/VAService#certVerify")) {
				result = certVerify(params.get("base64Cert"));
			} else if (operation.equals("/va/VAService#pkcs7Verify")) {
				result = pkcs7Verify(params.get("base64Pkcs7Signature"), params.get("base64SignedDataFile"),
						Boolean.parseBoolean(params.get("needCertificateVerify")));
			} else {
				throw new IllegalArgumentException("no operation " + operation);
			}
			reply = "<ns:" + request.getLocalName() + "Response xmlns:ns=\"" + request.getNamespaceURI() + "\"><return>"
					+ escape(result) + "</return></ns:" + request.getLocalName() + "Response>";
		} catch (Exception e) {
			httpStatus = 500;
			reply = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(e.toString()) + "</faultstring></soap:Fault>";
		}
		byte[] response = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + reply + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
		exchange.sendResponseHeaders(httpStatus, response.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response);
		}
	}

	private String reqCertByP10(String p10, String encode) throws GeneralSecurityException {
		if (!"b64".equals(encode)) {
			throw new IllegalArgumentException("encode " + encode + " is not served");
		}
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(p10));
		if (!request.verify("BC")) {
			throw new IllegalArgumentException("the request's signature does not verify");
		}
		CertificationRequestInfo info = request.getCertificationRequestInfo();
		X509Extension subjectAltName = null;
		ASN1Set attributes = info.getAttributes();
		for (int i = 0; attributes != null && i < attributes.size(); i++) {
			Attribute attribute = Attribute.getInstance(attributes.getObjectAt(i));
			if (attribute.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
				subjectAltName = X509Extensions.getInstance(attribute.getAttrValues().getObjectAt(0))
						.getExtension(X509Extensions.SubjectAlternativeName);
			}
		}
		X509Certificate cert = issue(info.getSubject(), request.getPublicKey("BC"), subjectAltName,
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment,
				new Date(), new Date(System.currentTimeMillis() + 365 * DAY_MS));
		String uid = UUID.randomUUID().toString();
		synchronized (issued) {
			issued.put(uid, cert);
		}
		return uid;
	}

	private String fetchCert(String matchType, String matchValue) throws GeneralSecurityException {
		StringBuilder xml = new StringBuilder("<certificates>");
		synchronized (issued) {
			for (Map.Entry<String, X509Certificate> entry : issued.entrySet()) {
				X509Certificate cert = entry.getValue();
				if (matches(entry.getKey(), cert, matchType, matchValue)) {
					xml.append("<certificate><serial>").append(cert.getSerialNumber().toString(16))
							.append("</serial><issuer>").append(escape(caName.toString()))
							.append("</issuer><encode>").append(new String(Base64.encode(cert.getEncoded())))
							.append("</encode><status>valid</status></certificate>");
				}
			}
		}
		return xml.append("</certificates>").toString();
	}

	private static boolean matches(String uid, X509Certificate cert, String matchType, String matchValue) throws CertificateException {
		X509Principal subject = PrincipalUtil.getSubjectX509Principal(cert);
		if ("UID".equals(matchType)) {
			return uid.equals(matchValue);
		} else if ("CN".equals(matchType)) {
			return subject.getValues(X509Name.CN).contains(matchValue);
		} else if ("DN".equals(matchType)) {
			return subject.equals(new X509Name(matchValue));
		} else if ("E".equals(matchType)) {
			Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
			return subject.getValues(X509Name.E).contains(matchValue)
					|| (altNames != null && altNames.contains(Arrays.asList(1, matchValue)));
		} else if ("SN".equals(matchType)) {
			return cert.getSerialNumber().equals(new BigInteger(matchValue, 16));
		}
		throw new IllegalArgumentException("matchType " + matchType + " is not served");
	}

	private String certVerify(String base64Cert) throws CertificateException {
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.decode(base64Cert)));
		boolean[] results = checkRules(cert);
		boolean verified = true;
		StringBuilder rules = new StringBuilder();
		for (int i = 0; i < RULES.length; i++) {
			verified &= results[i];
			rules.append("<verify-rule name=\"").append(RULES[i]).append("\" result=\"").append(results[i]).append("\"/>");
		}
		return "<va><certificate><certificate-verified>" + verified + "</certificate-verified>" + rules + "</certificate></va>";
	}

	private String pkcs7Verify(String base64Signature, String base64File, boolean needCertificateVerify) {
		Collection<?> signers;
		CertStore certs;
		try {
			CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(Base64.decode(base64File)), Base64.decode(base64Signature));
			signers = signedData.getSignerInfos().getSigners();
			certs = signedData.getCertificatesAndCRLs("Collection", "BC");
		} catch (Exception e) {
			return status("-1");
		}
		for (Object each : signers) {
			SignerInformation signer = (SignerInformation) each;
			X509Certificate cert;
			try {
				cert = (X509Certificate) certs.getCertificates(signer.getSID()).iterator().next();
				if (!signer.verify(cert, "BC")) {
					return status("5");
				}
			} catch (Exception e) {
				return status("5");
			}
			if (needCertificateVerify) {
				boolean[] results = checkRules(cert);
				for (int i = 0; i < results.length; i++) {
					if (!results[i]) {
						return status(RULE_STATUS[i]);
					}
				}
			}
		}
		return status("0");
	}

	/** The results of RULES for a certificate, checked against this CA. */
	private boolean[] checkRules(X509Certificate cert) {
		boolean signedByCa = true;
		boolean inDate = true;
		try {
			cert.verify(caCert.getPublicKey());
		} catch (GeneralSecurityException e) {
			signedByCa = false;
		}
		try {
			cert.checkValidity();
		} catch (CertificateException e) {
			inDate = false;
		}
		boolean[] keyUsage = cert.getKeyUsage();
		// this CA revokes nothing and is itself not revoked
		return new boolean[]{signedByCa, inDate, true, keyUsage != null && keyUsage[0], true};
	}

	private static String status(String code) {
		return "<va><status>" + code + "</status></va>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Element firstElement(Element parent, String localName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && (localName == null || localName.equals(child.getLocalName()))) {
				return (Element) child;
			}
		}
		throw new IllegalArgumentException("no element " + localName + " in " + parent.getLocalName());
	}

	public static void main(String[] args) throws Exception {
		RaVaServer server = new RaVaServer().start(Integer.parseInt(args[0]));
		try (FileOutputStream out = new FileOutputStream("stand-in-ca.cer")) {
			out.write(server.caCert.getEncoded());
		}
		System.out.println("RA stand-in: http://localhost:" + server.getPort() + "/ra/GetCertsWS");
		System.out.println("VA stand-in: http://localhost:" + server.getPort() + "/va/VAService");
		System.out.println("CA certificate written to stand-in-ca.cer");
	}
}
