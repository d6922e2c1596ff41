/*
 * Turns signed documents into readable reports and checks those reports. It builds signed-data
 * objects in S/MIME, CMS or HTML S/MIME form, reads and saves them, and renders signers,
 * timestamps and verification outcomes as HTML. Each report assembles an XML string by hand, then
 * runs an XSL stylesheet that is loaded once per instance, cached, and given a base_path parameter
 * taken from properties. The document report is itself signed with a code-signing key held in a
 * static field, and that signature is placed in the HTML through a meta entry, which
 * doVerifyReport checks later. Verification looks up certificate status first inside the signature
 * and then from an OCSP service, judged at the earliest timestamp that passed its own checks.
 */
package com.syrinex.crypto.signature.server;

import com.pelravex.utils.DateTimeUtils;
import com.pelravex.utils.ResourceUtils;
import com.pelravex.utils.XmlUtils;
import com.pelravex.utils.html.ParseHTML;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.ca.server.CACertificateStoreServerImpl;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.data.impl.PrivateKeyCertificateChainImpl;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.data.CertificateStatus;
import com.syrinex.crypto.certificate.status.data.CertificateStatusCertificateChain;
import com.syrinex.crypto.certificate.status.data.GoodStatus;
import com.syrinex.crypto.certificate.status.data.RevokedStatus;
import com.syrinex.crypto.certificate.status.server.OCSPServerImpl;
import com.syrinex.crypto.certificate.util.CertificateUtil;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.data.TimestampedSignatureCertificateChain;
import com.syrinex.crypto.signature.data.impl.IOSignedData;
import com.syrinex.crypto.signature.data.impl.SignatureCertificateChainImpl;
import com.syrinex.crypto.signature.data.impl.SignatureUtils;
import com.syrinex.crypto.signature.data.impl.SignedDataCMS;
import com.syrinex.crypto.signature.data.impl.SignedDataHTMLSMIME;
import com.syrinex.crypto.signature.data.impl.SignedDataSMIME;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;
import com.syrinex.crypto.utils.XSLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TimeZone;

import javax.xml.transform.TransformerException;

import org.apache.commons.io.CopyUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Each instance holds its own cached stylesheets and the partner and software code strings that
 * every signed-data object it creates receives; the code-signing key in csKey is static and shared
 * by all instances.
 */
public class SignatureServerImpl extends SignatureServer {

    /**
     * Cached stylesheet streams, one per report kind. Each is filled on first use by its getter
     * and rewound on every later call, and it stays open for the life of the instance.
     */
    InputStream signatureXSLInput = null;
    InputStream signatureDocXSLInput = null;
    InputStream verifyXSLInput = null;

    /**
     * Passed unchanged to the constructor of every IOSignedData made by getIOSignedDataForFormat.
     */
    String partnerName;
    String softCode;

    /**
     * Delegates to the two-argument constructor with fixed default partner and software code
     * strings.
     */
    public SignatureServerImpl() {
        this("Acme Corp (Document Signing Solutions)", "Acme Sign API v. 2.5");
    }

    // ************************************************************************* //
    // costruttori
    // ************************************************************************* //
    /**
     * @param partnerName nome del partner della soluzione
     * @param softCode    codice identificativo della soluzione
     */
    // ************************************************************************* //
    public SignatureServerImpl(String partnerName, String softCode) {
        this.partnerName = partnerName;
        this.softCode = softCode;
    }

    // metodi delle interfacce
    // helpers per le operazioni di firma

    protected IOSignedData getIOSignedDataForFormat(String format) {
        // Matching is exact and case-sensitive against three names: "S/MIME", "CMS" and "HTML -
        // S/MIME". Any other string, such as "cms" or "SMIME", yields null. The callers below use
        // the result directly, so a valid format name is a precondition for them.
        if (format.equals("S/MIME"))
            return new SignedDataSMIME(partnerName, softCode);
        else
            if (format.equals("CMS"))
                return new SignedDataCMS(partnerName, softCode);
            else
                if (format.equals("HTML - S/MIME"))
                    return new SignedDataHTMLSMIME(partnerName, softCode);
                else
                    return null;
    }
    
    protected SignedData doInitSignedData(String fileName) throws IOException {
        // Only the last path element is recorded as the content name, so "/tmp/in/doc.pdf" is
        // stored as "doc.pdf". The file stream is closed in finally whether or not reading
        // succeeds.
        File file = new File(fileName);
        FileInputStream fInput = null;
        try {
            fInput = new FileInputStream(file);
            return doInitSignedData(fInput, file.getName()); 
        } finally {
            IOUtils.closeQuietly(fInput);
        }
    }
    
    protected SignedData doInitSignedData(InputStream dataToSign, String name) throws IOException {
        // Without an explicit format, the content is wrapped as S/MIME.
        return doInitSignedData(dataToSign, name, "S/MIME");
    }
    
    protected SignedData doInitSignedData(InputStream dataToSign, String name, String format) throws IOException {
        IOSignedData signedData = getIOSignedDataForFormat(format);
        signedData.readContentFromStream(dataToSign, name);
        return signedData;
    }

    // operazioni sul sig
    
    protected void doSaveSignedData(IOSignedData signedData, OutputStream signatureStream) throws IOException {
        // The caller's stream is closed after writing and cannot be used afterwards.
        // exportToHTMLDoc depends on a ByteArrayOutputStream still giving back its bytes after
        // close.
        signedData.writeTo(signatureStream);
        signatureStream.close();
    }
    
    protected SignedData doReadSignedData(String fileName) throws IOException, BadFormatException {
        SignedData result = null;
        FileInputStream fInput = null;
        try {
            fInput = new FileInputStream(fileName);
            // The format is chosen by a case-sensitive suffix test. "a.p7s" is read as CMS, while
            // "a.P7S" or "a.eml" fall back to S/MIME.
            if(fileName.endsWith(".p7s")) {
                result = doReadSignedData(fInput, "CMS");
            } else {
                result = doReadSignedData(fInput, "S/MIME");
            }
        } finally {
            IOUtils.closeQuietly(fInput);
        }
        return result;
    }

    protected SignedData doReadSignedData(String fileName, String format) throws IOException, BadFormatException {
        SignedData result = null;
        FileInputStream fInput = null;
        try {
            fInput = new FileInputStream(fileName);
            // Unlike the one-argument file variant, the caller picks the format here, so the file
            // name suffix plays no part.
            result = doReadSignedData(fInput, format);
        } finally {
            IOUtils.closeQuietly(fInput);
        }
        return result; 
    }

    protected SignedData doReadSignedData(InputStream dataSigned) throws
            IOException, BadFormatException {
        // Defaults to S/MIME, as the file-based reader does for any name not ending in ".p7s".
        return doReadSignedData(dataSigned, "S/MIME");
    }
    
    protected SignedData doReadSignedData(InputStream dataSigned, String format) throws
            IOException, BadFormatException {
        IOSignedData signedData = getIOSignedDataForFormat(format);
        signedData.readSignatureFromStream(dataSigned);
        return signedData;
    }
    
    protected SignedData doReadSignedData(InputStream content, String contentName, InputStream signatures) throws IOException, BadFormatException {
        return doReadSignedData(content, contentName, signatures, "S/MIME");
    }

    protected SignedData doReadSignedData(InputStream content, String contentName, InputStream signatures, String format) throws IOException, BadFormatException {
        IOSignedData signedData = getIOSignedDataForFormat(format);
        // Detached form: the content and its signatures come from two separate streams.
        // doVerifyReport uses this path to check a report against the signature embedded in it.
        signedData.readSignatureFromStreams(content, contentName, signatures);
        return signedData;
    }
    
    protected void doSaveSignedContent(IOSignedData signedData, OutputStream contentStream) throws IOException {
        // As with doSaveSignedData, the caller's stream is closed once the content is written.
        signedData.writeSignedContentTo(contentStream);
        contentStream.close();
    }
    
    protected void doSaveSignatures(IOSignedData signedData, OutputStream signatureStream) throws IOException {
        // Writes only the signatures, without the content, and then closes the stream.
        signedData.writeSignaturesTo(signatureStream);
        signatureStream.close();
    }
    
    // helpers per il cms signed data to html

