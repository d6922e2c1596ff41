/*
 * Builds and reads the CMS signer attributes used to extend a signature: certificate references
 * and values, revocation references and values, a timestamp token, the signing-certificate
 * identifier and a software-identification attribute. Each build method encodes its inputs into
 * nested DER structures with BouncyCastle and wraps the result in a one-element DERSet under a
 * fixed attribute OID, ready to be added to a signer's attribute table. The get methods look
 * attributes up by the same OIDs in a SignerInformation and return null, or an empty array, when
 * the table is absent. All methods are static and only read the final OID fields, so they can be
 * called in any order.
 */
package com.syrinex.crypto.signature.data.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.ocsp.BasicOCSPResp;

/**
 * Holds only static helpers; the public constructor creates an instance with no state.
 */
public class SignatureUtils {
	
	/**
	 * OID of the signature timestamp token attribute; buildTSTokenAttribute and
	 * getTSTokenAttributes both use it, so a token added by one is found by the other.
	 */
	public static final DERObjectIdentifier id_aa_timeStampToken 
			= PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;
	
	//id-aa-ets-certificateRefs
	public static final DERObjectIdentifier id_aa_ets_certificateRefs
			= PKCSObjectIdentifiers.id_aa_ets_certificateRefs;
	
	//id-aa-ets-revocationRefs
	public static final DERObjectIdentifier id_aa_ets_revocationRefs
			= PKCSObjectIdentifiers.id_aa_ets_revocationRefs;
	
	//id-aa-ets-certValues
	public static final DERObjectIdentifier id_aa_ets_certificateValues
			= PKCSObjectIdentifiers.id_aa_ets_certValues;
	
	//id-aa-ets-revocationValues
	public static final DERObjectIdentifier id_aa_ets_revocationValues
			= PKCSObjectIdentifiers.id_aa_ets_revocationValues;
	
	 /**
	  * OID de la firma de Syrinex
	  */
	public static final DERObjectIdentifier id_Software
			= new DERObjectIdentifier("1.3.6.1.4.1.18332.44.1");
	
	public SignatureUtils() {
		
	}

	/**
	 * Crea el parámetro CompleteCertificateRefs
	 *  id-aa-ets-certificateRefs
	 */
	public static Attribute buildCompleteCertRefsAttribute(
			X509Certificate[] certChain) throws CertificateEncodingException, NoSuchAlgorithmException {
		
		// Collects one OtherCertID per referenced certificate; the sequence built from it is the
		// CompleteCertificateRefs value.
		DEREncodableVector completeCertRefsVector = new DEREncodableVector();
		
		// Starts at index 1, so the entry at index 0 gets no reference: a chain of three
		// certificates yields two OtherCertIDs, and a chain of one, or an empty array, yields an
		// empty sequence.
		for (int i=1; i<certChain.length; i++) {
			
			// The issuer name plus the serial number identifies the certificate independently of
			// its hash.
			GeneralName genName = new GeneralName(
					PrincipalUtil.getIssuerX509Principal(certChain[i]));
			GeneralNames genNames = new GeneralNames(genName);
			IssuerSerial issuerSerial = new IssuerSerial(genNames, 
					new DERInteger(certChain[i].getSerialNumber()));
			// Pairs a SHA-1 digest of the certificate's full DER encoding with the issuer and
			// serial; the AlgorithmIdentifier names SHA-1 so that it matches the digest computed
			// here.
			OtherCertID otherCertId = 
					new OtherCertID(
							new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1),
							MessageDigest.getInstance("SHA-1").digest(
									certChain[i].getEncoded()),
							issuerSerial);
			
			completeCertRefsVector.add(otherCertId);
		}
		
