/*
 * Checked exception VAService uses for failed calls or unreadable replies, wrapping any cause.
 */
package com.melvevel.service;

public class VAServiceException extends Exception {

    public VAServiceException() {
    }

    public VAServiceException(String msg) {
        super(msg);
    }

    public VAServiceException(Throwable throwable) {
        super(throwable);
    }
}
