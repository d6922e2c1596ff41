/*
 * Holds one CMS signer's information beside that signer's certificate chain. It checks the
 * signature against the chain's main certificate and reads or appends unsigned attributes:
 * revocation values and references built from OCSP responses, timestamp tokens, and the strings of
 * a software attribute. Each add method builds new attributes from the current signerInfo and then
 * swaps signerInfo for a copy carrying the new unsigned attribute table, so later reads in this
 * object see the additions. Failures are mostly passed to buildIllegalStateException and thrown as
 * unchecked exceptions.
 */
package com.syrinex.crypto.signature.data.impl;

import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.crypto.certificate.status.data.CertificateStatusCertificateChain;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.impl.OCSPResponseCertificateChainImpl;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.impl.TimestampTokenCertificateChainImpl;

import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Implementación de la estructura de datos con la cadena de firma y las funcionalidades relacionadas con ella.
 */
public class SignatureCertificateChainImpl extends CertificateChainImpl implements SignatureCertificateChain {
    /**
     * Shared state for every method here; addCertificateStatusAttribute and
     * addTimestampTokenAttribute replace it with an updated copy, so it is not fixed after
     * construction.
     */
    protected SignerInformation signerInfo;

    /**
     * The certificate array goes to the parent chain, whose main certificate verify uses as the
     * signer's certificate.
     */
    public SignatureCertificateChainImpl (X509Certificate[] signerCertChain, SignerInformation signerInfo) {
        super(signerCertChain);
        this.signerInfo = signerInfo;
    }

    /**
     * Returns false only when the CMS layer reports an underlying SignatureException, meaning the
     * signature did not match; any other failure, including one from a null signerInfo, is
     * rethrown as an unchecked exception rather than reported as false.
     */
    public boolean verify () {
        try {
            return signerInfo.verify(getMainCertificate(), "BC");
        } catch (CMSException cmsEx) {
            // Checking the wrapped cause separates a bad signature, which is a normal result, from
            // setup or provider errors, which are not.
            if (cmsEx.getUnderlyingException() != null && cmsEx.getUnderlyingException() instanceof SignatureException) {
                return false;
            }
            throw buildIllegalStateException(cmsEx);
        } catch (Exception ex) {
            throw buildIllegalStateException(ex);
        }
    }

    /**
     * Passes this object as the chain, so the statuses found are those for the signer's own
     * certificate.
     */
    public CertificateStatusCertificateChain[] getMainCertificateStatusAttribute() {
        return getCertificateStatusAttribute(this);
    }

    /**
     * Walks the complete revocation values attribute and returns each embedded OCSP response that
     * gives a status for certChain; an absent attribute yields an empty array, never null.
     */
    public CertificateStatusCertificateChain[] getCertificateStatusAttribute(CertificateChain certChain) {
        try {
            List<CertificateStatusCertificateChain> certStatusCertChainList = new LinkedList<>();
            Attribute certStatusAttr = SignatureUtils.getCompleteRevocationValuesAttribute(signerInfo);
            if (certStatusAttr != null) { // Hay información de estado de certificados en la firma
                // Only the first value in the attribute's value set is read.
                ASN1Sequence revValuesSeq =
                        ASN1Sequence.getInstance(certStatusAttr.getAttrValues().getObjectAt(0));
                Enumeration revValuesEnum = revValuesSeq.getObjects();
                while (revValuesEnum.hasMoreElements()) {
                    ASN1TaggedObject revValue = (ASN1TaggedObject) revValuesEnum.nextElement();
                    // Only tag 1 entries are read here; tag 0 and tag 2 entries are skipped
                    // without error.
                    if (revValue.getTagNo() == 1) { // OCSPValues
                        ASN1Sequence ocspValues = ASN1Sequence.getInstance(revValue.getObject());
                        Enumeration ocspValuesEnum = ocspValues.getObjects();
                        while (ocspValuesEnum.hasMoreElements()) {
                            BasicOCSPResponse ocspResponse = new BasicOCSPResponse(
                                    (ASN1Sequence) ocspValuesEnum.nextElement());
                            BasicOCSPResp ocspResp = new BasicOCSPResp(ocspResponse);
                            OCSPResponseCertificateChain ocspRespCertChain =
                                    new OCSPResponseCertificateChainImpl(ocspResp);
                            // A response is kept only if it carries a status for the requested
                            // chain, so responses for other certificates in the signature are
                            // filtered out.
                            if (ocspRespCertChain.getStatus(certChain) != null) {
                                certStatusCertChainList.add(ocspRespCertChain);
                            }
                        }
                    }
                }
            }
            CertificateStatusCertificateChain[] result =
                    new CertificateStatusCertificateChain[certStatusCertChainList.size()];
            certStatusCertChainList.toArray(result);
            return result;
        } catch (Exception ex) {
            throw buildIllegalStateException(ex);
        }
    }

