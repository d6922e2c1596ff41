/*
 * Reads facts from X.509 certificates: the text of one extension, the first value of one attribute
 * of the subject name, and whether the extended key usage list holds a given usage. Each subject
 * getter passes its attribute's OID to getSubjectOIDValue, and each isValidFor method passes one
 * of the private usage OID strings to hasExtendedKeyUsage. All methods are static and share no
 * state. A malformed extension or subject throws IllegalArgumentException, but an unparsable usage
 * extension reads as false.
 */
package com.pelravex.utils;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Utilidades de consulta de certificados X.509: valores del sujeto, extensiones
 * y usos extendidos de la clave.
 * 
 * 
 */
public class X509CertificateUtils {

	private static final String EKU_SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
	private static final String EKU_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";
	private static final String EKU_CODE_SIGNING = "1.3.6.1.5.5.7.3.3";
	private static final String EKU_EMAIL_PROTECTION = "1.3.6.1.5.5.7.3.4";
	private static final String EKU_TIMESTAMPING = "1.3.6.1.5.5.7.3.8";
	private static final String EKU_OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";

	/**
	 * Obtiene el valor de una extensión como texto.
	 * 
	 * @return Texto de la extensión, o null si el certificado no la tiene.
	 */
	public static String getExtensionForOIDAsString(X509Certificate certificate, String OID) {
		// getExtensionValue gives the extension still wrapped in its DER OCTET STRING, or null
		// when the certificate lacks it, so the absent case returns before any parsing.
		byte[] extValue = certificate.getExtensionValue(OID);
		if (extValue == null) {
			return null;
		}
		try {
			// fromExtensionValue strips the octet string and parses the inner ASN.1. String types
			// yield their plain text; any other structure, such as a sequence, yields its toString
			// form.
			DERObject derObj = X509ExtensionUtil.fromExtensionValue(extValue).getDERObject();
			if (derObj instanceof DERString) {
				return ((DERString) derObj).getString();
			}
			return derObj.toString();
		} catch (IOException ex) {
			// A parse failure becomes an unchecked exception that names the OID.
			throw new IllegalArgumentException("Extensión " + OID + " mal formada", ex);
		}
	}

	/**
	 * Each of these five getters only picks the attribute OID; the lookup and its null rule live
	 * in getSubjectOIDValue.
	 */
	public static String getSubjectCommonName(X509Certificate certificate) {
		return getSubjectOIDValue(certificate, X509Name.CN.getId());
	}

	public static String getSubjectCountry(X509Certificate certificate) {
		return getSubjectOIDValue(certificate, X509Name.C.getId());
	}

	public static String getSubjectSurname(X509Certificate certificate) {
		return getSubjectOIDValue(certificate, X509Name.SURNAME.getId());
	}

	public static String getSubjectGivenName(X509Certificate certificate) {
		return getSubjectOIDValue(certificate, X509Name.GIVENNAME.getId());
	}

	public static String getSubjectSerialNumber(X509Certificate certificate) {
		return getSubjectOIDValue(certificate, X509Name.SN.getId());
	}

	/**
	 * Obtiene el primer valor del OID dado en el sujeto del certificado.
	 * 
	 * @return Valor, o null si el sujeto no lo contiene.
	 */
	public static String getSubjectOIDValue(X509Certificate certificate, String OID) {
		try {
			// getValues returns every value of that OID in subject order. A subject with two CN
			// values returns only the first, and an absent attribute gives an empty vector and so
			// null.
			Vector values = PrincipalUtil.getSubjectX509Principal(certificate).getValues(
					new DERObjectIdentifier(OID));
			return values.isEmpty() ? null : (String) values.get(0);
		} catch (CertificateEncodingException ex) {
			throw new IllegalArgumentException("Sujeto del certificado mal formado", ex);
		}
	}

	/**
	 * Each of these six checks only picks the usage OID; the test is in hasExtendedKeyUsage.
	 */
	public static boolean isValidForTimestamping(X509Certificate certificate) {
		return hasExtendedKeyUsage(certificate, EKU_TIMESTAMPING);
	}

	public static boolean isValidForClientAuthentication(X509Certificate certificate) {
		return hasExtendedKeyUsage(certificate, EKU_CLIENT_AUTH);
	}

	public static boolean isValidForCodeSigning(X509Certificate certificate) {
		return hasExtendedKeyUsage(certificate, EKU_CODE_SIGNING);
	}

	public static boolean isValidForEmailProtection(X509Certificate certificate) {
		return hasExtendedKeyUsage(certificate, EKU_EMAIL_PROTECTION);
	}

	public static boolean isValidForOCSPSigning(X509Certificate certificate) {
		return hasExtendedKeyUsage(certificate, EKU_OCSP_SIGNING);
	}

	public static boolean isValidForServerAuthentication(X509Certificate certificate) {
		return hasExtendedKeyUsage(certificate, EKU_SERVER_AUTH);
	}

	/**
	 * Indica si el certificado lleva el uso extendido de la clave dado.
	 */
	private static boolean hasExtendedKeyUsage(X509Certificate certificate, String usageOID) {
		try {
			List usages = certificate.getExtendedKeyUsage();
			// getExtendedKeyUsage returns null when the extension is absent, so a certificate
			// without it answers false for every usage.
			return usages != null && usages.contains(usageOID);
		} catch (CertificateParsingException ex) {
			// Unlike the other methods, a parse failure here does not throw; it counts as not
			// having the usage.
			return false;
		}
	}
}
