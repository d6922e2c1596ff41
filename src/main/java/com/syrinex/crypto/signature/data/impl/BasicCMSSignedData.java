/*
 * Keeps the content to sign, the signatures made over it and a certificate store for their
 * signers, and produces CMS structures from them. Every signing path begins with
 * addSignerInformation, which signs dataToSign in a one-signer detached CMS structure;
 * addCertificatesToStore then puts the signer's chain in certStore, and
 * getSignatureCertificateChain wraps the signer entry by finding its chain in that store, so the
 * certificates must be added before the lookup. The timestamped and long-term paths also fetch a
 * timestamp over the signature value and OCSP status for the signer's chain. buildSignedData
 * finally merges all signer entries and stored certificates into one CMSSignedData.
 */
package com.syrinex.crypto.signature.data.impl;

import com.pelravex.ca.message.cms.CMSHelper;
import com.pelravex.common.GenericBase;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.server.OCSPServerImpl;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.TimestampedSignatureCertificateChain;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;
import com.syrinex.crypto.signature.timestamp.server.TimestampServerImpl;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Clase que contiene los datos originales mas las firmas. Es la versin CMS
 * de la clase SignedData.
 *
 */
public abstract class BasicCMSSignedData
        extends GenericBase
        implements IOSignedData {

    /**
     * Name of the Bouncy Castle provider, passed to every CertStore and CMS generation call here,
     * so it must be registered with the JCA before these calls succeed.
     */
    private static final String PROVIDER_NAME = "BC";
    private static final String COLLECTION_STORE_TYPE = "Collection";
    private static final String CUSTOM_OID =
            "1.3.6.1.4.1.18332.9.6.0.0";

    /**
     * Content covered by every signature; subclasses must set it before any signature is added or
     * buildSignedData runs, since both CMS generation paths read it.
     */
    protected CMSProcessable dataToSign;
    /**
     * Signatures in the order they were added; buildSignedData expects every entry to be a
     * SignatureCertificateChainImpl.
     */
    protected Collection signatures = null;
    /**
     * Collection store holding the certificates of every signer added here;
     * getSignatureCertificateChain finds signer chains in it, and addCertificatesToStore replaces
     * it with a larger store instead of changing it.
     */
    protected CertStore certStore = null;
    protected String encoding = "";

    /**
     * Read by getContentSize and written by setContentSize; it stays 0 until set.
     */
    int contentSize;
    /**
     * Vendor written into the software attribute of each new signer and passed to the timestamp
     * service created by the two-argument addTimestampedSignature.
     */
    String defaultVendor;
    String defaultSoftCode;

    /**
     * Crea un objeto BasicCMSSignedData.
     */
    @SuppressWarnings("unchecked")
    protected BasicCMSSignedData(String defVendor, String defSoftCode) {
        this.defaultVendor = defVendor;
        this.defaultSoftCode = defSoftCode;
        // The list and the store both start empty; if the store cannot be created, the stack trace
        // is printed and certStore stays null.
        signatures = new LinkedList();
        try {
            certStore = CertStore
                    .getInstance(COLLECTION_STORE_TYPE,
                            new CollectionCertStoreParameters(new LinkedList()),
                            PROVIDER_NAME);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Appends signatures from already parsed signer entries to whatever the list holds; each
     * lookup searches certStore for the signer's chain, and an entry whose lookup returns null is
     * left out without error.
     */
    protected void loadSignatures(Collection signerInfos) {
        SignatureCertificateChain signCertChain;
        SignerInformation signerInfo;
        Iterator signerInfoIt = signerInfos.iterator();

        // Load the signatures into the signatures list
        while(signerInfoIt.hasNext()) {
            signerInfo =
                    (SignerInformation) (signerInfoIt.next());
            signCertChain = getSignatureCertificateChain(signerInfo);
            if(signCertChain != null) {
                signatures.add(signCertChain);
            }
        }
    }

    public String getSignatureFormatName() {
        return CMS;
    }

    protected String getDefaultVendor() {
        return defaultVendor;
    }

    protected String getDefaultSoftCode() {
        return defaultSoftCode;
    }

    /**
     * {@inheritDoc}
     */
    public int getContentSize() {
        return contentSize;
    }

    protected void setContentSize(int size) {
        this.contentSize = size;
    }

    /**
     * @see SignedData#addSignature(PrivateKeyCertificateChain, String)
     */
    public SignatureCertificateChain addSignature(
            PrivateKeyCertificateChain privKeyCertChain,
            String password)
            throws UnrecoverableKeyException {
        // A null password throws NullPointerException here, before any key access.
        return addSimpleSignature(privKeyCertChain, password.toCharArray());
    }

    /**
     * {@inheritDoc}
     */
    public SignatureCertificateChain addSimpleSignature(
        final PrivateKeyCertificateChain privKeyCertChain,
        final char[] password) throws UnrecoverableKeyException {
        SignatureCertificateChain signature;
        // Taken outside the try so a wrong password reaches the caller as
        // UnrecoverableKeyException instead of being wrapped.
        PrivateKey privKey = privKeyCertChain.getPrivateKey(password);
        SignerInformation currSignerInfo = null;

        try {
            currSignerInfo = addSignerInformation(privKey,
                    privKeyCertChain.getMainCertificateChain());

            // Must come before the lookup below, which searches certStore for the signer's chain.
            addCertificatesToStore(
                    privKeyCertChain.getMainCertificateChain());
            signature = getSignatureCertificateChain(currSignerInfo);
            if(signature == null) {
                throw new IllegalStateException("No se puede obtener la cadena de certificados del firmante");
            }
            // Added only after the lookup succeeds, so a failed call leaves the list unchanged,
            // although the certificates stay in certStore.
            signatures.add(signature);
        } catch (final Exception ex) {
            // Any other failure, including the null chain above, leaves as the exception built by
            // buildIllegalStateException.
            throw buildIllegalStateException(ex);
        }

        return signature;
    }

    /**
     * @see SignedData#getSignatures()
     */
    public SignatureCertificateChain[] getSignatures() {
        // The array keeps the list's insertion order; an empty list gives an empty array.
        SignatureCertificateChain[] result =
                new SignatureCertificateChain[signatures.size()];

        signatures.toArray(result);
        return result;
    }

    @SuppressWarnings("unchecked")
    protected SignerInformation addSignerInformation(
        final PrivateKey privKey,
        final X509Certificate[] signingCertChain)
        throws NoSuchAlgorithmException, NoSuchProviderException,
        CMSException, CertificateEncodingException, IOException {
        SignerInformation result;
        // The chain must be ordered signer first; an empty array fails here.
        X509Certificate signingCert = signingCertChain[0];
        CMSSignedData localSignedData;
        CMSSignedDataGenerator localSignedDataGen =
                new CMSSignedDataGenerator();
        // Signed attributes, keyed by attribute type so each type occurs once: the software
        // attribute and a reference to the signing certificate.
        Hashtable signedAttribsHash = new Hashtable();
        Attribute attribSoft =
                SignatureUtils.buildSoftwareAttribute(defaultVendor, defaultSoftCode);
        signedAttribsHash.put(attribSoft.getAttrType(),
                attribSoft);
        Attribute attribSigningCert =
                SignatureUtils.buildSigningCertAttribute(signingCert);
        signedAttribsHash.put(attribSigningCert.getAttrType(),
                attribSigningCert);
        AttributeTable signedAttribs =
                new AttributeTable(signedAttribsHash);
        // Unsigned attributes carry references to and values of the whole chain; because they are
        // unsigned, more can be appended later without changing the signature value.
        Hashtable unsignedAttribsHash = new Hashtable();
        Attribute completeCertRefsAttr =
                SignatureUtils.buildCompleteCertRefsAttribute(signingCertChain);
        unsignedAttribsHash.put(completeCertRefsAttr.getAttrType(),
                completeCertRefsAttr);
        Attribute completeCertValuesAttr =
                SignatureUtils.buildCompleteCertValuesAttribute(signingCertChain);
        unsignedAttribsHash.put(completeCertValuesAttr.getAttrType(),
                completeCertValuesAttr);
        AttributeTable unsignedAttribs =
                new AttributeTable(unsignedAttribsHash);
        // SHA-256 is the default digest; only a signing certificate that is itself signed with
        // sha1WithRSAEncryption switches to SHA-1, so a certificate signed with
        // sha256WithRSAEncryption keeps SHA-256.
        String digestOID = CMSSignedDataGenerator.DIGEST_SHA256;

        // Certificados firmados con sha1WithRSAEncryption usan digest SHA-1
        if(signingCert.getSigAlgOID().equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
            digestOID = CMSSignedDataGenerator.DIGEST_SHA1;
        }

        localSignedDataGen.addSigner(
                privKey, signingCert, digestOID, signedAttribs, unsignedAttribs);
        // A throwaway one-signer detached structure used only for its signer entry; the final true
        // lets the generator add its default signed attributes.
        localSignedData = localSignedDataGen
                .generate(PKCSObjectIdentifiers.data.getId(),
                        dataToSign, false, PROVIDER_NAME, true);
        // Exactly one signer was added, so the first one is the new signature.
        result = (SignerInformation) localSignedData.getSignerInfos().getSigners()
                .iterator().next();
        return result;
    }

    /**
     * Joins every held signer entry and every stored certificate into one CMSSignedData over
     * dataToSign, with encapsulate choosing whether the content is embedded or left detached. The
     * signer entries are reused as they are, not signed again.
     */
    protected CMSSignedData buildSignedData(boolean encapsulate) {
        try {
            CMSSignedData signedData;
            List signerInfos = new LinkedList();
            SignatureCertificateChainImpl signature;

            for(final Iterator signaturesIt = signatures.iterator();
                    signaturesIt.hasNext();) {
                // An entry of any other type fails this cast and is wrapped below.
                signature = (SignatureCertificateChainImpl) (signaturesIt.next());
                signerInfos.add(signature.getSignerInformation());
            }

            SignerInformationStore signerInfoStore =
                    new SignerInformationStore(signerInfos);
            CMSSignedDataGenerator signedDataGen = new CMSSignedDataGenerator();
            signedDataGen.addSigners(signerInfoStore);
            signedDataGen.addCertificatesAndCRLs(certStore);
            signedData =
                    signedDataGen.generate(PKCSObjectIdentifiers.data.getId(),
                            dataToSign, encapsulate, PROVIDER_NAME, false);
            return signedData;
        } catch (final Exception ex) {
            throw buildIllegalStateException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public TimestampedSignatureCertificateChain
    addTimestampedSignature(final PrivateKeyCertificateChain privKeyCertChain,
            final String password)
            throws UnrecoverableKeyException, CommunicationException, BadFormatException {
        final TimestampedSignatureCertificateChain result;
        final TimestampService tsService;
        final TimestampResponder tsResp;
        final TimestampResponder[] tsResps;

        try {
            // A new timestamp service is created on each call, labelled with the default vendor,
            // and only its first responder is used.
            tsService = new TimestampServerImpl(getDefaultVendor(),
                    "Timestamp Service");
            tsResps = tsService.getResponders();

            // Thrown inside the try, so it too reaches the caller through
            // buildIllegalStateException.
            if(tsResps.length == 0) {
                throw new IllegalStateException(
                        "No hay ning\u00fan servidor de sello "
                        + "de tiempo disponible");
            }
            tsResp = tsResps[0];
            // The responder connects with the signer's own key chain and password before any
            // timestamp is requested.
            tsResp.connect(privKeyCertChain, password.toCharArray());
        } catch (final Exception ex) {
            throw buildIllegalStateException(ex);
        }
        // The signing itself happens in the three-argument overload, outside this try, so its
        // CommunicationException and BadFormatException reach the caller unwrapped.
        result = addTimestampedSignature(privKeyCertChain, password, tsResp);

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public TimestampedSignatureCertificateChain addTimestampedSignature(
            final PrivateKeyCertificateChain privKeyCertChain,
            final String password,
            final TimestampResponder tsResponder)
            throws UnrecoverableKeyException,
            CommunicationException,
            BadFormatException {
        // Retrieved outside the try, so UnrecoverableKeyException passes through unwrapped.
        PrivateKey privKey =
                privKeyCertChain.getPrivateKey(password.toCharArray());
        SignerInformation currSignerInfo = null;

        try {
            TimestampTokenCertificateChain tsTokenCertChain;
            final OCSPService ocspService;
            currSignerInfo = addSignerInformation(
                    privKey, privKeyCertChain.getMainCertificateChain());
            // The timestamp covers the signature value of the new signer entry, so the entry is
            // built first and its unsigned attributes are extended afterwards.
            tsTokenCertChain =
                    tsResponder.requestTSToken(currSignerInfo.getSignature());

            byte[] tsToken = tsTokenCertChain.getEncoded();
            Attribute tsTokenAttr =
                    SignatureUtils.buildTSTokenAttribute(tsToken);
            ocspService = OCSPServerImpl.getOCSPService();

            OCSPResponseCertificateChain ocspRespCertChain;
            CertificateChain[] certsToCheck = new CertificateChain[1];

            certsToCheck[0] = privKeyCertChain;

            // Checks the status of the signer's chain, authenticating the request with the same
            // key chain and password.
            ocspRespCertChain =
                    ocspService.checkCertificatesStatus(certsToCheck,
                            privKeyCertChain, password.toCharArray());

            // The OCSP response is parsed again from its encoding into a BasicOCSPResp, from which
            // the revocation reference and value attributes are built.
            ASN1InputStream asn1Input =
                    new ASN1InputStream(
                           ocspRespCertChain
                                 .getEncoded());
            BasicOCSPResponse basicOCSPResponse =
                    BasicOCSPResponse.getInstance(asn1Input.readObject());
            BasicOCSPResp basicOCSPResp = new BasicOCSPResp(basicOCSPResponse);
            Attribute completeRevRefsAttr =
                    SignatureUtils
                            .buildCompleteRevocationRefsAttribute(basicOCSPResp);
            Attribute completeRevValuesAttr =
                    SignatureUtils
                            .buildCompleteRevocationValuesAttribute(basicOCSPResp);
            List newAttrsList = new LinkedList();
            newAttrsList.add(completeRevRefsAttr);
            newAttrsList.add(completeRevValuesAttr);
            newAttrsList.add(tsTokenAttr);

            // The two revocation attributes and the timestamp token join the chain attributes
            // already present; replacing unsigned attributes gives a new signer entry with the
            // same signature value.
            AttributeTable newAttrs =
                    CMSHelper.addAttributes(currSignerInfo.getUnsignedAttributes(),
                            newAttrsList);

            SignerInformation realSignerInfo =
                    SignerInformation
                            .replaceUnsignedAttributes(currSignerInfo, newAttrs);
            // Done before the lookup, which reads certStore.
            addCertificatesToStore(privKeyCertChain
                    .getMainCertificateChain());
            // The new entry carries a timestamp token attribute, so the lookup builds the
            // timestamped implementation and this cast holds; null means the lookup failed.
            TimestampedSignatureCertificateChain result =
                    (TimestampedSignatureCertificateChain) getSignatureCertificateChain(
                    realSignerInfo);
            if(result == null) {
                throw new IllegalStateException("No se puede obtener la cadena de certificados del firmante");
            }
            signatures.add(result);
            return result;
        } catch(final CommunicationException ex) {
            // CommunicationException, including subclasses such as RemoteSevereException, and
            // BadFormatException are rethrown unchanged; everything else is wrapped.
            throw ex;
        } catch(final BadFormatException ex) {
            throw ex;
        } catch (final Exception ex) {
            throw buildIllegalStateException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public SignatureCertificateChain
    addLongTermSignature(final PrivateKeyCertificateChain privKeyCertChain,
            final char[] password,
            final TimestampResponder tsResponder)
            throws UnrecoverableKeyException, CommunicationException, BadFormatException {
        // The plain signature enters the list first, so if the timestamp or a status check fails
        // below, it stays in the list without them.
        SignatureCertificateChain result = addSimpleSignature(privKeyCertChain, password);

        try {
            TimestampTokenCertificateChain tsTokenCertChain;
            CertificateChain certToCheck;
            OCSPResponseCertificateChain ocspRespCertChain;
            final OCSPService ocspService;

            tsTokenCertChain =
                    tsResponder.requestTSToken(result.getSignature());

            // Here the token is attached through the returned chain object instead of by
            // rebuilding the signer entry.
            result.addTimestampTokenAttribute(tsTokenCertChain);

            ocspService = OCSPServerImpl.getOCSPService();
            certToCheck = privKeyCertChain;

            // Each pass checks one chain and moves to its issuer's chain, stopping once the main
            // chain holds a single certificate, so a one-certificate chain gets no check. If each
            // issuer chain drops the first certificate, a signer, intermediate, root chain makes
            // two requests, for the signer and the intermediate.
            while(certToCheck.getMainCertificateChain().length > 1) {
                CertificateChain[] certsToCheck = new CertificateChain[1];
                certsToCheck[0] = certToCheck;
                // Every request is authenticated with the signer's key chain and password,
                // whichever certificate is being checked.
                ocspRespCertChain =
                        ocspService.checkCertificatesStatus(certsToCheck,
                                privKeyCertChain, password);
                result.addCertificateStatusAttribute(ocspRespCertChain);
                certToCheck = certToCheck.getIssuerCertificateChain();
            }
        } catch(final CommunicationException ex) {
            throw ex;
        } catch(final BadFormatException ex) {
            throw ex;
        } catch (final Exception ex) {
            throw buildIllegalStateException(ex);
        }

        return result;
    }

    /**
     * CertStore offers no way to add certificates, so a new store is built from all current
     * certificates plus the chain's; on failure the error is logged and the old store stays.
     */
    @SuppressWarnings("unchecked")
    private void addCertificatesToStore(X509Certificate[] certChain) {
        try {
            Collection certStoreCollection =  certStore.getCertificates(null);
            for(int i = 0; i < certChain.length; i++) {
                certStoreCollection.add(certChain[i]);
            }

            CollectionCertStoreParameters storeParams =
                    new CollectionCertStoreParameters(certStoreCollection);
            certStore = CertStore.getInstance(COLLECTION_STORE_TYPE,
                    storeParams, PROVIDER_NAME);
        } catch(final Exception ex) {
            getLogger().log(Level.SEVERE,
                    "Error generating cert store",
                    ex);
        }
    }

    /**
     * Wraps a signer entry with its certificate chain, found in certStore by the entry's signer
     * identifier. When the entry has timestamp token attributes, the first is decoded as a
     * timestamp token, its TSA chain is found among the token's own certificates, and a
     * timestamped chain is returned with the TSA's signer entry and timestamp info; otherwise a
     * plain chain is returned.
     */
    protected SignatureCertificateChain
    getSignatureCertificateChain(SignerInformation signerInfo) {
        SignatureCertificateChain result;

        try {
            X509Certificate[] certificateChain =
                    CMSHelper.getCertificationChain(signerInfo.getSID(),
                            certStore);

            Attribute[] tsTokenAttrs =
                    SignatureUtils.getTSTokenAttributes(signerInfo);

            // Only the first token is used; later ones are not read here.
            if(tsTokenAttrs.length > 0) {
                Attribute tsTokenAttr = tsTokenAttrs[0];
                ContentInfo tsContentInfo =
                        ContentInfo
                                .getInstance(tsTokenAttr.getAttrValues().getObjectAt(0));
                TimeStampToken tsToken =
                        new TimeStampToken(new CMSSignedData(tsContentInfo));
                X509CertSelector tsTokenSID = tsToken.getSID();
                CertStore tsTokenCertStore =
                        tsToken.getCertificatesAndCRLs(COLLECTION_STORE_TYPE, PROVIDER_NAME);
                X509Certificate[] tsaCertificateChain =
                        CMSHelper.getCertificationChain(
                                tsTokenSID, tsTokenCertStore);
                result =
                        new TimestampedSignatureCertificateChainImpl(
                                certificateChain,
                                signerInfo,
                                tsaCertificateChain,
                                tsToken.toCMSSignedData().getSignerInfos()
                                        .get(tsToken.getSID()),
                                tsToken.getTimeStampInfo());
            } else {
                result = new SignatureCertificateChainImpl(
                        certificateChain,
                        signerInfo);
            }
        } catch (final Exception ex) {
            getLogger().log(Level.WARNING,
                    "Unexpected exception getting a " +
                            "SignatureCertificateStore",
                    ex);
            // Null instead of an exception, so loadSignatures can skip the entry while the add
            // methods turn it into an error.
            result = null;
        }

        return result;
    }
}
