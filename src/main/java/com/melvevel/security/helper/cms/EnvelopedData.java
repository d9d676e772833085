/*
 * Encrypts bytes to one or more certificates as CMS EnvelopedData, and decrypts or inspects such
 * messages. encrypt and encrypt2 add each certificate as a key-transport recipient and encrypt the
 * content with triple-DES in CBC mode through the "BC" provider registered by the static block.
 * They differ only in how the result is encoded. decrypt tries each recipient with one key and
 * returns the first content it recovers; getRecipientInfo lists the recipients without decrypting.
 */
package com.melvevel.security.helper.cms;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.apache.commons.codec.binary.Hex;
import com.melvevel.mpki.MCrypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class EnvelopedData {

	static{
		Security.addProvider(new BouncyCastleProvider());
	}
	
	/**
	 * Returns null rather than throwing when the input does not parse, when no recipient can be
	 * opened with priKey, or when reading fails.
	 */
	public byte[] decrypt(InputStream in,MCrypto priKey) {

		try{
			
		CMSEnvelopedDataParser
				parser = new CMSEnvelopedDataParser(in);
		RecipientInformationStore recipients = parser.getRecipientInfos();
		Iterator it = recipients.getRecipients().iterator();
		while(it.hasNext()){
			// Each recipient is tried in turn; a failure for one is swallowed so the next can be
			// tried, and the first that decrypts wins.
			RecipientInformation recipient = (RecipientInformation)it.next();
				
				try {
					CMSTypedStream recData = recipient.getContentStream(priKey, "BC");
	                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
	                InputStream stream = recData.getContentStream();
	                int b = 0;
					// Reads the plaintext in 128-byte chunks (1024/8).
					byte[] buf = new byte[1024/8];
					while ((b = stream.read(buf)) != (-1)) {
						bOut.write(buf, 0, b);
					}
					byte[] data = bOut.toByteArray();
	                bOut.close();
	                return data;
				} catch (Exception e) {
				}
		}
		
		return null;
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Any failure, including a certificate the generator rejects as a recipient, is rethrown
	 * unchecked as the original exception.
	 */
	public byte[] encrypt(byte[] bytes,X509Certificate[] certs) {
		
		try {
			CMSEnvelopedDataGenerator sg = new CMSEnvelopedDataGenerator();
			for(int i=0;i<certs.length;i++){
				sg.addKeyTransRecipient(certs[i]);
			}
			CMSProcessable cproc = new CMSProcessableByteArray(bytes);
			CMSEnvelopedData envelopedData = sg.generate(
					cproc, CMSEnvelopedDataGenerator.DES_EDE3_CBC, "BC");
			
			ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
			
			// Writes getEncoded(), whereas encrypt2 writes the ContentInfo's DER encoding.
			bOutput.write(envelopedData.getEncoded());
			bOutput.flush();
			byte[] envData = bOutput.toByteArray();
			bOutput.close();
			return envData;
			
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public byte[] encrypt2(byte[] bytes,X509Certificate[] certs) {
		
		try {
			CMSEnvelopedDataGenerator sg = new CMSEnvelopedDataGenerator();
			for(int i=0;i<certs.length;i++){
				sg.addKeyTransRecipient(certs[i]);
			}
			CMSProcessable cproc = new CMSProcessableByteArray(bytes);
			CMSEnvelopedData envelopedData = sg.generate(
					cproc, CMSEnvelopedDataGenerator.DES_EDE3_CBC, "BC");
			
			ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
			
			// Recipients and cipher are set up exactly as in encrypt; only this DER encoding of
			// the ContentInfo differs.
			bOutput.write(envelopedData.getContentInfo().getDEREncoded());
			bOutput.flush();
			byte[] envData = bOutput.toByteArray();
			bOutput.close();
			return envData;
			
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Builds one RecipientInfo per recipient identifier from its serial number and issuer bytes,
	 * in store order. Any failure returns null instead of a list, and nothing is decrypted.
	 */
	public List getRecipientInfo(InputStream in) {

		try {

			CMSEnvelopedDataParser parser = new CMSEnvelopedDataParser(in);
			RecipientInformationStore recipients = parser.getRecipientInfos();
			Iterator it = recipients.getRecipients().iterator();
			List recipientCerts = new ArrayList();
			while (it.hasNext()) {
				RecipientInformation recipient = (RecipientInformation) it.next();
				recipientCerts.add(new RecipientInfo(recipient.getRID().getSerialNumber(),recipient.getRID().getIssuerAsBytes()));
			}

			return recipientCerts;
		} catch (Exception e) {
			return null;
		}
	}

	
    /**
     * Demo: encrypts a short string to two certificates with encrypt2 and writes the result to a
     * file. It then reads the file back and prints each recipient's issuer and hexadecimal serial.
     */
    public static void main(String[] args) {
    	
		try{
			
			EnvelopedData td = new EnvelopedData();
			
			File file;
			FileInputStream fileInputStream;
			
			
			file = new File("/home/demo/certs/demo5.cer");
			fileInputStream = new FileInputStream(file);
			X509Certificate cert0 = CertUtil.decodeCertificate(fileInputStream);
			fileInputStream.close();

			file = new File("/home/demo/certs/demo7.cer");
			fileInputStream = new FileInputStream(file);
			X509Certificate cert = CertUtil.decodeCertificate(fileInputStream);
			fileInputStream.close();

			
			byte[] encData = td.encrypt2("helloworld".getBytes(), new X509Certificate[]{cert0,cert});
			
			System.out.println("encData.length:" + encData.length);
			System.out.println("encData:" + Hex.encodeHexString(encData));
			
			FileOutputStream fos = new FileOutputStream("/tmp/test.p7e");
			fos.write(encData);
			fos.flush();
			fos.close();
			
			fileInputStream = new FileInputStream("/tmp/test.p7e");
			List recipientCerts = td.getRecipientInfo(fileInputStream);
			fileInputStream.close();
			System.out.println("recipientCerts.size=" + recipientCerts.size());
			for (int i = 0; i < recipientCerts.size(); i++) {
				RecipientInfo rid = (RecipientInfo) recipientCerts.get(i);
				System.out.println("" + rid.getIssuerAsString() + "\t" + rid.getSerialNumber().toString(16));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	// Rethrows any throwable as is, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
