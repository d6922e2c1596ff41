/*
 * Marker type for a private-key chain that is still self-signed; it adds no members.
 */
package com.syrinex.crypto.certificate.enrollment.data;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;

public interface SelfSignedCertificateChain extends PrivateKeyCertificateChain {

}
