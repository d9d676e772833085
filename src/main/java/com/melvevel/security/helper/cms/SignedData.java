/*
 * Builds, parses and checks PKCS #7 / CMS SignedData with the Bouncy Castle provider, which the
 * static initializer registers and every call then uses by the name held in PROVIDER_NAME. The
 * verify-style methods share one pattern: read the whole signature into memory, parse it, and
 * re-parse with an external content stream when no content is encapsulated. Then, for each signer,
 * they pick its certificate from the certificates embedded in the signature. The signing methods
 * decode the certificate exported by MCrypto, embed it, and let CMSSignedDataGenerator produce a
 * DER ContentInfo. Static lookup tables map digest names to object identifiers and back, and the
 * main methods exercise these paths end to end.
 */
package com.melvevel.security.helper.cms;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;
import com.melvevel.mpki.DigestSignature;
import com.melvevel.mpki.MCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import lombok.SneakyThrows;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 實作PKCS #7 / CMS Signedata的簽章、驗章及憑證鏈驗證
 */
public class SignedData { 
    /**
     * Provider name passed to parser, generator, Cipher and signer verification; it resolves only
     * because the static block installs Bouncy Castle first.
     */
    private static final String PROVIDER_NAME = "BC";  //BouncyCastle
    /**
     * Raw map from an upper-case digest name such as "SHA256" to its ASN1ObjectIdentifier; keys
     * are matched exactly, so "sha256" is not found.
     */
    private static final Map IDENTIFIERS_BY_NAME;
    /**
     * Reverse table from dotted OID string to digest name, filled from the first table so both
     * stay consistent.
     */
    private static final Map NAMES_BY_OID;
    static{
        // Security.addProvider leaves an already installed provider unchanged, so this is harmless
        // if another component has registered it.
        Security.addProvider(new BouncyCastleProvider());  //add Bouncy Castle
         IDENTIFIERS_BY_NAME = new HashMap();
         NAMES_BY_OID =  new HashMap();
       
        // These entries must exist before the reverse table is built below, because
        // getDigestAlgorithmOID reads this map.
        IDENTIFIERS_BY_NAME.put("SHA1", DigestSignature.DIGEST_SHA1);
        IDENTIFIERS_BY_NAME.put("SHA224", DigestSignature.DIGEST_SHA224);
        IDENTIFIERS_BY_NAME.put("SHA256", DigestSignature.DIGEST_SHA256);
        IDENTIFIERS_BY_NAME.put("SHA384", DigestSignature.DIGEST_SHA384);
        IDENTIFIERS_BY_NAME.put("SHA512", DigestSignature.DIGEST_SHA512);
        IDENTIFIERS_BY_NAME.put("MD5", DigestSignature.DIGEST_MD5);
        IDENTIFIERS_BY_NAME.put("RIPEMD128", DigestSignature.DIGEST_RIPEMD128);
        IDENTIFIERS_BY_NAME.put("RIPEMD160", DigestSignature.DIGEST_RIPEMD160);
        IDENTIFIERS_BY_NAME.put("RIPEMD256", DigestSignature.DIGEST_RIPEMD256);  
        try {
                // getDigestAlgorithmOID throws NoSuchAlgorithmException without declaring it
                if (false) {
                    throw (NoSuchAlgorithmException) null;
                }
                // Each call turns a name into the dotted string of its identifier, e.g. "SHA256"
                // becomes the OID text of DigestSignature.DIGEST_SHA256, which is then keyed back
                // to "SHA256".
                NAMES_BY_OID.put(getDigestAlgorithmOID("SHA1"), "SHA1");
                NAMES_BY_OID.put(getDigestAlgorithmOID("SHA224"), "SHA224");
                NAMES_BY_OID.put(getDigestAlgorithmOID("SHA256"), "SHA256");
                NAMES_BY_OID.put(getDigestAlgorithmOID("SHA384"), "SHA384");
                NAMES_BY_OID.put(getDigestAlgorithmOID("SHA512"), "SHA512");
                NAMES_BY_OID.put(getDigestAlgorithmOID("MD5"), "MD5");
                NAMES_BY_OID.put(getDigestAlgorithmOID("RIPEMD128"), "RIPEMD128");
                NAMES_BY_OID.put(getDigestAlgorithmOID("RIPEMD160"), "RIPEMD160");
                NAMES_BY_OID.put(getDigestAlgorithmOID("RIPEMD256"), "RIPEMD256");

        } catch (NoSuchAlgorithmException ex) {
            // A failing lookup skips every later entry of the reverse table, but class loading
            // still completes and the error is only logged.
            Logger.getLogger(SignedData.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    } 
    
    @SneakyThrows
    public  boolean verify(InputStream signature, InputStream mainContent) {
        
        boolean verifyResult = true;
        CMSSignedDataParser signedData = null;
        CMSTypedStream signedContent= null;
        CertStore certs = null;
        // The whole signature is buffered because the same bytes are parsed a second time in the
        // detached-content branch.
        byte signatureBytes[] = readAll(signature);
        try {
            // Only a CMSException from parsing becomes SignatureDecodeException; other failures
            // propagate as they are.
            signedData = new CMSSignedDataParser(signatureBytes);
        } catch (CMSException e) {
            throw new SignatureDecodeException();
        }
        try {//check has signed content or not
            
             // The parser is streaming, so the content has to be read through before certificates
             // and signer infos are available; when nothing is encapsulated, getSignedContent()
             // yields null and this call throws, sending control to the catch.
             signedData.getSignedContent().drain(); 
            
        } catch (Exception ex) {
            // A detached signature cannot be checked without the signed data, so a null
            // mainContent ends here.
            if (null == mainContent) {
                throw new CMSNoContentException();
            }
            signedContent = new CMSTypedStream(mainContent);
            if(null == signedContent)
                throw new CMSNoContentException();
            // Re-parsing with the external stream lets the drain below push that content through
            // the digest calculators that signer.verify compares against.
            signedData = new CMSSignedDataParser(signedContent, signatureBytes);
            signedData.getSignedContent().drain();
        }
       
        // Only certificates embedded in the signature are searched; no outside store or chain is
        // consulted.
        certs = signedData.getCertificatesAndCRLs("Collection", PROVIDER_NAME);
        
        SignerInformationStore   signers = signedData.getSignerInfos();
        
        Collection c = signers.getSigners();
        // An empty signer set makes the result false even though the loop below never runs.
        verifyResult = !c.isEmpty();
       
        Iterator it = c.iterator();
       
        while (it.hasNext()) {
            
            SignerInformation signer = (SignerInformation) it.next();
           
            // getSID identifies the signer's certificate; if it is not embedded, the iterator is
            // empty and next() throws NoSuchElementException.
            Iterator certIt = certs.getCertificates(signer.getSID()).iterator();
            
            X509Certificate cert =  (X509Certificate) certIt.next();
            
            // The non-short-circuit & still runs verify for every signer after a failure, and any
            // single false keeps the result false.
            verifyResult = verifyResult & signer.verify(cert.getPublicKey(), PROVIDER_NAME);
            
        }
        
        return verifyResult;
    }
    
    /**
     * 僅適用單一signer的pkcs7簽出結果
     */
    @SneakyThrows
    public  byte[] getSignatureValue(InputStream signature, InputStream mainContent, X509Certificate certificate){
        // Stays null when no embedded signer certificate equals the given one.
        byte[] sigValue = null;
        CMSSignedDataParser signedData = null;
        CMSTypedStream signedContent= null;
        CertStore certs = null;
        byte signatureBytes[] = readAll(signature);
        try {
            signedData = new CMSSignedDataParser(signatureBytes);
        } catch (CMSException e) {
            throw new SignatureDecodeException();
        }
        try {//check has signed content or not
            // Same drain-or-reparse step as verify: the drain throws when no content is
            // encapsulated, and the catch re-parses with mainContent.
            signedData.getSignedContent().drain();          
        } catch (Exception ex) {
            if (null == mainContent) {
                throw new CMSNoContentException();
            }
            signedContent = new CMSTypedStream(mainContent);
            if(null == signedContent)
                throw new CMSNoContentException();
            signedData = new CMSSignedDataParser(signedContent, signatureBytes);
            signedData.getSignedContent().drain();
        }
       
        certs = signedData.getCertificatesAndCRLs("Collection", PROVIDER_NAME);
        
        SignerInformationStore   signers = signedData.getSignerInfos();
        
        Collection c = signers.getSigners();
       
        Iterator it = c.iterator();
       
        // The loop does not stop on a match, so with several matching signers the last one's
        // signature value is returned.
        while (it.hasNext()) {
            
            SignerInformation signer = (SignerInformation) it.next();
           
            Iterator certIt = certs.getCertificates(signer.getSID()).iterator();
            
            X509Certificate cert =  (X509Certificate) certIt.next();
            // X509Certificate.equals compares encoded forms, so the given certificate must be
            // byte-identical to the embedded one.
            if(certificate.equals(cert)) {
                sigValue = signer.getSignature();
            }
            
        }
        
        return sigValue;
    }
    
    /**
     *  
     * 取得SignerInformation
     * @param signature
     * @param certificate
     * @return SignerInformation
     */
    @SneakyThrows
    public  SignerInformation getSignerInformation(InputStream signature, X509Certificate certificate){
        CMSSignedDataParser signedData = null;
        byte signatureBytes[] = readAll(signature);
        try {
            signedData = new CMSSignedDataParser(signatureBytes);
        } catch (CMSException e) {
            throw new SignatureDecodeException();
        }
       
        // Certificates and signer infos are read straight from the parser, without the
        // content-drain step the other methods perform.
        CertStore certs = signedData.getCertificatesAndCRLs("Collection", PROVIDER_NAME);
        
        SignerInformationStore   signers = signedData.getSignerInfos();
        
        Collection c = signers.getSigners();
       
        Iterator it = c.iterator();
       
        while (it.hasNext()) {
            
            SignerInformation signer = (SignerInformation) it.next();
           
            Iterator certIt = certs.getCertificates(signer.getSID()).iterator();
            
            X509Certificate cert =  (X509Certificate) certIt.next();
            
            // Each signer is verified before the match test; the boolean is not used for the
            // return, but any exception it raises propagates and ends the search.
            signer.verify(cert.getPublicKey(), PROVIDER_NAME);
            
            if(certificate.equals(cert)) {
                return signer;
            }            
        }
        
        // Reached when no signer's certificate matches, and also when there are no signers at all.
        return null;
    } 
    
    /**
     * Needs no content stream, unlike the three-argument overload, because it goes through
     * getSignerInformation.
     */
    public  byte[] getSignatureValue(InputStream signature, X509Certificate certificate){
        SignerInformation sigInfo = getSignerInformation(signature, certificate);
        if(null != sigInfo)
            return sigInfo.getSignature();
        return null;
    }  
    
    
     @SneakyThrows
     public  List getSignerCertificates(InputStream signature, InputStream mainContent){
        CMSSignedDataParser signedData = null;
        CMSTypedStream signedContent= null;
        // One entry per signer, in the order getSigners returns them; two signers sharing a
        // certificate yield it twice.
        List<X509Certificate> signerCertificates = new ArrayList();
                
        
        CertStore certs = null;
        byte signatureBytes[] = readAll(signature); 
        try {
            signedData = new CMSSignedDataParser(signatureBytes);
        } catch (CMSException e) {
            throw new SignatureDecodeException();
        }
        try {//check has signed content or not
            signedData.getSignedContent().drain(); 
        } catch (Exception ex) {
            if (null == mainContent) {
                throw new CMSNoContentException();
            }            
            signedContent = new CMSTypedStream(mainContent);
            if(null == signedContent)
                throw new CMSNoContentException();
            signedData = new CMSSignedDataParser(signedContent, signatureBytes);
            signedData.getSignedContent().drain();
        }
       
        certs = signedData.getCertificatesAndCRLs("Collection", PROVIDER_NAME);
        
        SignerInformationStore   signers = signedData.getSignerInfos();
        
        Collection c = signers.getSigners();
       
        Iterator it = c.iterator();
       
        while (it.hasNext()) {
            
            SignerInformation signer = (SignerInformation) it.next();
           
            // As in verify, every signer must have its certificate embedded or next() throws.
            Iterator certIt = certs.getCertificates(signer.getSID()).iterator();
            
            X509Certificate cert =  (X509Certificate) certIt.next();
            signerCertificates.add(cert);
        }
        
        return signerCertificates;
    }
    
    /**
     * Combines signature verification with verifyCertificate on each signer certificate;
     * certificate is passed as the issuer whose key checks the signer certificate when SIGNATURE
     * is among the rules.
     */
    @SneakyThrows
    public boolean verifySignatureAndCertificate(InputStream signature, InputStream mainContent, X509Certificate certificate, CertificateVerifyRule[] rules)
    {
        boolean verifyResult = true;
        CMSSignedDataParser signedData = null;
        CMSTypedStream signedContent= null;
        CertStore certs = null;
        byte signatureBytes[] = readAll(signature);
        try {
             signedData = new CMSSignedDataParser(signatureBytes);
        } catch (CMSException ex) {
            throw new SignatureDecodeException();
        }
        try {//check has signed content or not
            signedData.getSignedContent().drain();  
        } catch (Exception ex) {
            
            if (null == mainContent) {
                throw new CMSNoContentException();
            }
            signedContent = new CMSTypedStream(mainContent);
            if(null == signedContent)
                throw new CMSNoContentException();
            signedData = new CMSSignedDataParser(signedContent, signatureBytes);
            signedData.getSignedContent().drain();
            
        }
       
        certs = signedData.getCertificatesAndCRLs("Collection", PROVIDER_NAME);
        SignerInformationStore   signers = signedData.getSignerInfos();
        Collection c = signers.getSigners();
        // No signers gives false.
        verifyResult = !c.isEmpty();
       
        Iterator it = c.iterator();
        while (it.hasNext()) {
            SignerInformation signer = (SignerInformation) it.next();
            Iterator certIt = certs.getCertificates(signer.getSID()).iterator();
            X509Certificate cert =  (X509Certificate) certIt.next();
            // Trace: the first signer verifies and its certificate passes, so the result stays
            // true; if the second signer's certificate fails, the result becomes false, and the
            // loop then ends because no signers remain. With a third signer, the & would keep it
            // false and the else branch would break.
            verifyResult = verifyResult & signer.verify(cert.getPublicKey(), PROVIDER_NAME);

            if(verifyResult) {
                try {
                    // A null or empty rules array throws CertificateVerifyException here, which is
                    // caught, so every call without rules returns false.
                    verifyCertificate(cert,certificate,rules);
                    verifyResult = true;
                } catch(CertificateVerifyException cve) {
                    verifyResult = false;
                }
            } else {
                break;
            }
        }
        return verifyResult;
    }

    public boolean signatureEquals(InputStream signature, X509Certificate certificate, byte[] signedBytes){
        // Byte-for-byte comparison of the matching signer's raw signature value with signedBytes.
        return Arrays.equals(getSignatureValue(signature, certificate), signedBytes);
    }      
    
    /**
     * Wraps the array so the stream-based overload can buffer it through readAll.
     */
    public boolean signatureEquals(byte[] signature, X509Certificate certificate, byte[] signedBytes){
        InputStream sigStream = new ByteArrayInputStream(signature);
        return signatureEquals(sigStream, certificate, signedBytes);
    }      
    
    //the content digest is actually calculated on the DER encoding of the signed attributes rather than the content itself
    public boolean contentDigestEquals(InputStream signature, X509Certificate certificate, byte[] digestBytes){
        // The given certificate's key is used below; it equals the signer's key because
        // getSignerInformation matched the certificate by equality.
        SignerInformation sigInfo = getSignerInformation(signature, certificate);
        if(null != sigInfo) {
            byte[] signedBytes = sigInfo.getSignature();
            return verifyDigest(digestBytes, certificate.getPublicKey(), signedBytes, Security.getProvider(PROVIDER_NAME));
        } else {
            // No signer with this certificate means the digest cannot be compared.
            return false;
        }
    }
    
    //whether the signature value, opened with the public key (RSA, PKCS#1), holds a DigestInfo of the digest
    @SneakyThrows
    private static boolean verifyDigest(byte[] digest, PublicKey key, byte[] signature, Provider provider) {
        // Opening an RSA PKCS#1 v1.5 signature with the public key recovers the DER-encoded
        // DigestInfo; a non-RSA key fails at init and the exception propagates undeclared.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
        cipher.init(Cipher.DECRYPT_MODE, key);
        DigestInfo digestInfo = DigestInfo.getInstance(ASN1Object.fromByteArray(cipher.doFinal(signature)));
        // Only the digest octets are compared; the algorithm identifier inside the DigestInfo is
        // not checked.
        return Arrays.equals(digest, digestInfo.getDigest());
    }

    //the content digest is actually calculated on the DER encoding of the signed attributes rather than the content itself
    public boolean contentDigestEquals(byte[] signature, X509Certificate certificate, byte[] digestBytes){
        // Wraps the byte array for the stream overload, which buffers it through readAll.
        InputStream sigStream = new ByteArrayInputStream(signature);
        return contentDigestEquals(sigStream, certificate, digestBytes);
    }      
    
    /**
     *  verify certificate 
     * @param certToVerify certificate to be verified
     * @param cacertificate CA certificate
     * @param rules rule list, include KEYUSAGE_SIGN, SIGNATURE, DATE
     */
    public void verifyCertificate(X509Certificate certToVerify, X509Certificate cacertificate, CertificateVerifyRule[] rules)
    throws CertificateVerifyException  {       
        // An absent or empty rule set is reported as an error rather than treated as "nothing to
        // check".
        if(null == rules || rules.length == 0) {
            throw new CertificateVerifyException(CertificateVerifyException.NoSpecific);
        }            
        // Rules run in array order, and the first failing check throws, so later rules are
        // skipped; a repeated rule simply runs again.
        for(int i=0; i< rules.length;i++) {          
            if(rules[i].equals(CertificateVerifyRule.DATE))
                verifyCertificateDate(certToVerify);            
            if(rules[i].equals(CertificateVerifyRule.KEYUSAGE_SIGN))
                verifyCertificateSignUsage(certToVerify);            
            if(rules[i].equals(CertificateVerifyRule.SIGNATURE))
                verifyCertificateSignature(certToVerify,cacertificate);
        }
    }
    
    public void verifyCertificateDate(X509Certificate certToVerify) throws CertificateVerifyException {
        try {
            // Validity is checked against the current system clock at call time.
            certToVerify.checkValidity(new java.util.Date()); //驗證憑證期限
        }catch(CertificateExpiredException e) {
            // Each JDK validity exception maps to its own code, keeping the original message and
            // cause.
            throw new CertificateVerifyException(CertificateVerifyException.CertificateExpiredException, e.getMessage() , e);
        }catch(CertificateNotYetValidException e) {
            throw new CertificateVerifyException(CertificateVerifyException.CertificateNotYetValidException,e.getMessage(),e);
        }        
    }
    
    public void verifyCertificateSignature(X509Certificate certToVerify, X509Certificate cacertificate) throws CertificateVerifyException{
        try {            
            // Any failure, including a wrong key, unsupported algorithm or provider problem, maps
            // to the same code, and the cause is not attached.
            certToVerify.verify(cacertificate.getPublicKey()); //驗證憑證簽章
        }catch(Exception e) {
            throw new CertificateVerifyException(CertificateVerifyException.CertificateSignatureInvalidException);
        }
    }
     
    public void verifyCertificateSignUsage(X509Certificate certToVerify) throws CertificateVerifyException{
        //bit index 0 : digital signature; bit index 1 :  non-repudiation ; bit index 2 : key encipherment  ; bit index 3 : data encipherment 
        boolean[] keyusage_bits = certToVerify.getKeyUsage(); 
        // A certificate without a key-usage extension (null) passes; one whose first bit is false
        // fails, e.g. {false, true, ...} with only non-repudiation set throws.
        if(null != keyusage_bits && keyusage_bits.length > 0 && !(keyusage_bits[0])) {
            throw new CertificateVerifyException(CertificateVerifyException.CertificateWithoutSignUsageException);
        }
    }   
    
     
    //read all  from input stream
    private  byte[] readAll(InputStream in) throws IOException {
        // Reads one byte at a time until end of stream; the stream is not closed here, so the
        // caller owns it.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = 0;  
        while ( (i = in.read()) != -1) {  
          baos.write(i);
        }   
        return baos.toByteArray(); 
    }
    
    /**
     * 
     * @param digestName digest名稱 可為SHA1,  SHA224, SHA256, SHA384, SHA512
     * @return 代表 digest演算法的ASN.1物件
     */
    @SneakyThrows
    public static ASN1ObjectIdentifier getASN1ObjectIdentifier(String digestName){
            // Exact-key lookup: an unknown or differently cased name throws
            // NoSuchAlgorithmException undeclared, through @SneakyThrows.
            ASN1ObjectIdentifier id = (ASN1ObjectIdentifier)IDENTIFIERS_BY_NAME.get(digestName);
            if (id != null)
                 return id;
            throw new NoSuchAlgorithmException(digestName);
    }
    
    /**
     * 
     * @param digestName digest名稱 可為SHA1,  SHA224, SHA256, SHA384, SHA512
     * @return 代表 digest演算法的代表碼
     */
    public static AlgorithmIdentifier getAlgorithmIdentifier(String digestName){
       // The parameters field is set to an explicit ASN.1 NULL.
       return new AlgorithmIdentifier(getASN1ObjectIdentifier(digestName) ,  DERNull.INSTANCE);           
    }
    
    /**
     * 
     * @param digestName digest名稱 可為SHA1,  SHA224, SHA256, SHA384, SHA512
     * @return 回傳digest的ASN.1 唯一識別碼
     */
    public static String getDigestAlgorithmOID(String digestName) {
            // Returns the dotted-decimal text of the identifier, which is the form used as keys in
            // NAMES_BY_OID and passed to addSigner.
            return getASN1ObjectIdentifier(digestName).getId();
     }         
    
     
    public static String getDigestAlgorithm(String digestOID) {
       // Returns null for an OID that is not in the table.
       return (String) NAMES_BY_OID.get(digestOID);        
    }



    /*
     * 簽章數據為p7格式(細節請參考 PKCS #7 / CMS)
     *  @param mcrypto MCrypto操作物件
     * @param content 待簽章數據
     * @param isEnContent 簽章數據是否包含content(内含待簽章數據 or 僅有本身authenticated attributes),簽章數據若要用Verify方法驗章時須爲true
     * @return p7格式簽章
     */
    public  byte[]  sign(MCrypto mcrypto,byte[] content,boolean isEnContent){
             // Delegates to sign2 with "SHA1", so this overload and sign2's three-argument form
             // produce the same result.
             return sign2(mcrypto,content,"SHA1",isEnContent);
               
    }     

    @SneakyThrows
    public  byte[]  sign(MCrypto mcrypto,byte[] content,String digestName,boolean isEnContent){
        CMSSignedData cmsSigndata = null ;
        
        
        CMSProcessableByteArray cmsByte = null;

        
		// Wraps the in-memory content for the generator, which digests it and embeds it only when
		// isEnContent is true.
		cmsByte = new CMSProcessableByteArray(content);	
	 CMSSignedDataGenerator  sgen = new CMSSignedDataGenerator();
         // CertificateFactory accepts both DER and Base64 PEM input, so the exported bytes may be
         // in either form.
         byte[] pemCertificate = mcrypto.exportCert();
         CertificateFactory fact = CertificateFactory.getInstance("X509");
         X509Certificate cert  =  (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(pemCertificate));

        
        List certList = new ArrayList();
        certList.add(cert);
        // Embedding the signer's certificate is what lets the verify methods find it later by
        // signer ID.
        CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));

        sgen.addCertificatesAndCRLs(certStore);
        
        // The MCrypto instance is passed where the generator takes the signing key, and the digest
        // is given by OID; an unknown digestName throws before anything is generated.
        sgen.addSigner(mcrypto, cert ,  getDigestAlgorithmOID(digestName));
        
        
        // With isEnContent false the result is detached, and verify will then require the content
        // stream.
        cmsSigndata = sgen.generate(cmsByte, isEnContent,PROVIDER_NAME);
	
        // Returns the DER encoding of the outer ContentInfo, which is the form every parse method
        // here reads.
        return cmsSigndata.getContentInfo().getDEREncoded();

    }
    
