/*
 * Client for a SOAP certificate service. reqCertByP10 submits a Base64 PKCS#10 request and returns
 * the service's string reply. fetchCerts sends a match type and value and parses the XML reply
 * into Certificates. Both build a ksoap2 SOAP 1.1 envelope, post it to getServiceEndpoint with a
 * 30-second timeout, and rethrow failures through sneakyThrow without declaring them.
 * fetchCertByUid builds on fetchCerts to return the first match as an X509Certificate, and the
 * endpoint is the only state.
 */
package com.melvevel.service;

import java.io.StringReader;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RAService {

    /**
     * Used both as the namespace of the request objects and as the prefix of the SOAPAction
     * strings below.
     */
    private final static String NAMESPACE = "http://ws.ejbra.melvevel.com/";

    /**
     * Used whenever no endpoint has been set, or after it was set to null.
     */
    private final static String DEFAULT_SERVICE_ENDPOINT ="http://ra.example/ra/GetCertsWS";

    private final static String REQ_CERT_BY_P10_ACTION=NAMESPACE + "GetCertsWS/reqCertByP10Request";

    private final static String FETCH_CERT_ACTION=NAMESPACE + "GetCertsWS/fetchCertRequest";
    private final static String REQ_CERT_BY_P10_METHOD="reqCertByP10";
    private final static String FETCH_CERT_METHOD="fetchCert";

    /**
     * Values for the matchType argument of fetchCerts; only UID is used inside this class, by
     * fetchCertByUid.
     */
    public final static String CERT_QUERY_TYPE_UID ="UID";
    public final static String CERT_QUERY_TYPE_CN ="CN";
    public final static String CERT_QUERY_TYPE_DN ="DN";
    public final static String CERT_QUERY_TYPE_EMAIL ="E";
    public final static String CERT_QUERY_TYPE_SERIALNUMBER ="SN";

    /**
     * 30 * 1000 = 30000 milliseconds, passed to every HttpTransportSE this class creates.
     */
    private final static int TIMEOUT_MS=30*1000;

    private String serviceEndpoint;

    public RAService() {
    }

    /**
     * Returns the service's string reply. Any failure, including a blank reply, is printed and
     * then rethrown as the original exception, checked ones too, even though none is declared.
     */
    public String reqCertByP10(String pkcs10Base64, String encode) {
        String result = null;
        try {
            SoapObject request = new SoapObject(NAMESPACE, REQ_CERT_BY_P10_METHOD);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            request.addProperty("p10",pkcs10Base64);
            request.addProperty("encode",encode);
            envelope.setOutputSoapObject(request);
            HttpTransportSE httpTransport = new HttpTransportSE(getServiceEndpoint(),TIMEOUT_MS);
            httpTransport.call(REQ_CERT_BY_P10_ACTION, envelope);
            // A fault comes back as the body rather than being thrown by call, so it is thrown
            // here; otherwise the SoapObject cast below would fail on it.
            if (envelope.bodyIn instanceof SoapFault) {
                throw (SoapFault) envelope.bodyIn;
            }
            SoapObject soapObject = (SoapObject) envelope.bodyIn;
            result=soapObject.getPrimitivePropertyAsString("return");
            // A reply of only spaces trims to length 0 and so counts as a failure, just like a
            // missing value.
            if (result==null||result.trim().length()<=0) {
                throw new Exception("request certificate error!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw sneakyThrow(e);
        }
        return result;
    }

    /**
     * Returns the first match decoded, or null when nothing matches. It also returns null when the
     * first entry has no encode element, because toX509Certificate returns null then. certs is
     * never null, since readFetchCertResult always builds a new Certificates.
     */
    public X509Certificate fetchCertByUid(String uid) {
        Certificates certs=fetchCerts(CERT_QUERY_TYPE_UID,uid);
        if (certs.getCertificates().size()>0) {
            return ( (Certificate)certs.getCertificates().get(0)).toX509Certificate();
        } else {
            return null;
        }
    }
    
    /**
     * Only the remote call is inside the try. Parse errors are rethrown by readFetchCertResult
     * itself, including the failure caused by a null return value.
     */
    public Certificates fetchCerts(String matchType, String matchValue) {
        SoapObject request = new SoapObject(NAMESPACE, FETCH_CERT_METHOD);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        request.addProperty("matchType", matchType);
        request.addProperty("matchValue", matchValue);
        envelope.setOutputSoapObject(request);
        HttpTransportSE httpTransport = new HttpTransportSE(getServiceEndpoint(),TIMEOUT_MS);
        try {
            httpTransport.call(FETCH_CERT_ACTION, envelope);
            if (envelope.bodyIn instanceof SoapFault) {
                throw (SoapFault) envelope.bodyIn;
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        SoapObject soapObject = (SoapObject) envelope.bodyIn;
        String xml=soapObject.getPrimitivePropertyAsString("return");
        return readFetchCertResult(xml);
    }

    /**
     * Each element child of the root becomes one Certificate, whatever the root's own name.
     * Example: a certificate element holding serial 1A and status 0 yields one entry with serial
     * "1A", status "0", and null for any missing issuer or encode element.
     */
    public Certificates readFetchCertResult(String xml) {
	DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
	DocumentBuilder builder;
	try 
	{
	    // reject DOCTYPE declarations so no external entities get resolved
	    try {
	        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    } catch (ParserConfigurationException e) {
	        // the parser does not support this feature
	    }
	    builder=factory.newDocumentBuilder();
	    InputSource datasource=new InputSource();
	    datasource.setCharacterStream(new StringReader(xml));
	    Document doc=builder.parse(datasource);
	    Element rootNode=doc.getDocumentElement();
            NodeList certificateElements = rootNode.getChildNodes();
            Certificates certificates = new Certificates();
            for( int x=0; x<certificateElements.getLength(); x++) {
                // Skips the whitespace text and comment nodes between entries, so only elements
                // are read.
                if (certificateElements.item(x).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Certificate cert=new Certificate();
                Element certificateElement = (Element)certificateElements.item(x);
                // A tag that is missing or empty leaves the field null rather than failing.
                cert.setSerial(getElementText(certificateElement, Certificate.SERIAL_TAG));
                cert.setIssuer(getElementText(certificateElement, Certificate.ISSUER_TAG));
                cert.setBase64Encoded(getElementText(certificateElement,Certificate.CERT_ENCODED_TAG));
                cert.setStatus(getElementText(certificateElement,Certificate.STATUS_TAG));
                certificates.addCertificate(cert);
            }
            return certificates;
        } catch (Throwable clientErr){
            throw sneakyThrow(clientErr);
        }
    }

    /**
     * getElementsByTagName searches all descendants, not just children, in document order. item(0)
     * is null when there is no match, which getNodeText turns into null.
     */
    private static String getElementText(Element parent, String tagName) {
        return getNodeText(parent.
                getElementsByTagName(tagName).
                item(0));
    }

    /**
     * Returns only the first direct text child. An element holding just a CDATA section or a
     * nested element yields null, and so does an empty element.
     */
    private static final String getNodeText(Node parent) {
        if ((parent == null) || !parent.hasChildNodes()) {
            return null;
        }
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE) {
                return child.getNodeValue();
            }
        }
        return null;
    }

    /**
     * Fills in the default lazily on first read, so calling setServiceEndpoint(null) falls back to
     * it again.
     */
    public String getServiceEndpoint() {
        if (serviceEndpoint==null) {
            serviceEndpoint=DEFAULT_SERVICE_ENDPOINT;
        }
        return serviceEndpoint;
    }

    public void setServiceEndpoint(String serviceEndpoint) {
        this.serviceEndpoint = serviceEndpoint;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged and the method
        // never returns. Callers write throw sneakyThrow(e) only so the compiler sees that path
        // end.
        throw (T) thrown;
    }
    
}
