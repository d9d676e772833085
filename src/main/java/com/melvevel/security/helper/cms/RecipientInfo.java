/*
 * Holds a recipient's certificate serial number and DER-encoded issuer name, and can render that
 * issuer as text.
 */
package com.melvevel.security.helper.cms;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.X509Name;

import java.math.BigInteger;

import lombok.SneakyThrows;

public class RecipientInfo {

    private BigInteger serialNumber;
    private byte[] issuerBytes;

    public RecipientInfo() {
    }

    public RecipientInfo(BigInteger serialNumber, byte[] issuerBytes) {
        this.serialNumber = serialNumber;
        this.issuerBytes = issuerBytes;
    }

    public byte[] getIssuerAsBytes() {
        return issuerBytes;
    }

    public void setIssuerAsBytes(byte[] issuerBytes) {
        this.issuerBytes = issuerBytes;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    @SneakyThrows
    public String getIssuerAsString() {
        ASN1InputStream asn1InputStream = new ASN1InputStream(issuerBytes);
        ASN1Sequence asn1Sequence = (ASN1Sequence) asn1InputStream.readObject();
        X509Name x509Name = new X509Name(asn1Sequence);

        return x509Name.toString();
    }
}
