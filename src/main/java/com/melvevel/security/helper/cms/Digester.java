/*
 * Hashes a file, byte array or stream with the MessageDigest algorithm named in
 * DIGEST_HASH_METHOD, "SHA1" unless changed. Each overload reads its source to the end through a
 * DigestInputStream, which feeds every byte to the digest. It then closes the stream and returns
 * the digest.
 */
package com.melvevel.security.helper.cms;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digester {
	/**
	 * Public and mutable; a new value takes effect on the next call, since each call looks the
	 * algorithm up again.
	 */
	public String DIGEST_HASH_METHOD = "SHA1";

	public byte[] sha1(File file) throws IOException, NoSuchAlgorithmException {
		MessageDigest sha1_hasher = MessageDigest.getInstance(DIGEST_HASH_METHOD);
		byte[] buf = new byte[1024*4];
		sha1_hasher.reset();
		int len = 0;
		DigestInputStream digestInputStream = new DigestInputStream(new FileInputStream(file),sha1_hasher);
		// The loop below only drains the stream: the buffer contents are discarded because the
		// digest sees the bytes as they pass.
		digestInputStream.on(true);
		while ((len = digestInputStream.read(buf)) != -1);	
		digestInputStream.on(false);
		digestInputStream.close();
		return sha1_hasher.digest();
	}
	
	public byte[] sha1(byte[] data) throws IOException, NoSuchAlgorithmException {
		MessageDigest sha1_hasher = MessageDigest.getInstance(DIGEST_HASH_METHOD);
		byte[] buf = new byte[1024*4];
		sha1_hasher.reset();
		int len = 0;
		DigestInputStream digestInputStream = new DigestInputStream(new ByteArrayInputStream(data),sha1_hasher);
		digestInputStream.on(true);
		while ((len = digestInputStream.read(buf)) != -1);	
		digestInputStream.on(false);
		digestInputStream.close();
		return sha1_hasher.digest();
	}
	
	public byte[] sha1(InputStream is) throws IOException, NoSuchAlgorithmException {
		MessageDigest sha1_hasher = MessageDigest.getInstance(DIGEST_HASH_METHOD);
		byte[] buf = new byte[1024*4];
		sha1_hasher.reset();
		int len = 0;
		DigestInputStream digestInputStream = new DigestInputStream(is,sha1_hasher);
		digestInputStream.on(true);
		while ((len = digestInputStream.read(buf)) != -1);	
		digestInputStream.on(false);
		// This also closes the stream the caller passed in.
		digestInputStream.close();
		return sha1_hasher.digest();
	}
}
