/*
 * Produces the DER bytes of a certificate signing request for a subject DN, with one requested
 * extension: a non-critical subjectAltName holding a single rfc822Name. The extension sits inside
 * a PKCS#9 extensionRequest attribute. The request is built and signed with SHA1WithRSA by
 * com.melvevel.mpki.CSRGenerator. The two overloads build the same request and differ only in
 * where the keys come from.
 */
package com.melvevel.security.helper.cms;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import com.melvevel.mpki.MCrypto;

import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Vector;

public class CSRGenerator {
	
	private final String signatureAlgorithm = "SHA1WithRSA";
	
	/**
	 * pubKey is the key placed in the request, while the MCrypto is handed to the builder in the
	 * signing-key position.
	 */
	public byte[] generate(String dn,PublicKey pubKey,String clientAlias,MCrypto priKey){
	
		X509Name x509Name = new X509Name(dn); 
		
		GeneralName name = new GeneralName(GeneralName.rfc822Name,clientAlias);	
        ASN1Encodable san = new GeneralNames(name);  
        

        Vector  oids  = new Vector();
        Vector  values  = new Vector();

        oids.add(X509Extensions.SubjectAlternativeName);
        // The extension value must be an OCTET STRING holding the encoded GeneralNames; false
        // marks the extension non-critical.
        values.add(new X509Extension(false, new DEROctetString(san)));

        // oids and values are paired by index, so each add to one needs a matching add to the
        // other.
        X509Extensions extensions =  new  X509Extensions(oids ,  values);
        Attribute attribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extensions));
		com.melvevel.mpki.CSRGenerator csrgen = new  com.melvevel.mpki.CSRGenerator(signatureAlgorithm, x509Name, pubKey,new DERSet(attribute),priKey);
		return csrgen.getEncoded();
	}
	
	public byte[] generate(String dn,String rfc822Name,KeyPair keyPair){
		
		X509Name x509Name = new X509Name(dn); 

		GeneralName name = new GeneralName(GeneralName.rfc822Name,rfc822Name);	
        ASN1Encodable san = new GeneralNames(name);  

        Vector  oids  = new Vector();
        Vector  values  = new Vector();

        oids.add(X509Extensions.SubjectAlternativeName);
        values.add(new X509Extension( false, new DEROctetString(san)));

        X509Extensions  extensions  =  new  X509Extensions(oids ,  values);
        Attribute attribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extensions));

		// The key pair supplies both the public key placed in the request and the private key that
		// signs it, so the two must match and, given SHA1WithRSA, be RSA.
		com.melvevel.mpki.CSRGenerator csrgen = new  com.melvevel.mpki.CSRGenerator(signatureAlgorithm, x509Name, keyPair.getPublic(),new DERSet(attribute),keyPair.getPrivate());
		return csrgen.getEncoded();
	}
	
}
