/*
 * Covers timestamped and long-term signatures and the timestamp service that issues their tokens.
 * A chain is activated, signs with a timestamp, and the signature is saved, read back and checked
 * for its timestamp hour in a chosen zone. Long-term signatures, made through a connected
 * responder, must carry a timestamp token and a status attribute for each non-root link, including
 * in a hand-built four-certificate chain. A responder refuses chains that were not activated.
 * Revocation counts only when its date falls before the timestamp. One store is created per class,
 * and the helpers build fresh services for the vendor constant.
 */
package com.syrinex.crypto.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.TestSupport;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.status.GoodStatus;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.data.TimestampedSignatureCertificateChain;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/** Timestamped and long-term signatures, and the timestamp service. */
public class TimestampTest {

    /**
     * Shared by the timestamp service and the signature service the tests create.
     */
    static final String VENDOR = "Timestamp Vendor";
    static CertificateStoreService store;

    @BeforeClass
    public static void createStore() throws Exception {
        store = TestSupport.newStore();
    }

    static TimestampService service() throws Exception {
        return CryptoServiceProvider.getTimestampService(VENDOR, "Timestamp Service");
    }

    static SignedData newSignedData() throws Exception {
        return CryptoServiceProvider.getSignatureService(VENDOR, "Code")
                .initSignedData(new ByteArrayInputStream("sellado".getBytes()), "sellado.txt");
    }

