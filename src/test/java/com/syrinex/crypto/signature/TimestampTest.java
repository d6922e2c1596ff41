package com.syrinex.crypto.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.TestSupport;
import com.syrinex.crypto.certificate.CertificateStoreService;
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
import java.util.Date;

import org.bouncycastle.ocsp.RevokedStatus;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 4 and 10: timestamped and long-term signatures, and the timestamp service. */
public class TimestampTest {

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
        service().askForActivation(chain, TestSupport.PASSWORD.toCharArray());
        SignedData signedData = newSignedData();
        TimestampedSignatureCertificateChain signature = signedData.addTimestampedSignature(chain, TestSupport.PASSWORD);
        assertTrue(signature.verify());
        assertTrue(signature.getTimestampChain().verify());
        assertTrue(Math.abs(signature.getTimestampDate().getTime() - System.currentTimeMillis()) < 60000);
        assertNotNull(signature.getTimeStampSerialNumber());
        assertTrue(signature.checkMainCertificateStatus() instanceof GoodStatus);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SignatureService signatureService = CryptoServiceProvider.getSignatureService(VENDOR, "Code");
        signatureService.saveSignedData(signedData, out);
        SignatureCertificateChain read = signatureService.readSignedData(new ByteArrayInputStream(out.toByteArray()))
                .getSignatures()[0];
        assertTrue(read instanceof TimestampedSignatureCertificateChain);
        assertTrue(read.verify());
        assertEquals(signature.getTimeStampSerialNumber(), ((TimestampedSignatureCertificateChain) read).getTimeStampSerialNumber());
    }

    @Test
    public void longTermSignatureHoldsTokenAndStatus() throws Exception {
        PrivateKeyCertificateChain chain = TestSupport.enrolled(store, "Largo plazo");
        service().askForActivation(chain, TestSupport.PASSWORD.toCharArray(),
                new ByteArrayInputStream("solicitud de activacion".getBytes()), "activacion.txt");
        TimestampResponder responder = service().getResponders()[0];
        responder.connect(chain, TestSupport.PASSWORD.toCharArray());
        assertTrue(responder.isConnected());
        SignatureCertificateChain signature = newSignedData().addLongTermSignature(chain,
                TestSupport.PASSWORD.toCharArray(), responder);
        responder.disconnect();
        TimestampTokenCertificateChain[] tokens = signature.getTimestampTokenAttributes();
        assertEquals(1, tokens.length);
        assertTrue(tokens[0].verify());
        assertTrue(tokens[0].checkTimestampedData(signature.getSignature()));
        assertEquals(1, signature.getMainCertificateStatusAttribute().length);
        assertTrue(signature.getMainCertificateStatusAttribute()[0].getStatus(signature)
                instanceof com.syrinex.crypto.certificate.status.data.GoodStatus);
    }

    @Test
    public void connectingWithoutActivationIsRefused() throws Exception {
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
        TestSupport.revoke(later.getMainCertificate(), 1, new Date(laterSignature.getTimestampDate().getTime() + 5000));
        TestSupport.revoke(earlier.getMainCertificate(), 1, new Date(earlierSignature.getTimestampDate().getTime() - 60000));
        assertTrue(laterSignature.checkMainCertificateStatus() instanceof GoodStatus);
        assertTrue(earlierSignature.checkMainCertificateStatus() instanceof RevokedStatus);
    }
}