    /**
     * Construye el atributo de referencias de revocación, colocando la referencia a la información de estado
     * en la posición del certificado de la cadena al que corresponde.
     */
    protected Attribute addCertificateStatusRefAttribute (CertificateStatusCertificateChain certStatusCertChain) {
        Attribute certStatusRefAttr = SignatureUtils.getCompleteRevocationRefsAttribute(signerInfo);
        ASN1Sequence crls=null;
        ASN1Sequence ocspRefs=null;
        ASN1Sequence otherRevRefs=null;
        //Buscamos a que certificado de la cadena de certificación corresponde la información de certificación
        int position = -1;
        // Finds the depth of the certificate that the status belongs to by stepping up through
        // issuer chains. With a three-certificate chain maxSize is 2: i = 0 tests this chain and i
        // = 1 tests its issuer chain, so a status matching the issuer gives position 1.
        int maxSize = getMainCertificateChain().length - 1;
        CertificateChain certChain = this;
        for (int i = 0; i < maxSize; i++) {
            if (certStatusCertChain.getStatus(certChain) != null) {
                position = i;
                break;
            } else {
                certChain = certChain.getIssuerCertificateChain();
            }
        }
        // Reached when no tested chain matched, and nothing has been changed by then.
        if (position == -1) {
            throw new IllegalStateException("Error añadiendo información de estado para un certificado que no " +
                    "pertenece a la cadena de certificación");
        }
        // Recuperamos el valor actual del atributo
        ASN1Sequence refsSeq = new DERSequence();
        if (certStatusRefAttr != null) { // Hay información de estado de certificados en la firma
            refsSeq =
                    ASN1Sequence.getInstance(certStatusRefAttr.getAttrValues().getObjectAt(0));
            // Existing references at this position are split by tag so the new OCSP reference can
            // be merged into them and the CRL and other references kept.
            if (refsSeq.size() > position) {
                ASN1Sequence crlOcspRef =
                        ASN1Sequence.getInstance(refsSeq.getObjectAt(position));
                Enumeration crlOcspRefEnum = crlOcspRef.getObjects();
                while (crlOcspRefEnum.hasMoreElements()) {
                    ASN1TaggedObject crlOcspRefTagged =
                            (ASN1TaggedObject) crlOcspRefEnum.nextElement();
                    ASN1Sequence crlOcspSeq = ASN1Sequence.getInstance(crlOcspRefTagged.getObject());
                    switch (crlOcspRefTagged.getTagNo()) {
                        case 0: // CRLListIDs
                            crls = ASN1Sequence.getInstance(crlOcspSeq.getObjectAt(0));
                            break;
                        case 1: // OCSPListIDs
                            ocspRefs = ASN1Sequence.getInstance(crlOcspSeq.getObjectAt(0));
                            break;
                        case 2: // OtherRevRefs
                            otherRevRefs = crlOcspSeq;
                            break;
                    }
                }
            }
        }
        BasicOCSPResponse basicOCSPResp = null;
        DERSequence ocspIdentifierID = null;
        // Only OCSP statuses add a reference; any other status type leaves the references at this
        // position as they were read.
        if (certStatusCertChain instanceof OCSPResponseCertificateChain) {
            try {
                ASN1InputStream asn1Input = new ASN1InputStream(certStatusCertChain.getEncoded());
                basicOCSPResp =
                        BasicOCSPResponse.getInstance(asn1Input.readObject());
            } catch (IOException ioEx) {
                throw buildIllegalStateException(ioEx);
            }
            // The new reference is a sequence of the response's responder ID and its producedAt
            // time, wrapped in a one-element sequence.
            DEREncodableVector ocspIdentifierVector = new DEREncodableVector();
            ocspIdentifierVector.add(basicOCSPResp.getTbsResponseData().getResponderID());
            ocspIdentifierVector.add(basicOCSPResp.getTbsResponseData().getProducedAt());
            ocspIdentifierID = new DERSequence(ocspIdentifierVector);
            DEREncodableVector ocspResponsesIDVector = new DEREncodableVector();
            ocspResponsesIDVector.add(ocspIdentifierID);
            DERSequence ocspResponsesID = new DERSequence(ocspResponsesIDVector);
            DEREncodableVector ocspResponsesVector = new DEREncodableVector();
            // Earlier OCSP references at this position come first and the new one is appended, so
            // repeated calls build up the list.
            if (ocspRefs != null) { // Hay información de estado de ocsp en la firma
                Enumeration ocspResponsesEnum = ocspRefs.getObjects();
                while (ocspResponsesEnum.hasMoreElements()) {
                    DEREncodable currentOcspRespId = (DEREncodable) ocspResponsesEnum.nextElement();
                    ocspResponsesVector.add(currentOcspRespId);
                }
            }
            ocspResponsesVector.add(ocspResponsesID);
            ocspRefs = new DERSequence(ocspResponsesVector);
        }
        // The OCSP list and the CRL list are each wrapped in one more sequence before tagging.
        DERSequence ocspListID = null;
        if (ocspRefs != null) {
            DEREncodableVector ocspListIDVector = new DEREncodableVector();
            ocspListIDVector.add(ocspRefs);
            ocspListID = new DERSequence(ocspListIDVector);
        }
        DERSequence crlListID = null;
        if (crls != null) {
            DEREncodableVector crlListIDVector = new DEREncodableVector();
            crlListIDVector.add(crls);
            crlListID = new DERSequence(crlListIDVector);
        }
        // The parts are added in tag order 0, 1, 2, and any part that is absent is left out.
        DEREncodableVector crlOcspRefVector = new DEREncodableVector();
        if (crlListID != null) {
            crlOcspRefVector.add(new DERTaggedObject(true, 0, crlListID));
        }
        if (ocspListID != null) {
            crlOcspRefVector.add(new DERTaggedObject(true, 1, ocspListID));
        }
        if (otherRevRefs != null) {
            crlOcspRefVector.add(new DERTaggedObject(true, 2, otherRevRefs));
        }

        DERSequence crlOCSPRef = new DERSequence(crlOcspRefVector);

        DEREncodableVector completeRevocationRefsVector = new DEREncodableVector();

        // Entries before position are copied, and any missing ones become empty sequences so the
        // new entry lands at the right index. For example, with no existing references and
        // position 1, index 0 gets an empty sequence and index 1 the new entry. With three
        // existing entries and position 1, entries 0 and 2 are copied around the new one.
        for (int i = 0; i < position; i++) { // Añadimos las referencias de revocación anteriores
            if (refsSeq.size() > i) {
                completeRevocationRefsVector.add(refsSeq.getObjectAt(i));
            } else {
                completeRevocationRefsVector.add(new DERSequence());
            }
        }
        completeRevocationRefsVector.add(crlOCSPRef); // La información del certificado que añadimos ahora
        for (int i = position + 1; i < refsSeq.size(); i++) { // Añadimos las referencias de revocación posteriores
            completeRevocationRefsVector.add(refsSeq.getObjectAt(i));
        }
        DERSequence newCompleteRevocationRefs = new DERSequence(completeRevocationRefsVector);

        // The rebuilt sequence becomes the only value of the revocation references attribute.
        DERSet derSetCrlOcspAttr = new DERSet(newCompleteRevocationRefs);
        Attribute result = new Attribute(SignatureUtils.id_aa_ets_revocationRefs, derSetCrlOcspAttr);
        return result;
    }