    @Test
    public void timestampedSignatureVerifiesAndSurvivesSaving() throws Exception {
        PrivateKeyCertificateChain chain = TestSupport.enrolled(store, "Sellada");
        // Activation comes before any timestamped signature; without it, connecting a responder
        // raises AuthorizationException.
        service().askForActivation(chain, TestSupport.PASSWORD.toCharArray());
        SignedData signedData = newSignedData();
        TimestampedSignatureCertificateChain signature = signedData.addTimestampedSignature(chain, TestSupport.PASSWORD);
        assertTrue(signature.verify());
        assertTrue(signature.getTimestampChain().verify());
        // The timestamp date must lie within one minute of the current time.
        assertTrue(Math.abs(signature.getTimestampDate().getTime() - System.currentTimeMillis()) < 60000);
        assertNotNull(signature.getTimeStampSerialNumber());
        // An unrevoked certificate gives GoodStatus from the certificate status package.
        assertTrue(signature.checkMainCertificateStatus() instanceof GoodStatus);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SignatureService signatureService = CryptoServiceProvider.getSignatureService(VENDOR, "Code");
        signatureService.saveSignedData(signedData, out);
        // After saving and reading back, the signature must still be the timestamped subtype, with
        // the same timestamp serial number.
        SignatureCertificateChain read = signatureService.readSignedData(new ByteArrayInputStream(out.toByteArray()))
                .getSignatures()[0];
        assertTrue(read instanceof TimestampedSignatureCertificateChain);
        assertTrue(read.verify());
        assertEquals(signature.getTimeStampSerialNumber(), ((TimestampedSignatureCertificateChain) read).getTimeStampSerialNumber());

        // read in a zone where the timestamp falls at 15 h: the hour is given on the 24-hour clock
        int utcHour = (int) (signature.getTimestampDate().getTime() / 3600000 % 24);
        TimeZone zone = TimeZone.getDefault();
        // %+03d prints the sign and two digits, such as "-05". The default zone is restored in
        // finally so later tests keep the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (15 - utcHour + 36) % 24 - 12)));
        try {
            assertEquals(15, ((TimestampedSignatureCertificateChain) signatureService.readSignedData(
                    new ByteArrayInputStream(out.toByteArray())).getSignatures()[0]).getTimestampHour());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void longTermSignatureHoldsTokenAndStatus() throws Exception {
        PrivateKeyCertificateChain chain = TestSupport.enrolled(store, "Largo plazo");
        // This activation overload also takes an activation document and its file name.
        service().askForActivation(chain, TestSupport.PASSWORD.toCharArray(),
                new ByteArrayInputStream("solicitud de activacion".getBytes()), "activacion.txt");
        // The responder must be connected with the chain and key password before
        // addLongTermSignature, and it is disconnected afterwards.
        TimestampResponder responder = service().getResponders()[0];
        responder.connect(chain, TestSupport.PASSWORD.toCharArray());
        assertTrue(responder.isConnected());
        SignatureCertificateChain signature = newSignedData().addLongTermSignature(chain,
                TestSupport.PASSWORD.toCharArray(), responder);
        responder.disconnect();
        // Exactly one token must be present and valid. checkTimestampedData confirms that the
        // token covers this signature's value.
        TimestampTokenCertificateChain[] tokens = signature.getTimestampTokenAttributes();
        assertEquals(1, tokens.length);
        assertTrue(tokens[0].verify());
        assertTrue(tokens[0].checkTimestampedData(signature.getSignature()));
        assertEquals(1, signature.getMainCertificateStatusAttribute().length);
        // This status comes from a stored attribute, so the type checked is GoodStatus from the
        // status data package.
        assertTrue(signature.getMainCertificateStatusAttribute()[0].getStatus(signature)
                instanceof com.syrinex.crypto.certificate.status.data.GoodStatus);
    }

    @Test
    public void longTermSignatureCoversEveryLinkOfAFourCertificateChain() throws Exception {
        // Generates keys and certificates from index 3 down to 0, so each issuer key exists before
        // the certificate it signs. Index 3 signs itself, since min(i + 1, 3) = 3, and is the
        // root. Indexes 1 to 3 are marked as CAs, while 0 is the end entity. Serial numbers are i
        // + 1.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
        generator.initialize(1024);
        KeyPair[] keys = new KeyPair[4];
        X509Certificate[] certs = new X509Certificate[4];
        for (int i = 3; i >= 0; i--) {
            keys[i] = generator.generateKeyPair();
            X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
            gen.setSerialNumber(BigInteger.valueOf(i + 1));
            gen.setIssuerDN(new X509Principal("CN=Eslabon " + Math.min(i + 1, 3)));
            gen.setSubjectDN(new X509Principal("CN=Eslabon " + i));
            gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
            gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
            gen.setPublicKey(keys[i].getPublic());
            gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
            gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(i > 0));
            certs[i] = gen.generate(keys[Math.min(i + 1, 3)].getPrivate(), "BC");
        }
        // The UBER keystore holds the end-entity key together with the full chain in order 0 to 3.
        // It is stored with "pw" so the certificate store service can open it.
        KeyStore keyStore = KeyStore.getInstance("UBER", "BC");
        keyStore.load(null, null);
        keyStore.setKeyEntry("cuatro", keys[0].getPrivate(), TestSupport.PASSWORD.toCharArray(), certs);
        File file = new File(TestSupport.tempDir(), "cuatro.uber");
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, "pw".toCharArray());
        }
        PrivateKeyCertificateChain chain = CryptoServiceProvider.getCertificateStoreService("pw", file.getPath())
                .getPrivateKeyCertificateChains()[0];
        service().askForActivation(chain, TestSupport.PASSWORD.toCharArray());
        TimestampResponder responder = service().getResponders()[0];
        responder.connect(chain, TestSupport.PASSWORD.toCharArray());
        SignedData signedData = newSignedData();
        signedData.addLongTermSignature(chain, TestSupport.PASSWORD.toCharArray(), responder);
        responder.disconnect();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SignatureService signatureService = CryptoServiceProvider.getSignatureService(VENDOR, "Code");
        signatureService.saveSignedData(signedData, out);
        SignatureCertificateChain read = signatureService.readSignedData(new ByteArrayInputStream(out.toByteArray()))
                .getSignatures()[0];
        assertTrue(read.verify());
        CertificateChain link = read;
        // Walks up through getIssuerCertificateChain. Links 0, 1 and 2 must each have one status
        // attribute, while the root at i = 3 must have none.
        for (int i = 0; i < 4; i++, link = link.getIssuerCertificateChain()) {
            assertEquals("link " + i, i < 3 ? 1 : 0, read.getCertificateStatusAttribute(link).length);
        }
    }

    @Test
    public void connectingWithoutActivationIsRefused() throws Exception {
        // The chain is enrolled but never activated with the timestamp service.
        PrivateKeyCertificateChain chain = TestSupport.enrolled(store, "Sin activar");
        try {
            service().getResponders()[0].connect(chain, TestSupport.PASSWORD.toCharArray());
            fail("connected without activation");
        } catch (AuthorizationException expected) {
        }
    }

    @Test
    public void revocationCountsOnlyBeforeTheTimestamp() throws Exception {
        PrivateKeyCertificateChain later = TestSupport.enrolled(store, "Revocada despues");
        PrivateKeyCertificateChain earlier = TestSupport.enrolled(store, "Revocada antes");
        service().askForActivation(later, TestSupport.PASSWORD.toCharArray());
        service().askForActivation(earlier, TestSupport.PASSWORD.toCharArray());
        TimestampedSignatureCertificateChain laterSignature = newSignedData().addTimestampedSignature(later, TestSupport.PASSWORD);
        TimestampedSignatureCertificateChain earlierSignature = newSignedData().addTimestampedSignature(earlier, TestSupport.PASSWORD);
        // One revocation date falls 5 seconds after its timestamp and the other 60 seconds before.
        // Status is judged at the timestamp date, so the first stays GoodStatus and the second is
        // RevokedStatus.
        TestSupport.revoke(later.getMainCertificate(), 1, new Date(laterSignature.getTimestampDate().getTime() + 5000));
        TestSupport.revoke(earlier.getMainCertificate(), 1, new Date(earlierSignature.getTimestampDate().getTime() - 60000));
        assertTrue(laterSignature.checkMainCertificateStatus() instanceof GoodStatus);
        assertTrue(earlierSignature.checkMainCertificateStatus() instanceof RevokedStatus);
    }
}
