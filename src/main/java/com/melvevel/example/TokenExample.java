package com.melvevel.example;

import com.melvevel.io.util.IOUtils;
import com.melvevel.mpki.MCrypto;
import com.melvevel.security.helper.cms.MelvevelFileGuard;
import com.melvevel.security.helper.cms.SignedData;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.Arrays;

/**
 * Opens a token, signs a file with it (detached CMS), verifies that signature, encrypts the file
 * for the token and decrypts it. Arguments: the file, the token's PKCS#12 file and its password.
 */
public class TokenExample {

	public static void main(String[] args) throws Exception {
		MCrypto token = new MCrypto();
		// args[1] is the token's PKCS#12 file and args[2] its password; with fewer than three
		// arguments this throws ArrayIndexOutOfBoundsException.
		token.init(args[1]);
		token.login(args[2]);
		System.out.println("token: " + token.getX509Certificate().getSubjectX500Principal());

		// The whole file is read into memory, so signing, encryption and the final comparison all
		// work on this one byte array.
		byte[] content = IOUtils.toByteArray(new FileInputStream(args[0]));
		SignedData signedData = new SignedData();
		// false makes a detached signature, so verify needs the content as its second stream.
		byte[] signature = signedData.sign(token, content, "SHA256", false);
		System.out.println("signature: " + signature.length + " bytes");
		System.out.println("signature verified: " + signedData.verify(new ByteArrayInputStream(signature), new ByteArrayInputStream(content)));

		MelvevelFileGuard guard = new MelvevelFileGuard();
		byte[] encrypted = IOUtils.toByteArray(guard.encrypt(new ByteArrayInputStream(content), token));
		System.out.println("encrypted: " + encrypted.length + " bytes, isEncrypt " + guard.isEncrypt(new ByteArrayInputStream(encrypted)));
		byte[] decrypted = IOUtils.toByteArray(guard.decrypt(new ByteArrayInputStream(encrypted), token));
		System.out.println("decrypted: " + decrypted.length + " bytes, equal to the file: " + Arrays.equals(content, decrypted));

		token.logout();
		token.disconnect();
	}
}
