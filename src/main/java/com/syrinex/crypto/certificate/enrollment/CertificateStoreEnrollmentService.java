/*
 * Declares the operations for enrolling a key pair. First a self-signed chain is built, from a
 * named file, from an encrypted file with its decryption password, or from a key size with ordered
 * subject and extension data. That chain becomes a certification request, which is either sent to
 * a CA or written to a caller's stream. The reply, read from a stream or looked up in the CA,
 * becomes a temporal chain that is accepted with a password. The signatures fix this order:
 * request and lookup operations take a SelfSignedCertificateChain, response operations yield a
 * TemporalPrivateKeyCertificateChain, and only acceptance yields a plain
 * PrivateKeyCertificateChain.
 */
package com.syrinex.crypto.certificate.enrollment;

import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.enrollment.data.SelfSignedCertificateChain;
import com.syrinex.crypto.certificate.enrollment.data.TemporalPrivateKeyCertificateChain;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.RemoteSevereException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.UnrecoverableKeyException;
import java.util.List;
import java.util.Map;

public interface CertificateStoreEnrollmentService {
    /**
     * Fixed name for the service; as an interface field it is public, static and final whether or
     * not those words are written.
     */
    public static final String NAME = "CertificateStoreEnrollmentService";

    public SelfSignedCertificateChain createSelfSignedCertificateChain(
            String fileName, String password, boolean contactCA)
            throws FileNotFoundException, IOException, BadFormatException,
            SevereException;

    public SelfSignedCertificateChain createSelfSignedCertificateChain(
            String encryptedFileName, String decryptionPassword, String password,
            boolean contactCA) throws FileNotFoundException, IOException,
            BadFormatException, SevereException;
    
    public SelfSignedCertificateChain createSelfSignedCertificateChain(
            int keySize, List subjectOrder, Map subjectValues,
            List extensionOrder, Map extensionValues, char[] password) throws SevereException;

    /**
     * Each preg value travels with the resp value of the same number; these six strings are passed
     * alongside both the key password and a separate server password.
     */
    public void sendCertificationRequestToCA(
            SelfSignedCertificateChain selfSignedCertificateChain,
            String password, String filename, String serverPassword,
            String preg1, String resp1, String preg2, String resp2,
            String preg3, String resp3) throws UnrecoverableKeyException,
            IOException, RemoteSevereException, SevereException;
    
    public void saveCertificationRequest(
            SelfSignedCertificateChain selfSignedCertificateChain,
            char[] password,
            OutputStream pkcs10Request)
            throws UnrecoverableKeyException, SevereException;

    public TemporalPrivateKeyCertificateChain readCertificationResponse(
            SelfSignedCertificateChain selfSignedCertChain,
            InputStream pkcs7Response) throws BadFormatException,
            SevereException;

    public TemporalPrivateKeyCertificateChain lookForCertificationResponseInCA(
            SelfSignedCertificateChain selfSignedCertChain) throws IOException,
            RemoteSevereException, BadFormatException, SevereException;

    /**
     * Takes the temporal chain returned by readCertificationResponse or
     * lookForCertificationResponseInCA, together with a password, and is the only step that gives
     * back a plain PrivateKeyCertificateChain.
     */
    public PrivateKeyCertificateChain acceptTemporalPrivateKeyCertificateChain(
            TemporalPrivateKeyCertificateChain tempPrivKeyCertificateChain,
            String password) throws UnrecoverableKeyException, SevereException;

    public SelfSignedCertificateChain[] getSelfSignedCertificateChains()
            throws SevereException;
}
