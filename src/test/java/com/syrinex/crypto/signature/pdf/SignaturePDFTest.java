package com.syrinex.crypto.signature.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.TestSupport;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.server.CertificateStoreServerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** PDF signing and the plug-in drive stores. */
public class SignaturePDFTest {

    static PrivateKeyCertificateChain chain;
    static File dir;

    @BeforeClass
    public static void createKey() throws Exception {
        chain = TestSupport.selfSigned(TestSupport.newStore(), "Firma PDF");
        dir = TestSupport.tempDir();
    }

    static File pdf(String name) throws Exception {
        File file = new File(dir, name);
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph("Documento para firmar"));
        document.close();
        return file;
    }

    /** Verifies every signature of the PDF and gives their reasons. */
    static String[] reasons(File file) throws Exception {
        AcroFields fields = new PdfReader(file.getPath()).getAcroFields();
        List names = fields.getSignatureNames();
        String[] result = new String[names.size()];
        for (int i = 0; i < result.length; i++) {
            PdfPKCS7 pkcs7 = fields.verifySignature((String) names.get(i));
            assertTrue(pkcs7.verify());
            result[i] = pkcs7.getReason();
        }
        return result;
    }

    @Test
    public void pdfIsSignedAndSignedAgain() throws Exception {
        File once = new File(dir, "once.pdf");
        File twice = new File(dir, "twice.pdf");
        new SignaturePDF().SignedPDF(pdf("doc.pdf").getPath(), once.getPath(), chain, TestSupport.PASSWORD);
        assertEquals(1, reasons(once).length);
        assertEquals("Firma PDF", reasons(once)[0]);
        new SignaturePDF().SignedPDF(once.getPath(), twice.getPath(), chain, TestSupport.PASSWORD);
        assertEquals(2, reasons(twice).length);

        File test1 = new File(dir, "test1.pdf");
        new SignaturePDF().SignedPDFTest1(pdf("doc1.pdf").getPath(), test1.getPath(), chain, TestSupport.PASSWORD);
        assertEquals(1, reasons(test1).length);
        try {
            new SignaturePDF().SignedPDF(pdf("doc2.pdf").getPath(), new File(dir, "bad.pdf").getPath(), chain, "wrong");
            fail("signing with a wrong password reported as done");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void driveStoreIsDetectedAndSignsPdfs() throws Exception {
        assertEquals(0, CryptoServiceProvider.detectCertificateStores().length);
        File store = new File("/PlugAndSign/jre/bin/appmgmts.dll");
        File program = new File("/:/PlugAndSign/jre/bin/jpicpl16.exe");
        File mainInput = new File("C:\\proyects\\Java\\SignHere.pdf");
        File mainOutput = new File("C:\\proyects\\Java\\SignHereSigned.pdf");
        try {
            store.getParentFile().mkdirs();
            program.getParentFile().mkdirs();
            Files.copy(new File("stubs/jpicpl16.exe").toPath(), program.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            new CertificateStoreServerImpl("PS-0001ef5h13tg", store.getPath()).addPrivateKeyCertificateChain(chain,
                    TestSupport.PASSWORD.toCharArray());
            new CertificateStoreServerImpl("PS-0001ef5h13tg", store.getPath()).changePassword(chain,
                    TestSupport.PASSWORD, "12345");

            CertificateStoreService[] stores = CryptoServiceProvider.detectCertificateStores();
            assertEquals(1, stores.length);
            assertEquals(chain.getMainCertificate(), stores[0].getPrivateKeyCertificateChains()[0].getMainCertificate());
            File signed = new File(dir, "drive.pdf");
            new SignaturePDF().SignedPDF(pdf("drive-in.pdf").getPath(), signed.getPath(), "12345");
            assertEquals(1, reasons(signed).length);

            Files.copy(pdf("main.pdf").toPath(), mainInput.toPath());
            SignaturePDF.main(new String[0]);
            assertEquals(1, reasons(mainOutput).length);
        } finally {
            FileUtils.deleteDirectory(new File("/PlugAndSign"));
            FileUtils.deleteDirectory(new File("/:"));
            mainInput.delete();
            mainOutput.delete();
        }
    }
}