    /**
     * Construye el atributo de valores de revocación, añadiendo la respuesta OCSP a los valores ya presentes
     * en la firma.
     */
    protected Attribute addCertificateStatusValueAttribute (CertificateStatusCertificateChain certStatusCertChain) {
        // Splits the current revocation values by tag, keeps the CRL and other values unchanged,
        // and appends the new OCSP response to the OCSP values.
        Attribute certStatusAttr = SignatureUtils.getCompleteRevocationValuesAttribute(signerInfo);
        ASN1Sequence crlValues=null;
        ASN1Sequence ocspValues=null;
        ASN1Sequence otherRevValues=null;
        if (certStatusAttr != null) { // Hay información de estado de certificados en la firma
            ASN1Sequence revValuesSeq =
                    ASN1Sequence.getInstance(certStatusAttr.getAttrValues().getObjectAt(0));
            Enumeration revValuesEnum = revValuesSeq.getObjects();
            while (revValuesEnum.hasMoreElements()) {
                ASN1TaggedObject revValue = (ASN1TaggedObject) revValuesEnum.nextElement();
                ASN1Sequence revValueSeq = ASN1Sequence.getInstance(revValue.getObject());
                switch (revValue.getTagNo()) {
                    case 0: // CRLValuesID
                        crlValues = revValueSeq;
                        break;
                    case 1: // OCSPValuesID
                        ocspValues = revValueSeq;
                        break;
                    case 2: // OtherRevVales
                        otherRevValues = revValueSeq;
                        break;
                    // Any tag outside 0 to 2 stops the rebuild instead of being dropped.
                    default: throw new IllegalStateException("Atributo con revocation values incorrecto");
                }
            }
        }
        // A status that is not an OCSP response leaves the values as they were read.
        if (certStatusCertChain instanceof OCSPResponseCertificateChain) {
            DEREncodableVector ocspValsVector = new DEREncodableVector();
            if (ocspValues != null) { // Añadimos la información de estado de ocsp anterior
                Enumeration ocspValsEnum = ocspValues.getObjects();
                while (ocspValsEnum.hasMoreElements()) {
                    ocspValsVector.add((DEREncodable) ocspValsEnum.nextElement());
                }
            }
            try {
                ASN1InputStream asn1Input = new ASN1InputStream(certStatusCertChain.getEncoded());
                // The status's encoding is parsed back into an ASN.1 object so it can be appended
                // after the earlier responses.
                ocspValsVector.add(asn1Input.readObject());
            } catch (IOException ioEx) {
                throw buildIllegalStateException(ioEx);
            }
            ocspValues = new DERSequence(ocspValsVector);
        }
        // Only parts that are present are added, tagged 0, 1 and 2 in that order, so a signature
        // with no values and a non-OCSP status gives an empty sequence.
        DEREncodableVector revocationValuesVector = new DEREncodableVector();
        if (crlValues != null) {
            revocationValuesVector.add(new DERTaggedObject(true, 0, crlValues));
        }
        if (ocspValues != null) {
            revocationValuesVector.add(new DERTaggedObject(true, 1, ocspValues));
        }
        if (otherRevValues != null) {
            revocationValuesVector.add(new DERTaggedObject(true, 2, otherRevValues));
        }

        DERSequence revocationValues = new DERSequence(revocationValuesVector);
        DERSet derSetRevocationValues = new DERSet(revocationValues);
        Attribute revValues = new Attribute(SignatureUtils.id_aa_ets_revocationValues, derSetRevocationValues);
        return revValues;

    }

