/*
 * Generates RSA key pairs and packages a private key with its certificate into a
 * password-protected PKCS12 keystore. generatePFX writes the keystore to the caller's stream and
 * returns it. main runs the whole sequence: it makes a 2048-bit key pair, builds a CSR with
 * CSRGenerator, submits it Base64-encoded through RAService and gets a request UID back, fetches
 * the issued certificate by that UID, and writes the certificate and the keystore to files.
 */
package com.melvevel.security.helper.cms;

import org.apache.commons.codec.binary.Base64;
import com.melvevel.service.RAService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class PFXUtil {

    public static KeyStore generatePFX(KeyPair keyPair, X509Certificate x509Cert,
                                       String password, String alias, OutputStream outputStream)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with a null stream initialises an empty keystore.
        ks.load(null, password.toCharArray());

        //Add entry by using PrivateKey and Certificate
        Certificate[] certs = new Certificate[1];
        certs[0] = x509Cert;

        // One password protects both the key entry and the keystore itself. The certificate chain
        // holds just the given certificate.
        ks.setKeyEntry(alias, keyPair.getPrivate(), password.toCharArray(), certs);

        // The stream is written but not closed here; closing it is up to the caller.
        ks.store(outputStream, password.toCharArray());

        return ks;
    }

    public static KeyPair generateKeyPair(int keySize) throws NoSuchAlgorithmException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(keySize);

        return keyGen.genKeyPair();
    }

    public static void main(String[] args) {
        try {
            KeyPair keyPair = generateKeyPair(2048);
            CSRGenerator csrGenerator = new CSRGenerator();

            String dname = "C=TW, ST=Taiwan, O=Example Org Ltd, CN=ExampleCN, E=test@mail";
            String san = "test@mail";

            String password = "<keystore-password>";
            String alias = "melvevelKey";

            byte[] csr = csrGenerator.generate(dname, san, keyPair);

            String b64Csr = new String(Base64.encodeBase64(csr));
            System.out.println("csr:\n" + b64Csr);

            RAService raService = new RAService();
            String reqCertUid = raService.reqCertByP10(b64Csr, "b64");
            System.out.println("reqCertUid:" + reqCertUid);

            // Waits a fixed 60 seconds before the single fetch attempt.
            Thread.sleep(60000);
            X509Certificate x509Cert = raService.fetchCertByUid(reqCertUid);
            // A null result skips writing both files, so nothing is saved.
            if (x509Cert != null) {
                FileOutputStream raw = new FileOutputStream("/tmp/example.cer");
                raw.write(x509Cert.getEncoded());
                raw.flush();
                raw.close();

                FileOutputStream pfx = new FileOutputStream("/tmp/example.pfx");
                generatePFX(keyPair, x509Cert, password, alias, pfx);
                pfx.close();

                System.out.println("mycert=" + x509Cert);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }
}