    private void appendBase64Rows(byte[] bytes, StringBuffer data) throws IOException {
        // Base64-encodes the bytes and splits the text into rows of at most 64 characters, each
        // wrapped in BINARY_ROW tags. For 100 input bytes the encoding is 136 characters (34
        // groups of four), which gives rows of 64, 64 and 8. The byte-to-char cast is sound
        // because Base64 output is ASCII. An empty array produces no rows at all.
        final String BINARY_ROW_OPEN_TAG = "<BINARY_ROW>";
        final String BINARY_ROW_CLOSE_TAG = "</BINARY_ROW>";
        char[] buf = new char[64];

        bytes = Base64.encode(bytes);

        for(int i = 0; i < bytes.length; i += buf.length) {
            int index;
            
            // Stops at 64 characters or at the end of the encoded data, whichever comes first, so
            // index ends up holding the length of this row.
            for (index = 0;index != buf.length && i + index < bytes.length;index++) {
                buf[index] = (char)bytes[i + index];
            }
            
            data.append(BINARY_ROW_OPEN_TAG);
            data.append(new String(buf, 0, index));
            data.append(BINARY_ROW_CLOSE_TAG);
        }
    }

    // escape dei caratteri speciali xml nel testo
    private static String escapeXml(String text) {
        // Replaces the four characters &, <, > and the double quote with entities and copies every
        // other character as is, so "A&B <x>" becomes "A&amp;B &lt;x&gt;". The input must be
        // non-null, because text.length() is called on it.
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Loads the document-report stylesheet once and keeps it in signatureDocXSLInput. A path named
     * by the xsl.signatureDoc property is tried first. If that property is missing, the bundled
     * xsl/signatureDoc.slc resource is used and always passed through XSLUtils.getXSL, whatever
     * xsl.signed says. A file named by the property goes through XSLUtils.getXSL only when
     * xsl.signed is enabled; otherwise it is copied into memory unchanged. The flag is read on
     * every call but matters only on the first.
     */
    private InputStream getSignatureDocXSLInput() throws IOException {
        boolean isSignedXSL = isSignedXSLEnabled();
        // se il file xsl non è stato ancora caricato in memoria
        // procedo ai vari tentativi
        if (signatureDocXSLInput == null) {
            InputStream xslSignedDataInput = null;
            // per prima cosa tento di recuperare
            // il path assoluto del file xsl dal
            // file di risorse e di leggere
            // il file xsl da quel percorso
            try {
                // Only MissingResourceException selects the bundled resource. A property that
                // names a file that does not exist raises the FileNotFoundException from
                // FileInputStream, which reaches the caller as an IOException.
                String file = ResourceUtils.getAbsolutePathProperty("xsl.signatureDoc");
                xslSignedDataInput = new FileInputStream(file);
            } catch (MissingResourceException ex) {
                // nessuna property associata al codice:
                // carico il xsl firmato dalle risorse incorporate
                xslSignedDataInput = SignatureServerImpl.class.getResourceAsStream("xsl/signatureDoc.slc");
                isSignedXSL = true;
            }
            // se il flag relativo all'utilizzo del file xsl
            // firmato è attivo procedo alla sua
            // lettura utilizzando il metodo 
            // getXSL contenuto nella classe XSLUtils
            if (isSignedXSL) {
                // Whatever XSLUtils.getXSL returns is cached as it is. The else branch copies the
                // file into a ByteArrayInputStream, so it can be rewound for each later report.
                signatureDocXSLInput = XSLUtils.getXSL(xslSignedDataInput);
            } else {
                signatureDocXSLInput = new ByteArrayInputStream(IOUtils.toByteArray(xslSignedDataInput));
            }
            IOUtils.closeQuietly(xslSignedDataInput);
        }
    // riporta lo stream all'inizio, se supportato
    try {
      // On the in-memory copy this goes back to the first byte, so each report reads the whole
      // stylesheet. A stream whose reset fails is returned at its current position.
      signatureDocXSLInput.reset();
    }catch(IOException ioe) {} // l'eccezione viene ignorata
        return signatureDocXSLInput;
    }

    
    /**
     * Uses the same loading rules as getSignatureDocXSLInput, with the xsl.signature property and
     * the bundled xsl/signature.slc. The result is cached in signatureXSLInput and used by
     * doExportToHTML.
     */
    private InputStream getSignatureXSLInput() throws IOException {
        boolean isSignedXSL = isSignedXSLEnabled();
        // se il file xsl non è stato ancora caricato in memoria
        // procedo ai vari tentativi
        if (signatureXSLInput == null) {
            InputStream xslSignedDataInput = null;
            // per prima cosa tento di recuperare
            // il path assoluto del file xsl dal
            // file di risorse e di leggere
            // il file xsl da quel percorso
            try {
                String file = ResourceUtils.getAbsolutePathProperty("xsl.signature");
                xslSignedDataInput = new FileInputStream(file);
            } catch (MissingResourceException ex) {
                // nessuna property associata al codice:
                // carico il xsl firmato dalle risorse incorporate
                xslSignedDataInput = SignatureServerImpl.class.getResourceAsStream("xsl/signature.slc");
                isSignedXSL = true;
            }
            // se il flag relativo all'utilizzo del file xsl
            // firmato è attivo procedo alla sua
            // lettura utilizzando il metodo 
            // getXSL contenuto nella classe XSLUtils
            if (isSignedXSL) {
                signatureXSLInput = XSLUtils.getXSL(xslSignedDataInput);
            } else {
                signatureXSLInput = new ByteArrayInputStream(IOUtils.toByteArray(xslSignedDataInput));
            }
            IOUtils.closeQuietly(xslSignedDataInput);
        }
    // riporta lo stream all'inizio, se supportato
    try {
      signatureXSLInput.reset();
    }catch(IOException ioe) {} // l'eccezione viene ignorata
        return signatureXSLInput;
    }

    /**
     * Uses the same loading rules again, with the xsl.verification property and
     * xsl/verification.slc. The result is cached in verifyXSLInput for doVerifyToHTML.
     */
    private InputStream getVerifyXSLInput() throws IOException {
        boolean isSignedXSL = isSignedXSLEnabled();
        // se il file xsl non è stato ancora caricato in memoria
        // procedo ai vari tentativi
        if (verifyXSLInput == null) {
            InputStream xslSignedDataInput = null;
            // per prima cosa tento di recuperare
            // il path assoluto del file xsl dal
            // file di risorse e di leggere
            // il file xsl da quel percorso
            try {
                String file = ResourceUtils.getAbsolutePathProperty("xsl.verification");
                xslSignedDataInput = new FileInputStream(file);
            } catch (MissingResourceException ex) {
                // nessuna property associata al codice:
                // carico il xsl firmato dalle risorse incorporate
                xslSignedDataInput = SignatureServerImpl.class.getResourceAsStream("xsl/verification.slc");
                isSignedXSL = true;
            }
            // se il flag relativo all'utilizzo del file xsl
            // firmato è attivo procedo alla sua
            // lettura utilizzando il metodo 
            // getXSL contenuto nella classe XSLUtils
            if (isSignedXSL) {
                verifyXSLInput = XSLUtils.getXSL(xslSignedDataInput);
            } else {
                verifyXSLInput = new ByteArrayInputStream(IOUtils.toByteArray(xslSignedDataInput));
            }
            IOUtils.closeQuietly(xslSignedDataInput);
        }
    // riporta lo stream all'inizio, se supportato
    try {
      verifyXSLInput.reset();
    }catch(IOException ioe) {} // l'eccezione viene ignorata
        return verifyXSLInput;
    }

    /**
     * @return flag relativo all'utilizzo del foglio di stile firmato
     * true di default
     */
    private boolean isSignedXSLEnabled() {
        // Boolean.valueOf yields true only for "true" in any letter case, so a value such as "yes"
        // or "1" turns the flag off. Only a failed lookup, including a missing property, keeps the
        // default of true.
        final String SIGNED_XSL_PROP = "xsl.signed";
        try {
            String property = ResourceUtils.getProperties().getString(SIGNED_XSL_PROP);
            return Boolean.valueOf(property);
        } catch (Exception e) {
        /* 
         * il flag relativo all'utilizzo del foglio di stile firmato
         * se non presente è considerato true
         */
            return true;
            }
    }

    /**
     * Builds a CMS_SIGNATURE XML string that summarises the signers and renders it with the
     * signature stylesheet. For each signer it writes the certificate chain and a SIGNATURE
     * element, whose attributes are the digest and encryption algorithm OIDs and whose body is the
     * signature in Base64 rows. It then writes a DEVICE_INFO block when a software vendor is
     * present, and every timestamp token attribute. The content name, size and format names
     * follow, and htmlStream is closed at the end.
     */
    protected void doExportToHTML(SignedData signedData, OutputStream htmlStream) throws IOException,
                                                                                         ParseException,
                                                                                         TransformerException {
        final String ROOT_OPEN_TAG = "<CMS_SIGNATURE>";
        final String ROOT_CLOSE_TAG = "</CMS_SIGNATURE>";
        StringBuffer xmlData = new StringBuffer();
        SignatureCertificateChain[] signChains = signedData.getSignatures();

        xmlData.append(ROOT_OPEN_TAG);
        xmlData.append("<SIGNERS>");

        // scrittura firmatari
        for(int i = 0; i < signChains.length; i++) {
            SignatureCertificateChain signChain = signChains[i];
            final String SIGNER_OPEN_TAG = "<SIGNER>";
            final String SIGNER_CLOSE_TAG = "</SIGNER>";
            final String SIGNATURE_OPEN_TAG_W_DIGEST_ALG = "<SIGNATURE DIGEST_ALG=\"";
            final String SIGNATURE_OPEN_TAG_W_ENCRYPT_ALG = "\" ENCRYPT_ALG=\"";
            final String SIGNATURE_OPEN_TAG_TERMINATOR = "\">";
            final String SIGNATURE_CLOSE_TAG = "</SIGNATURE>";

            xmlData.append(SIGNER_OPEN_TAG);
            CertificateUtil.exportCertificateChainToXML(signChain.getMainCertificateChain(), xmlData);
            xmlData.append(SIGNATURE_OPEN_TAG_W_DIGEST_ALG);
            xmlData.append(signChain.getDigestAlgorithmOID());
            xmlData.append(SIGNATURE_OPEN_TAG_W_ENCRYPT_ALG);
            xmlData.append(signChain.getEncryptionAlgorithmOID());
            xmlData.append(SIGNATURE_OPEN_TAG_TERMINATOR);

            appendBase64Rows(signChain.getSignature(), xmlData);

            xmlData.append(SIGNATURE_CLOSE_TAG);

            // soft_vendor
            String softVendor = signChain.getSoftwareVendor();
            // Whether DEVICE_INFO is written depends only on the vendor being non-null. The other
            // three values also go through escapeXml, so each of them must be non-null as well.
            if(softVendor != null) {
                final String DEVICE_INFO_OPEN_TAG = "<DEVICE_INFO>";
                final String SOFT_VENDOR_OPEN_TAG = "<SOFT_VENDOR>";
                final String SOFT_VENDOR_CLOSE_TAG = "</SOFT_VENDOR>";
                final String SOFT_CODE_OPEN_TAG = "<SOFT_CODE>";
                final String SOFT_CODE_CLOSE_TAG = "</SOFT_CODE>";
                final String LIB_VENDOR_OPEN_TAG = "<LIB_VENDOR>";
                final String LIB_VENDOR_CLOSE_TAG = "</LIB_VENDOR>";
                final String LIB_NAME_OPEN_TAG = "<LIB_NAME>";
                final String LIB_NAME_CLOSE_TAG = "</LIB_NAME>";
                final String DEVICE_INFO_CLOSE_TAG = "</DEVICE_INFO>";

                xmlData.append(DEVICE_INFO_OPEN_TAG);

                xmlData.append(SOFT_VENDOR_OPEN_TAG);
                xmlData.append(escapeXml(softVendor));
                xmlData.append(SOFT_VENDOR_CLOSE_TAG);

                xmlData.append(SOFT_CODE_OPEN_TAG);
                xmlData.append(escapeXml(signChain.getSoftwareCode()));
                xmlData.append(SOFT_CODE_CLOSE_TAG);

                xmlData.append(LIB_VENDOR_OPEN_TAG);
                xmlData.append(escapeXml(signChain.getLibraryVendor()));
                xmlData.append(LIB_VENDOR_CLOSE_TAG);

                xmlData.append(LIB_NAME_OPEN_TAG);
                xmlData.append(escapeXml(signChain.getLibraryName()));
                xmlData.append(LIB_NAME_CLOSE_TAG);

                xmlData.append(DEVICE_INFO_CLOSE_TAG);
            }

            // scrittura tstoken
            TimestampTokenCertificateChain[] tsTokens = signChain.getTimestampTokenAttributes();

            // TIMESTAMPS is written even when the signer has no tokens, which gives an empty
            // element. Tokens keep the order that getTimestampTokenAttributes returns, whereas
            // doVerifyToHTML sorts them.
            final String TST_ROOT_OPEN_TAG = "<TIMESTAMPS>";
            xmlData.append(TST_ROOT_OPEN_TAG);
            for(int j = 0; j < tsTokens.length; j++) {
                TimestampTokenCertificateChain tsToken = tsTokens[j];
                final String TSTOKENWRAPPER_OPEN_TAG = "<TIMESTAMP>";
                final String TSTOKENWRAPPER_CLOSE_TAG = "</TIMESTAMP>";
                final String SERIAL_OPEN_TAG = "<TOKENSERIAL>";
                final String SERIAL_CLOSE_TAG = "</TOKENSERIAL>";
                final String HASH_OPEN_TAG = "<HASH>";
                final String HASH_CLOSE_TAG = "</HASH>";
                final String PREVIOUS_HASH_OPEN_TAG = "<PREVIOUS>";
                final String PREVIOUS_HASH_CLOSE_TAG = "</PREVIOUS>";
                final String CURRENT_HASH_OPEN_TAG = "<CURRENT>";
                final String CURRENT_HASH_CLOSE_TAG = "</CURRENT>";
                final String NEXT_HASH_OPEN_TAG = "<NEXT>";
                final String NEXT_HASH_CLOSE_TAG = "</NEXT>";
                final String TS_TOKEN_TIME_UTC_OPEN_TAG = "<TIME_UTC>";
                final String TS_TOKEN_TIME_UTC_CLOSE_TAG = "</TIME_UTC>";
                final String TS_TOKEN_TIME_LOCAL_OPEN_TAG = "<TIME_LOCAL>";
                final String TS_TOKEN_TIME_LOCAL_CLOSE_TAG = "</TIME_LOCAL>";
                final String TS_TOKEN_TIME_OPEN_TAG = "<TIME>";
                final String TS_TOKEN_TIME_CLOSE_TAG = "</TIME>";
                final String TS_TOKEN_TIME_ZONE_OPEN_TAG = "<ZONE>";
                final String TS_TOKEN_TIME_ZONE_CLOSE_TAG = "</ZONE>";

                xmlData.append(TSTOKENWRAPPER_OPEN_TAG);

                // A token is rendered with the same SIGNATURE element layout as its signer and
                // reuses the signer's attribute constants.
                CertificateUtil.exportCertificateChainToXML(tsToken.getMainCertificateChain(), xmlData);
                xmlData.append(SIGNATURE_OPEN_TAG_W_DIGEST_ALG);
                xmlData.append(tsToken.getDigestAlgorithmOID());
                xmlData.append(SIGNATURE_OPEN_TAG_W_ENCRYPT_ALG);
                xmlData.append(tsToken.getEncryptionAlgorithmOID());
                xmlData.append(SIGNATURE_OPEN_TAG_TERMINATOR);

                appendBase64Rows(tsToken.getSignature(), xmlData);

                xmlData.append(SIGNATURE_CLOSE_TAG);

                xmlData.append(SERIAL_OPEN_TAG);
                xmlData.append(tsToken.getSerialNumber());
                xmlData.append(SERIAL_CLOSE_TAG);

                xmlData.append(HASH_OPEN_TAG);

                xmlData.append(PREVIOUS_HASH_OPEN_TAG);
                // Each of the three hashes is written as lowercase hexadecimal, two characters per
                // byte, so a 20-byte hash becomes 40 characters.
                xmlData.append(new String(Hex.encode(tsToken.getPreviousHash())));
                xmlData.append(PREVIOUS_HASH_CLOSE_TAG);

                xmlData.append(CURRENT_HASH_OPEN_TAG);
                xmlData.append(new String(Hex.encode(tsToken.getCurrentHash())));
                xmlData.append(CURRENT_HASH_CLOSE_TAG);

                xmlData.append(NEXT_HASH_OPEN_TAG);
                xmlData.append(new String(Hex.encode(tsToken.getNextHash())));
                xmlData.append(NEXT_HASH_CLOSE_TAG);

                xmlData.append(HASH_CLOSE_TAG);

                // The same instant is formatted twice: once in the JVM default zone and once in
                // UTC. For an instant at 10:00 UTC on a JVM set to UTC+1, TIME_UTC holds 10:00:00
                // and TIME holds 11:00:00.
                String localDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", tsToken.getTimestamp());
                TimeZone tz = TimeZone.getTimeZone("Etc/UTC");
                String utcDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", tsToken.getTimestamp(), tz);

                xmlData.append(TS_TOKEN_TIME_UTC_OPEN_TAG);
                xmlData.append(utcDate);
                xmlData.append(TS_TOKEN_TIME_UTC_CLOSE_TAG);

                xmlData.append(TS_TOKEN_TIME_LOCAL_OPEN_TAG);
                xmlData.append(TS_TOKEN_TIME_OPEN_TAG);
                xmlData.append(localDate);
                xmlData.append(TS_TOKEN_TIME_CLOSE_TAG);
                xmlData.append(TS_TOKEN_TIME_ZONE_OPEN_TAG);
                // getDisplayName gives the long standard-time name of the default zone in the
                // default locale. It does not change during daylight saving, even when the local
                // time above includes the shift.
                xmlData.append(TimeZone.getDefault().getDisplayName());
                xmlData.append(TS_TOKEN_TIME_ZONE_CLOSE_TAG);
                xmlData.append(TS_TOKEN_TIME_LOCAL_CLOSE_TAG);

                xmlData.append(TSTOKENWRAPPER_CLOSE_TAG);
            }
            xmlData.append("</TIMESTAMPS>");

            xmlData.append(SIGNER_CLOSE_TAG);
        }

        xmlData.append("</SIGNERS>");
        
        // output nome dato firmato
        String dataName = signedData.getContentFileName();
        // A missing content name becomes an empty DATA_NAME element, so the stylesheet always
        // finds the tag.
        if(dataName == null) {
            xmlData.append("<DATA_NAME/>");
        } else {
            xmlData.append("<DATA_NAME>");
            xmlData.append(escapeXml(dataName));
            xmlData.append("</DATA_NAME>");
        }
        xmlData.append("<DATA_SIZE>");
        xmlData.append(signedData.getContentSize());
        xmlData.append("</DATA_SIZE>");

        xmlData.append("<SIGNATURE_FORMAT>");
        xmlData.append(signedData.getSignatureFormatName());
        xmlData.append("</SIGNATURE_FORMAT>");
        
        xmlData.append("<ENVELOPE_FORMAT>");
        xmlData.append(signedData.getEnvelopeFormatName());
        xmlData.append("</ENVELOPE_FORMAT>");

        xmlData.append(ROOT_CLOSE_TAG);

        // The XML carries no declaration, so its bytes must be UTF-8, the default encoding an XML
        // parser assumes. Names and escaped text can then hold non-ASCII characters.
        InputStream xmlInput = new ByteArrayInputStream(xmlData.toString().getBytes("UTF-8"));
        InputStream xslInput = getSignatureXSLInput();
        
        // trasformazione xml->html, con base_path passato come parametro xsl
            XmlUtils.transform(xmlInput, xslInput, htmlStream, null, getTransformParams());
        htmlStream.close();
    }

    /**
     * Chiave di firma dell'applicazione per i documenti html
    */
    static PrivateKeyCertificateChain csKey;
    /**
     * Loads the code-signing key on the first call, from the cs.ks JKS keystore bundled next to
     * this class, under the alias "code signing". The key is kept in the static csKey shared by
     * every instance. Any failure is printed and yields null without caching anything, so the next
     * call tries again; callers have to cope with null.
     */
    public static PrivateKeyCertificateChain getCSKey() {
        try {
            if(csKey == null) {
                InputStream is = SignatureServerImpl.class.getResourceAsStream("cs.ks");
                KeyStore csKeyStore = KeyStore.getInstance("JKS");
                try {
                    csKeyStore.load(is, "KEYSTORE_PASSWORD".toCharArray());
                } finally {
                    is.close();
                }
                csKey=new PrivateKeyCertificateChainImpl(csKeyStore, "code signing");
            }
            return csKey;
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Builds a self-contained HTML document report. The XML carries the complete saved signed data
     * in BINARY_DATA and, for each signer, values read directly from the BouncyCastle
     * SignerInformation. After the transform, the HTML is signed with the code-signing key and the
     * detached signature is put in through addMeta. signedData must be an IOSignedData and each
     * signer chain a SignatureCertificateChainImpl, because both are cast without a check.
     */
    public void exportToHTMLDoc(SignedData signedData, OutputStream htmlStream) throws IOException, ParseException,
    TransformerException {
        final String ROOT_OPEN_TAG = "<CMS_SIGNATURE>";
        final String ROOT_CLOSE_TAG = "</CMS_SIGNATURE>";
        StringBuffer xmlData = new StringBuffer();
        SignatureCertificateChain[] signChains = signedData.getSignatures();

        xmlData.append(ROOT_OPEN_TAG);
        
        xmlData.append("<BINARY_DATA>");
        // doSaveSignedData closes bOut, which has no effect on a ByteArrayOutputStream, so
        // toByteArray still returns everything that was written.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        this.doSaveSignedData((IOSignedData)signedData, bOut);
        appendBase64Rows(bOut.toByteArray(), xmlData);
        xmlData.append("</BINARY_DATA>");

        xmlData.append("<SIGNERS>");

        // scrittura firmatari
        for(int i = 0; i < signChains.length; i++) {
            SignatureCertificateChain signChain = signChains[i];
            final String SIGNER_OPEN_TAG = "<SIGNER>";
            final String SIGNER_CLOSE_TAG = "</SIGNER>";
            final String SIGNATURE_OPEN_TAG_W_DIGEST_ALG = "<SIGNATURE DIGEST_ALG=\"";
            final String SIGNATURE_OPEN_TAG_W_ENCRYPT_ALG = "\" ENCRYPT_ALG=\"";
            final String SIGNATURE_OPEN_TAG_TERMINATOR = "\">";
            final String SIGNATURE_CLOSE_TAG = "</SIGNATURE>";

            xmlData.append(SIGNER_OPEN_TAG);
            CertificateUtil.exportCertificateChainToXML(signChain.getMainCertificateChain(), xmlData);
            // Unlike doExportToHTML, the algorithm OIDs and signature bytes come from the
            // SignerInformation rather than from the chain getters.
            SignerInformation signerInfo = ((SignatureCertificateChainImpl)signChain).getSignerInformation();
            
            xmlData.append(SIGNATURE_OPEN_TAG_W_DIGEST_ALG);
            xmlData.append(signerInfo.getDigestAlgOID());
            xmlData.append(SIGNATURE_OPEN_TAG_W_ENCRYPT_ALG);
            xmlData.append(signerInfo.getEncryptionAlgOID());
            xmlData.append(SIGNATURE_OPEN_TAG_TERMINATOR);

            appendBase64Rows(signerInfo.getSignature(), xmlData);

            xmlData.append(SIGNATURE_CLOSE_TAG);

            // soft_vendor
            
            AttributeTable attribTable = signerInfo.getSignedAttributes();
            
            
            // Device info comes from the signed attribute SignatureUtils.id_Software when it is
            // present. Its first value must be a sequence of four UTF-8 strings, in the order
            // vendor, software code, library vendor and library name. Any other shape ends in a
            // ClassCastException or an index error.
            if(attribTable != null) {
                Attribute attrib = attribTable.get(SignatureUtils.id_Software);
                if(attrib != null) {
                    DERSequence derSeq = (DERSequence)attrib.getAttrValues().getObjectAt(0);
                    
                    final String DEVICE_INFO_OPEN_TAG = "<DEVICE_INFO>";
                    final String SOFT_VENDOR_OPEN_TAG = "<SOFT_VENDOR>";
                    final String SOFT_VENDOR_CLOSE_TAG = "</SOFT_VENDOR>";
                    final String SOFT_CODE_OPEN_TAG = "<SOFT_CODE>";
                    final String SOFT_CODE_CLOSE_TAG = "</SOFT_CODE>";
                    final String LIB_VENDOR_OPEN_TAG = "<LIB_VENDOR>";
                    final String LIB_VENDOR_CLOSE_TAG = "</LIB_VENDOR>";
                    final String LIB_NAME_OPEN_TAG = "<LIB_NAME>";
                    final String LIB_NAME_CLOSE_TAG = "</LIB_NAME>";
                    final String DEVICE_INFO_CLOSE_TAG = "</DEVICE_INFO>";
                    
    
                    xmlData.append(DEVICE_INFO_OPEN_TAG);
                    
                    xmlData.append(SOFT_VENDOR_OPEN_TAG);
        
                    xmlData.append(escapeXml(((DERUTF8String)derSeq.getObjectAt(0)).getString()));
        
                    xmlData.append(SOFT_VENDOR_CLOSE_TAG);
        
                    xmlData.append(SOFT_CODE_OPEN_TAG);
                    xmlData.append(escapeXml(((DERUTF8String)derSeq.getObjectAt(1)).getString()));
                    xmlData.append(SOFT_CODE_CLOSE_TAG);
        
                    xmlData.append(LIB_VENDOR_OPEN_TAG);
                    xmlData.append(escapeXml(((DERUTF8String)derSeq.getObjectAt(2)).getString()));
                    xmlData.append(LIB_VENDOR_CLOSE_TAG);
        
                    xmlData.append(LIB_NAME_OPEN_TAG);
                    xmlData.append(escapeXml(((DERUTF8String)derSeq.getObjectAt(3)).getString()));
                    xmlData.append(LIB_NAME_CLOSE_TAG);
        
                    xmlData.append(DEVICE_INFO_CLOSE_TAG);
                }
            }
            
            // scrittura attributi firmati
            
            AttributeTable signedAttrs=signerInfo.getSignedAttributes();
            // The REQUESTER block is written only if the signed attributes carry this OID. Its
            // first value must be a sequence whose first two elements are strings, which are
            // written as NAME and ID.
            DERObjectIdentifier firmaDelegOID=new DERObjectIdentifier("1.3.6.1.4.1.18332.999.1");
            
            if (signedAttrs != null) {
                Attribute attribFirmaDeleg = signedAttrs.get(firmaDelegOID);
                
                if(attribFirmaDeleg != null) {
                    ASN1Sequence attrValues = (ASN1Sequence)attribFirmaDeleg.getAttrValues().getObjectAt(0);
                    
                    DERString firmaDelegRequesterName=(DERString)attrValues.getObjectAt(0);
                    DERString firmaDelegRequesterID=(DERString)attrValues.getObjectAt(1);
                    
                    final String REQUESTER_TAG_OPEN = "<REQUESTER>";
                    final String REQUESTER_TAG_CLOSE = "</REQUESTER>";

                    final String NAME_OPEN_TAG = "<NAME>";
                    final String ID_OPEN_TAG = "<ID>";
                    final String NAME_CLOSE_TAG = "</NAME>";
                    final String ID_CLOSE_TAG = "</ID>";

                    
                    xmlData.append(REQUESTER_TAG_OPEN);
                    
                    xmlData.append(NAME_OPEN_TAG);
                    xmlData.append(escapeXml(firmaDelegRequesterName.getString()));
                    xmlData.append(NAME_CLOSE_TAG);

                    xmlData.append(ID_OPEN_TAG);
                    xmlData.append(escapeXml(firmaDelegRequesterID.getString()));
                    xmlData.append(ID_CLOSE_TAG);
                    
                    xmlData.append(REQUESTER_TAG_CLOSE);
                }
            }
            
            // scrittura marca
            if(signChain instanceof TimestampedSignatureCertificateChain) {
                // Only a TimestampedSignatureCertificateChain yields a timestamp here, at most one
                // per signer, placed directly in SIGNER with no TIMESTAMPS wrapper. signChain and
                // signerInfo are switched to the timestamp's own chain, so the SIGNATURE element
                // describes the token, while the serial, hashes and time come from tsSignChain.
                // The switch lasts only for this iteration, because signChain is set again from
                // signChains at the top of the loop.
                TimestampedSignatureCertificateChain tsSignChain = (TimestampedSignatureCertificateChain)signChain;
                signChain = tsSignChain.getTimestampChain();
                
                final String TSTOKENWRAPPER_OPEN_TAG = "<TIMESTAMP>";
                final String TSTOKENWRAPPER_CLOSE_TAG = "</TIMESTAMP>";
                final String SERIAL_OPEN_TAG = "<TOKENSERIAL>";
                final String SERIAL_CLOSE_TAG = "</TOKENSERIAL>";
                final String HASH_OPEN_TAG = "<HASH>";
                final String HASH_CLOSE_TAG = "</HASH>";
                final String PREVIOUS_HASH_OPEN_TAG = "<PREVIOUS>";
                final String PREVIOUS_HASH_CLOSE_TAG = "</PREVIOUS>";
                final String CURRENT_HASH_OPEN_TAG = "<CURRENT>";
                final String CURRENT_HASH_CLOSE_TAG = "</CURRENT>";
                final String NEXT_HASH_OPEN_TAG = "<NEXT>";
                final String NEXT_HASH_CLOSE_TAG = "</NEXT>";
                final String TS_TOKEN_TIME_UTC_OPEN_TAG = "<TIME_UTC>";
                final String TS_TOKEN_TIME_UTC_CLOSE_TAG = "</TIME_UTC>";
                final String TS_TOKEN_TIME_LOCAL_OPEN_TAG = "<TIME_LOCAL>";
                final String TS_TOKEN_TIME_LOCAL_CLOSE_TAG = "</TIME_LOCAL>";
                final String TS_TOKEN_TIME_OPEN_TAG = "<TIME>";
                final String TS_TOKEN_TIME_CLOSE_TAG = "</TIME>";
                final String TS_TOKEN_TIME_ZONE_OPEN_TAG = "<ZONE>";
                final String TS_TOKEN_TIME_ZONE_CLOSE_TAG = "</ZONE>";

                xmlData.append(TSTOKENWRAPPER_OPEN_TAG);

                CertificateUtil.exportCertificateChainToXML(signChain.getMainCertificateChain(), xmlData);
                signerInfo = ((SignatureCertificateChainImpl)signChain).getSignerInformation();
                xmlData.append(SIGNATURE_OPEN_TAG_W_DIGEST_ALG);
                xmlData.append(signerInfo.getDigestAlgOID());
                xmlData.append(SIGNATURE_OPEN_TAG_W_ENCRYPT_ALG);
                xmlData.append(signerInfo.getEncryptionAlgOID());
                xmlData.append(SIGNATURE_OPEN_TAG_TERMINATOR);

                appendBase64Rows(signerInfo.getSignature(), xmlData);

                xmlData.append(SIGNATURE_CLOSE_TAG);

                xmlData.append(SERIAL_OPEN_TAG);
                xmlData.append(tsSignChain.getTimeStampSerialNumber());
                xmlData.append(SERIAL_CLOSE_TAG);

                xmlData.append(HASH_OPEN_TAG);

                xmlData.append(PREVIOUS_HASH_OPEN_TAG);
                xmlData.append(new String(Hex.encode(tsSignChain.getPreviousHash())));
                xmlData.append(PREVIOUS_HASH_CLOSE_TAG);

                xmlData.append(CURRENT_HASH_OPEN_TAG);
                xmlData.append(new String(Hex.encode(tsSignChain.getCurrentHash())));
                xmlData.append(CURRENT_HASH_CLOSE_TAG);

                xmlData.append(NEXT_HASH_OPEN_TAG);
                xmlData.append(new String(Hex.encode(tsSignChain.getNextHash())));
                xmlData.append(NEXT_HASH_CLOSE_TAG);

                xmlData.append(HASH_CLOSE_TAG);

                String localDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", tsSignChain.getTimestampDate());
                TimeZone tz = TimeZone.getTimeZone("Etc/UTC");
                String utcDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", tsSignChain.getTimestampDate(), tz);

                xmlData.append(TS_TOKEN_TIME_UTC_OPEN_TAG);
                xmlData.append(utcDate);
                xmlData.append(TS_TOKEN_TIME_UTC_CLOSE_TAG);

                xmlData.append(TS_TOKEN_TIME_LOCAL_OPEN_TAG);
                xmlData.append(TS_TOKEN_TIME_OPEN_TAG);
                xmlData.append(localDate);
                xmlData.append(TS_TOKEN_TIME_CLOSE_TAG);
                xmlData.append(TS_TOKEN_TIME_ZONE_OPEN_TAG);
                xmlData.append(TimeZone.getDefault().getDisplayName());
                xmlData.append(TS_TOKEN_TIME_ZONE_CLOSE_TAG);
                xmlData.append(TS_TOKEN_TIME_LOCAL_CLOSE_TAG);

                xmlData.append(TSTOKENWRAPPER_CLOSE_TAG);
            }
            
            xmlData.append(SIGNER_CLOSE_TAG);
        }

        xmlData.append("</SIGNERS>");
        
        // output nome dato firmato
        String dataName = signedData.getContentFileName();
        if(dataName == null) {
            xmlData.append("<DATA_NAME/>");
        } else {
            xmlData.append("<DATA_NAME>");
            xmlData.append(escapeXml(dataName));
            xmlData.append("</DATA_NAME>");
        }
        xmlData.append("<DATA_SIZE>");
        xmlData.append(signedData.getContentSize());
        xmlData.append("</DATA_SIZE>");

        xmlData.append("<SIGNATURE_FORMAT>");
        xmlData.append(signedData.getSignatureFormatName());
        xmlData.append("</SIGNATURE_FORMAT>");
        
        xmlData.append("<ENVELOPE_FORMAT>");
        xmlData.append(signedData.getEnvelopeFormatName());
        xmlData.append("</ENVELOPE_FORMAT>");

        xmlData.append(ROOT_CLOSE_TAG);

        InputStream xmlInput = new ByteArrayInputStream(xmlData.toString().getBytes("UTF-8"));
        InputStream xslInput = getSignatureDocXSLInput();
        
        // trasformazione xml->html, con base_path passato come parametro xsl;
        // l'html risultante viene poi firmato e la firma inserita nei meta
       ByteArrayOutputStream bOuthtmlStream=new ByteArrayOutputStream();   
			// The transformed HTML is kept in memory so it can be signed and rewritten before
			// anything reaches htmlStream.
			XmlUtils.transform(xmlInput, xslInput, bOuthtmlStream, null, getTransformParams());
			ByteArrayInputStream bInput=new ByteArrayInputStream(bOuthtmlStream.toByteArray());
			ParseHTML parser =new ParseHTML(bInput);
			
			// The string that extractMeta returns for OIDSLC is exactly the text that gets signed,
			// taken as bytes in the platform default charset.
			String html = parser.extractMeta(SignedDataHTMLSMIME.OIDSLC);
			ByteArrayInputStream bInputHtml=new ByteArrayInputStream(html.getBytes());
			
			
			
			ByteArrayOutputStream bOutSignatureHTML=new ByteArrayOutputStream();
			ByteArrayOutputStream bOutSignatureHTMLEncode=new ByteArrayOutputStream();
			
      try {
				// The report is signed under the name report.html, the same name doVerifyReport
				// passes when it reads the signature back.
				SignedData reportSignedData = initSignedData(bInputHtml, "report.html"); 
				PrivateKeyCertificateChain privKeyCertChain = getCSKey();
	      reportSignedData.addSignature(privKeyCertChain, "KEY_PASSWORD");
	      saveSignatures(reportSignedData,bOutSignatureHTML);
				// The detached signature is Base64-encoded, so addMeta can store it as text.
				Base64.encode(bOutSignatureHTML.toByteArray(), bOutSignatureHTMLEncode);
				
				
     	  try
      	{
					String b64content =new String (bOutSignatureHTMLEncode.toByteArray());
					// If addMeta fails, the failure is only logged and html keeps the text from
					// extractMeta, which is then written without the signature entry.
					html=parser.addMeta(SignedDataHTMLSMIME.OIDSLC, SignedDataHTMLSMIME.OIDP7S, b64content);
      	}
      	catch (Exception ex)
      	{
      		
					getLogger().throwing("SignatureServerImpl","addMeta", ex);
      		
      	}
      	
      	bInput.close();
     	  bInputHtml.close();
	      bOutSignatureHTMLEncode.close();
  	    bOutSignatureHTML.close();
       
      	
      	 CopyUtils.copy(html.getBytes(), htmlStream);
			}catch (Exception ex) {
				// Any failure while signing falls back to the unsigned HTML straight from the
				// transformer, so the caller still receives a report; the logger is the only trace
				// of the problem.
				getLogger().throwing("SignatureServerImpl","ExportToHTMLDoc", ex);
				CopyUtils.copy(bOuthtmlStream.toByteArray(), htmlStream);
			}
			bOuthtmlStream.close();
			 // htmlStream is closed on both the signed path and the fallback path.
			 htmlStream.close();
	}

  /**
   * Returns true only for an "HTML - S/MIME" envelope whose embedded .p7s is present and holds at
   * least one signature. Each signature must pass three checks: its chain is valid against the CA
   * store, its main certificate is fit for code signing, and it verifies over the original report.
   * Any other envelope, a missing .p7s or zero signatures gives false. With two signatures where
   * only the second fails verify, the result is false.
   */
  protected boolean doVerifyReport(SignedData signedData) throws IOException, BadFormatException {
    boolean result = false;
    // The cast below assumes that an envelope named "HTML - S/MIME" is a SignedDataHTMLSMIME, as
    // getIOSignedDataForFormat creates for that name.
    if (signedData.getEnvelopeFormatName().equals("HTML - S/MIME")) {
      SignedDataHTMLSMIME htmlSignedData = (SignedDataHTMLSMIME) signedData;
  
      InputStream signatures = htmlSignedData.getP7sReport();
      InputStream original = htmlSignedData.getOriginalReport();
  
      if (signatures != null) { 
        // verifica della firma del report (.p7s incapsulato)
        SignedData signedDataReport = readSignedData(original, "report.html", signatures); 
        SignatureCertificateChain[] signaturesreport = signedDataReport.getSignatures();
        // Starting from the length test makes an empty signature list count as a failure. The loop
        // can only lower resp, never raise it, and it checks every signature even after one has
        // failed.
        boolean resp = signaturesreport.length>0;
        for (int cont=0 ;cont<signaturesreport.length; cont++ )
        {
            SignatureCertificateChain signChain=signaturesreport[cont];
            
            try
            {
	            CACertificateStoreService caCertStoreService =CACertificateStoreServerImpl.getCACertificateStoreService();
	            caCertStoreService.checkChainValidity(signChain);
            }catch (ChainValidityException ex){ resp=false; }
            if (!CertificateUtil.isValidForCodeSigning(signChain.getMainCertificate()))
            	resp=false;
            if (!signChain.verify())
            	resp=false;
        }
        result=resp;
      }
    }
      return result;
  }

  /**
   * Finds a certificate status for signChain that is dated after checkDate. Status responses
   * embedded in the signature are tried in order, and the first one is returned that verifies, is
   * signed by a certificate fit for OCSP signing, comes from a responder authorised for the
   * signer's issuer, has a chain the CA store accepts, and carries a status date after checkDate.
   * If none qualifies, the OCSP service is asked directly, and a CommunicationException there
   * yields null.
   */
  protected CertificateStatus getStatusForSignChain(Date checkDate, SignatureCertificateChain signChain) {
    /*
     * inizio controllo stati certificati
     * cerco di ottenerli dall'interno della firma
    */
    CACertificateStoreService caCertStoreService = CACertificateStoreServerImpl.getCACertificateStoreService();
    CertificateStatusCertificateChain[] certStatusChains = signChain.getMainCertificateStatusAttribute();
    // The issuer is taken from the signer's own chain, so an embedded response counts only if its
    // responder is authorised for that issuer.
    X509Certificate issuerCert = signChain.getIssuerCertificateChain().getMainCertificate();

    for(int k=0;  k < certStatusChains.length; k++) {
        CertificateStatusCertificateChain currentCertStatus = certStatusChains[k];

        if(!currentCertStatus.verify())
            continue;
        
        if(!CertificateUtil.isValidForOCSPSigning(currentCertStatus.getMainCertificate()))
            continue;
        
        if(!CertificateUtil.isAuthorizedOCSPResponder(currentCertStatus.getMainCertificate(), issuerCert))
            continue;
        
        try {
            // If checkChainValidity throws, the empty catch below skips this response and the loop
            // moves on to the next one.
            caCertStoreService.checkChainValidity(currentCertStatus);
            
            CertificateStatus certStatus = currentCertStatus.getStatus(signChain);
            // si accetta solo uno stato con data successiva alla data di controllo
            if(!certStatus.getStatusDate().after(checkDate)) {
                // after is strict, so a status dated exactly at checkDate is skipped too. With
                // checkDate at 10:00, a response dated 10:00 is ignored and one dated 10:01 is
                // accepted.
                continue;
            }
            
            return certStatus;
        } catch(ChainValidityException ex) {
    }
    }
    /*
     * fine controllo stati certificati
     * inizio controllo stati certificati
     * ottenerli dall'ocsp server
    */
    OCSPService ocspService = OCSPServerImpl.getOCSPService();
    // The direct query wraps the single chain in a one-element array and asks the response for
    // this chain's status. No date check is applied to that answer.
    CertificateChain[] certsToCheck = new CertificateChain[1];
    certsToCheck[0] = signChain;
    CertificateStatus certStatus = null;
    try {
        CertificateStatusCertificateChain certStatusChain = ocspService.checkCertificatesStatus(certsToCheck);
        certStatus = certStatusChain.getStatus(signChain);
    } catch(CommunicationException ex) {
    }
    /*
     * certStatus può essere null:
     * spetta a chi chiama
     * gestire il valore null
    */
    return certStatus;
  }
  
  /**
   * Writes a VERIFICATION XML report and renders it with the verification stylesheet. For each
   * signer it lists the timestamps, each with a self-closing STATUS element, and then a STATUS for
   * the signature itself, for example <STATUS INTEGRITY="TRUE" IDENTITY="TRUE"/>. INTEGRITY comes
   * from verify and IDENTITY from certificate validity and status. The signer's identity is judged
   * at the earliest timestamp that passed both checks, or at the current time if there is none.
   */
  protected void doVerifyToHTML(SignedData signedData, OutputStream htmlStream)
                        throws IOException, ParseException, TransformerException {
    // inizio esportazione verifica firma

    StringBuffer xmlData = new StringBuffer();
    SignatureCertificateChain[] signChains = signedData.getSignatures();

    // root
    final String VERIFICATION_ROOT_OPEN_TAG = "<VERIFICATION>";
    final String VERIFICATION_ROOT_CLOSE_TAG = "</VERIFICATION>";

    // signers
    final String SIGNER_OPEN_TAG = "<SIGNER>";
    final String SIGNER_CLOSE_TAG = "</SIGNER>";
    final String SIGNATURE_OPEN_TAG_W_DIGEST_ALG = "<SIGNATURE DIGEST_ALG=\"";
    final String SIGNATURE_OPEN_TAG_W_ENCRYPT_ALG = "\" ENCRYPT_ALG=\"";
    final String SIGNATURE_OPEN_TAG_TERMINATOR = "\">";
    final String SIGNATURE_CLOSE_TAG = "</SIGNATURE>";


    // signer timestamp token pattern
    final String TSTOKENWRAPPER_OPEN_TAG = "<TIMESTAMP>";
    final String TSTOKENWRAPPER_CLOSE_TAG = "</TIMESTAMP>";
    final String SERIAL_OPEN_TAG = "<TOKENSERIAL>";
    final String SERIAL_CLOSE_TAG = "</TOKENSERIAL>";
    final String HASH_OPEN_TAG = "<HASH>";
    final String HASH_CLOSE_TAG = "</HASH>";
    final String PREVIOUS_HASH_OPEN_TAG = "<PREVIOUS>";
    final String PREVIOUS_HASH_CLOSE_TAG = "</PREVIOUS>";
    final String CURRENT_HASH_OPEN_TAG = "<CURRENT>";
    final String CURRENT_HASH_CLOSE_TAG = "</CURRENT>";
    final String NEXT_HASH_OPEN_TAG = "<NEXT>";
    final String NEXT_HASH_CLOSE_TAG = "</NEXT>";
    final String TS_TOKEN_TIME_UTC_OPEN_TAG = "<TIME_UTC>";
    final String TS_TOKEN_TIME_UTC_CLOSE_TAG = "</TIME_UTC>";
    final String TS_TOKEN_TIME_LOCAL_OPEN_TAG = "<TIME_LOCAL>";
    final String TS_TOKEN_TIME_LOCAL_CLOSE_TAG = "</TIME_LOCAL>";
    final String TS_TOKEN_TIME_OPEN_TAG = "<TIME>";
    final String TS_TOKEN_TIME_CLOSE_TAG = "</TIME>";
    final String TS_TOKEN_TIME_ZONE_OPEN_TAG = "<ZONE>";
    final String TS_TOKEN_TIME_ZONE_CLOSE_TAG = "</ZONE>";


    xmlData.append(VERIFICATION_ROOT_OPEN_TAG);
    xmlData.append("<SIGNERS>");

    /*
     * scrittura firmatari
     * i tag sono già stati dichiarati
    */
    for(int i = 0; i < signChains.length; i++) {
        SignatureCertificateChain signChain = signChains[i];

        xmlData.append(SIGNER_OPEN_TAG);
        // Uses the same signer layout as doExportToHTML, without a DEVICE_INFO block.
        CertificateUtil.exportCertificateChainToXML(signChain.getMainCertificateChain(), xmlData);
        xmlData.append(SIGNATURE_OPEN_TAG_W_DIGEST_ALG);
        xmlData.append(signChain.getDigestAlgorithmOID());
        xmlData.append(SIGNATURE_OPEN_TAG_W_ENCRYPT_ALG);
        xmlData.append(signChain.getEncryptionAlgorithmOID());
        xmlData.append(SIGNATURE_OPEN_TAG_TERMINATOR);

        appendBase64Rows(signChain.getSignature(), xmlData);

        xmlData.append(SIGNATURE_CLOSE_TAG);

        // scrittura tstoken
        final String TST_ROOT_OPEN_TAG = "<TIMESTAMPS>";
        final String TST_ROOT_CLOSE_TAG = "</TIMESTAMPS>";
        // These are the only values the STATUS attributes can take: TRUE, FALSE, UNKNOWN and
        // ERROR, plus EXPIRED for the signer only.
        final String CORRETTO="TRUE";
        final String SBAGLIATO="FALSE";
        final String ALTRO="UNKNOWN";
        final String ERROR="ERROR";
        final String EXPIRED="EXPIRED";
        final String TSENDTAG = "\"/>";
        final String STATUS_TAG_OPEN="<STATUS ";
        TimestampTokenCertificateChain[] tsTokens = signChain.getTimestampTokenAttributes();
        // Tokens are sorted oldest first, and that order fixes both their order in the report and
        // the choice of bestTimestampDate below.
        Arrays.sort(tsTokens, new TimestampTokenComparator());
        xmlData.append(TST_ROOT_OPEN_TAG);
        // bestTimestampDate starts at the current time and only moves earlier, to the time of a
        // token that has both integrity and identity. With tokens at 09:00 (bad signature) and
        // 11:00 (good), the signer is judged at 11:00; with no good token, it is judged now.
        Date bestTimestampDate=new Date();
        for(int j = 0; j < tsTokens.length; j++) {
            TimestampTokenCertificateChain tsToken = tsTokens[j];
            xmlData.append(TSTOKENWRAPPER_OPEN_TAG);

            CertificateUtil.exportCertificateChainToXML(tsToken.getMainCertificateChain(), xmlData);
            xmlData.append(SIGNATURE_OPEN_TAG_W_DIGEST_ALG);
            xmlData.append(tsToken.getDigestAlgorithmOID());
            xmlData.append(SIGNATURE_OPEN_TAG_W_ENCRYPT_ALG);
            xmlData.append(tsToken.getEncryptionAlgorithmOID());
            xmlData.append(SIGNATURE_OPEN_TAG_TERMINATOR);

            appendBase64Rows(tsToken.getSignature(), xmlData);

            xmlData.append(SIGNATURE_CLOSE_TAG);

            xmlData.append(SERIAL_OPEN_TAG);
            xmlData.append(tsToken.getSerialNumber());
            xmlData.append(SERIAL_CLOSE_TAG);

            xmlData.append(HASH_OPEN_TAG);

            xmlData.append(PREVIOUS_HASH_OPEN_TAG);
            xmlData.append(new String(Hex.encode(tsToken.getPreviousHash())));
            xmlData.append(PREVIOUS_HASH_CLOSE_TAG);

            xmlData.append(CURRENT_HASH_OPEN_TAG);
            xmlData.append(new String(Hex.encode(tsToken.getCurrentHash())));
            xmlData.append(CURRENT_HASH_CLOSE_TAG);

            xmlData.append(NEXT_HASH_OPEN_TAG);
            xmlData.append(new String(Hex.encode(tsToken.getNextHash())));
            xmlData.append(NEXT_HASH_CLOSE_TAG);

            xmlData.append(HASH_CLOSE_TAG);

            String localDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", tsToken.getTimestamp());
            TimeZone tz = TimeZone.getTimeZone("Etc/UTC");
            String utcDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", tsToken.getTimestamp(), tz);

            xmlData.append(TS_TOKEN_TIME_UTC_OPEN_TAG);
            xmlData.append(utcDate);
            xmlData.append(TS_TOKEN_TIME_UTC_CLOSE_TAG);

            xmlData.append(TS_TOKEN_TIME_LOCAL_OPEN_TAG);
            xmlData.append(TS_TOKEN_TIME_OPEN_TAG);
            xmlData.append(localDate);
            xmlData.append(TS_TOKEN_TIME_CLOSE_TAG);
            xmlData.append(TS_TOKEN_TIME_ZONE_OPEN_TAG);
            xmlData.append(TimeZone.getDefault().getDisplayName());
            xmlData.append(TS_TOKEN_TIME_ZONE_CLOSE_TAG);
            xmlData.append(TS_TOKEN_TIME_LOCAL_CLOSE_TAG);

            //Settaggio Status Timestamp
            
            boolean integrity=tsToken.verify();
            xmlData.append(STATUS_TAG_OPEN);
            xmlData.append("INTEGRITY=\"");
            if (integrity)
                xmlData.append(CORRETTO);
            else
                xmlData.append(SBAGLIATO);
            
            xmlData.append("\" ");
            xmlData.append("IDENTITY=\"");
            
            boolean identity=false;
            // Each token's certificate status is looked up at the token's own time, so a status
            // has to postdate the token to count.
            CertificateStatus tsTokenStatus = getStatusForSignChain(tsToken.getTimestamp(), tsToken);
            // A null status means that neither the embedded responses nor the OCSP service gave an
            // answer, and it is reported as ERROR.
            if(tsTokenStatus==null)
                xmlData.append(ERROR);
            else 
            if(tsTokenStatus  instanceof GoodStatus) {
                identity=true;
                xmlData.append(CORRETTO);
            } else
                if(tsTokenStatus instanceof RevokedStatus) {
                    // A revoked timestamp certificate still counts only when the reason is
                    // cessationOfOperation and the revocation time falls after the token time. Any
                    // other reason, or a revocation at or before the token, gives FALSE.
                    RevokedStatus revStatus = (RevokedStatus)tsTokenStatus;
                    if(revStatus.getRevocationReason() == CRLReason.cessationOfOperation &&
                       /*
                        * il certificato nn poteva essere revocato in passato
                        * il revocationTime è utilizzato per memorizzare la data di inizio revoca
                       */
                       revStatus.getRevocationTime().after(tsToken.getTimestamp())) {
                            identity=true;
                        xmlData.append(CORRETTO);
                    }
                    else
                        xmlData.append(SBAGLIATO);
                }
                else
                    xmlData.append(ALTRO);
   
            
            // A status that is neither good nor revoked has been written as UNKNOWN, with identity
            // left false. TSENDTAG closes both the IDENTITY value and the self-closing STATUS
            // element.
            xmlData.append(TSENDTAG);
            
                
            // Because tokens are sorted oldest first and the test needs a strictly earlier date,
            // the first token that passes both checks fixes bestTimestampDate, and later tokens
            // cannot lower it.
            xmlData.append(TSTOKENWRAPPER_CLOSE_TAG);
            // becco il timestamp antecedente ed integro
            if (identity && integrity && bestTimestampDate.after(tsToken.getTimestamp()))
                bestTimestampDate=tsToken.getTimestamp();
        }
        xmlData.append(TST_ROOT_CLOSE_TAG);
        
        xmlData.append(STATUS_TAG_OPEN);
        xmlData.append("INTEGRITY=\"");
        // The signature's own INTEGRITY does not depend on timestamps; it is only the result of
        // verify.
        if (signChain.verify())
            xmlData.append(CORRETTO);
        else
            xmlData.append(SBAGLIATO);
        
        xmlData.append("\" ");
        xmlData.append("IDENTITY=\"");
        boolean expired=false;
        try
        {
        	// Validity is checked at bestTimestampDate rather than now, so a certificate that
        	// expired after a good timestamp is still accepted. A certificate not yet valid at
        	// that date is not flagged and goes on to the status check.
        	signChain.getMainCertificate().checkValidity(bestTimestampDate);
        } catch( CertificateNotYetValidException ee)
        {
        	
        }catch( CertificateExpiredException e)
        {
        	expired=true;
        }
        // An expired certificate skips the status lookup altogether, so no OCSP request is made
        // for it.
        if (expired)
        	xmlData.append(EXPIRED);
        else
        {
        	// The signer's status has to postdate bestTimestampDate. Unlike for tokens, a
        	// revocation with any reason is accepted here, provided its time is after that date; a
        	// null status is written as ERROR.
        	CertificateStatus signChainStatus = getStatusForSignChain(bestTimestampDate, signChain);
	        if(signChainStatus==null)
	            xmlData.append(ERROR);
	        else 
	        if(signChainStatus  instanceof GoodStatus) 
	            xmlData.append(CORRETTO);
	        else
	            if(signChainStatus instanceof RevokedStatus) 
	            {
	                RevokedStatus revStatus = (RevokedStatus)signChainStatus;
	                if(revStatus.getRevocationTime().after(bestTimestampDate)) 
	                	xmlData.append(CORRETTO);
	                else
	                    xmlData.append(SBAGLIATO);
	            }
	            else
	                xmlData.append(ALTRO);
        }
        
      xmlData.append(TSENDTAG);
        // chiusura elementi aperti
        
        xmlData.append(SIGNER_CLOSE_TAG);
    }

    xmlData.append("</SIGNERS>");
    
    // output nome dato firmato
    String dataName = signedData.getContentFileName();
    if(dataName == null) {
        xmlData.append("<DATA_NAME/>");
    } else {
        xmlData.append("<DATA_NAME>");
        xmlData.append(escapeXml(dataName));
        xmlData.append("</DATA_NAME>");
    }
    xmlData.append("<DATA_SIZE>");
    xmlData.append(signedData.getContentSize());
    xmlData.append("</DATA_SIZE>");

    xmlData.append("<SIGNATURE_FORMAT>");
    xmlData.append(signedData.getSignatureFormatName());
    xmlData.append("</SIGNATURE_FORMAT>");
    
    xmlData.append("<ENVELOPE_FORMAT>");
    xmlData.append(signedData.getEnvelopeFormatName());
    xmlData.append("</ENVELOPE_FORMAT>");

    xmlData.append(VERIFICATION_ROOT_CLOSE_TAG);

    // Uses the same UTF-8 encoding and base_path parameter as the other two reports, and
    // htmlStream is closed after the transform.
    InputStream xmlInput = new ByteArrayInputStream(xmlData.toString().getBytes("UTF-8"));
    InputStream xslInput = getVerifyXSLInput();
    
    Map xslTransParams = getTransformParams();

    // trasformazione xml->html, con base_path passato come parametro xsl
    XmlUtils.transform(xmlInput, xslInput, htmlStream, null, xslTransParams);
    htmlStream.close();
    // fine esportazione verifica firma

  }

    // ************************************************************************* //
    // xsl transform utilities
    // ************************************************************************* //

    private Map getTransformParams() {
        /*
         * il parametro xsl base_path è letto
         * dalla property xsl.param.base_path
        */
        final String PARAM_NAME = "base_path";
        // Returns a table with the single entry base_path, read from the xsl.param.base_path
        // property. The value goes through ResourceUtils.getAbsolutePath unless
        // xsl.param.base_path.keeprelative reads "true" in any case; a missing or unreadable
        // keeprelative property leaves that conversion on. A failure reading base_path itself is
        // not caught. Hashtable accepts no null value, so the path must resolve to a non-null
        // string.
        final String PATH_PROP_NAME = "xsl.param.base_path";
        final String RELATIVE_PROP_NAME = PATH_PROP_NAME+".keeprelative";
        Hashtable params = new Hashtable();

        /*
         * utilizzeremo metodi della ResourceUtils per ottenere l'absolute path dato xsl param base_path
         * questo solo se la property relativa alla modalità di lettura del valore
         * di base_path non è true:
         * a true stiamo cioè indicando che non si vuole
         * il path assoluto ma quello relativo
       */
        boolean keepRelative = false;
        // tentiamo di ottenere il valore da utilizzare
        try {
          keepRelative = Boolean.valueOf(getStringProp(RELATIVE_PROP_NAME)).booleanValue();
        }catch(Exception e) {
         /*
          * nel caso di errore assumiamo che non
          * si vuole utilizzare il path relativo
          * di default invece è assoluto
         */
          keepRelative = false;
        }

        String xslBasePath = getStringProp(PATH_PROP_NAME);
        if(!keepRelative)
            xslBasePath = ResourceUtils.getAbsolutePath(xslBasePath);

        params.put(PARAM_NAME, xslBasePath);
        return params;
    }

  /**
   * Orders timestamp tokens by their time, oldest first, for doVerifyToHTML. Two tokens with equal
   * times compare as 0, and Arrays.sort on objects is stable, so such tokens keep their original
   * order.
   */
  class TimestampTokenComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      TimestampTokenCertificateChain tsToken1 = (TimestampTokenCertificateChain) o1;
      TimestampTokenCertificateChain tsToken2 = (TimestampTokenCertificateChain) o2;
      return tsToken1.getTimestamp().compareTo(tsToken2.getTimestamp());
    }
    /**
     * Returning false only means this comparator is never treated as equal to another comparator;
     * it has no effect on sorting.
     */
    public boolean equals(Object obj) {
      return false;
    }
  }

}
