/*
 * Checks how certificate chains and signed data are exported to XML and HTML. Verification reports
 * must reflect integrity and identity, including after revocation and with timestamps. Vendor
 * names must be HTML-escaped. Signed HTML reports must read back, verify, and fail when their text
 * or signatures are altered. One store, created once per class, is shared by every test. The
 * helpers signed and html build a one-signature document and render it. The last test swaps in a
 * plain XSLT through system properties and clears them afterwards.
 */
package com.syrinex.crypto.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.TestSupport;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.data.impl.SignedDataHTMLSMIME;
import com.syrinex.crypto.signature.server.SignatureServerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

/** Certificate and signature exports to HTML, signed reports. */
public class HtmlExportTest {

    /**
     * Shared by all tests and created once in createStore; tests add chains with distinct common
     * names to it.
     */
    static CertificateStoreService store;

    @BeforeClass
    public static void createStore() throws Exception {
        store = TestSupport.newStore();
    }

    /**
     * Builds signed data over the fixed content "informe" with a single signature from chain,
     * opened with the shared key password.
     */
    static SignedData signed(PrivateKeyCertificateChain chain) throws Exception {
        SignedData signedData = CryptoServiceProvider.getSignatureService("Report Vendor", "Code")
                .initSignedData(new ByteArrayInputStream("informe".getBytes()), "informe.txt");
        signedData.addSignature(chain, TestSupport.PASSWORD);
        return signedData;
    }

