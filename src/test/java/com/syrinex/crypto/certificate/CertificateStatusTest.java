/*
 * Checks certificate status by OCSP, and chain validity against the trusted roots, with one
 * temporary store shared by every test. The status test enrolls a chain and expects a good answer
 * from the OCSP service, the chain and the certificate utility. It then revokes the certificate at
 * the CA and expects a revoked status with the given time and reason. An unknown self-signed
 * certificate must be neither good nor revoked, and a revocation sent without a reason must read
 * as reason zero. Two tests redirect the OCSP URL through the "ocsp" system property, and the
 * @After method clears it. The last test builds broken chains to hit each validity exception.
 */
package com.syrinex.crypto.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.TestSupport;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.ca.exception.InvalidCertificateSignatureException;
import com.syrinex.crypto.certificate.ca.exception.RootNotKnownException;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.crypto.certificate.status.GoodStatus;
import com.syrinex.crypto.certificate.status.data.CertificateStatus;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.RevokedStatus;
import com.syrinex.crypto.certificate.util.CertificateUtil;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Trusted roots and certificate status by OCSP. */
public class CertificateStatusTest {

    /**
     * Created once before the tests; every key here is enrolled or generated through it.
     */
    static CertificateStoreService store;

    @BeforeClass
    public static void createStore() throws Exception {
        store = TestSupport.newStore();
    }

    @After
    public void restoreResponder() {
        // Tests that point "ocsp" at their own responder depend on this reset, so the redirection
        // does not carry into the next test.
        System.clearProperty("ocsp");
    }

    @Test
    public void ocspAnswersGoodThenRevoked() throws Exception {
        PrivateKeyCertificateChain chain = TestSupport.enrolled(store, "Estado");
        X509Certificate cert = chain.getMainCertificate();
        // Position 1 of the main chain is the issuing CA certificate, used as the issuer in the
        // utility checks.
        X509Certificate issuer = chain.getMainCertificateChain()[1];
        CertificateChain[] chains = { chain };
        // No signing chain is given, so the request goes unsigned; the answer must still verify,
        // and its signer must hold the OCSP-signing usage.
        OCSPResponseCertificateChain answer = CryptoServiceProvider.getOCSPService().checkCertificatesStatus(chains);
        assertTrue(answer.verify());
        assertTrue(CertificateUtil.isValidForOCSPSigning(answer.getMainCertificate()));
        // The service answer is checked against the status.data GoodStatus, while the chain and
        // the utility return the imported status-package type, hence the qualified name.
        assertTrue(answer.getStatus(chain) instanceof com.syrinex.crypto.certificate.status.data.GoodStatus);
        assertTrue(chain.checkMainCertificateStatus() instanceof GoodStatus);
        assertTrue(CertificateUtil.checkCertificateStatus(cert, issuer) instanceof GoodStatus);

        // The revocation time is set a minute in the past and compared after dividing by 1000, so
        // only whole seconds must match; 12345 ms and 12000 ms both give 12.
        Date revocation = new Date(System.currentTimeMillis() - 60000);
        TestSupport.revoke(cert, 1, revocation);
        // This time the request is signed with the chain's own key, unlocked with PASSWORD.
        CertificateStatus status = CryptoServiceProvider.getOCSPService()
                .checkCertificatesStatus(chains, chain, TestSupport.PASSWORD.toCharArray()).getStatus(chain);
        assertTrue(status instanceof RevokedStatus);
        assertEquals(revocation.getTime() / 1000, ((RevokedStatus) status).getRevocationTime().getTime() / 1000);
        assertEquals(1, ((RevokedStatus) status).getRevocationReason());
        // After revocation the chain and utility calls return BouncyCastle's RevokedStatus, not
        // the service's status type.
        assertTrue(chain.checkMainCertificateStatus() instanceof org.bouncycastle.ocsp.RevokedStatus);
        assertTrue(CertificateUtil.checkCertificateStatus(cert, issuer) instanceof org.bouncycastle.ocsp.RevokedStatus);

        CertificateChain stranger = TestSupport.selfSigned(store, "Desconocido");
        CertificateStatus unknown = CryptoServiceProvider.getOCSPService()
                .checkCertificatesStatus(new CertificateChain[] { stranger }).getStatus(stranger);
        // The unknown case is checked only by ruling out both the good and the revoked status
        // types.
        assertTrue(!(unknown instanceof RevokedStatus) && !(unknown instanceof com.syrinex.crypto.certificate.status.data.GoodStatus));
        try {
            // Passing the self-signed certificate as its own issuer must make the utility throw
            // BadFormatException.
            CertificateUtil.checkCertificateStatus(stranger.getMainCertificate(), stranger.getMainCertificate());
            fail("answer of a responder that the issuer did not authorize accepted");
        } catch (BadFormatException expected) {
        }

        PrivateKeyCertificateChain noReason = TestSupport.enrolled(store, "Sin motivo");
        // A reason of -1 makes revoke leave the reason parameter out, and the answer must then
        // report reason 0.
        TestSupport.revoke(noReason.getMainCertificate(), -1, revocation);
        status = CryptoServiceProvider.getOCSPService().checkCertificatesStatus(new CertificateChain[] { noReason })
                .getStatus(noReason);
        assertTrue(status instanceof RevokedStatus);
        assertEquals(0, ((RevokedStatus) status).getRevocationReason());
    }

    @Test
    public void noResponderGivesCommunicationException() throws Exception {
        // The responder URL points at a local port where no answer is expected, so the status
        // check must throw CommunicationException instead of returning a status.
        System.setProperty("ocsp", "http://localhost:1/ocsp");
        try {
            TestSupport.selfSigned(store, "Sin respuesta").checkMainCertificateStatus();
            fail("no responder, no exception");
        } catch (CommunicationException expected) {
        }
    }

