/*
 * Implements the enrollment service as template methods over the certificate-store server. Each
 * public operation logs entry with its arguments, delegates to a protected abstract do-hook that a
 * concrete subclass supplies, then logs and translates any failure before logging exit. Exceptions
 * a public method declares are rethrown unchanged, while any other Exception from a hook, runtime
 * ones included, is wrapped in SevereException. Passwords and resp values are replaced in the log
 * by fixed placeholder text. No fields are declared here; store settings reach the superclass only
 * through the constructors.
 */
package com.syrinex.crypto.certificate.enrollment.server;

import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.enrollment.CertificateStoreEnrollmentService;
import com.syrinex.crypto.certificate.enrollment.data.SelfSignedCertificateChain;
import com.syrinex.crypto.certificate.enrollment.data.TemporalPrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.server.CertificateStoreServerImpl;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.RemoteSevereException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;

/**
 * Abstract because every do-hook is left to subclasses; getLogger(), used by all the wrappers, is
 * not declared here and comes from the superclass chain.
 */
public abstract class CertificateStoreEnrollmentServer extends
        CertificateStoreServerImpl implements CertificateStoreEnrollmentService {
    /**
     * Passes all four values straight to the superclass constructor; the checked exceptions listed
     * are the ones that call may raise, passed on unchanged.
     */
    public CertificateStoreEnrollmentServer(
            String password,
            String storeFileName,
            String storeType, String provider)
            throws UnrecoverableKeyException,
            NoSuchProviderException, KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException {
        super(password, storeFileName, storeType, provider);
    }

    /**
     * Form without store type or provider; it declares no checked exceptions, so the two-argument
     * superclass constructor it calls cannot throw any.
     */
    public CertificateStoreEnrollmentServer(String password, String storeFileName) {
        super(password, storeFileName);
    }

    public SelfSignedCertificateChain createSelfSignedCertificateChain(
            String fileName, String password, boolean contactCA)
            throws FileNotFoundException, IOException, BadFormatException,
            SevereException {
        String methodName = "createSelfSignedCertificateChain";
        // The password is logged as a fixed mask, and the flag is boxed so it fits the Object
        // array handed to the logger.
        final Object methodArgumentValues[] = {fileName, "*****",
                new Boolean(contactCA) };
        getLogger().entering(this.getClass().getName(), methodName,
                methodArgumentValues);

        SelfSignedCertificateChain result = null;
        // FileNotFoundException and BadFormatException go back unchanged; any other IOException
        // has no catch of its own, so it reaches the catch for Exception and arrives wrapped in
        // SevereException.
        try {
            result = doCreateSelfSignedCertificateChain(fileName, password,
                    contactCA);
        } catch (FileNotFoundException ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw ex;
        } catch (BadFormatException ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw ex;
        } catch (Exception ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw new SevereException(ex);
        } finally {
            // Runs on every exit path, so an exit record is written after a failure too, carrying
            // null because result was never assigned.
            getLogger().exiting(this.getClass().getName(), methodName, result);
        }
        return result;
    }

    /**
     * Hook for the file-based form; declaring Exception lets an implementation throw any checked
     * exception, and the wrapper above decides which ones reach the caller unchanged.
     */
    protected abstract SelfSignedCertificateChain doCreateSelfSignedCertificateChain(
            String fileName, String password, boolean contactCA)
            throws FileNotFoundException, IOException, BadFormatException,
            Exception;

    public SelfSignedCertificateChain createSelfSignedCertificateChain(
            String encryptedFileName, String decryptionPassword, String password,
            boolean contactCA) throws FileNotFoundException, IOException,
            BadFormatException, SevereException {
        // All three overloads log under this same method name, so their log records differ only in
        // the arguments recorded.
        String methodName = "createSelfSignedCertificateChain";
        // Both the decryption password and the key password are masked; only the file name and the
        // flag are logged as given.
        final Object methodArgumentValues[] = {encryptedFileName,
                "*****", "*****", new Boolean(contactCA) };
        getLogger().entering(this.getClass().getName(), methodName,
                methodArgumentValues);

        SelfSignedCertificateChain result = null;
        try {
            result = doCreateSelfSignedCertificateChain(encryptedFileName,
                    decryptionPassword, password, contactCA);
        } catch (FileNotFoundException ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw ex;
        } catch (BadFormatException ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw ex;
        } catch (Exception ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw new SevereException(ex);
        } finally {
            getLogger().exiting(this.getClass().getName(), methodName, result);
        }
        return result;
    }

    /**
     * Hook for the encrypted-file form; whatever it throws beyond FileNotFoundException and
     * BadFormatException is wrapped by the method above.
     */
    protected abstract SelfSignedCertificateChain doCreateSelfSignedCertificateChain(
            String encryptedFileName, String decryptionPassword, String password,
            boolean contactCA) throws FileNotFoundException, IOException,
            BadFormatException, Exception;

    public SelfSignedCertificateChain createSelfSignedCertificateChain(int keySize, List subjectOrder, Map subjectValues, List extensionOrder, Map extensionValues, char[] password)
                    throws SevereException {
        String methodName = "createSelfSignedCertificateChain";
        // The char[] password is not logged; a new array built from a fixed word takes its place,
        // so the real characters stay out of the log.
        final Object methodArgumentValues[] = {new Integer(keySize), subjectOrder, subjectValues, extensionOrder, extensionValues, "password".toCharArray() };
        getLogger().entering(this.getClass().getName(), methodName, methodArgumentValues);
        SelfSignedCertificateChain result = null;
        // Unlike the other two overloads, nothing is rethrown unchanged here: every failure of the
        // hook, checked or not, surfaces as SevereException, the only type this method declares.
        try {
            result = doCreateSelfSignedCertificateChain(keySize,subjectOrder, subjectValues,
                extensionOrder, extensionValues, password);
        } catch (Exception ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
	    throw new SevereException(ex);
        }
        finally {
            getLogger().exiting(this.getClass().getName(), methodName, result);
        }
        return result;
    }
    
    /**
     * Hook for building a chain from key size, subject and extension data; the ordered lists sit
     * beside maps of values, and how they are matched is left to the implementation.
     */
    protected abstract SelfSignedCertificateChain doCreateSelfSignedCertificateChain(
            int keySize, List subjectOrder, Map subjectValues,
            List extensionOrder, Map extensionValues, char[] password)
            throws Exception;

    public void sendCertificationRequestToCA(
            SelfSignedCertificateChain selfSignedCertificateChain,
            String password, String filename, String serverPassword,
            String preg1, String resp1, String preg2, String resp2,
            String preg3, String resp3) throws UnrecoverableKeyException,
            IOException, RemoteSevereException, SevereException {
        String methodName = "sendCertificationRequestToCA";
        // The two passwords are logged as their parameter names and each resp value as a mask,
        // while the chain, the file name and the three preg values are logged as given.
        final Object methodArgumentValues[] = {selfSignedCertificateChain, "password", filename, "serverPassword", preg1, "*****", preg2, "*****", preg3, "*****" };
        getLogger().entering(this.getClass().getName(), methodName, methodArgumentValues);
        // IOException is caught before the generic handler, so FileNotFoundException and every
        // other I/O failure go back unchanged; the catches must stay ordered from specific to
        // general, since an earlier catch for Exception would make the later ones unreachable and
        // fail to compile.
        try {
            doSendCertificationRequestToCA(selfSignedCertificateChain, password, filename, serverPassword, preg1, resp1, preg2, resp2, preg3, resp3);
        } catch (UnrecoverableKeyException ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw ex;
        } catch (IOException ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw ex;
        } catch (RemoteSevereException ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw ex;
        } catch (Exception ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw new SevereException(ex);
        } finally {
            // There is no return value, so the exit record carries only the class and method
            // names.
            getLogger().exiting(this.getClass().getName(), methodName);
        }

    }

    protected abstract void doSendCertificationRequestToCA(
            SelfSignedCertificateChain selfSignedCertificateChain,
            String password, String filename, String serverPassword,
            String preg1, String resp1, String preg2, String resp2,
            String preg3, String resp3) throws UnrecoverableKeyException,
            IOException, RemoteSevereException, Exception;

    public void saveCertificationRequest(
            SelfSignedCertificateChain selfSignedCertificateChain,
            char[] password,
            OutputStream pkcs10Request)
            throws UnrecoverableKeyException, SevereException {
        String methodName = "saveCertificationRequest";
        // The char[] password is replaced by a placeholder string, and the output stream is
        // recorded as an object.
        final Object methodArgumentValues[] = {selfSignedCertificateChain, "password", pkcs10Request };
        getLogger().entering(this.getClass().getName(), methodName, methodArgumentValues);
        // Only UnrecoverableKeyException passes through; an IOException or any other failure from
        // the hook is wrapped in SevereException.
        try {
            doSaveCertificationRequest(selfSignedCertificateChain, password, pkcs10Request);
        } catch (UnrecoverableKeyException ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw ex;
        } catch (Exception ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw new SevereException(ex);
        } finally {
            getLogger().exiting(this.getClass().getName(), methodName);
        }

    }

    /**
     * Hook given the caller's output stream; nothing in this class opens, flushes or closes it.
     */
    protected abstract void doSaveCertificationRequest(
            SelfSignedCertificateChain selfSignedCertificateChain,
            char[] password,
            OutputStream pkcs10Request)
            throws UnrecoverableKeyException, Exception;

    public TemporalPrivateKeyCertificateChain readCertificationResponse(
            SelfSignedCertificateChain selfSignedCertChain,
            InputStream pkcs7Response) throws BadFormatException,
            SevereException {
        String methodName = "readCertificationResponse";
        final Object methodArgumentValues[] = {selfSignedCertChain,
                pkcs7Response };
        getLogger().entering(this.getClass().getName(), methodName,
                methodArgumentValues);

        TemporalPrivateKeyCertificateChain result = null;
        // BadFormatException passes through so callers can tell a rejected response apart from
        // other failures, which all become SevereException.
        try {
            result = doReadCertificationResponse(selfSignedCertChain,
                    pkcs7Response);
        } catch (BadFormatException ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw ex;
        } catch (Exception ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw new SevereException(ex);
        } finally {
            getLogger().exiting(this.getClass().getName(), methodName, result);
        }
        return result;

    }

    /**
     * Receives the self-signed chain together with the caller's input stream; this class neither
     * reads from nor closes the stream itself.
     */
    protected abstract TemporalPrivateKeyCertificateChain doReadCertificationResponse(
            SelfSignedCertificateChain selfSignedCertChain,
            InputStream pkcs7Response) throws BadFormatException, Exception;

    public TemporalPrivateKeyCertificateChain lookForCertificationResponseInCA(
            SelfSignedCertificateChain selfSignedCertChain) throws IOException,
            RemoteSevereException, BadFormatException, SevereException {
        String methodName = "lookForCertificationResponseInCA";
        // A single value is passed instead of an array because the chain is the only argument to
        // record.
        getLogger().entering(this.getClass().getName(), methodName,
                selfSignedCertChain);

        TemporalPrivateKeyCertificateChain result = null;
        // IOException, RemoteSevereException and BadFormatException pass through unchanged;
        // anything else the hook throws is wrapped in SevereException.
        try {
            result = doLookForCertificationResponseInCA(selfSignedCertChain);
        } catch (IOException ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw ex;
        } catch (RemoteSevereException ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw ex;
        } catch (BadFormatException ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw ex;
        } catch (Exception ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw new SevereException(ex);
        } finally {
            getLogger().exiting(this.getClass().getName(), methodName, result);
        }
        return result;

    }

    /**
     * Hook for querying the CA with the self-signed chain; a null result is returned to the caller
     * as is.
     */
    protected abstract TemporalPrivateKeyCertificateChain doLookForCertificationResponseInCA(
            SelfSignedCertificateChain selfSignedCertChain) throws IOException,
            RemoteSevereException, BadFormatException, Exception;

    public PrivateKeyCertificateChain acceptTemporalPrivateKeyCertificateChain(
            TemporalPrivateKeyCertificateChain tempPrivKeyCertificateChain,
            String password) throws UnrecoverableKeyException, SevereException {
        String methodName = "acceptTemporalPrivateKeyCertificateChain";
        // The password is logged as its parameter name, never its value.
        final Object methodArgumentValues[] = {tempPrivKeyCertificateChain,
                "password" };
        getLogger().entering(this.getClass().getName(), methodName,
                methodArgumentValues);

        PrivateKeyCertificateChain result = null;
        // Only UnrecoverableKeyException passes through, so a key that cannot be recovered with
        // the given password stays distinct from other failures, which arrive as SevereException.
        try {
            result = doAcceptTemporalPrivateKeyCertificateChain(
                    tempPrivKeyCertificateChain, password);
        } catch (UnrecoverableKeyException ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw ex;
        } catch (Exception ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw new SevereException(ex);
        } finally {
            getLogger().exiting(this.getClass().getName(), methodName, result);
        }
        return result;
    }

    /**
     * Hook that turns the temporal chain into a plain chain using the password; its return value
     * goes to the caller unchanged.
     */
    protected abstract PrivateKeyCertificateChain doAcceptTemporalPrivateKeyCertificateChain(
            TemporalPrivateKeyCertificateChain tempPrivKeyCertificateChain,
            String password) throws UnrecoverableKeyException, Exception;

    public SelfSignedCertificateChain[] getSelfSignedCertificateChains()
            throws SevereException {
        String methodName = "getSelfSignedCertificateChains";
        // There are no arguments, so only the class and method names are logged on entry.
        getLogger().entering(this.getClass().getName(), methodName);

        SelfSignedCertificateChain[] result = null;
        // Every failure, checked or not, becomes SevereException, and the exit record then carries
        // null.
        try {
            result = doGetSelfSignedCertificateChains();
        } catch (Exception ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw new SevereException(ex);
        } finally {
            getLogger().exiting(this.getClass().getName(), methodName, result);
        }
        return result;
    }

    /**
     * Hook that supplies the self-signed chains; the array it returns, whether null, empty or
     * filled, reaches the caller as is.
     */
    protected abstract SelfSignedCertificateChain[] doGetSelfSignedCertificateChains()
            throws Exception;

}
