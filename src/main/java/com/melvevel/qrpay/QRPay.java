/*
 * Builds the text for a payment QR code. The payment status bytes are signed by ShortSignedData
 * with the instance's algorithm ("SHA1" unless the constructor sets another), Base64-encoded, and
 * joined to the status URL with a comma.
 */
package com.melvevel.qrpay;

import org.apache.commons.codec.binary.Base64;
import com.melvevel.mpki.MCrypto;
import com.melvevel.security.helper.cms.ShortSignedData;

public class QRPay {
	
	protected String algorithm = "SHA1";//short sig generate algorithm
	
	
	public QRPay() {
		this.algorithm = "SHA1";
	}
	
	public QRPay(String sigalgorithm) {
		this.algorithm = sigalgorithm;
	}
	
	public String buildPayQRCode(MCrypto mcrypto,String payStatus,String statusUrl) {
				
		byte[] payload = payStatus.getBytes();
		ShortSignedData shortSig = new ShortSignedData();
		byte[] signedData = shortSig.shortSigSign(mcrypto,payload,payload,algorithm);
		return new String(Base64.encodeBase64(signedData)) + "," + statusUrl;
	}
	
	/**
	 * Uses its own algorithm argument, not the field set by the constructor.
	 */
	public int getAvailablePayloadSize(int keySize, String algorithm) {
		return ShortSignedData.getAvailablePayloadSize(keySize,algorithm);
	}
}
