/*
 * Stand-in for the maker's token SDK, which drives a crypto device. This one is a software token
 * on a PKCS#12 file: init() names the file, login() opens it with the pin as its password.
 * It is the token's RSA private key too, so it can be handed wherever a PrivateKey goes.
 */
package com.melvevel.mpki;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;

import lombok.SneakyThrows;

public class MCrypto implements RSAPrivateKey {

	private String tokenFile;
	private RSAPrivateKey key;
	private X509Certificate certificate;

	public void init(String tokenFile) {
		this.tokenFile = tokenFile;
	}

	@SneakyThrows
	public void login(String pin) {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(tokenFile)) {
			keyStore.load(in, pin.toCharArray());
		}
		String alias = keyStore.aliases().nextElement();
		key = (RSAPrivateKey) keyStore.getKey(alias, pin.toCharArray());
		certificate = (X509Certificate) keyStore.getCertificate(alias);
	}

	public void logout() {
		key = null;
	}

	public void disconnect() {
		certificate = null;
	}

	@SneakyThrows
	public byte[] exportCert() {
		return certificate.getEncoded();
	}

	public X509Certificate getX509Certificate() {
		return certificate;
	}

	/** PKCS#1 v1.5 signature over the DigestInfo of a hash; digestName is one of DigestSignature's DIGEST_* names. */
	@SneakyThrows
	public byte[] sign(byte[] hash, String digestName) {
		ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) DigestSignature.class.getField("DIGEST_" + digestName).get(null);
		DigestInfo digestInfo = new DigestInfo(new AlgorithmIdentifier(oid, DERNull.INSTANCE), hash);
		return rsa("RSA/ECB/PKCS1Padding", digestInfo.getEncoded());
	}

	/** The raw RSA private-key operation on a block as long as the modulus. */
	public byte[] signRecovery(byte[] block) {
		return rsa("RSA/ECB/NoPadding", block);
	}

	@SneakyThrows
	private byte[] rsa(String transformation, byte[] data) {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	public BigInteger getPrivateExponent() {
		return key.getPrivateExponent();
	}

	public BigInteger getModulus() {
		return key.getModulus();
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return key.getFormat();
	}

	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