    @Test
    public void answerSignedWithoutOcspSigningIsRefused() throws Exception {
        final PrivateKeyCertificateChain signer = TestSupport.selfSigned(store, "Sin uso OCSP");
        // Port 0 lets the system choose a free port, which getAddress reports when the URL is
        // built below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            try {
                OCSPReq request = new OCSPReq(exchange.getRequestBody());
                // The responder ID comes from the self-signed key, whose only usage is digital
                // signature. In BouncyCastle a null status in addResponse means good, and only the
                // first requested certificate ID is answered.
                BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(signer.getMainCertificate().getPublicKey());
                gen.addResponse(request.getRequestList()[0].getCertID(), null);
                byte[] answer = new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL,
                        gen.generate("SHA256WithRSA", signer.getPrivateKey(TestSupport.PASSWORD.toCharArray()),
                                signer.getMainCertificateChain(), new Date(), "BC")).getEncoded();
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            } catch (Exception ex) {
                // Any failure while building the answer returns HTTP 500 with no body.
                exchange.sendResponseHeaders(500, -1);
            }
            // Closing in every path ends the exchange, whether or not the answer was sent.
            exchange.close();
        });
        server.start();
        System.setProperty("ocsp", "http://localhost:" + server.getAddress().getPort() + "/ocsp");
        try {
            X509Certificate cert = signer.getMainCertificate();
            // The answer is properly signed but its signer lacks the OCSP-signing usage, so
            // checking it must throw BadFormatException.
            CertificateUtil.checkCertificateStatus(cert, cert);
            fail("answer signed without OCSPSigning accepted");
        } catch (BadFormatException expected) {
        } finally {
            // Stopping the server in finally shuts down the port even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void chainsAreCheckedAgainstTheRoots() throws Exception {
        CACertificateStoreService roots = CryptoServiceProvider.getCACertificateStoreService();
        // The root store must hold exactly two roots.
        assertEquals(2, roots.getRoots().length);
        PrivateKeyCertificateChain chain = TestSupport.enrolled(store, "Cadena");
        roots.checkChainValidity(chain);
        X509Certificate stranger = TestSupport.selfSigned(store, "Raiz ajena").getMainCertificate();
        try {
            // A single self-signed certificate is its own root, and the exception must name it.
            roots.checkChainValidity(new CertificateChainImpl(new X509Certificate[] { stranger }));
            fail("unknown root accepted");
        } catch (RootNotKnownException expected) {
            assertEquals(stranger, expected.getUnkownRoot());
        }
        try {
            // The end-entity certificate was not signed by the stranger, and the exception must
            // name the certificate whose signature fails.
            roots.checkChainValidity(new CertificateChainImpl(new X509Certificate[] { chain.getMainCertificate(), stranger }));
            fail("certificate not signed by the next accepted");
        } catch (InvalidCertificateSignatureException expected) {
            assertEquals(chain.getMainCertificate(), expected.getInvalidSignedCert());
        }
        X509Certificate ca = chain.getMainCertificateChain()[1];
        // This certificate is issued with the end-entity key and is valid for the coming hour;
        // every signature in the three-link chain is genuine, yet ChainValidityException is
        // expected.
        X509Certificate byEndEntity = issue(chain.getMainCertificate(),
                chain.getPrivateKey(TestSupport.PASSWORD.toCharArray()), System.currentTimeMillis() + 3600000);
        try {
            roots.checkChainValidity(new CertificateChainImpl(new X509Certificate[] { byEndEntity, chain.getMainCertificate(), ca }));
            fail("certificate issued by an end entity accepted");
        } catch (ChainValidityException expected) {
        }
        // The CA's private key is loaded from a JKS key store under the alias "ca", so that the
        // expired certificate below is issued by the real CA.
        KeyStore caStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream("stubs/ca.jks")) {
            caStore.load(in, "changeit".toCharArray());
        }
        // notAfter is a minute ago and the validity window is the hour before it, so the
        // certificate is already expired while its signature is genuine.
        X509Certificate expired = issue(ca, (PrivateKey) caStore.getKey("ca", "changeit".toCharArray()),
                System.currentTimeMillis() - 60000);
        try {
            roots.checkChainValidity(new CertificateChainImpl(new X509Certificate[] { expired, ca }));
            fail("expired certificate accepted");
        } catch (ChainValidityException expected) {
        }
    }

    /** A certificate issued by the given certificate and key, valid for the hour before notAfter. */
    static X509Certificate issue(X509Certificate issuer, PrivateKey issuerKey, long notAfter) throws Exception {
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA", "BC");
        keys.initialize(1024);
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        // The serial number is the notAfter value in milliseconds.
        gen.setSerialNumber(BigInteger.valueOf(notAfter));
        // The issuer name is built from the issuer's encoded subject bytes, so the name in the new
        // certificate matches the issuer's subject exactly.
        gen.setIssuerDN(new X509Principal(issuer.getSubjectX500Principal().getEncoded()));
        gen.setSubjectDN(new X509Principal("CN=Emitido"));
        // The validity window is the 3,600,000 ms before notAfter; with notAfter one hour from
        // now, the certificate is valid from now until then.
        gen.setNotBefore(new Date(notAfter - 3600000));
        gen.setNotAfter(new Date(notAfter));
        // A new 1024-bit key pair is made on each call; only its public key goes into the
        // certificate.
        gen.setPublicKey(keys.generateKeyPair().getPublic());
        gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
        // The certificate is signed with the issuer's key through the BouncyCastle provider.
        return gen.generate(issuerKey, "BC");
    }
}