		DERSequence completeCertRefs = new DERSequence(completeCertRefsVector);
		// Attribute values are a SET, so the single sequence is wrapped in a one-element set.
		DERSet derSetCompleteCertRefs = new DERSet(completeCertRefs);
		return new Attribute(id_aa_ets_certificateRefs, derSetCompleteCertRefs);
	}
	
	/**
	 * Creates the attribute CompleteCertificateValues
	 */
	
	public static Attribute buildCompleteCertValuesAttribute(
			X509Certificate[] certChain) throws CertificateEncodingException, IOException {
		// Holds the parsed certificates, in chain order, as the CompleteCertificateValues
		// sequence.
		DEREncodableVector completeCertValuesVector = new DEREncodableVector();
		
		// Uses the same range as buildCompleteCertRefsAttribute, starting at index 1, so for the
		// same chain the references and the values cover the same certificates in the same order.
		for (int i=1; i<certChain.length; i++) {
			X509Certificate currentCert = certChain[i];
			// Re-parses the DER bytes into an ASN.1 object, so the certificate is embedded as a
			// structure and not as an opaque octet string.
			ASN1InputStream asn1Input = 
					new ASN1InputStream(currentCert.getEncoded());
			completeCertValuesVector.add(asn1Input.readObject());	
		}
		DERSequence completeCertValues = new DERSequence(completeCertValuesVector);
		DERSet derSetCompleteCertValues = new DERSet(completeCertValues);
		return new Attribute(id_aa_ets_certificateValues, derSetCompleteCertValues);
	}
	
	/**
	 * Builds one CrlOcspRef for a single OCSP response, from the inside out: an OcspIdentifier
	 * inside an OcspResponsesID, inside the responses sequence, inside an OcspListID, which is
	 * then tagged.
	 */
	private static DERSequence buildCrlOcspRef(BasicOCSPResp basicOCSPResp) {
		DEREncodableVector ocspIdentifierVector = new DEREncodableVector();
		// The responder ID followed by the producedAt time forms the OcspIdentifier; the fields
		// are positional, so their order must stay as it is.
		ocspIdentifierVector.add(basicOCSPResp.getResponderId().toASN1Object());
		ocspIdentifierVector.add(new DERGeneralizedTime(basicOCSPResp.getProducedAt()));
		DERSequence ocspIdentifierID = new DERSequence(ocspIdentifierVector);
		// Only the identifier is added and no hash of the response, so the reference identifies
		// the response by responder and production time alone.
		DEREncodableVector ocspResponsesIDVector = new DEREncodableVector();
		ocspResponsesIDVector.add(ocspIdentifierID);
		DERSequence ocspResponsesID = new DERSequence(ocspResponsesIDVector);
		DEREncodableVector ocspResponsesVector = new DEREncodableVector();
		ocspResponsesVector.add(ocspResponsesID);
		DERSequence ocspResponses = new DERSequence(ocspResponsesVector);
		
		DEREncodableVector ocspListIDVector = new DEREncodableVector();
		ocspListIDVector.add(ocspResponses);
		DERSequence ocspListID = new DERSequence(ocspListIDVector);
		DEREncodableVector crlOcspRefVector = new DEREncodableVector();
		// Explicit tag [1] selects the OCSP branch of CrlOcspRef; no CRL references ([0]) or other
		// references ([2]) are produced.
		crlOcspRefVector.add(new DERTaggedObject(true, 1, ocspListID));
		DERSequence crlOCSPRef = new DERSequence(crlOcspRefVector);
		return crlOCSPRef;
		
	}
	
	/**
	 * id-aa-ets-revocationRefs
	 */
	
	public static Attribute buildCompleteRevocationRefsAttribute(
			BasicOCSPResp[] basicOCSPResps) {
		
		// Holds one CrlOcspRef per response, in array order; an empty array gives an empty
		// CompleteRevocationRefs sequence.
		DEREncodableVector completeRevocationRefsVector = new DEREncodableVector();
		for (int i=0; i<basicOCSPResps.length; i++) {
			DERSequence crlOCSPRef = buildCrlOcspRef(basicOCSPResps[i]);
			completeRevocationRefsVector.add(crlOCSPRef);
		}
		
		DERSequence completeRevocationRefs = new DERSequence(completeRevocationRefsVector);
		DERSet derSetCrlOcspAttr = new DERSet(completeRevocationRefs);
		return new Attribute(id_aa_ets_revocationRefs, derSetCrlOcspAttr);
	}
	

	
	/**
	 * Single-response form: builds the same CrlOcspRef as buildCrlOcspRef, inline, and wraps it in
	 * a one-element CompleteRevocationRefs, so its output equals that of the array overload given
	 * one response.
	 */
	public static Attribute buildCompleteRevocationRefsAttribute(
			BasicOCSPResp basicOCSPResp) {
		
		DEREncodableVector ocspIdentifierVector = new DEREncodableVector();
		ocspIdentifierVector.add(basicOCSPResp.getResponderId().toASN1Object());
		ocspIdentifierVector.add(new DERGeneralizedTime(basicOCSPResp.getProducedAt()));
		DERSequence ocspIdentifierID = new DERSequence(ocspIdentifierVector);
		DEREncodableVector ocspResponsesIDVector = new DEREncodableVector();
		ocspResponsesIDVector.add(ocspIdentifierID);
		DERSequence ocspResponsesID = new DERSequence(ocspResponsesIDVector);
		DEREncodableVector ocspResponsesVector = new DEREncodableVector();
		ocspResponsesVector.add(ocspResponsesID);
		DERSequence ocspResponses = new DERSequence(ocspResponsesVector);
		
		DEREncodableVector ocspListIDVector = new DEREncodableVector();
		ocspListIDVector.add(ocspResponses);
		DERSequence ocspListID = new DERSequence(ocspListIDVector);
		DEREncodableVector crlOcspRefVector = new DEREncodableVector();
		crlOcspRefVector.add(new DERTaggedObject(true, 1, ocspListID));
		DERSequence crlOCSPRef = new DERSequence(crlOcspRefVector);
		
		
		DEREncodableVector completeRevocationRefsVector = new DEREncodableVector();
		completeRevocationRefsVector.add(crlOCSPRef);
		DERSequence completeRevocationRefs = new DERSequence(completeRevocationRefsVector);
		DERSet derSetCrlOcspAttr = new DERSet(completeRevocationRefs);
		return new Attribute(id_aa_ets_revocationRefs, derSetCrlOcspAttr);
	}
	
	
	
	/**
	 * Revocation values
	 * id-aa-ets-revocationValues
	 */
	
	public static Attribute buildCompleteRevocationValuesAttribute(
			BasicOCSPResp[] basicOCSPResps) throws IOException {
		
		// Collects each basic OCSP response, parsed back from its encoding, into the ocspVals
		// list.
		DEREncodableVector ocspValsVector = new DEREncodableVector();
		for (int i=0; i<basicOCSPResps.length; i++) {
			ASN1InputStream asn1Input = new ASN1InputStream(
					basicOCSPResps[i].getEncoded());
			ocspValsVector.add(asn1Input.readObject());
		}
		
		DERSequence ocspVals = new DERSequence(ocspValsVector);
		DEREncodableVector revocationValuesVector = new DEREncodableVector();
		// Explicit tag [1] places the list in the OCSP slot of RevocationValues and leaves the CRL
		// slot absent; an empty array still produces the tagged, empty list.
		revocationValuesVector.add(new DERTaggedObject(true, 1, ocspVals));
		DERSequence revocationValues = new DERSequence(revocationValuesVector);
		DERSet derSetRevocationValues = new DERSet(revocationValues);
		return new Attribute(id_aa_ets_revocationValues, derSetRevocationValues);
	}

	/**
	 * Builds the same structure as the array overload does for a one-element array.
	 */
	public static Attribute buildCompleteRevocationValuesAttribute(
			BasicOCSPResp basicOCSPResp) throws IOException {
		
		DEREncodableVector ocspValsVector = new DEREncodableVector();
		
		ASN1InputStream asn1Input = new ASN1InputStream(
				basicOCSPResp.getEncoded());
		ocspValsVector.add(asn1Input.readObject());
		
		
		DERSequence ocspVals = new DERSequence(ocspValsVector);
		DEREncodableVector revocationValuesVector = new DEREncodableVector();
		revocationValuesVector.add(new DERTaggedObject(true, 1, ocspVals));
		DERSequence revocationValues = new DERSequence(revocationValuesVector);
		DERSet derSetRevocationValues = new DERSet(revocationValues);
		return new Attribute(id_aa_ets_revocationValues, derSetRevocationValues);
	}
	
	

	
	public static Attribute getCompleteRevocationValuesAttribute(
			SignerInformation signerInfo) {
		// The unsigned attributes are checked for null first because a signer may have none; in
		// that case, or when the OID is not in the table, null is returned.
		Attribute result = null;
		if (signerInfo.getUnsignedAttributes() != null) {
			result = signerInfo.getUnsignedAttributes().get(id_aa_ets_revocationValues);
		}
		return result;
	}
	
	/**
	 * Same lookup as getCompleteRevocationValuesAttribute, keyed by the revocation-refs OID.
	 */
	public static Attribute getCompleteRevocationRefsAttribute(
			SignerInformation signerInfo) {
		
		Attribute result = null;
		if (signerInfo.getUnsignedAttributes() != null) {
			result = signerInfo.getUnsignedAttributes().get(
					id_aa_ets_revocationRefs);
		}
		return result;
		
	}
	
	
	
	
	/**
	 * Timestamp Token
	 * id-aa-timeStampToken
	 *@param tsToken
	 */
	public static Attribute buildTSTokenAttribute(byte[] tsToken)
			throws IOException {
		// The bytes must start with one DER sequence holding the token's ContentInfo; if the first
		// object read is not a sequence, the cast throws ClassCastException.
		ByteArrayInputStream bIn = new ByteArrayInputStream(tsToken);
		ASN1InputStream aIn = new ASN1InputStream(bIn);
		
		ContentInfo tsTokenASN1 = new ContentInfo((ASN1Sequence) 
				aIn.readObject());	
		// The whole ContentInfo becomes the single value of the timestamp attribute.
		DERSet derSetAttr = new DERSet( tsTokenASN1);
		return new Attribute(id_aa_timeStampToken, derSetAttr);
	}
	
	
	
	/**
	 * Uses getAll rather than get because a signer can carry several timestamp tokens, and each
	 * matching attribute is copied into the result; with no unsigned attributes, an empty array is
	 * returned instead of null.
	 */
	public static Attribute[] getTSTokenAttributes(SignerInformation signerInfo) {
	
		if (signerInfo.getUnsignedAttributes() != null) {
			
			ASN1EncodableVector tsTokenAttrs = 
					signerInfo.getUnsignedAttributes().getAll(
							id_aa_timeStampToken);
			Attribute[] result = new Attribute[tsTokenAttrs.size()];
			for (int i=0; i<tsTokenAttrs.size(); i++) {
				result[i] = (Attribute)tsTokenAttrs.get(i);
			}
			return result;			
		}
		else {
			return new Attribute[0];
		}
	}

	
	/**
	 * Builds the signing-certificate attribute: an ESSCertID holding the SHA-1 hash of the
	 * certificate's DER encoding together with its issuer name and serial number, which ties the
	 * attribute to this exact certificate.
	 */
	public static Attribute buildSigningCertAttribute(
			X509Certificate signingCert) throws CertificateEncodingException, NoSuchAlgorithmException {
		GeneralName genName = new GeneralName(
				PrincipalUtil.getIssuerX509Principal(signingCert));
		GeneralNames genNames = new GeneralNames(genName);
		IssuerSerial issuerSerial = new IssuerSerial(genNames, 
				new DERInteger(signingCert.getSerialNumber()));
		ESSCertID essCertid = new ESSCertID(
				MessageDigest.getInstance("SHA-1").digest(signingCert.getEncoded()),
				issuerSerial);
		return new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate,
				new DERSet(new SigningCertificate(essCertid)));
	}
	
	/**
	 * Construye el "Software atributo" de la firma de Syrinex
	 * @param vendor identificador del vendedor
	 * @param softCode codigo del software
	 * 
	 */
	public static Attribute buildSoftwareAttribute(String vendor,
			String softCode ){
		// The value is a sequence of four UTF-8 strings: the given vendor and software code first,
		// then two fixed strings, in that order.
		DEREncodableVector derVec = new DEREncodableVector();
		derVec.add(new DERUTF8String(vendor));
		derVec.add(new DERUTF8String(softCode));
		derVec.add(new DERUTF8String("Syrinex (Training and Digital Security)"));
		derVec.add(new DERUTF8String("Syrinex SLC API v. 2.5"));
		DERSequence derSeq = new DERSequence(derVec);
		// The sequence is the single value in the attribute's SET.
		DEREncodableVector attrValues = new DEREncodableVector();
		attrValues.add(derSeq);
		return new Attribute(id_Software, new DERSet(attrValues));
		
	}
	
	/**
	 * Obtiene el atributo id_software, 
	 * @param signerInfo la informaccion del firmante del CMS.
	 * @return el Attribute, null si no existe.
	 */
	public static Attribute getSoftwareAttribute(SignerInformation signerInfo){
		 // Unlike the other getters, this one reads the signed attributes; it returns null when
		 // the signer has none or when the OID is not present.
		 Attribute result = null;
		 AttributeTable signedAttrs = signerInfo.getSignedAttributes();
		 if (signedAttrs != null){
			 result = signedAttrs.get(id_Software);
		 }
		return result;
	}
	
}