    /**
     * use MCrypto to sign signeddata.digestAlgo = sha1
     * @param mcrypto MCrypto
     * @param content 待簽章數據
     * @param isEnContent isEnContent 簽章數據是否包含content(内含待簽章數據 or 僅有本身authenticated attributes),簽章數據若要用Verify方法驗章時須爲true
     * @return
     */
    public  byte[]  sign2(MCrypto mcrypto,byte[] content,boolean isEnContent){
            // Fixes the digest to SHA1.
            return sign2(mcrypto,content,"SHA1",isEnContent);              
    }  
    
    
    /** use MCrypto to sign signeddata.
     * @param mcrypto MCrypto
     * @param content 待簽章數據
     * @param digestName SHA1,SHA224,SHA256,SHA384,SHA512
     * @param isEnContent 簽章數據是否包含content(内含待簽章數據 or 僅有本身authenticated attributes),簽章數據若要用Verify方法驗章時須爲true
     * @return
     */
    @SneakyThrows
    public  byte[]  sign2(MCrypto mcrypto,byte[] content,String digestName,boolean isEnContent){
        // Same steps as the four-argument sign overload that takes a digest name.
        CMSSignedData cmsSigndata = null ;                
        CMSProcessableByteArray cmsByte = null;
	cmsByte = new CMSProcessableByteArray(content);	
	 CMSSignedDataGenerator  sgen = new CMSSignedDataGenerator();
         byte[] pemCertificate = mcrypto.exportCert();
         CertificateFactory fact = CertificateFactory.getInstance("X509");
         X509Certificate cert  =  (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(pemCertificate));
        
        List certList = new ArrayList();
        certList.add(cert);
       
        CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));

        sgen.addCertificatesAndCRLs(certStore);
       sgen.addSigner(mcrypto, cert ,  getDigestAlgorithmOID(digestName));
        cmsSigndata = sgen.generate(cmsByte, isEnContent,PROVIDER_NAME);	
        return cmsSigndata.getContentInfo().getDEREncoded();

    }    
    
    @SneakyThrows
    public  byte[] sign(MCrypto mcrypto,String digestOID,byte[] content,boolean isEnContent){
       CMSSignedData cmsSigndata = null ;                
       CMSProcessableByteArray cmsByte = null;
	cmsByte = new CMSProcessableByteArray(content);	
	 CMSSignedDataGenerator  sgen = new CMSSignedDataGenerator();
         byte[] pemCertificate = mcrypto.exportCert();
         CertificateFactory fact = CertificateFactory.getInstance("X509");
         X509Certificate cert  =  (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(pemCertificate));
        
        List certList = new ArrayList();
        certList.add(cert);
        CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));
        sgen.addCertificatesAndCRLs(certStore);
       sgen.addSigner(mcrypto, cert ,  digestOID);
        
        
        cmsSigndata = sgen.generate(cmsByte, isEnContent,PROVIDER_NAME);
	
        return cmsSigndata.getContentInfo().getDEREncoded();           
    }
    
   /*
    * 簽章數據為p7格式(細節請參考 PKCS #7 / CMS)
    * @param mcrypto MCrypto操作object
    * @param signedAttrHash PKCS #7 Signed attribute hash
    * @param cert signer cert
    * @return p7格式簽章
    */
     public byte[] generateSignedDataFromDigest(MCrypto mcrypto,byte[] signedAttrHash,X509Certificate cert) {
         // Fixes the digest name to "SHA1".
         return generateSignedDataFromDigest(mcrypto,signedAttrHash,"SHA1",cert);
     }
    
   /*
    * 簽章數據為p7格式(細節請參考 PKCS #7 / CMS)
    * @param mcrypto MCrypto操作object
    * @param signedAttrHash PKCS #7 Signed attribute hash
    * @param digestName SHA1,SHA224,SHA256,SHA384,SHA512
    * @param cert signer cert
    * @return p7格式簽章
    */    
    @SneakyThrows
    public  byte[] generateSignedDataFromDigest(MCrypto mcrypto,byte[] signedAttrHash,String digestName,X509Certificate cert)  {    
        
        
        CMSSignedData cmsSigndata = null ;     
       
        
        // The output is always detached: no content is stored.
        boolean isEnContent =  false;
        
        
        // The signature value is computed up front by MCrypto over the supplied hash; the
        // generator only places it in the SignerInfo.
        byte[] sig = mcrypto.sign(signedAttrHash, digestName);
        
        List certs = new ArrayList();
        certs.add(cert);
        
        CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs));
        
        
        CMSSignedDataGenerator  sgen = new CMSSignedDataGenerator();
        // The stream the generator writes into is a fresh buffer that is never read, and
        // getSignature always returns the precomputed value, so nothing is signed here.
        ContentSigner signer = new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                // The algorithm identifier comes from the name, e.g. digestName "SHA256" becomes
                // "SHA256withRSA", so digestName must be a form the finder recognizes.
                return new DefaultSignatureAlgorithmIdentifierFinder().find(digestName + "withRSA");
            }
            public OutputStream getOutputStream() {
                return new ByteArrayOutputStream();
            }
            public byte[] getSignature() {
                return sig;
            }
        };
        // Direct signature means no signed attributes are added, so the SignerInfo carries only
        // the precomputed signature; the embedded certificate is the given one.
        sgen.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER_NAME).build())
                .setDirectSignature(true).build(signer, new JcaX509CertificateHolder(cert)));

        sgen.addCertificatesAndCRLs(certStore);
        
        CMSProcessableByteArray cmsByte = null;       
      
        
        // The content argument is null, matching the detached setting above.
        cmsSigndata = sgen.generate(cmsByte, isEnContent, PROVIDER_NAME);
        
        return cmsSigndata.getContentInfo().getDEREncoded();
        
       
            
    }    
    
    /**
     * Reads a single certificate from a file in DER or PEM form and closes the stream after
     * decoding.
     */
    private X509Certificate readCertificate(File certificateFile) throws IOException,CertificateException {
            CertificateFactory fact = CertificateFactory.getInstance("X509");
            FileInputStream in = new FileInputStream(certificateFile);
            X509Certificate  x509Certificate = (X509Certificate)fact.generateCertificate(in);  
            in.close();
            return x509Certificate;
    }    
    
   /**
    * Parses a stored signature with no external content, so verify succeeds only if the content is
    * encapsulated.
    */
   public static void main2(String[] args){
        try {
            // verify throws these without declaring them; the guards let the catches below compile
            if (false) {
                throw (CMSException) null;
            }
            if (false) {
                throw (NoSuchAlgorithmException) null;
            }
            if (false) {
                throw (CertStoreException) null;
            }
            if (false) {
                throw (NoSuchProviderException) null;
            }
            if (false) {
                throw (CertificateException) null;
            }
            if (false) {
                throw (SignatureDecodeException) null;
            }
            if (false) {
                throw (CMSNoContentException) null;
            }
            SignedData helper = new SignedData();
            File p7signature = new File("/home/devuser/下載/signedData_201304170000010.p7");
            // A null mainContent makes verify throw CMSNoContentException when the signature is
            // detached, which lands in the matching catch below.
            boolean verified2 =  helper.verify(new FileInputStream(p7signature), null);
            System.out.println("verified2="+verified2);                                                
                                                
        } catch(CMSException ce) {
            Logger.getLogger(SignedData.class.getName()).log(Level.SEVERE, null, ce);
        } catch (  IOException ioe) {
            Logger.getLogger(SignedData.class.getName()).log(Level.SEVERE, null, ioe);
        }  catch (NoSuchAlgorithmException ne) {
            Logger.getLogger(SignedData.class.getName()).log(Level.SEVERE, null, ne);        
        } catch (CertStoreException ce2) {
            Logger.getLogger(SignedData.class.getName()).log(Level.SEVERE, null, ce2); 
        } catch (NoSuchProviderException nspe) {
            Logger.getLogger(SignedData.class.getName()).log(Level.SEVERE, null, nspe); 
        } catch (CertificateException ce) {
            Logger.getLogger(SignedData.class.getName()).log(Level.SEVERE, null, ce); 
        } catch (SignatureDecodeException se) {
            Logger.getLogger(SignedData.class.getName()).log(Level.SEVERE, null, se); 
        } catch (CMSNoContentException cne) {
            Logger.getLogger(SignedData.class.getName()).log(Level.SEVERE, null, cne); 
        }
                                                
    }        
    
   /**
    * Demonstrates verification with and without external content, and certificate checks against
    * an issuer certificate read from a file.
    */
   public static void main3(String[] args){
        try {
            SignedData helper = new SignedData();
            File pkcs7signature = new File("/home/devuser/連結至Netbeans Project DemoProject/test/test/p7/signature.p7");
            File p7signature = new File("/home/devuser/連結至Netbeans Project DemoProject/test/test/p7/temp_signature.p7");
            File mainBytes = new File("/home/devuser/連結至Netbeans Project DemoProject/test/test/p7/temp.xml");
            // The first signature is checked against external content, while the second, with a
            // null stream, must carry its content inside.
            boolean verified =  helper.verify(new FileInputStream(pkcs7signature), new FileInputStream(mainBytes)); 
            boolean verified2 =  helper.verify(new FileInputStream(p7signature), null);
            System.out.println("verified:"+verified);                                    
            System.out.println("verified2:"+verified2);      
                                                
            // Rules are applied in this order, so a key-usage failure is reported before signature
            // or date problems.
            CertificateVerifyRule[] certValStrategy = {CertificateVerifyRule.KEYUSAGE_SIGN,CertificateVerifyRule.SIGNATURE,CertificateVerifyRule.DATE};
            X509Certificate x509Certificate = helper.readCertificate(new File("/home/devuser/certs/GCA.cer"));
            // Fresh streams are opened for each call, because every method reads its stream to the
            // end.
            boolean verified3 = helper.verifySignatureAndCertificate(new FileInputStream(pkcs7signature), new FileInputStream(mainBytes), x509Certificate, certValStrategy);
            boolean verified4 = helper.verifySignatureAndCertificate(new FileInputStream(p7signature), null, x509Certificate, certValStrategy);
             System.out.println("verified3:"+verified3);                                   
            System.out.println("verified4:"+verified4);
            
            List signers = helper.getSignerCertificates(new FileInputStream(pkcs7signature), new FileInputStream(mainBytes));
            X509Certificate  signerCert = null;
            // After the loop, signerCert holds the last signer's certificate, which the checks
            // below use.
            for(int i=0; i< signers.size(); i++) {
                signerCert = (X509Certificate)signers.get(i);
                System.out.println("signer cert:"+signerCert.getSubjectDN());
            }
            
           
                                               
            // Called one by one, the first failing check throws and only its code is printed.
            try {                                                      
                helper.verifyCertificateSignUsage(signerCert);
                helper.verifyCertificateSignature(signerCert, x509Certificate);
                helper.verifyCertificateDate(signerCert);
            } catch (CertificateVerifyException cve) {
                System.out.println(""+cve.getCode());
            }                                            

                                                    
           
            
        } catch (Exception ex) {
            ex.printStackTrace();            
        }       
                                    
    }            
   
  /**
   * Runs the signing round trip: hash a file, have MCrypto sign the hash into a detached
   * signature, then read back and compare the signature value and the recovered digest.
   */
  public static void main4(String[] args){
        try {
           
            File mainBytes = new File("/home/devuser/NetBeansProjects/DemoProject/test/test/p7/temp.xml");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();       
            FileInputStream in = new FileInputStream(mainBytes); 
            // Reads the whole file byte by byte into memory before hashing.
            int c = 0;  
            while ( (c = in.read()) != -1) {  
              baos.write(c);
            }     
            in.close(); 
            byte[] content = baos.toByteArray();
            
            // The SHA-1 digest computed here is both the input to the signing call and the value
            // compared by contentDigestEquals.
            byte[]  digestData = new Digester().sha1(content);
            System.out.println("digest:"+new String(Hex.encode(digestData)));
            MCrypto mcrypto = new MCrypto();
            boolean isEnContent =  false;
            // An MCrypto session is opened before signing and closed by logout and disconnect at
            // the end.
            mcrypto.init("");
            mcrypto.login("PIN_PLACEHOLDER");
            
            System.out.println("SignedData digest:"+new String(Hex.encode(digestData)));
                  
            SignedData sd2 = new SignedData();  

            String fileName = "/tmp/p7.sig";
            File p7 = new File(fileName);
            
            // This certificate is embedded as the signer certificate and also used as the match
            // key when reading the signature back.
            X509Certificate cacert = sd2.readCertificate(new File("/home/devuser/certs/signer1.cer"));                       

                         
            // Expected raw signature value, compared byte for byte with what the generated
            // signature contains.
            byte[] sig_hex = Hex.decode("0eeef7ab71bdd02f7b09780aba34093dc17e2ebdc1001be5365e37825630626346d73c65dfaaed4f4b0d4dd146ae9d70a59457128b6c8c7d38aeadb14bb9e4a752605c2c437c787f253714c5725c8151b80ab1a1e3181eb45dfceaa067cd6ea41f24c628451defe1d62b6bbe02d4d9f04dc8a7a7f4f61a65b67e7603bd6fc7ab3c60bc9f506625883b6d6222e733d6bbf19b71947942d08e8ff2434579d7723b87eb75e8a6e6bb064c6feb613e3f44a7969296fb1c3be10cce1a0be6dd95e8f1cb37f937e1315459db19a1b937569d19ffa00b44a4e1a02b4ca43440082c11cb52c679dc5320188154b05e8f35476476d00cac6b2c1e2b2754bf7bf49353b1e3");
            
            // Uses the SHA1 default, so the embedded algorithm identifier is SHA1withRSA.
            byte[] p7sig = sd2.generateSignedDataFromDigest(mcrypto,digestData,cacert);
            FileOutputStream p7out = new FileOutputStream(fileName);
            p7out.write(p7sig);                         
            p7out.flush();
            p7out.close();
            
            // Found by certificate equality, so the file must embed exactly the certificate read
            // above.
            byte[] sig_hex_from_p7 = sd2.getSignatureValue(new FileInputStream(p7), cacert);
                  System.out.println("sig hex:"+new String(Hex.encode(sig_hex_from_p7)));

           // A mismatch throws and skips the remaining steps, which are then reported only through
           // the stack trace.
           boolean isSigEqual = sd2.signatureEquals(new FileInputStream(p7), cacert, sig_hex); 
             System.out.println("isSigEqual:"+isSigEqual);
                             
            if(!isSigEqual) {
                throw new Exception("sig is not equal");
            }             
            
          // Passes only if the RSA-opened signature holds a DigestInfo whose digest equals
          // digestData.
          boolean isDigestEqual =  sd2.contentDigestEquals(new FileInputStream(p7), cacert, digestData);  
             System.out.println("isDigestEqual:"+isDigestEqual);
            if(!isDigestEqual){
                throw new Exception("digest is not equal");
            }            
                     
                                                
                 
              // Signs the full content with SHA1 as a detached signature, since isEnContent is
              // false.
              byte[]  signedData2 = sd2.sign(mcrypto, content, isEnContent);
                
             FileOutputStream pkcs7SignOut = new FileOutputStream("/tmp/p72.sig");
             pkcs7SignOut.write(signedData2);
             pkcs7SignOut.flush();
             pkcs7SignOut.close();              
             // Logout precedes disconnect, and both run only when every earlier step succeeded.
             mcrypto.logout();
             mcrypto.disconnect();                               


            
        } catch (Exception ex) {
            ex.printStackTrace();            
        }       
                                    
    }      
            
}
