/*
 * Reads and writes X.509 certificates and certificate bags in CMS/PKCS#7 form, and pulls names out
 * of certificates. Certificates go into a bag through a CertPath encoded as PKCS7. They come back
 * out through CMSSignedData and a BouncyCastle CertStore, and the count and slice helpers reparse
 * the whole bag on each call. The email lookup tries the subjectAltName rfc822Name first and falls
 * back to E= or EMAILADDRESS= in the subject DN string.
 */
package com.melvevel.security.helper.cms;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CertUtil {

	static{
		// Registers BouncyCastle when the class loads; getAllCertsFromCMSSignedData looks its
		// CertStore up under the provider name "BC".
		Security.addProvider(new BouncyCastleProvider());
	}
	
	/**
	 * Reads one certificate and leaves closing the stream to the caller; any parse error leaves as
	 * the original exception, undeclared.
	 */
	public static X509Certificate decodeCertificate(InputStream certIs){

		try{

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509Certificate) cf.generateCertificate(certIs);

		}catch(Throwable t){
			throw sneakyThrow(t);
		}
		
	}
	
	public static X509Certificate decodeCertificate(byte[] cerData) {
		return decodeCertificate(new ByteArrayInputStream(cerData));
	}

	
	/**
	 * Parses the whole stream, closes it, and returns every certificate in the bag, since a null
	 * selector matches all. Failures come back wrapped in MCryptoCMSException and are rethrown
	 * unchecked.
	 */
	public static Collection getAllCertsFromCMSSignedData(InputStream is){
		try{
			CMSSignedData cmsData = new CMSSignedData(is);
			is.close();
			
			CertStore certStore = cmsData.getCertificatesAndCRLs("Collection", "BC");
			return certStore.getCertificates(null);
		}catch (Exception e){
			throw sneakyThrow(new MCryptoCMSException(e));
		}
	}
	
	public static int getCMSSignedDataCertificateCount(InputStream is){
		return getAllCertsFromCMSSignedData(is).size();
	}
	
	/**
	 * Returns at most count certificates starting at zero-based position start, in the
	 * collection's iteration order. With 3 certificates, (1, 2) returns positions 1 and 2, and (2,
	 * 5) trims count to 1 and returns position 2. (3, 1) returns an empty list because position 3
	 * does not exist.
	 */
	public static Collection getCertsFromCMSSignedData(InputStream is,int start,int count){
		
		Collection all = getAllCertsFromCMSSignedData(is);
		List resultCerts = new ArrayList();
		
		if(all.size()<start+1){
			return resultCerts;
		}
		
		if(all.size()<start+count){
			count = all.size()-start;
		}
		int idx = -1;
		int alreadyGot = 0;
		// idx counts every certificate seen and alreadyGot counts those kept; the loop stops once
		// alreadyGot reaches count, so a count of 0 yields an empty list.
		for(Iterator iterator = all.iterator();iterator.hasNext();){
			X509Certificate cert = (X509Certificate)iterator.next();
			++idx;
			if(idx<start){
				continue;
			}
			if(alreadyGot>=count){
				break;
			}
			resultCerts.add(cert);
			++alreadyGot;
		}
		
		
		return resultCerts;
	}
	
	/**
	 * Wraps the certificates, in array order, in a CertPath and encodes it as PKCS7, giving a
	 * certificate-only SignedData that getAllCertsFromCMSSignedData can read back.
	 */
	public static byte[] getCMSSignedDataEncoded(X509Certificate[] certs) throws CertificateException{
		List certList = new ArrayList();
		certList.addAll(Arrays.asList(certs));
		CertificateFactory fact = CertificateFactory.getInstance("X.509");
		java.security.cert.CertPath     cp = fact.generateCertPath(certList);
		return cp.getEncoded("PKCS7");
	}
	
    /**
     * Round-trip demo: writes three certificates as one PKCS7 bag, then reads the bag back and
     * prints its count two ways, each subject, and the slice of length 2 from position 1. Each
     * read gets a fresh stream because the helpers close what they read.
     */
    public static void main(String[] args) {
    	
		try{
			
			CertificateFactory fact = CertificateFactory.getInstance("X509");
			InputStream in = null;
			
			
			in = new FileInputStream("/home/demo/certs/demo7.cer");
			X509Certificate cert7 = (X509Certificate)fact.generateCertificate(in);
			in.close();
			
			in = new FileInputStream("/home/demo/certs/win2003.cer");
			X509Certificate win2003 = (X509Certificate)fact.generateCertificate(in);
			in.close();
			
			in = new FileInputStream("/home/demo/certs/peer1.cer");
			X509Certificate peer1 = (X509Certificate)fact.generateCertificate(in);
			in.close();
			
			X509Certificate[] certs = new X509Certificate[]{cert7,win2003,peer1};
			byte[] pkcs7Data = getCMSSignedDataEncoded(certs);
			FileOutputStream fos = new FileOutputStream("/tmp/certs.p7b");
			fos.write(pkcs7Data);
			fos.flush();
			fos.close();
			

			Collection certCollection = CertUtil.getAllCertsFromCMSSignedData(new FileInputStream("/tmp/certs.p7b"));
			System.out.println("certCount1:" + certCollection.size());

			int certCount = getCMSSignedDataCertificateCount(new FileInputStream("/tmp/certs.p7b"));
			
			System.out.println("certCount2:" + certCount);
			
			for (Iterator itors = certCollection.iterator(); itors.hasNext();) {
				X509Certificate cert = (X509Certificate) itors.next();
				System.out.println("cert.subject=" + cert.getSubjectX500Principal().getName());
			}
			
			
			Collection certs2 = getCertsFromCMSSignedData(new FileInputStream("/tmp/certs.p7b"),1,2);
			
			System.out.println("certCount3:" + certs2.size());
			for (Iterator itors = certs2.iterator(); itors.hasNext();) {
				X509Certificate cert = (X509Certificate) itors.next();
				System.out.println("part cert.subject=" + cert.getSubjectX500Principal().getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
    
    @SneakyThrows
    public static String getCommonName(X509Certificate cert) {
            String commonName = null;
            X509Principal principal = PrincipalUtil.getSubjectX509Principal(cert);
            Vector cn = principal.getValues(X509Name.CN);
            if (cn.size() > 0) {
                    commonName = (String)cn.get(0);
            }
            return commonName;
    }

    /**
     * Gets email from given certificate
     * @param cert Certificate
     * @return Email from given certificate or null if email not found
     */
    public static String getEmailFromCert(X509Certificate cert) {
            // The subjectAltName rfc822Name wins, and the subject DN is searched only when that
            // gives null.
            String email = getRFC822Name(cert);
            if (email == null) {
                    email = getEmailFromSubjectDN(cert);
            }
            return email;
    }

    /**
     * Get email from DN string SubjectDN field.
     * If E=, or EmailAddress= cannot be found, then null returned,
     * else the first occurrence found returned.
     * @param cert Certificate
     * @return Email from given certificate or null if email not found.
     */
    private static String getEmailFromSubjectDN(X509Certificate cert) {
            try {
                    String email = null;
                    // The keys in this text depend on how getSubjectDN().getName() formats it, and
                    // the matches below are case-sensitive.
                    final String dn = cert.getSubjectDN().getName();
                    System.out.println("dn=" + dn);
                    // E is tried before EMAILADDRESS; any exception here yields null.
                    if (null != (email = getAttributeFromSubjectDN(dn, "E")))
                            return email;
                    if (null != (email =  getAttributeFromSubjectDN(dn,
                                    "EMAILADDRESS")))
                            return email;
            } catch (Exception e) {
                    // ignore
            }
            return null;
    }

    /**
     * Get attribute from DN string Subject DN field.
     * If fieldName= cannot be found, then null returned,
     * else the first occurrence found returned.
     *
     * example :
     *
     *  "CN=OpenLDAP [Id: 34174757],UID=34174757,L=Open LDAP Administrators,\n" +
     *  "EmailAddress=user@mail.example,O=\\, Berhadn,C=BD,E=user@mail.example"
     * @param dn DN
     * @param fieldName Field name of DN
     * @return Attribute value from given certificate or null if attribute not found.
     */
    public static String getAttributeFromSubjectDN(String dn,
                    String fieldName) {
            // The key must begin the string or follow a comma, optionally after whitespace, so a
            // search for E does not hit the tail of a key such as ONE=. Pattern.quote makes the
            // name match literally, and only the first match counts.
            Matcher field = Pattern.compile("(^|,)\\s*" + Pattern.quote(fieldName) + "=").matcher(dn);
            if (!field.find())
                    return null;
            dn = dn.substring(field.end());
            // Cut the value at the first comma that is not escaped
            char[] buff = dn.toCharArray();
            int index = 0;
            // Stops at the first comma not preceded by a backslash; with none, index reaches the
            // end. For "CN=a,E=x\,y,O=z" and field E, the remainder "x\,y,O=z" skips the escaped
            // comma at 2 and stops at 4. It returns "x\,y" with the backslash kept.
            for (index = 0; index < buff.length;index++) {
                    if (buff[index] == ','
                                    && index > 0 && buff[index - 1] != '\\')
                            break;
            }
            if (!(dn.length() >= index))
                    return null;
            dn = dn.substring(0, index);
            return dn;
    }

    /**
     * Gets RFC822Name extension.
     * @param cert Certificate
     * @return RFC822Name extension of given certificate or null if not found
     */
    public static String getRFC822Name(X509Certificate cert) {
            String email = null;
            try {
                    ASN1OctetString asn1OctetString = DEROctetString.getInstance(
                                    ASN1Object.fromByteArray(cert.getExtensionValue("2.5.29.17")));
                    GeneralNames genNames = GeneralNames
                                    .getInstance(new ASN1StreamParser(asn1OctetString.getOctets())
                                                    .readObject().getDERObject());
                    GeneralName[] names = genNames.getNames();
                    // Only the first general name is checked, so a later rfc822Name entry is not
                    // found.
                    if (names[0].getTagNo() == GeneralName.rfc822Name)
                            email = names[0].getName().toString();
            } catch (Exception e) {
                    // A missing extension or unparseable bytes end here with null.
                    return null;
            }
            return email;
    }

    // Rethrows any throwable as is, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            throw (T) t;
    }

}
