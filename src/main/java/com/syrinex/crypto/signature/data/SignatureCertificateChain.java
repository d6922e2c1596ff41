/*
 * Describes one signature together with its signer's certificate chain, adding to CertificateChain
 * the raw signature value, the digest and encryption algorithm OIDs, software and library
 * information, and lists of certificate status and timestamp token attributes that can be attached
 * after signing.
 */
package com.syrinex.crypto.signature.data;

import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.status.data.CertificateStatusCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;

public interface SignatureCertificateChain
        extends CertificateChain {

    boolean verify();

    CertificateStatusCertificateChain[] getMainCertificateStatusAttribute();

    CertificateStatusCertificateChain[] getCertificateStatusAttribute(CertificateChain chain);

    void addCertificateStatusAttribute(CertificateStatusCertificateChain revCertChain);

    TimestampTokenCertificateChain[] getTimestampTokenAttributes();

    void addTimestampTokenAttribute(TimestampTokenCertificateChain tsTokenCertChain);

    byte[] getSignature();

    String getDigestAlgorithmOID();

    String getEncryptionAlgorithmOID();

    String getSoftwareVendor();

    String getSoftwareCode();

    String getLibraryVendor();

    String getLibraryName();
}
