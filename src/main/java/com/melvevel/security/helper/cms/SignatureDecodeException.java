/*
 * Checked exception type for signature decoding failures, carrying an optional message or cause.
 */
package com.melvevel.security.helper.cms;

public class SignatureDecodeException extends Exception {
    public SignatureDecodeException() {

    }

    public SignatureDecodeException(String message) {
        super(message);
    }

    public SignatureDecodeException(Throwable cause) {
        super(cause);
    }
}
