/*
 * Describes a document that is being signed or is already signed: content with a file name and
 * size, plus any number of signatures, each returned as a SignatureCertificateChain. Signatures
 * are added one at a time from a private key certificate chain and its password, either plain,
 * with a timestamp from a responder, or as a long-term signature that needs a timestamp responder,
 * and getSignatures returns all signatures held.
 */
package com.syrinex.crypto.signature.data;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;

import java.security.UnrecoverableKeyException;

public interface SignedData {
    /**
     * Format names as plain strings; CMS is the value the CMS implementation returns from
     * getSignatureFormatName.
     */
    String HTMLSMIME = "HTML - S/MIME";
    String SMIME = "S/MIME";
    String CMS = "CMS";

    String getSignatureFormatName();

    String getEnvelopeFormatName();

    SignatureCertificateChain addSignature(PrivateKeyCertificateChain privKeyCertChain, String password)
            throws UnrecoverableKeyException;

    SignatureCertificateChain addSimpleSignature(PrivateKeyCertificateChain privKeyCertChain,
            char[] password) throws UnrecoverableKeyException;

    TimestampedSignatureCertificateChain addTimestampedSignature(PrivateKeyCertificateChain privKeyCertChain,
            String password)
            throws UnrecoverableKeyException,
            CommunicationException,
            BadFormatException;

    TimestampedSignatureCertificateChain addTimestampedSignature(PrivateKeyCertificateChain privKeyCertChain,
            String password, TimestampResponder timestampResponder)
            throws UnrecoverableKeyException,
            CommunicationException,
            BadFormatException;

    SignatureCertificateChain addLongTermSignature(PrivateKeyCertificateChain privKeyCertChain,
            char[] password, TimestampResponder timestampResponder)
            throws UnrecoverableKeyException,
            CommunicationException,
            BadFormatException;

    SignatureCertificateChain[] getSignatures();

    String getContentFileName();

    int getContentSize();
}
