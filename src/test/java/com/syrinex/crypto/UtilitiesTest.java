/*
 * Tests three helper areas on freshly generated material. The first is the certificate subject and
 * extension accessors, on a self-signed certificate with a chosen name and extended key usages.
 * The second is the CMS helper, on envelopes made by the signature service with a CA-issued chain:
 * it reads, verifies and extends them, must reject a self-signed signer, and must refuse garbage
 * bytes. The third is the password-based cipher: the test checks the output length and a 24-byte
 * prefix that is not all below 100, then a round trip through files, a wrong password and a
 * missing input file.
 */
package com.syrinex.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelravex.ca.message.cms.CMSHelper;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.util.CertificateUtil;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.utils.CipherUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.junit.Test;

/** Certificate accessors, CMS helpers, file encryption. */
public class UtilitiesTest {

    @Test
    public void subjectAccessorsAndKeyUsagesComeFromTheCertificate() throws Exception {
        Map<Object, Object> subject = new HashMap<>();
        // The subject has five parts and no organization, so the organization lookup by OID below
        // must give null.
        subject.put(X509Name.CN, "Maria Lopez");
        subject.put(X509Name.GIVENNAME, "Maria");
        subject.put(X509Name.SURNAME, "Lopez");
        subject.put(X509Name.SN, "12345678Z");
        subject.put(X509Name.C, "ES");
        Map<Object, Object> extensions = new HashMap<>();
        // Only client authentication and e-mail protection are listed, so the four other purpose
        // checks must be false.
        ExtendedKeyUsage usages = new ExtendedKeyUsage(new java.util.Vector(Arrays.asList(
                KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection)));
        extensions.put(X509Extensions.ExtendedKeyUsage, new X509Extension(false, new DEROctetString(usages)));
        X509Certificate cert = TestSupport.newStore().getEnrollmentService().createSelfSignedCertificateChain(1024,
                Arrays.asList(X509Name.CN, X509Name.GIVENNAME, X509Name.SURNAME, X509Name.SN, X509Name.C), subject,
                Arrays.asList(X509Extensions.ExtendedKeyUsage), extensions, "pw".toCharArray()).getMainCertificate();
        assertEquals("Maria Lopez", CertificateUtil.getSubjectCommonName(cert));
        assertEquals("Maria", CertificateUtil.getSubjectGivenName(cert));
        assertEquals("Lopez", CertificateUtil.getSubjectSurname(cert));
        assertEquals("12345678Z", CertificateUtil.getSubjectSerialNumber(cert));
        assertEquals("ES", CertificateUtil.getSubjectCountry(cert));
        assertEquals("ES", CertificateUtil.getSubjectOIDValue(cert, "2.5.4.6"));
        assertNull(CertificateUtil.getSubjectOIDValue(cert, "2.5.4.10"));
        assertTrue(CertificateUtil.getExtensionForOIDAsString(cert, "2.5.29.37").contains("1.3.6.1.5.5.7.3.2"));
        assertNull(CertificateUtil.getExtensionForOIDAsString(cert, "2.5.29.15"));
        assertTrue(CertificateUtil.isValidForClientAuthentication(cert));
        assertTrue(CertificateUtil.isValidForEmailProtection(cert));
        assertFalse(CertificateUtil.isValidForServerAuthentication(cert));
        assertFalse(CertificateUtil.isValidForCodeSigning(cert));
        assertFalse(CertificateUtil.isValidForTimestamping(cert));
        assertFalse(CertificateUtil.isValidForOCSPSigning(cert));
    }

