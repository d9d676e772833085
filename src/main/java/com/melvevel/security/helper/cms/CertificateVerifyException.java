/*
 * Checked exception for certificate verification failures, optionally carrying an int code from
 * the constants below; getCode returns 0 when a constructor without a code was used.
 */
package com.melvevel.security.helper.cms;

public class CertificateVerifyException extends Exception {

	private int code;
    /**
     * Codes 1 to 4 name specific failures; 5 marks one with no specific cause.
     */
    public static int NoSpecific = 5;
    public static int CertificateExpiredException = 1;
    public static int CertificateNotYetValidException = 2;
    public static int CertificateSignatureInvalidException = 3;
    public static int CertificateWithoutSignUsageException = 4;
	
	public CertificateVerifyException() {}
	
	public CertificateVerifyException(int code){
		this.code = code;
	}
	
	public CertificateVerifyException(String msg){
		super(msg);
	}
	
	public CertificateVerifyException(Throwable tr) {
		super(tr);	
	}
	
	public CertificateVerifyException(String msg, Throwable tr) {
		super(msg, tr);	
	}
	
	public CertificateVerifyException(int code, String msg, Throwable tr){
		super(msg, tr);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
	
}
