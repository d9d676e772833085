/*
 * Stand-in for the ksoap2 SOAP client: POSTs a SOAP 1.1 envelope over HttpURLConnection and
 * parses the reply (also one sent with HTTP 500) into the envelope's bodyIn: a SoapObject whose
 * properties are the response element's children, or a SoapFault.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {

	private final String url;
	private final int timeout;

	public HttpTransportSE(String url) {
		this(url, 20000);
	}

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws Exception {
		SoapObject request = (SoapObject) envelope.bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
		xml.append("<n0:").append(request.name).append(" xmlns:n0=\"").append(request.namespace).append("\">");
		for (Map.Entry<String, Object> property : request.properties.entrySet()) {
			String text = property.getValue() == null ? "" : property.getValue().toString();
			xml.append('<').append(property.getKey()).append('>')
					.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
					.append("</").append(property.getKey()).append('>');
		}
		xml.append("</n0:").append(request.name).append("></soap:Body></soap:Envelope>");

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("SOAPAction", soapAction);
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
		}
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root;
		try (InputStream body = in) {
			root = factory.newDocumentBuilder().parse(body).getDocumentElement();
		}
		Element response = firstElement(firstElement(root, "Body"), null);
		if ("Fault".equals(response.getLocalName())) {
			Element faultstring = firstElement(response, "faultstring");
			envelope.bodyIn = new SoapFault(faultstring == null ? "SOAP Fault" : faultstring.getTextContent());
			return;
		}
		SoapObject result = new SoapObject(response.getNamespaceURI(), response.getLocalName());
		for (Node child = response.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				// Any nested child element is flattened into one string of all its text, whereas
				// ksoap2 keeps it as a nested SoapObject property, so only replies whose response
				// children carry plain text read the same here.
				result.addProperty(child.getLocalName(), child.getTextContent());
			}
		}
		envelope.bodyIn = result;
	}

	/** The first child element, of the given local name when one is given. */
	private static Element firstElement(Element parent, String localName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && (localName == null || localName.equals(child.getLocalName()))) {
				return (Element) child;
			}
		}
		return null;
	}
}
