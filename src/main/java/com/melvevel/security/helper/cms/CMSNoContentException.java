package com.melvevel.security.helper.cms;

/**
 *
 * 代表CMS|PKCS#7数据结构中没有signedContent
 *
 */
public class CMSNoContentException extends Exception {

    /**
     * Constructor without parameters
     */
    public CMSNoContentException() {
    }

    /**
     * Constructs exception with message
     * @param msg Message of exception
     */
    public CMSNoContentException(String msg) {
        super(msg);
    }

    /**
     * Constructs exception with throwable
     * @param tr Throwable
     */
    public CMSNoContentException(Throwable tr) {
        // The message becomes the cause's toString, or null when the cause is null.
        super(tr);
    }

}
