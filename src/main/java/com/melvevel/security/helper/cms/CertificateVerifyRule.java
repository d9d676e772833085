/*
 * Names three certificate checks, each carrying an identical string value.
 */
package com.melvevel.security.helper.cms;

public enum CertificateVerifyRule {

	DATE("DATE"),
	KEYUSAGE_SIGN("KEYUSAGE_SIGN"),
	SIGNATURE("SIGNATURE");
	
	String value;
	
	private CertificateVerifyRule(String value){
		this.value = value;
	}
}
