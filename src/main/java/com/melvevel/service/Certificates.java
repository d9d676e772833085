/*
 * Holds the list of Certificate entries parsed from a certificate lookup reply; RAService fills it
 * one entry at a time through addCertificate.
 */
package com.melvevel.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Certificates implements Serializable {
    private static final long serialVersionUID = 331226634555769138L;
    public static final String CERTIFICATES_ROOT_TAG="certificates";

    /**
     * Raw list, so callers cast each element back to Certificate.
     */
    private List certificates = new ArrayList();

    /**
     * @return the certificates
     */
    public List getCertificates() {
        return certificates;
    }

    /**
     * @param certificates the certificates to set
     */
    public void setCertificates(List certificates) {
        this.certificates = certificates;
    }

    public void addCertificate(Certificate certificate) {
        this.certificates.add(certificate);
    }

    /**
     * Returns zero when setCertificates replaced the list with null.
     */
    public int size() {
        if (getCertificates()!=null) {
            return getCertificates().size();
        } else {
            return 0;
        }
    }
}
