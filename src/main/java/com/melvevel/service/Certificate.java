package com.melvevel.service;

import org.bouncycastle.util.encoders.Base64;
import com.melvevel.security.helper.cms.CertUtil;

import java.io.Serializable;
import java.security.cert.X509Certificate;

/**
 * Keep serialVersionUID fixed, or instances serialized earlier will no longer deserialize.
 */
public class Certificate implements Serializable {
    private static final long serialVersionUID = 3904066983194750280L;
    /**
     * These tag names are the child element names that RAService.readFetchCertResult reads for
     * each certificate.
     */
    public static final String SERIAL_TAG="serial";
    public static final String ISSUER_TAG="issuer";
    public static final String CERT_ENCODED_TAG="encode";
    public static final String STATUS_TAG="status";

    private String serial;
    private String issuer;
    private String base64Encoded;
    private String status;

    /**
     * @return the serial
     */
    public String getSerial() {
        return serial;
    }

    /**
     * @param serial the serial to set
     */
    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * @return the issuer
     */
    public String getIssuer() {
        return issuer;
    }

    /**
     * @param issuer the issuer to set
     */
    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    /**
     * @return the base64Encoded
     */
    public String getBase64Encoded() {
        return base64Encoded;
    }

    /**
     * @param base64Encoded the base64Encoded to set
     */
    public void setBase64Encoded(String base64Encoded) {
        this.base64Encoded = base64Encoded;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns null when no encoded text is set. Otherwise the stored Base64 text is decoded to DER
     * bytes and handed to CertUtil.
     */
    public X509Certificate toX509Certificate() {
        if (getBase64Encoded()!=null) {
            byte[] encode = Base64.decode(getBase64Encoded().getBytes());
            return  CertUtil.decodeCertificate(encode);
        } else {
            return null;
        }
    }
}
