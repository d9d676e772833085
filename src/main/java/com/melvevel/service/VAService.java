/*
 * Client for a SOAP verification service that checks a single certificate or a PKCS#7 signature
 * over Base64 data, posting ksoap2 SOAP 1.1 requests to the URL given at construction. Each check
 * has two layers. certVerify or signatureVerify returns the raw XML reply, and
 * getCertificateVerifyStatus or getSignatureVerifyStatus parses it into a short status code. The
 * overloads taking request arguments run both layers and turn any VAServiceException into "-1".
 * fileToBase64 and the two main methods run a check from local files.
 */
package com.melvevel.service;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VAService {

    private final static String NAMESPACE = "http://webservice.va.melvevel.com/";
    private final static String CERT_VERIFY_ACTION=NAMESPACE + "VAService/certVerifyRequest";
    private final static String PKCS7_VERIFY_ACTION=NAMESPACE + "VAService/pkcs7VerifyRequest";
    private final static String CERT_VERIFY_METHOD="certVerify";
    private final static String PKCS7_VERIFY_METHOD="pkcs7Verify";
    private final static String SERVICE_NAME="VAService";
    /**
     * Returned by the combined overloads on any VAServiceException, and by
     * getCertificateVerifyStatus when the reply has no certificate element.
     */
    private final static String STATUS_ERROR="-1";
    /**
     * Returned whenever the reply marks the certificate as verified, whatever the individual rule
     * results.
     */
    private final static String STATUS_OK="0";
    private final static String STATUS_4="4";
    /**
     * Codes 5 to 9 map, in that order, to the first failing rule among Signature, DateValidity,
     * CRL, HasDigitalSignatureKeyUsage and CAIsRevoked.
     */
    private final static String STATUS_SIGNATURE_INVALID="5";
    private final static String STATUS_DATE_INVALID="6";
    private final static String STATUS_CRL="7";
    private final static String STATUS_KEY_USAGE="8";
    private final static String STATUS_CA_REVOKED="9";

    /**
     * Set only by the constructor and used for every request. No timeout is passed, so each
     * transport keeps the library's default.
     */
    private String serviceUrl=null;

    public VAService(String serviceUrl) {
        this.serviceUrl=serviceUrl;
    }

    /**
     * The catch sees both the VAServiceException that signatureVerify lets out undeclared and the
     * declared one from the parser. A failure in either the call or the parsing therefore returns
     * "-1" instead of throwing.
     */
    public String getSignatureVerifyStatus(String sourceId, String base64Pkcs7Signature,String base64SignedDataFile, boolean needCertificateVerify, boolean verifyByOCSP, String comment) {
        try {
            return getSignatureVerifyStatus(signatureVerify(sourceId, base64Pkcs7Signature, base64SignedDataFile, needCertificateVerify,verifyByOCSP, comment));
        } catch (VAServiceException vaServiceException) {
            return STATUS_ERROR;
        }
    }

    /**
     * Returns the service's raw XML string. The two flags are sent as the text "true" or "false",
     * not as SOAP booleans.
     */
    public String signatureVerify(String sourceId, String base64Pkcs7Signature,String base64SignedDataFile, boolean needCertificateVerify, boolean verifyByOCSP, String comment) {
       String result=null;
        try {
            SoapObject request = new SoapObject(NAMESPACE, PKCS7_VERIFY_METHOD);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            request.addProperty("sourceId",sourceId);
            request.addProperty("base64Pkcs7Signature",base64Pkcs7Signature);
            request.addProperty("base64SignedDataFile", base64SignedDataFile);
            request.addProperty("needCertificateVerify",Boolean.toString(needCertificateVerify));
            request.addProperty("verifyByOCSP", Boolean.toString(verifyByOCSP));
            request.addProperty("comment", comment);
            envelope.setOutputSoapObject(request);
            HttpTransportSE httpTransport = new HttpTransportSE(serviceUrl);
            httpTransport.call(PKCS7_VERIFY_ACTION, envelope);
            // A SoapObject body carries the reply. A SoapFault is thrown so the generic catch
            // below wraps it, and any other body shape becomes a bare VAServiceException.
            if (envelope.bodyIn instanceof SoapObject) {
                SoapObject soapObject = (SoapObject) envelope.bodyIn;
                result=soapObject.getPrimitivePropertyAsString("return");
            } else {
                if (envelope.bodyIn instanceof SoapFault) {
                    throw (SoapFault)(envelope.bodyIn);
                } else {
                    throw new VAServiceException();
                }
            }
        } catch (VAServiceException e) {
            throw sneakyThrow(e);
        } catch (Exception e) {
            // Wraps everything else, transport errors and SoapFault included, so callers only ever
            // see VAServiceException from here.
            throw sneakyThrow(new VAServiceException(e));
        }
        return result;
    }

    /**
     * Reads the first status element anywhere under the root, in document order, and returns all
     * the text inside it. When there is none, item(0) is null, and that failure, like a parse
     * error or null xml, is wrapped in VAServiceException.
     */
    public String getSignatureVerifyStatus(String xml) throws VAServiceException {
        try {
            DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
            // reject DOCTYPE declarations so no external entities get resolved
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // the parser does not support this feature
            }
            DocumentBuilder builder=factory.newDocumentBuilder();
            InputSource datasource=new InputSource();
            datasource.setCharacterStream(new StringReader(xml));
            Document doc=builder.parse(datasource);

            Element rootNode=doc.getDocumentElement();
            NodeList nodeCertVerify = rootNode.getElementsByTagName("status");
            Node resultNode=nodeCertVerify.item(0);
            return resultNode.getTextContent();
        } catch (Exception e) {
            throw new VAServiceException(e);
        }
    }


    /**
     * Same request and reply handling as signatureVerify, applied to one Base64 certificate; the
     * raw XML is returned for getCertificateVerifyStatus.
     */
    public String certVerify(String sourceId, String base64Cert,boolean verifyByOCSP) {
        String result=null;
        try {
            SoapObject request = new SoapObject(NAMESPACE, CERT_VERIFY_METHOD);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            request.addProperty("sourceId",sourceId);
            request.addProperty("base64Cert",base64Cert);
            request.addProperty("verifyByOCSP",Boolean.toString(verifyByOCSP));
            envelope.setOutputSoapObject(request);
            HttpTransportSE httpTransport = new HttpTransportSE(serviceUrl);
            httpTransport.call(CERT_VERIFY_ACTION, envelope);
            if (envelope.bodyIn instanceof SoapObject) {
                SoapObject soapObject = (SoapObject) envelope.bodyIn;
                result=soapObject.getPrimitivePropertyAsString("return");
            } else {
                if (envelope.bodyIn instanceof SoapFault) {
                    throw (SoapFault)(envelope.bodyIn);
                } else {
                    throw new VAServiceException();
                }
            }
        } catch (VAServiceException e) {
            throw sneakyThrow(e);
        } catch (Exception e) {
            throw sneakyThrow(new VAServiceException(e));
        }
        return result;
    }

    /**
     * Sends certVerify and parses its reply; a failure at either step returns "-1".
     */
    public String getCertificateVerifyStatus(String sourceId, String base64Cert,boolean verifyByOCSP) {
        try {
            return getCertificateVerifyStatus(certVerify(sourceId,base64Cert,verifyByOCSP));
        } catch (VAServiceException vaServiceException) {
            return STATUS_ERROR;
        }
    }


    /**
     * Returns "0" when the first certificate element's certificate-verified text reads true.
     * Otherwise it returns the code of the first failing rule, checked in a fixed order.
     */
    public String getCertificateVerifyStatus(String xml) throws VAServiceException {
        try {
            DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
            // reject DOCTYPE declarations so no external entities get resolved
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // the parser does not support this feature
            }
            DocumentBuilder builder=factory.newDocumentBuilder();
            InputSource datasource=new InputSource();
            datasource.setCharacterStream(new StringReader(xml));
            Document doc=builder.parse(datasource);

            Element rootNode=doc.getDocumentElement();
            // Searched across the whole tree, so the certificate element does not have to be a
            // direct child of the root.
            NodeList nodeCertificate = rootNode.getElementsByTagName("certificate");
            if (nodeCertificate.getLength()<=0) {
                return STATUS_ERROR;
            }
            String isVerifyed=getElementText((Element)nodeCertificate.item(0), "certificate-verified");

            // Maps rule name to Boolean, and a repeated name keeps the last result seen.
            Map verifyRuleResult = new HashMap();
            NodeList nodeVerifyRules = rootNode.getElementsByTagName("verify-rule");
            for( int x=0; x<nodeVerifyRules.getLength(); x++) 
            {
                Node verifyRuleNode = nodeVerifyRules.item(x);
                NamedNodeMap attributes = verifyRuleNode.getAttributes();
                // Each verify-rule needs both attributes: a missing one leaves a null node, and
                // the failure is wrapped by the outer catch.
                Node resultNode = attributes.getNamedItem("result");
                Node nameNode = attributes.getNamedItem("name");
                CertificateVerifyRule rule = new CertificateVerifyRule();
                rule.name = nameNode.getNodeValue();
                // parseBoolean ignores case and treats anything else, such as yes or 1, as false.
                rule.result = Boolean.parseBoolean(resultNode.getNodeValue());
                verifyRuleResult.put(rule.name, rule.result);
            }
            // Example: certificate-verified false with Signature true, DateValidity false and CRL
            // false returns "6", because checking stops at the first failure. All five rules must
            // be in the map, or unboxing a null fails and becomes VAServiceException.
            if (!Boolean.parseBoolean(isVerifyed)) {
                boolean isSignatureVerifyed  = (Boolean)verifyRuleResult.get("Signature");
                if (!isSignatureVerifyed) {
                    return STATUS_SIGNATURE_INVALID;
                }
                boolean isDateVerifyed  = (Boolean)verifyRuleResult.get("DateValidity");
                if (!isDateVerifyed) {
                    return STATUS_DATE_INVALID;
                }
                boolean isCrlVerifyed  = (Boolean)verifyRuleResult.get("CRL");
                if (!isCrlVerifyed) {
                    return STATUS_CRL;
                }
                boolean isKeyUsageVerifyed  = (Boolean)verifyRuleResult.get("HasDigitalSignatureKeyUsage");
                if (!isKeyUsageVerifyed) {
                    return STATUS_KEY_USAGE;
                }
                boolean isCaIsRevokedVerifyed  = (Boolean)verifyRuleResult.get("CAIsRevoked");
                if (!isCaIsRevokedVerifyed) {
                    return STATUS_CA_REVOKED;
                }

               // Reached when all five rules passed yet the certificate is not marked verified.
               // The raw certificate-verified text is returned, which is null when that element is
               // empty.
               return isVerifyed;
            } else {
                return STATUS_OK;
            }
        } catch (Exception e) {
            throw new VAServiceException(e);
        }
    }

    /**
     * Searches all descendants of parent, not only its children, and reads the first match;
     * returns null when there is none.
     */
    private static String getElementText(Element parent, String tagName) {
        return getNodeText(parent.
                getElementsByTagName(tagName).
                item(0));
    }

    /**
     * Returns only the first direct text child. An element holding just CDATA or a nested element
     * yields null, and so does an empty one.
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
     * Loads a certificate file and fetches its raw reply. It then runs the combined check, which
     * sends a second request, and parses the first reply so the two codes can be compared.
     */
    public static void main1(String[] args) {
        try {
            File fCer = new File("/home/tester/certs/g2esign.cer");
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(
                    new java.io.FileInputStream(fCer));
            System.out.println("" + cert.getSubjectDN().getName());
            String sourceId= "YOUR_SOURCE_ID";
            VAService vaService = new VAService("http://va.example:18080/va/VAService");
            String resultXML = vaService.certVerify(sourceId, Base64.encodeBase64String(cert.getEncoded()), false);
            String resultCode1 = vaService.getCertificateVerifyStatus(sourceId, Base64.encodeBase64String(cert.getEncoded()), false);
            String resultCode2 = vaService.getCertificateVerifyStatus(resultXML);
            System.out.println("resultXML:"+resultXML);
            System.out.println("resultCode1:"+resultCode1);
            System.out.println("resultCode2:"+resultCode2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the file in 1024-byte chunks and Base64-encodes it with no line breaks; an empty file
     * returns null. Example: a 2500-byte file is read as 1024, 1024 and 452 bytes and encodes to 4
     * × ceil(2500 / 3) = 3336 characters.
     */
    public static String fileToBase64(File file) {
        try {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            FileInputStream is=new FileInputStream(file);
            int size=0;
            // read returns -1 at end of stream, which ends the loop.
            while ((size=is.read(buffer))>0) {
                baos.write(buffer,0,size);
            }
            is.close();
            if (baos.size()>0) {
                return new String(Base64.encodeBase64(baos.toByteArray()));
            } else {
                return null;
            }
        } catch (Throwable clientErr) {
            // An I/O error leaves as the original exception, although none is declared.
            throw sneakyThrow(clientErr);
        }
    }

    /**
     * Checks a signature file against the signed data file and sends the same request twice: once
     * for the raw reply and once through the combined status overload.
     */
    public static void main(String[] args) {
        try {
            File fSignature= new File("/home/tester/projects/va/test/test/p7","signature.p7");
            File fTobeSign= new File("/home/tester/projects/va/test/test/p7","temp.xml");
            String sourceId= "YOUR_SOURCE_ID";
            VAService vaService = new VAService("http://va.example:18080/va/VAService");
            String base64Sig = fileToBase64(fSignature);
             String base64ToBeSign   = fileToBase64(fTobeSign);
            System.out.println("base64Sig:"+base64Sig);
            System.out.println("base64ToBeSign:"+base64ToBeSign);
            String resultXML = vaService.signatureVerify(sourceId, base64Sig, base64ToBeSign, true, false, "comment");
            String resultCode1 = vaService.getSignatureVerifyStatus(sourceId, base64Sig, base64ToBeSign, true, false, "comment");
            String resultCode2 = vaService.getSignatureVerifyStatus(resultXML);
            System.out.println("sig resultXML:"+resultXML);
            System.out.println("sig statusCode1:"+resultCode1);
            System.out.println("sig statusCode2:"+resultCode2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast lets the original throwable propagate unchanged. The method never
        // returns, so throw sneakyThrow(e) only marks the path as ending.
        throw (T) thrown;
    }

    /**
     * Temporary holder for one verify-rule; only its name and result are copied into the map.
     */
    class CertificateVerifyRule {
        String name;
        boolean result;

        @Override
        public String toString() {
            return "[" + name + "]=" + result;
        }
    }
}
