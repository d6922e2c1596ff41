/*
 * Extends a signature with the timestamp taken over it: the timestamping signer's chain, the
 * timestamp moment as a Date and as separate fields, the timestamp serial number, three hash
 * values, and a status check of the main certificate on demand that returns the OCSP
 * CertificateStatus or throws on format, chain or communication failures.
 */
package com.syrinex.crypto.signature.data;

import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;

import java.util.Date;

import org.bouncycastle.ocsp.CertificateStatus;

public interface TimestampedSignatureCertificateChain
        extends SignatureCertificateChain {

    SignatureCertificateChain getTimestampChain();

    Date getTimestampDate();

    int getTimestampYear();

    int getTimestampMonth();

    int getTimestampDay();

    int getTimestampHour();

    int getTimestampMinute();

    int getTimestampSecond();

    String getTimeStampSerialNumber();

    byte[] getPreviousHash();

    byte[] getCurrentHash();

    byte[] getNextHash();

    CertificateStatus checkMainCertificateStatus()
            throws BadFormatException,
            ChainValidityException,
            CommunicationException;
}
