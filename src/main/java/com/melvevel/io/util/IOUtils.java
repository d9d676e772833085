/*
 * Moves bytes between streams in 1 KB chunks. copy pumps an input into an output and closes both.
 * toByteArray gathers an input into memory and closes it. copy rethrows any failure, checked or
 * not, through sneakyThrow without declaring it.
 */
package com.melvevel.io.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

	public static void copy(InputStream in, OutputStream out){
		try {
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();

		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public static byte[] toByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int c = 0;
		while ((c = in.read(b)) != -1) {
			out.write(b, 0, c);
		}
		in.close();
		out.close();
		return out.toByteArray();
	}

	// Rethrows any throwable as is, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
