/*
 * Signs a fixed two-line text in both S/MIME and CMS, using one self-signed key created for the
 * whole class, and checks that the result survives a round trip. Each format test saves the
 * envelope and reads it back, then compares the recovered content byte for byte. It also saves the
 * detached signatures and reads them again, once against the original content and once against
 * altered content, where verification must fail. Other tests check that unsigned input, and
 * detached signatures read as a whole envelope, are refused with BadFormatException. The last test
 * checks that the issuer in the signer's certificate references is encoded the same way as in the
 * certificate.
 */
package com.syrinex.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.util.CertificateUtil;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.data.impl.SignatureCertificateChainImpl;
import com.syrinex.crypto.signature.data.impl.SignatureUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cms.SignerInformation;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sign, read back, verify, take content and signatures out. */
public class SignatureTest {

    /**
     * Created once in createKey and used by every test, so no test may replace or change it.
     */
    static PrivateKeyCertificateChain chain;
    /**
     * The content has CRLF line breaks, so the byte comparisons only pass if each format keeps
     * them exactly.
     */
    static final byte[] CONTENT = "Contrato de prueba\r\nsegunda linea\r\n".getBytes();

    @BeforeClass
    public static void createKey() throws Exception {
        chain = TestSupport.selfSigned(TestSupport.newStore(), "Ana Firmante");
    }

    /**
     * Signs CONTENT under a fixed file name in the given format, checks that the new signature
     * verifies before saving, and returns the serialized envelope.
     */
    private byte[] sign(SignatureService service, String format) throws Exception {
        SignedData signedData = service.initSignedData(new ByteArrayInputStream(CONTENT), "contrato.txt", format);
        SignatureCertificateChain signature = signedData.addSignature(chain, TestSupport.PASSWORD);
        assertTrue(signature.verify());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.saveSignedData(signedData, out);
        return out.toByteArray();
    }

    /**
     * A read-back envelope must hold exactly one valid signature, with a one-certificate chain,
     * and carry the vendor and code given to getSignatureService; every test here builds its
     * service with those same two values.
     */
    private void assertSigner(SignedData read) {
        SignatureCertificateChain[] signatures = read.getSignatures();
        assertEquals(1, signatures.length);
        assertTrue(signatures[0].verify());
        assertEquals(1, signatures[0].getMainCertificateChain().length);
        assertEquals("Ana Firmante", CertificateUtil.getSubjectCommonName(signatures[0].getMainCertificate()));
        assertEquals("Vendor", signatures[0].getSoftwareVendor());
        assertEquals("Code 1", signatures[0].getSoftwareCode());
    }

    @Test
    public void smimeFileIsSignedReadBackAndVerified() throws Exception {
        SignatureService service = CryptoServiceProvider.getSignatureService("Vendor", "Code 1");
        File signedFile = new File(TestSupport.tempDir(), "contrato.txt.sig");
        // Writing to disk lets the read below go through the path-based readSignedData overload.
        Files.write(signedFile.toPath(), sign(service, SignedData.SMIME));

        SignedData read = service.readSignedData(signedFile.getPath());
        assertEquals(SignedData.SMIME, read.getEnvelopeFormatName());
        assertEquals("contrato.txt", read.getContentFileName());
        assertSigner(read);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        service.saveSignedContent(read, content);
        assertArrayEquals(CONTENT, content.toByteArray());

        ByteArrayOutputStream signatures = new ByteArrayOutputStream();
        service.saveSignatures(read, signatures);
        // The four-argument read takes the content and the detached signatures as separate
        // streams, and the file name is given again.
        SignedData detached = service.readSignedData(new ByteArrayInputStream(CONTENT), "contrato.txt",
                new ByteArrayInputStream(signatures.toByteArray()), SignedData.SMIME);
        assertSigner(detached);
        // Signatures over different content still load; only verify must report the mismatch.
        SignedData tampered = service.readSignedData(new ByteArrayInputStream("Contrato cambiado".getBytes()),
                "contrato.txt", new ByteArrayInputStream(signatures.toByteArray()), SignedData.SMIME);
        assertFalse(tampered.getSignatures()[0].verify());
    }

