/* Stand-in for the maker's token SDK: the digest algorithm OIDs it names. */
package com.melvevel.mpki;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class DigestSignature {

	public static final ASN1ObjectIdentifier DIGEST_SHA1 = new ASN1ObjectIdentifier("1.3.14.3.2.26");
	public static final ASN1ObjectIdentifier DIGEST_SHA224 = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.4");
	public static final ASN1ObjectIdentifier DIGEST_SHA256 = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1");
	public static final ASN1ObjectIdentifier DIGEST_SHA384 = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.2");
	public static final ASN1ObjectIdentifier DIGEST_SHA512 = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.3");
	public static final ASN1ObjectIdentifier DIGEST_MD5 = new ASN1ObjectIdentifier("1.2.840.113549.2.5");
	public static final ASN1ObjectIdentifier DIGEST_RIPEMD128 = new ASN1ObjectIdentifier("1.3.36.3.2.2");
	public static final ASN1ObjectIdentifier DIGEST_RIPEMD160 = new ASN1ObjectIdentifier("1.3.36.3.2.1");
	public static final ASN1ObjectIdentifier DIGEST_RIPEMD256 = new ASN1ObjectIdentifier("1.3.36.3.2.3");
}