    /**
     * When verify is true the page comes from verifyToHTML (the verification report), otherwise
     * from exportToHTML. The bytes are decoded as US-ASCII for the contains checks.
     */
    static String html(SignatureService service, SignedData signedData, boolean verify) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (verify) {
            service.verifyToHTML(signedData, out);
        } else {
            service.exportToHTML(signedData, out);
        }
        return out.toString("US-ASCII");
    }

    @Test
    public void certificateChainIsExported() throws Exception {
        // An enrolled chain is CA-issued, so its export includes the issuer certificate as well.
        PrivateKeyCertificateChain chain = TestSupport.enrolled(store, "Exportada");
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        chain.exportToXML(xml);
        // The XML export must hold the subject value tagged with its attribute OID.
        assertTrue(xml.toString("UTF-8").contains("<VALUE OID=\"2.5.4.3\">Exportada</VALUE>"));
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        chain.exportToHTML(html);
        final String page = html.toString("US-ASCII");
        assertTrue(page, page.contains("CN=Exportada"));
        // Sixteen exports of the same chain on four threads must each equal the single-threaded
        // page, so concurrent calls must not change the output.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> pages = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            pages.add(pool.submit(() -> {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                chain.exportToHTML(out);
                return out.toString("US-ASCII");
            }));
        }
        for (Future<String> concurrent : pages) {
            assertEquals(page, concurrent.get());
        }
        pool.shutdown();
        // The page must show the issuer and mark key usage as critical.
        assertTrue(page.contains("CN=Stand-in CA"));
        assertTrue(page.contains("Key usage (critical)"));
        Map<Object, Object> subject = new HashMap<>();
        subject.put(X509Name.CN, "Sin extensiones");
        html.reset();
        // This overload builds a self-signed chain from a key size, an attribute order list,
        // attribute values, two null arguments and a key password. Export must still work for a
        // chain built from only a CN.
        store.getEnrollmentService().createSelfSignedCertificateChain(1024, Arrays.asList(X509Name.CN), subject, null,
                null, "pw".toCharArray()).exportToHTML(html);
        assertTrue(html.toString("US-ASCII").contains("CN=Sin extensiones"));
        // getEncoded yields a CMS SignedData container. It must hold two certificates, the
        // enrolled one and its issuer.
        assertEquals(2, new CMSSignedData(chain.getEncoded()).getCertificatesAndCRLs("Collection", "BC")
                .getCertificates(null).size());
    }

    @Test
    public void signatureIsExportedAndVerifiedToHtml() throws Exception {
        PrivateKeyCertificateChain chain = TestSupport.enrolled(store, "Verificada");
        SignatureService service = CryptoServiceProvider.getSignatureService("Report Vendor", "Code");
        SignedData signedData = signed(chain);
        String exported = html(service, signedData, false);
        // The exported page names the signer, the digest and key algorithms, and a "vendor -
        // product" line.
        assertTrue(exported, exported.contains("Signer Verificada"));
        assertTrue(exported, exported.contains("SHA-256 / rsaEncryption"));
        assertTrue(exported.contains("Report Vendor - Code"));
        // Before revocation the report shows both integrity and identity as true.
        assertTrue(html(service, signedData, true).contains("INTEGRITY TRUE, IDENTITY TRUE"));
        // Revoking the certificate one minute in the past turns identity false. Integrity stays
        // true because the signed content is unchanged.
        TestSupport.revoke(chain.getMainCertificate(), 1, new Date(System.currentTimeMillis() - 60000));
        assertTrue(html(service, signedData, true).contains("INTEGRITY TRUE, IDENTITY FALSE"));

        // A chain activated with the timestamp service can add a timestamped signature. Its
        // verification page gets a Timestamp heading.
        PrivateKeyCertificateChain stamped = TestSupport.enrolled(store, "Con sello");
        CryptoServiceProvider.getTimestampService("Report Vendor", "Timestamp Service")
                .askForActivation(stamped, TestSupport.PASSWORD.toCharArray());
        SignedData timestamped = CryptoServiceProvider.getSignatureService("Report Vendor", "Code")
                .initSignedData(new ByteArrayInputStream("informe".getBytes()), "informe.txt");
        timestamped.addTimestampedSignature(stamped, TestSupport.PASSWORD);
        String verified = html(service, timestamped, true);
        assertTrue(verified, verified.contains("<h3>Timestamp "));
        // split with limit -1 keeps trailing empty pieces, so pieces minus one equals the number
        // of occurrences: two matches give three pieces, so the string must appear exactly twice.
        assertEquals(2, verified.split("INTEGRITY TRUE, IDENTITY TRUE", -1).length - 1);
    }

    @Test
    public void vendorWithMarkupIsExported() throws Exception {
        // The vendor name holds &, < and >, which must appear escaped as entities in the exported
        // page.
        SignatureServerImpl service = (SignatureServerImpl) CryptoServiceProvider.getSignatureService("Acme & <Hijos>", "Code");
        SignedData signedData = service.initSignedData(new ByteArrayInputStream("informe".getBytes()), "informe.txt");
        signedData.addSignature(TestSupport.selfSigned(store, "Marcas"), TestSupport.PASSWORD);
        assertTrue(html(service, signedData, false).contains("Acme &amp; &lt;Hijos&gt; - Code"));
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        // exportToHTMLDoc writes a signed HTML report. Read back in HTMLSMIME format, the report
        // must pass verifyReport.
        service.exportToHTMLDoc(signedData, report);
        assertTrue(service.verifyReport(service.readSignedData(new ByteArrayInputStream(report.toByteArray()),
                SignedData.HTMLSMIME)));
    }

    @Test
    public void signedReportIsReadBackAndChecked() throws Exception {
        SignatureServerImpl service = (SignatureServerImpl) CryptoServiceProvider.getSignatureService("Report Vendor", "Code");
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        service.exportToHTMLDoc(signed(TestSupport.selfSigned(store, "Informe")), report);
        String page = report.toString("US-ASCII");
        // The report page must contain this OID text.
        assertTrue(page.contains("1.3.6.1.4.1.18332.28.2"));

        SignedData read = service.readSignedData(new ByteArrayInputStream(report.toByteArray()), SignedData.HTMLSMIME);
        assertEquals(1, read.getSignatures().length);
        assertTrue(read.getSignatures()[0].verify());
        assertTrue(service.verifyReport(read));

        // Changing one visible character of the heading must make verifyReport false. The
        // following assertion confirms that the replace really changed the page.
        String tampered = page.replace("Signed document report</h1>", "Signed document rep0rt</h1>");
        assertFalse(tampered.equals(page));
        assertFalse(service.verifyReport(service.readSignedData(new ByteArrayInputStream(tampered.getBytes()),
                SignedData.HTMLSMIME)));

        // each signer of the report must be trusted and allowed to sign code
        SignedDataHTMLSMIME htmlRead = (SignedDataHTMLSMIME) read;
        // The detached signatures are taken from the report and re-read against the original
        // report. A second, self-signed signer is added, and the result is saved as a two-signer
        // signature set.
        byte[] p7s = IOUtils.toByteArray(htmlRead.getP7sReport());
        SignedData reportSignatures = service.readSignedData(htmlRead.getOriginalReport(), "report.html",
                new ByteArrayInputStream(p7s));
        reportSignatures.addSignature(TestSupport.selfSigned(store, "Intruso"), TestSupport.PASSWORD);
        ByteArrayOutputStream twoSigners = new ByteArrayOutputStream();
        service.saveSignatures(reportSignatures, twoSigners);
        String p7sBase64 = new String(Base64.encode(p7s));
        // The page must embed the original signatures as Base64, so swapping that text for the
        // two-signer set produces a forged report that verifyReport must reject.
        assertTrue(page.contains(p7sBase64));
        String forged = page.replace(p7sBase64, new String(Base64.encode(twoSigners.toByteArray())));
        assertFalse(service.verifyReport(service.readSignedData(new ByteArrayInputStream(forged.getBytes()),
                SignedData.HTMLSMIME)));
        // Base64 of bytes that are not CMS must raise BadFormatException instead of yielding
        // false.
        String broken = page.replace(p7sBase64, new String(Base64.encode("basura".getBytes())));
        try {
            service.verifyReport(service.readSignedData(new ByteArrayInputStream(broken.getBytes()), SignedData.HTMLSMIME));
            fail("broken report signatures not reported as a format error");
        } catch (BadFormatException expected) {
        }
    }

    @Test
    public void eachReportIsCheckedAgainstItsOwnSignature() throws Exception {
        // Two reports from different signers are read in turn, and each must verify against its
        // own signature.
        SignatureServerImpl service = (SignatureServerImpl) CryptoServiceProvider.getSignatureService("Report Vendor", "Code");
        SignedData[] read = new SignedData[2];
        for (int i = 0; i < read.length; i++) {
            ByteArrayOutputStream report = new ByteArrayOutputStream();
            service.exportToHTMLDoc(signed(TestSupport.selfSigned(store, "Informe " + i)), report);
            read[i] = service.readSignedData(new ByteArrayInputStream(report.toByteArray()), SignedData.HTMLSMIME);
        }
        assertTrue(service.verifyReport(read[0]));
        assertTrue(service.verifyReport(read[1]));
    }

    @Test
    public void signingStartsFromTheReportsEmbeddedMessage() throws Exception {
        SignatureServerImpl service = (SignatureServerImpl) CryptoServiceProvider.getSignatureService("Report Vendor", "Code");
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        service.exportToHTMLDoc(signed(TestSupport.selfSigned(store, "Embebido")), report);
        // Opening the report with HTMLSMIME gives signed data whose content is the S/MIME message
        // embedded in the report. That message reads back as signed data with the original content
        // "informe".
        SignedData fromReport = service.initSignedData(new ByteArrayInputStream(report.toByteArray()), "report-hi.html",
                SignedData.HTMLSMIME);
        ByteArrayOutputStream embedded = new ByteArrayOutputStream();
        service.saveSignedContent(fromReport, embedded);
        SignedData message = service.readSignedData(new ByteArrayInputStream(embedded.toByteArray()), SignedData.SMIME);
        assertTrue(message.getSignatures()[0].verify());
        ByteArrayOutputStream original = new ByteArrayOutputStream();
        service.saveSignedContent(message, original);
        assertEquals("informe", original.toString("US-ASCII"));

        // A second signature can be added to the data opened from the report, and the saved result
        // still reads back with a verifying first signature.
        fromReport.addSignature(TestSupport.selfSigned(store, "Segundo"), TestSupport.PASSWORD);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        service.saveSignedData(fromReport, saved);
        assertTrue(service.readSignedData(new ByteArrayInputStream(saved.toByteArray())).getSignatures()[0].verify());
        try {
            // Input that is not a report, opened as HTMLSMIME, must raise IllegalStateException
            // with the given message text.
            service.initSignedData(new ByteArrayInputStream("texto".getBytes()), "texto.txt", SignedData.HTMLSMIME);
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("Documento no valido"));
        }
    }

    @Test
    public void plainStylesheetIsUsedWhenSignedOnesAreOff() throws Exception {
        // The stylesheet writes the text "PLAIN " followed by the number of SIGNER elements, so
        // one signature gives "PLAIN 1".
        File xsl = new File(TestSupport.tempDir(), "plain.xsl");
        Files.write(xsl.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output method=\"text\"/><xsl:template match=\"/\">PLAIN <xsl:value-of select=\"count(//SIGNER)\"/>"
                + "</xsl:template></xsl:stylesheet>").getBytes());
        // The properties are set before the service is created. Each render is done twice to check
        // that repeated calls also use the plain sheet. The finally block clears them so other
        // tests get the default stylesheets.
        System.setProperty("xsl.signed", "false");
        System.setProperty("xsl.signature", xsl.getPath());
        System.setProperty("xsl.verification", xsl.getPath());
        try {
            SignatureService service = CryptoServiceProvider.getSignatureService("Report Vendor", "Code");
            SignedData signedData = signed(TestSupport.selfSigned(store, "Plana"));
            for (int i = 0; i < 2; i++) {
                assertEquals("PLAIN 1", html(service, signedData, false));
                assertEquals("PLAIN 1", html(service, signedData, true));
            }
        } finally {
            System.clearProperty("xsl.signed");
            System.clearProperty("xsl.signature");
            System.clearProperty("xsl.verification");
        }
    }
}