    /**
     * Both attributes are built from the same signerInfo before it is replaced, so the values and
     * references describe the same state.
     */
    public void addCertificateStatusAttribute(CertificateStatusCertificateChain certStatusCertChain) {
        Attribute revValues = addCertificateStatusValueAttribute(certStatusCertChain);
        Attribute revRefs = addCertificateStatusRefAttribute(certStatusCertChain);
        AttributeTable unsignedAttrTable = getUnsignedAttributeTable();
        Hashtable unsignedAttrs = unsignedAttrTable.toHashtable();
        // put replaces any earlier attribute of the same type, which is why the builders above
        // copy the old contents into the new attribute.
        unsignedAttrs.put(revValues.getAttrType(), revValues);
        unsignedAttrs.put(revRefs.getAttrType(), revRefs);
        AttributeTable newAttrs = new AttributeTable(unsignedAttrs);
        // Replacing signerInfo is the only step that changes state; a failure before it leaves
        // this object unchanged.
        this.signerInfo = SignerInformation.replaceUnsignedAttributes(this.signerInfo, newAttrs);
    }

    /**
     * A signer with no unsigned attributes gets an empty table, so callers can always call
     * toHashtable and getAll on the result.
     */
    protected AttributeTable getUnsignedAttributeTable () {
        AttributeTable unsignedAttrTable = signerInfo.getUnsignedAttributes();
        if (unsignedAttrTable == null) {
            unsignedAttrTable = new AttributeTable(new Hashtable());
        }
        return unsignedAttrTable;
    }

