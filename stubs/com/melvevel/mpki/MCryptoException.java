/* Stand-in for the maker's token SDK: its unchecked token error. */
package com.melvevel.mpki;

public class MCryptoException extends RuntimeException {

	public MCryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