    @Test
    public void cmsFileIsSignedReadBackAndVerified() throws Exception {
        SignatureService service = CryptoServiceProvider.getSignatureService("Vendor", "Code 1");
        File p7s = new File(TestSupport.tempDir(), "contrato.p7s");
        Files.write(p7s.toPath(), sign(service, SignedData.CMS));

        SignedData read = service.readSignedData(p7s.getPath());
        assertEquals(SignedData.CMS, read.getEnvelopeFormatName());
        // The CMS envelope must report the size of the signed content.
        assertEquals(CONTENT.length, read.getContentSize());
        assertSigner(read);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        service.saveSignedContent(read, content);
        assertArrayEquals(CONTENT, content.toByteArray());

        ByteArrayOutputStream signatures = new ByteArrayOutputStream();
        service.saveSignatures(read, signatures);
        // For CMS the content file name is passed as null, and reading must still succeed.
        assertSigner(service.readSignedData(new ByteArrayInputStream(CONTENT), null,
                new ByteArrayInputStream(signatures.toByteArray()), SignedData.CMS));
        SignedData tampered = service.readSignedData(new ByteArrayInputStream("otro contenido".getBytes()), null,
                new ByteArrayInputStream(signatures.toByteArray()), SignedData.CMS);
        assertFalse(tampered.getSignatures()[0].verify());
    }

    @Test
    public void inputThatIsNotSignedDataIsRefused() throws Exception {
        SignatureService service = CryptoServiceProvider.getSignatureService("Vendor", "Code 1");
        // Both formats must refuse the same unsigned bytes. The AssertionError thrown inside the
        // try is not caught by the BadFormatException handler, so if a format accepts the bytes
        // the test fails.
        for (String format : new String[] { SignedData.SMIME, SignedData.CMS }) {
            try {
                service.readSignedData(new ByteArrayInputStream("not signed\r\n\r\nat all".getBytes()), format);
                throw new AssertionError("accepted for " + format);
            } catch (BadFormatException expected) {
            }
        }
        SignedData signedData = service.initSignedData(new ByteArrayInputStream(CONTENT), "contrato.txt", SignedData.CMS);
        signedData.addSignature(chain, TestSupport.PASSWORD);
        ByteArrayOutputStream detached = new ByteArrayOutputStream();
        // The detached signatures carry no content, so the two-argument read, which expects a
        // whole envelope, must refuse them.
        service.saveSignatures(signedData, detached);
        try {
            service.readSignedData(new ByteArrayInputStream(detached.toByteArray()), SignedData.CMS);
            fail("detached signatures read as a whole CMS");
        } catch (BadFormatException expected) {
        }
    }

    /** The issuer of the signer's references is encoded as in the certificate (a name of several parts). */
    @Test
    public void signerReferencesNameTheIssuerAsTheCertificate() throws Exception {
        SignatureService service = CryptoServiceProvider.getSignatureService("Vendor", "Code 1");
        X509Certificate cert = chain.getMainCertificate();
        // The cast to the implementation class gives access to the BouncyCastle SignerInformation
        // behind the signature.
        SignerInformation signer = ((SignatureCertificateChainImpl) service.readSignedData(
                new ByteArrayInputStream(sign(service, SignedData.CMS)), SignedData.CMS).getSignatures()[0])
                .getSignerInformation();
        // The signing-certificate signed attribute is read from the first value of its set; the
        // first certificate ID in it carries the issuer and serial.
        SigningCertificate signingCert = SigningCertificate.getInstance(signer.getSignedAttributes()
                .get(PKCSObjectIdentifiers.id_aa_signingCertificate).getAttrValues().getObjectAt(0));
        assertIssuer(cert, signingCert.getCerts()[0].getIssuerSerial());
        // The complete certificate references attribute is built directly from a two-certificate
        // array, and only its first reference is checked.
        ASN1Sequence refs = (ASN1Sequence) SignatureUtils.buildCompleteCertRefsAttribute(
                new X509Certificate[] { cert, cert }).getAttrValues().getObjectAt(0);
        assertIssuer(cert, OtherCertID.getInstance(refs.getObjectAt(0)).getIssuerSerial());
    }

    /**
     * Compares the DER bytes of the certificate's issuer name with the first general name in the
     * reference's issuer, and compares the serials. Any reordering or re-encoding of the name
     * parts would change those bytes.
     */
    private static void assertIssuer(X509Certificate cert, IssuerSerial issuerSerial) throws Exception {
        assertArrayEquals(cert.getIssuerX500Principal().getEncoded(),
                issuerSerial.getIssuer().getNames()[0].getName().getDERObject().getEncoded());
        assertEquals(cert.getSerialNumber(), issuerSerial.getSerial().getValue());
    }
}