    /**
     * Decodes each timestamp attribute's first value as CMS content info and wraps it as a
     * timestamp token chain; with no timestamp attributes the array is empty.
     */
    public TimestampTokenCertificateChain[] getTimestampTokenAttributes () {
        try {
            List<TimestampTokenCertificateChain> tsTokenCertChains = new LinkedList<>();
            Attribute[] tsTokenAttrs = SignatureUtils.getTSTokenAttributes(signerInfo);
            for (int i = 0; i < tsTokenAttrs.length; i++) {
                Attribute tsTokenAttr = tsTokenAttrs[i];
                ContentInfo tsContentInfo = ContentInfo.getInstance(tsTokenAttr.getAttrValues().getObjectAt(0));
                TimeStampToken tsToken = new TimeStampToken(new CMSSignedData(tsContentInfo));
                tsTokenCertChains.add(new TimestampTokenCertificateChainImpl(tsToken));
            }
            TimestampTokenCertificateChain[] result =
                    new TimestampTokenCertificateChain[tsTokenCertChains.size()];
            tsTokenCertChains.toArray(result);
            return result;

        } catch (Exception ex) {
            throw buildIllegalStateException(ex);
        }
    }

    public void addTimestampTokenAttribute(TimestampTokenCertificateChain tsTokenCertChain) {
        try {
            Attribute tsTokenAttr = SignatureUtils.buildTSTokenAttribute(tsTokenCertChain.getEncoded());
            AttributeTable unsignedAttrTable = getUnsignedAttributeTable();
            Hashtable unsignedAttrs = unsignedAttrTable.toHashtable();
            // Collects the existing timestamp attributes so the new token is added after them
            // instead of overwriting them.
            ASN1EncodableVector tsTokens = unsignedAttrTable.getAll(tsTokenAttr.getAttrType());
            Vector tsTokenAttrs = new Vector(tsTokens.size());
            for (int i = 0; i < tsTokens.size(); i++) {
                tsTokenAttrs.add(tsTokens.get(i));
            }
            tsTokenAttrs.add(tsTokenAttr);
            // The entry for the timestamp type becomes a Vector of all its attributes, old ones
            // first and the new one last.
            unsignedAttrs.put(tsTokenAttr.getAttrType(), tsTokenAttrs);
            AttributeTable newAttrs = new AttributeTable(unsignedAttrs);
            // Any failure, including a bad token encoding, is thrown before signerInfo is
            // replaced.
            signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo, newAttrs);
        } catch (Exception ex) {
            throw buildIllegalStateException(ex);
        }

    }

    public byte[] getSignature () {
        return signerInfo.getSignature();
    }

    public String getDigestAlgorithmOID() {
        return signerInfo.getDigestAlgOID();
    }

    public String getEncryptionAlgorithmOID() {
        return signerInfo.getEncryptionAlgOID();
    }

    /**
     * Reads one string by position from the first value of the software attribute; returns null
     * when the attribute is absent. The value must be a DER sequence whose entry at indexValue is
     * a UTF-8 string, or the casts fail.
     */
    private String getSoftwareAttributeString (int indexValue) {
        Attribute softAttrib = SignatureUtils.getSoftwareAttribute(signerInfo);
        if (softAttrib != null) {
            DERSequence derSeq =
                    (DERSequence) softAttrib.getAttrValues().getObjectAt(0);
            return ((DERUTF8String) derSeq.getObjectAt(indexValue)).getString();
        }
        return null;
    }

    /**
     * Index 0 of the software attribute sequence; the three getters below read indexes 1 to 3.
     */
    public String getSoftwareVendor() {
        return getSoftwareAttributeString(0);
    }

    public String getSoftwareCode() {
        return getSoftwareAttributeString(1);
    }

    public String getLibraryVendor() {
        return getSoftwareAttributeString(2);
    }

    public String getLibraryName() {
        return getSoftwareAttributeString(3);
    }

    /**
     * Returns the current signerInfo, which includes any attributes added through this object.
     */
    public SignerInformation getSignerInformation() {
        return signerInfo;
    }
}