    @Test
    public void cmsHelperReadsVerifiesAndExtendsSignatures() throws Exception {
        // A CA-issued chain is used because the helper's verify must succeed here, while the
        // self-signed signer further down must fail it.
        PrivateKeyCertificateChain chain = TestSupport.enrolled(TestSupport.newStore(), "Ayudante");
        SignatureService service = CryptoServiceProvider.getSignatureService("Vendor", "Code");
        byte[] content = "contenido CMS".getBytes();
        ByteArrayOutputStream cmsBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream mimeBytes = new ByteArrayOutputStream();
        for (String format : new String[] { SignedData.CMS, SignedData.SMIME }) {
            SignedData signedData = service.initSignedData(new ByteArrayInputStream(content), "c.txt", format);
            signedData.addSignature(chain, TestSupport.PASSWORD);
            // The format selects the buffer, so after the loop cmsBytes holds the CMS envelope and
            // mimeBytes the S/MIME one.
            service.saveSignedData(signedData, format.equals(SignedData.CMS) ? cmsBytes : mimeBytes);
        }

        CMSSignedData cms = CMSHelper.readFromBinary(new ByteArrayInputStream(cmsBytes.toByteArray()));
        assertTrue(CMSHelper.verify(cms));
        assertArrayEquals(content, IOUtils.toByteArray(CMSHelper.getSignedDocumentStream(cms)));
        // The helper must rebuild the signer's chain in the same order as the key's own chain.
        assertEquals(Arrays.asList(chain.getMainCertificateChain()), CMSHelper.getCertificationChain(cms));
        // The envelope holds two certificates in total, while the single signer must be matched to
        // exactly one.
        assertEquals(2, CMSHelper.getCertificates(cms).size());
        SignerInformation signer = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
        assertEquals(1, CMSHelper.getCertificates(cms, signer).size());

        // An attribute with a private OID and a UTF-8 string value; because it is unsigned, adding
        // it must leave the signature valid.
        Attribute note = new Attribute(new DERObjectIdentifier("1.3.6.1.4.1.18332.99.2"), new DERSet(new DERUTF8String("nota")));
        // The signer is read again from the returned CMSSignedData to find the new attribute.
        CMSSignedData extended = CMSHelper.addUnsignedAttribute(cms, note);
        signer = (SignerInformation) extended.getSignerInfos().getSigners().iterator().next();
        assertEquals(note, signer.getUnsignedAttributes().get(note.getAttrType()));
        assertTrue(CMSHelper.verify(extended));

        SMIMESigned smime = CMSHelper.readFromMime(new ByteArrayInputStream(mimeBytes.toByteArray()));
        assertTrue(CMSHelper.verify(smime));
        assertArrayEquals(content, IOUtils.toByteArray(CMSHelper.getSignedDocumentStream(smime)));
        // The helper's getSMIME over the signed content must report a count of two.
        assertEquals(2, CMSHelper.getSMIME(smime, smime.getContent()).getCount());

        SignedData untrusted = service.initSignedData(new ByteArrayInputStream(content), "c.txt", SignedData.CMS);
        // A self-signed key from another store makes an envelope that is well formed, but helper
        // verify must return false for it rather than throw.
        untrusted.addSignature(TestSupport.selfSigned(TestSupport.newStore(), "Sin raiz"), TestSupport.PASSWORD);
        ByteArrayOutputStream untrustedBytes = new ByteArrayOutputStream();
        service.saveSignedData(untrusted, untrustedBytes);
        assertFalse(CMSHelper.verify(CMSHelper.readFromBinary(new ByteArrayInputStream(untrustedBytes.toByteArray()))));
        try {
            // Bytes that are not a CMS structure must make readFromBinary throw CMSException.
            CMSHelper.readFromBinary(new ByteArrayInputStream("no CMS".getBytes()));
            fail("garbage read as CMS");
        } catch (CMSException expected) {
        }
    }

    @Test
    public void filesAndStreamsAreEncryptedAndDecrypted() throws Exception {
        File dir = TestSupport.tempDir();
        byte[] plain = "datos reservados 0123456789".getBytes();
        File original = new File(dir, "plain.txt");
        Files.write(original.toPath(), plain);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        assertTrue(CipherUtils.encrypt("clave", new ByteArrayInputStream(plain), encrypted));
        // The output must be exactly 24 bytes longer than the input; the 27 plaintext bytes give
        // 51.
        assertEquals(plain.length + 24, encrypted.size());
        boolean anyByteOver99 = false;
        // Each byte is masked with 0xff to compare it as unsigned; the assertion fails only if all
        // 24 leading bytes are under 100.
        for (int i = 0; i < 24; i++) {
            anyByteOver99 |= (encrypted.toByteArray()[i] & 0xff) > 99;
        }
        assertTrue("salt and IV bytes all below 100", anyByteOver99);
        File encryptedFile = new File(dir, "plain.enc");
        Files.write(encryptedFile.toPath(), encrypted.toByteArray());
        File decrypted = new File(dir, "plain.out");
        // The path-based decrypt writes the result to a new file, which must equal the plaintext.
        assertTrue(CipherUtils.decrypt("clave", encryptedFile.getPath(), decrypted.getPath()));
        assertArrayEquals(plain, Files.readAllBytes(decrypted.toPath()));
        ByteArrayOutputStream wrong = new ByteArrayOutputStream();
        // The return value of a wrong-password decrypt is not checked; only the output must differ
        // from the plaintext.
        CipherUtils.decrypt("otra", new ByteArrayInputStream(encrypted.toByteArray()), wrong);
        assertFalse(Arrays.equals(plain, wrong.toByteArray()));
        // A missing input file must make decrypt return false rather than throw.
        assertFalse(CipherUtils.decrypt("clave", new File(dir, "missing").getPath(), decrypted.getPath()));
    }
}
