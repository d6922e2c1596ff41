/*
 * Creates throwaway key stores in fresh temporary directories and self-signed RSA keys with a
 * fixed subject pattern. It also gets CA-issued chains by sending a certification request and
 * collecting the answer. One password constant protects every generated key, and tests pass it
 * back whenever they unlock a key. The revoke helper asks the CA over HTTP to revoke a
 * certificate, and throws unless the reply is the OK marker.
 */
package com.syrinex.crypto;

import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.enrollment.CertificateStoreEnrollmentService;
import com.syrinex.crypto.certificate.enrollment.data.SelfSignedCertificateChain;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * Helpers of the tests: stores in temporary files, keys enrolled with the stand-in CA
 * (started by stubs/start.sh), and its revoke call.
 */
public class TestSupport {

    /**
     * Protects every private key created here; tests pass it again to sign or to accept an issued
     * chain.
     */
    public static final String PASSWORD = "key-password";

    public static File tempDir() throws Exception {
        // Each call makes a new directory, so stores and files from different tests never share a
        // path.
        File dir = Files.createTempDirectory("security-test").toFile();
        dir.deleteOnExit();
        return dir;
    }

    public static CertificateStoreService newStore() throws Exception {
        // Each store gets its own file in a new temporary directory and a fixed store password.
        return CryptoServiceProvider.getCertificateStoreService("store-password",
                new File(tempDir(), "store.uber").getPath());
    }

    /**
     * Creates a 2048-bit self-signed chain. The subject's common name comes from the argument,
     * with a fixed organization and country. The chain has a critical key usage extension that
     * allows only digital signature. The list fixes the order of the name parts.
     */
    public static SelfSignedCertificateChain selfSigned(CertificateStoreService store, String cn) throws Exception {
        Map<Object, Object> subject = new HashMap<>();
        subject.put(X509Name.CN, cn);
        subject.put(X509Name.O, "Acme");
        subject.put(X509Name.C, "ES");
        Map<Object, Object> extensions = new HashMap<>();
        extensions.put(X509Extensions.KeyUsage, new X509Extension(true,
                new org.bouncycastle.asn1.DEROctetString(new KeyUsage(KeyUsage.digitalSignature))));
        return store.getEnrollmentService().createSelfSignedCertificateChain(2048,
                Arrays.asList(X509Name.CN, X509Name.O, X509Name.C), subject,
                Arrays.asList(X509Extensions.KeyUsage), extensions, PASSWORD.toCharArray());
    }

    /** A chain issued by the stand-in CA, accepted into the store. */
    public static PrivateKeyCertificateChain enrolled(CertificateStoreService store, String cn) throws Exception {
        CertificateStoreEnrollmentService enrollment = store.getEnrollmentService();
        SelfSignedCertificateChain selfSigned = selfSigned(store, cn);
        // The request is sent with a server password and three question-answer pairs. The CA's
        // response is then looked up and accepted with PASSWORD, which yields the issued chain.
        enrollment.sendCertificationRequestToCA(selfSigned, PASSWORD, "request.properties", "server-password",
                "q1", "a1", "q2", "a2", "q3", "a3");
        return enrollment.acceptTemporalPrivateKeyCertificateChain(
                enrollment.lookForCertificationResponseInCA(selfSigned), PASSWORD);
    }

    /** Revokes a certificate at the stand-in CA (a negative reason: none given). */
    public static void revoke(X509Certificate cert, int reason, Date time) throws Exception {
        // The serial is sent in hexadecimal and the time in milliseconds, and the reason is left
        // out when negative. Serial 255 with reason 1 gives serial=ff&reason=1.
        URL url = new URL("http://localhost:8089/ca/revoke.do?serial=" + cert.getSerialNumber().toString(16)
                + (reason < 0 ? "" : "&reason=" + reason) + "&time=" + time.getTime());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try (InputStream in = conn.getInputStream()) {
            // The body, read as UTF-8, must equal the marker exactly.
            if (!org.apache.commons.io.IOUtils.toString(in, "UTF-8").equals("<OK/>")) {
                throw new IllegalStateException("not revoked");
            }
        }
    }
}
