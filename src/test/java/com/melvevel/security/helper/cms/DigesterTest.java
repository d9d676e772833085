/*
 * Checks that Digester's SHA-1 over a byte array, over a file and over a stream all give the
 * well-known SHA-1 value for "abc". Before that, it confirms that IOUtils.copy wrote the file
 * intact.
 */
package com.melvevel.security.helper.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melvevel.io.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

public class DigesterTest {

	@Test
	public void theThreeSha1FormsAgreeWithAKnownValue() throws Exception {
		byte[] abc = "abc".getBytes();
		File file = File.createTempFile("digester", ".txt");
		file.deleteOnExit();
		IOUtils.copy(new ByteArrayInputStream(abc), new FileOutputStream(file));
		// This round trip protects the file and stream checks: a short or empty file would make
		// them fail for reasons that have nothing to do with Digester.
		assertArrayEquals(abc, IOUtils.toByteArray(new FileInputStream(file)));

		String expected = "a9993e364706816aba3e25717850c26c9cd0d89d";
		Digester digester = new Digester();
		assertEquals(expected, Hex.encodeHexString(digester.sha1(abc)));
		assertEquals(expected, Hex.encodeHexString(digester.sha1(file)));
		assertEquals(expected, Hex.encodeHexString(digester.sha1(new FileInputStream(file))));
	}
}
