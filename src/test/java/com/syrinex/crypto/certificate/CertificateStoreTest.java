/*
 * Drives the certificate store and its enrollment service end to end. A self-signed chain is
 * turned into a PKCS#10 request and sent to the CA. The CA's temporal response is accepted into a
 * file-backed store, which is then reopened and used to sign. Other tests add, re-password and
 * remove chains in a file store, and build chains from plain and encrypted request property files.
 * One test also checks that the enrollment logger receives the request file name but none of the
 * passwords or answers. Temporary directories, fresh stores and the shared key password all come
 * from TestSupport.
 */
package com.syrinex.crypto.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.TestSupport;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.enrollment.CertificateStoreEnrollmentService;
import com.syrinex.crypto.certificate.enrollment.data.SelfSignedCertificateChain;
import com.syrinex.crypto.certificate.enrollment.data.TemporalPrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.util.CertificateUtil;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.utils.CipherUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.Test;

/** Certificate stores and enrollment with the stand-in CA. */
public class CertificateStoreTest {

    /**
     * Request file in properties form. The third test writes it to disk, then rewrites the
     * "subject=" key as "nosubject=" to produce a request that has no subject.
     */
    private static final String REQUEST = "keySize=1024\nsubject=CN=Luis Pedido, O=Acme, C=ES\n"
            + "serverPassword=secreto\nquestion1=a\nanswer1=b\nquestion2=c\nanswer2=d\nquestion3=e\nanswer3=f\n";

    @Test
    public void enrolledChainIsStoredAndSigns() throws Exception {
        // The file sits in a fresh temporary directory, so when the same path is reopened further
        // down it reads back only what this store wrote.
        File file = new File(TestSupport.tempDir(), "store.uber");
        CertificateStoreService store = CryptoServiceProvider.getCertificateStoreService("store-password", file.getPath());
        CertificateStoreEnrollmentService enrollment = store.getEnrollmentService();
        SelfSignedCertificateChain selfSigned = TestSupport.selfSigned(store, "Ana Inscrita");
        X509Certificate selfCert = selfSigned.getMainCertificate();
        // The self-signed certificate must carry a 2048-bit RSA modulus and a key usage extension
        // marked critical.
        assertEquals(2048, ((java.security.interfaces.RSAPublicKey) selfCert.getPublicKey()).getModulus().bitLength());
        assertTrue(selfCert.getCriticalExtensionOIDs().contains(X509Extensions.KeyUsage.getId()));
        // Exactly one pending self-signed chain exists until the CA response is accepted; after
        // acceptance the count must drop to zero.
        assertEquals(1, enrollment.getSelfSignedCertificateChains().length);

        ByteArrayOutputStream pkcs10 = new ByteArrayOutputStream();
        // The request is signed with the key password, so verifying it through the "BC" provider
        // shows the request signature matches its embedded public key.
        enrollment.saveCertificationRequest(selfSigned, TestSupport.PASSWORD.toCharArray(), pkcs10);
        assertTrue(new PKCS10CertificationRequest(pkcs10.toByteArray()).verify("BC"));

        // Before anything is sent the lookup yields null, meaning no response is waiting yet.
        assertNull(enrollment.lookForCertificationResponseInCA(selfSigned));
        // Arguments are the key password, a request file name, the server password and three
        // question/answer pairs.
        enrollment.sendCertificationRequestToCA(selfSigned, TestSupport.PASSWORD, "ana.properties", "secreto",
                "q1", "a1", "q2", "a2", "q3", "a3");
        // The response is a two-certificate chain (subject plus issuer) whose public key equals
        // the self-signed one, so the key pair is kept and only the certificate changes.
        TemporalPrivateKeyCertificateChain temporal = enrollment.lookForCertificationResponseInCA(selfSigned);
        assertEquals(2, temporal.getMainCertificateChain().length);
        assertEquals(selfCert.getPublicKey(), temporal.getMainCertificate().getPublicKey());
        enrollment.acceptTemporalPrivateKeyCertificateChain(temporal, TestSupport.PASSWORD);
        assertEquals(0, enrollment.getSelfSignedCertificateChains().length);

        // Opening the same path with the store password proves the acceptance was persisted; the
        // issuer name shows the stored chain is the CA-issued one, not the self-signed one.
        CertificateStoreService reopened = CryptoServiceProvider.getCertificateStoreService("store-password", file.getPath());
        PrivateKeyCertificateChain[] chains = reopened.getPrivateKeyCertificateChains();
        assertEquals(1, chains.length);
        assertEquals("CN=Stand-in CA,O=Security stubs,C=ES",
                chains[0].getMainCertificate().getIssuerX500Principal().getName());
        // The stored chain must still sign: sign a small document, save it, read it back and
        // verify the first signature.
        SignatureService service = CryptoServiceProvider.getSignatureService("Vendor", "Code");
        SignedData signedData = service.initSignedData(new ByteArrayInputStream("doc".getBytes()), "doc.txt");
        signedData.addSignature(chains[0], TestSupport.PASSWORD);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.saveSignedData(signedData, out);
        assertTrue(service.readSignedData(new ByteArrayInputStream(out.toByteArray())).getSignatures()[0].verify());
    }

