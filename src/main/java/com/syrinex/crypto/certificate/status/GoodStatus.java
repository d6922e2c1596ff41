package com.syrinex.crypto.certificate.status;

import org.bouncycastle.ocsp.CertificateStatus;

/**
 * Estado de un certificado válido (no revocado), tal como lo devuelve la
 * consulta OCSP del certificado principal de una cadena.
 * 
 * 
 */
public class GoodStatus implements CertificateStatus {
}
