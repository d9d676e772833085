package com.melvevel.security.helper.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvevel.TestTokens;
import com.melvevel.io.util.IOUtils;
import com.melvevel.mpki.MCrypto;

import java.io.ByteArrayInputStream;
import java.util.Random;

import org.junit.Test;

public class MelvevelFileGuardTest {

	@Test
	public void everySizeRoundTripsForACertificateAndForAToken() throws Exception {
		MCrypto token = TestTokens.token(TestTokens.CA);
		MelvevelFileGuard guard = new MelvevelFileGuard();
		Random random = new Random(1);
		for (int size : new int[]{0, 1, 15, 16, 17, 4096, 4111, 10000}) {
			byte[] plain = new byte[size];
			random.nextBytes(plain);
			byte[] encrypted = IOUtils.toByteArray(guard.encrypt(new ByteArrayInputStream(plain), token.getX509Certificate()));
			assertTrue("size " + size, guard.isEncrypt(new ByteArrayInputStream(encrypted)));
			assertArrayEquals("size " + size, plain, IOUtils.toByteArray(guard.decrypt(new ByteArrayInputStream(encrypted), token)));
			assertArrayEquals("size " + size, plain, IOUtils.toByteArray(guard.decrypt(guard.encrypt(new ByteArrayInputStream(plain), token), token)));
		}
		byte[] endsLikeAPad = "0123456789abcde\u0002".getBytes();
		assertArrayEquals(endsLikeAPad, IOUtils.toByteArray(guard.decrypt(guard.encrypt(new ByteArrayInputStream(endsLikeAPad), token), token)));
		assertFalse(guard.isEncrypt(new ByteArrayInputStream("plain text".getBytes())));
	}
}