    @Test
    public void storeKeepsAddsRemovesAndChangesPasswords() throws Exception {
        File file = new File(TestSupport.tempDir(), "other.uber");
        // The chain is created in a separate store and then copied into the file store under test.
        CertificateStoreService source = TestSupport.newStore();
        PrivateKeyCertificateChain chain = TestSupport.selfSigned(source, "Movida");
        CertificateStoreService store = CryptoServiceProvider.getCertificateStoreService("pw", file.getPath());
        try {
            // Adding a chain needs the password of its private key; a wrong one must raise
            // UnrecoverableKeyException.
            store.addPrivateKeyCertificateChain(chain, "wrong".toCharArray());
            fail("wrong key password accepted");
        } catch (UnrecoverableKeyException expected) {
        }
        store.addPrivateKeyCertificateChain(chain, TestSupport.PASSWORD.toCharArray());
        PrivateKeyCertificateChain stored = store.getPrivateKeyCertificateChains()[0];
        try {
            // changePassword checks the old password before setting the new one.
            store.changePassword(stored, "wrong", "new-password");
            fail("wrong old password accepted");
        } catch (UnrecoverableKeyException expected) {
        }
        store.changePassword(stored, TestSupport.PASSWORD, "new-password");

        // A fresh service over the same file shows that the password change was persisted.
        store = CryptoServiceProvider.getCertificateStoreService("pw", file.getPath());
        stored = store.getPrivateKeyCertificateChains()[0];
        assertEquals(chain.getMainCertificate(), stored.getMainCertificate());
        // No exception here is the assertion: the new password opens the key.
        stored.getPrivateKey("new-password".toCharArray());
        try {
            stored.getPrivateKey(TestSupport.PASSWORD.toCharArray());
            fail("old password still opens the key");
        } catch (UnrecoverableKeyException expected) {
        }
        // Removal is persisted as well: a third service opened on the same path sees zero chains.
        store.removePrivateKeyCertificateChain(stored);
        assertEquals(0, CryptoServiceProvider.getCertificateStoreService("pw", file.getPath())
                .getPrivateKeyCertificateChains().length);
        try {
            // A wrong store password surfaces as IOException when the file is opened.
            CryptoServiceProvider.getCertificateStoreService("not the password", file.getPath());
            fail("wrong store password accepted");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void requestFilesGiveChainsAndMissingValuesAreRefused() throws Exception {
        File dir = TestSupport.tempDir();
        CertificateStoreEnrollmentService enrollment = TestSupport.newStore().getEnrollmentService();
        File plain = new File(dir, "luis.properties");
        Files.write(plain.toPath(), REQUEST.getBytes());
        // With the last flag set to true, the CA response can be looked up straight away without a
        // separate send call.
        SelfSignedCertificateChain chain = enrollment.createSelfSignedCertificateChain(plain.getPath(), "pw", true);
        assertEquals("Luis Pedido", CertificateUtil.getSubjectCommonName(chain.getMainCertificate()));
        assertEquals(2, enrollment.lookForCertificationResponseInCA(chain).getMainCertificateChain().length);

        File encrypted = new File(dir, "luis.enc");
        // encrypt returns true when it has written the password-encrypted copy of the request
        // file.
        assertTrue(CipherUtils.encrypt("cipher-pw", new FileInputStream(plain), new FileOutputStream(encrypted)));
        final List<Object> logged = new ArrayList<>();
        // Collects the parameters of every log record into logged, using an empty array when a
        // record has none, so the test can see exactly which values the enrollment code handed to
        // the logger.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.addAll(Arrays.asList(record.getParameters() == null ? new Object[0] : record.getParameters()));
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger logger = Logger.getLogger("com.syrinex.crypto.certificate.enrollment");
        // FINER lets detailed records reach the handler. The finally block removes the handler and
        // resets the level to null (inherit from the parent), so other tests do not see this
        // logging setup.
        logger.setLevel(Level.FINER);
        logger.addHandler(handler);
        try {
            // The four-argument overload reads the encrypted file: the cipher password comes
            // first, then the key password.
            chain = enrollment.createSelfSignedCertificateChain(encrypted.getPath(), "cipher-pw", "pw", false);
            enrollment.sendCertificationRequestToCA(chain, "pw", "luis.properties", "secreto", "a", "resp-1", "c",
                    "resp-2", "e", "resp-3");
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(null);
        }
        // The request file name must appear among the logged parameters, while none of the
        // passwords or answers may.
        assertTrue(logged.contains("luis.properties"));
        for (String secret : new String[] { "cipher-pw", "pw", "secreto", "resp-1", "resp-2", "resp-3" }) {
            assertFalse(secret + " logged", logged.contains(secret));
        }
        // The country comes from "C=ES" in the subject line of REQUEST.
        assertEquals("ES", CertificateUtil.getSubjectCountry(chain.getMainCertificate()));

        // With the subject key renamed, the request has no subject and creation must fail with
        // BadFormatException.
        Files.write(plain.toPath(), REQUEST.replace("subject=", "nosubject=").getBytes());
        try {
            enrollment.createSelfSignedCertificateChain(plain.getPath(), "pw", false);
            fail("request without subject accepted");
        } catch (BadFormatException expected) {
        }
        try {
            // A path that does not exist raises FileNotFoundException rather than a format error.
            enrollment.createSelfSignedCertificateChain(new File(dir, "missing").getPath(), "pw", false);
            fail("missing request accepted");
        } catch (java.io.FileNotFoundException expected) {
        }
        try {
            // readCertificationResponse expects PKCS#7; a bare DER certificate must be refused as
            // BadFormatException.
            enrollment.readCertificationResponse(chain, new ByteArrayInputStream(chain.getMainCertificate().getEncoded()));
            fail("a lone certificate taken for PKCS#7");
        } catch (BadFormatException expected) {
        }
    }
}
