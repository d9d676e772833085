/*
 * Checked exception type for CMS crypto failures, carrying an optional message or cause.
 */
package com.melvevel.security.helper.cms;

public class MCryptoCMSException extends Exception {
    public MCryptoCMSException() {
    }

    public MCryptoCMSException(String message) {
        super(message);
    }

    public MCryptoCMSException(Throwable cause) {
        super(cause);
    }
}
