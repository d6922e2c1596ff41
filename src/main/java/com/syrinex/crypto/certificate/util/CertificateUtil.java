/*
 * Static helpers for X.509 certificates: the subject accessors and key-purpose checks delegate to
 * X509CertificateUtils, and the class adds XML export of a certificate chain and an OCSP
 * revocation check. Export writes the first certificate's serial, validity, signature, subject,
 * public key and extensions into a caller-supplied buffer, and nests the rest of the chain
 * recursively inside ISSUER. Extension values are unwrapped from their OCTET STRING and then
 * walked by a recursive DER-to-XML renderer. The status check sends a SHA-1 based OCSP request to
 * the URL in the "ocsp" property. It then validates the responder's chain, authority and
 * signature, picks the single response for the requested certificate, rejects it if stale, and
 * returns its status.
 */
package com.syrinex.crypto.certificate.util;

import com.pelravex.utils.DateTimeUtils;
import com.pelravex.utils.ResourceUtils;
import com.pelravex.utils.ServiceUtils;
import com.pelravex.utils.X509CertificateUtils;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.crypto.certificate.status.GoodStatus;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.exception.RemoteSevereException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Holds no fields; every method is static, and output goes only into the buffers callers pass in.
 */
public class CertificateUtil {

  /**
   * Returns the extension value for the given OID as text, exactly as X509CertificateUtils
   * produces it.
   */
  public static String getExtensionForOIDAsString(X509Certificate certificate, String OID) {
    return X509CertificateUtils.getExtensionForOIDAsString(certificate, OID);
  }

  // //////////////////////
  // / SUBJECT ACCESSORS ///
  // ////////////////////////

  /**
   * @param certificate the certificate
   * 
   * @return The common name of the subject of the certificate.
   */
  public static String getSubjectCommonName(X509Certificate certificate) {
    return X509CertificateUtils.getSubjectCommonName(certificate);
  }

  /**
   * @param certificate the certificate
   * 
   * @return The country name of the subject field of the certificate
   */
  public static String getSubjectCountry(X509Certificate certificate) {
    return X509CertificateUtils.getSubjectCountry(certificate);
  }

  /**
   * @param certificate the certificate
   * 
   * @return The surname of the subject of the certificate.
   */
  public static String getSubjectSurname(X509Certificate certificate) {
    return X509CertificateUtils.getSubjectSurname(certificate);
  }

  /**
   * @param certificate the certificate
   * 
   * @return The given name of the subject of the certificate.
   */
  public static String getSubjectGivenName(X509Certificate certificate) {
    return X509CertificateUtils.getSubjectGivenName(certificate);
  }

  /**
   * @param certificate the certificate
   * 
   * @return The serial number in the subject of the certificate.
   * @see #getSubjectOIDValue(X509Certificate certificate, String OID)
   */
  public static String getSubjectSerialNumber(X509Certificate certificate) {
    return X509CertificateUtils.getSubjectSerialNumber(certificate);
  }

  /**
   * Returns the value of the given OID in the Subject of the certificate
   * 
   * @param certificate the certificate
   * @param OID The required OID in the subject of the certificate
   * 
   * @return The subject OID value.
   */
  public static String getSubjectOIDValue(X509Certificate certificate, String OID) {
    return X509CertificateUtils.getSubjectOIDValue(certificate, OID);
  }

  /**
   * @param certificate the certificate
   * 
   * @return <tt>true</tt> if the certificate is valid for timestamping
   */
  public static boolean isValidForTimestamping(X509Certificate certificate) {
    return X509CertificateUtils.isValidForTimestamping(certificate);
  }

  /**
   * @param certificate the certificate
   * 
   * @return <tt>true</tt> if the certificate is valid for client authentication
   */
  public static boolean isValidForClientAuthentication(X509Certificate certificate) {
    return X509CertificateUtils.isValidForClientAuthentication(certificate);
  }

  /**
   * @param certificate the certificate
   * 
   * @return <tt>true</tt> if the certificate is valid for code signing
   */
  public static boolean isValidForCodeSigning(X509Certificate certificate) {
    return X509CertificateUtils.isValidForCodeSigning(certificate);
  }

  /**
   * @param certificate the certificate
   * 
   * @return <tt>true</tt> if the certificate is valid for email protection
   */
  public static boolean isValidForEmailProtection(X509Certificate certificate) {
    return X509CertificateUtils.isValidForEmailProtection(certificate);
  }

  /**
   * @param certificate the certificate
   * 
   * @return <tt>true</tt> if the certificate is valid for OCSP signing
   */
  public static boolean isValidForOCSPSigning(X509Certificate certificate) {
    return X509CertificateUtils.isValidForOCSPSigning(certificate);
  }

  /**
   * @param responderCert the certificate that signed an OCSP response
   * @param issuerCert the certificate of the issuer of the certificate being checked
   * 
   * @return <tt>true</tt> if the responder is the issuer itself or was issued by it
   */
  public static boolean isAuthorizedOCSPResponder(X509Certificate responderCert, X509Certificate issuerCert) {
    // Identity shortcut: if the responder certificate is the issuer's own certificate, the issuer
    // signed the response directly and no signature check is needed.
    if (responderCert.equals(issuerCert)) {
      return true;
    }
    try {
      // Succeeds only if the responder certificate was signed with the issuer's key; "BC" selects
      // the Bouncy Castle provider.
      responderCert.verify(issuerCert.getPublicKey(), "BC");
      return true;
    } catch (GeneralSecurityException ex) {
      // Every GeneralSecurityException means "not authorized", including NoSuchProviderException
      // when the BC provider is not registered, so nothing is propagated.
      return false;
    }
  }

  /**
   * @param certificate the certificate
   * 
   * @return <tt>true</tt> if the certificate is valid for server authentication
   */
  public static boolean isValidForServerAuthentication(X509Certificate certificate) {
    return X509CertificateUtils.isValidForServerAuthentication(certificate);
  }

  public static void exportCertificateChainToXML(X509Certificate[] certChain, StringBuffer xmlData)
      throws IOException {
    // Element 0 is rendered as the outer certificate, so the array must be non-empty and ordered
    // from the certificate up through its issuers.
    X509Certificate mainCert = certChain[0];
    xmlData.append("<X509CERTIFICATE>");
    xmlData.append("<SERIAL_NUMBER>");
    // Serial is written as lowercase hex without leading zeros; for example serial 255 becomes
    // "ff".
    xmlData.append(mainCert.getSerialNumber().toString(16));
    xmlData.append("</SERIAL_NUMBER>");
    xmlData.append("<FROM>");
    String dateTime = null;
    try {
      // If formatting throws, falls back to Date.toString so the FROM element is never left empty.
      dateTime = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", mainCert.getNotBefore());
    } catch (Exception ex) {
      dateTime = mainCert.getNotBefore().toString();
    }
    xmlData.append(dateTime);
    xmlData.append("</FROM>");
    xmlData.append("<TO>");
    dateTime = null;
    try {
      dateTime = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", mainCert.getNotAfter());
    } catch (Exception ex) {
      dateTime = mainCert.getNotAfter().toString();
    }
    xmlData.append(dateTime);
    xmlData.append("</TO>");
    xmlData.append("<SIGNATURE ALG=\"" + mainCert.getSigAlgOID() + "\">");
    // Signature bytes are emitted as Base64 rows; see appendBinaryRows for the row split.
    appendBinaryRows(mainCert.getSignature(), xmlData);
    xmlData.append("</SIGNATURE>");

    xmlData.append("<SUBJECT>");
    appendPrincipal(mainCert.getSubjectX500Principal(), xmlData);
    xmlData.append("</SUBJECT>");

    if (certChain.length > 1) {
      xmlData.append("<ISSUER>");
      // Recurses on the tail of the chain: for a chain of length 3 the copy holds elements 1 and
      // 2, so the output nests X509CERTIFICATE > ISSUER > X509CERTIFICATE > ISSUER >
      // X509CERTIFICATE, with each ISSUER placed between SUBJECT and PUBLIC_KEY.
      X509Certificate[] certChainIssuer = new X509Certificate[certChain.length - 1];
      System.arraycopy(certChain, 1, certChainIssuer, 0, certChainIssuer.length);
      exportCertificateChainToXML(certChainIssuer, xmlData);
      xmlData.append("</ISSUER>");
    }

    xmlData.append("<PUBLIC_KEY>");
    PublicKey pubKey = mainCert.getPublicKey();
    xmlData.append("<TYPE>" + pubKey.getAlgorithm() + "</TYPE>");
    // "--" marks a key size that is not computed; only RSA keys get a length, taken as the modulus
    // bit length, e.g. 2048.
    String keySize = "--";
    if (pubKey instanceof RSAPublicKey) {
      RSAPublicKey rsaPub = (RSAPublicKey) mainCert.getPublicKey();
      keySize = String.valueOf(rsaPub.getModulus().bitLength());
    }
    xmlData.append("<LENGTH>" + keySize + "</LENGTH>");
    xmlData.append("</PUBLIC_KEY>");

    xmlData.append("<EXTENSIONS>");
    // X509Certificate returns null rather than an empty set when there are no extensions of a
    // kind, so an empty set is substituted and the loop simply runs zero times.
    Set criticalExts = mainCert.getCriticalExtensionOIDs() == null ? Collections.EMPTY_SET : mainCert.getCriticalExtensionOIDs();
    Iterator criticalExtsIt = criticalExts.iterator();
    while (criticalExtsIt.hasNext()) {
      String extOID = (String) criticalExtsIt.next();
      // getExtensionValue returns the DER OCTET STRING that wraps the extension's value, which is
      // why appendExtension decodes twice.
      byte[] extValue = mainCert.getExtensionValue(extOID);
      appendExtension(true, extOID, extValue, xmlData);
    }
    Set nonCriticalExts = mainCert.getNonCriticalExtensionOIDs() == null ? Collections.EMPTY_SET : mainCert.getNonCriticalExtensionOIDs();
    Iterator nonCriticalExtsIt = nonCriticalExts.iterator();
    while (nonCriticalExtsIt.hasNext()) {
      String extOID = (String) nonCriticalExtsIt.next();
      byte[] extValue = mainCert.getExtensionValue(extOID);
      appendExtension(false, extOID, extValue, xmlData);
    }
    xmlData.append("</EXTENSIONS>");

    xmlData.append("</X509CERTIFICATE>");
  }

  /**
   * Base64-encodes the bytes and splits the text into BINARY_ROW elements of at most 64
   * characters; a 256-byte signature gives 344 characters, so five full rows and one of 24. Empty
   * input produces no rows.
   */
  private static void appendBinaryRows(byte[] bytes, StringBuffer data) throws IOException {
    char[] buf = new char[64];
    bytes = Base64.encode(bytes);
    for (int i = 0; i < bytes.length; i += buf.length) {
      int index = 0;
      while (index != buf.length) {
        if ((i + index) >= bytes.length) {
          break;
        }
        // Base64 output is ASCII, so each byte maps directly to one char.
        buf[index] = (char) bytes[i + index];
        index++;
      }
      data.append("<BINARY_ROW>");
      // Only the first index characters are used, so stale characters left in buf from the
      // previous row never appear in a shorter final row.
      data.append(new String(buf, 0, index));
      data.append("</BINARY_ROW>");
    }
  }

  private static void appendExtension(
      boolean critical, String oid, byte[] extValue, StringBuffer xmlData) throws IOException {
    // The first decode strips the outer OCTET STRING wrapper; its octets are then parsed as the
    // extension's own ASN.1 structure.
    ASN1InputStream extOSInput = new ASN1InputStream(new ByteArrayInputStream(extValue));
    DERObject derObj = extOSInput.readObject();
    ASN1OctetString derOctet = ASN1OctetString.getInstance(derObj);
    ASN1InputStream extValueInput =
        new ASN1InputStream(new ByteArrayInputStream(derOctet.getOctets()));
    derObj = extValueInput.readObject();
    xmlData.append("<EXTENSION OID=\"" + oid + "\" CRITICAL=\"" + critical + "\">");
    // The decoded value is rendered recursively, so nested sequences and tagged objects keep their
    // structure in the XML.
    appendDEREncodable(derObj, xmlData);
    xmlData.append("</EXTENSION>");
  }

  /**
   * Re-parses the encoded principal as an X509Name to list each attribute OID and its value in
   * encoding order.
   */
  private static void appendPrincipal(X500Principal principal, StringBuffer xmlData)
      throws IOException {
    xmlData.append("<PRINCIPAL>");
    ASN1InputStream x500Input =
        new ASN1InputStream(new ByteArrayInputStream(principal.getEncoded()));
    DERObject derObj = x500Input.readObject();
    X509Name x509Name = new X509Name((ASN1Sequence) derObj.getDERObject());
    Iterator oidIterator = x509Name.getOIDs().iterator();
    // OID and value lists are parallel, so both iterators advance together and pair the nth OID
    // with the nth value.
    Iterator valueIterator = x509Name.getValues().iterator();
    while (oidIterator.hasNext()) {
      DERObjectIdentifier oid = (DERObjectIdentifier) oidIterator.next();
      String value = (String) valueIterator.next();
      xmlData.append("<VALUE OID=\"" + oid.getId() + "\">");
      // Certificate-provided text is escaped so values containing markup characters cannot break
      // the XML structure.
      xmlData.append(escapeXml(value));
      xmlData.append("</VALUE>");
    }
    xmlData.append("</PRINCIPAL>");
  }

  /**
   * Renders one ASN.1 object as XML by type; the branches are tested in order and the first match
   * wins, so an object matching several types takes the earliest branch. Sequences, sets and
   * tagged objects recurse, and unknown types fall back to their string form.
   */
  private static void appendDEREncodable(DEREncodable obj, StringBuffer out) throws IOException {
    if (obj instanceof DERBitString) {
      out.append("<BIT_STRING>");
      DERBitString bitStr = (DERBitString) obj;
      // The bit string's integer value is written in binary and then reversed, so the lowest bit
      // comes first; for example 6 gives "110" and is written "011". Leading zeros are dropped
      // before reversal, so trailing zero bits do not appear.
      BigInteger bigInt = new BigInteger("" + bitStr.intValue());
      StringBuffer strBuf = new StringBuffer(bigInt.toString(2));
      out.append(strBuf.reverse().toString());
      out.append("</BIT_STRING>");
    } else if (obj instanceof DERString) {
      out.append("<STRING>");
      out.append(escapeXml(((DERString) obj).getString()));
      out.append("</STRING>");
    } else if (obj instanceof DERInteger) {
      out.append("<INTEGER>");
      out.append(String.valueOf(((DERInteger) obj).getValue()));
      out.append("</INTEGER>");
    } else if (obj instanceof DERBoolean) {
      out.append("<BOOLEAN>");
      out.append(String.valueOf(((DERBoolean) obj).isTrue()));
      out.append("</BOOLEAN>");
    } else if (obj instanceof DEROctetString) {
      out.append("<OCTET_STRING>");
      // Octet contents are written as hex text.
      out.append(new String(Hex.encode(((DEROctetString) obj).getOctets())));
      out.append("</OCTET_STRING>");
    } else if (obj instanceof DERObjectIdentifier) {
      out.append("<OID>");
      out.append(((DERObjectIdentifier) obj).getId());
      out.append("</OID>");
    } else if (obj instanceof ASN1Sequence) {
      out.append("<SEQUENCE>");
      ASN1Sequence objSeq = (ASN1Sequence) obj;
      Enumeration seqEnum = objSeq.getObjects();
      while (seqEnum.hasMoreElements()) {
        DEREncodable currentSeqObj = (DEREncodable) seqEnum.nextElement();
        appendDEREncodable(currentSeqObj, out);
      }
      out.append("</SEQUENCE>");
    } else if (obj instanceof ASN1Set) {
      out.append("<SET>");
      ASN1Set objSet = (ASN1Set) obj;
      Enumeration setEnum = objSet.getObjects();
      while (setEnum.hasMoreElements()) {
        DEREncodable currentSetObj = (DEREncodable) setEnum.nextElement();
        appendDEREncodable(currentSetObj, out);
      }
      out.append("</SET>");
    } else if (obj instanceof DERTaggedObject) {
      DERTaggedObject tagObj = (DERTaggedObject) obj;
      // The tag number goes into the TAG attribute and the wrapped object is rendered inside the
      // element.
      out.append("<TAGGED TAG=\"" + (tagObj.getTagNo()) + "\">");
      appendDEREncodable(tagObj.getObject(), out);
      out.append("</TAGGED>");
    } else {
      out.append("<OBJECT>");
      // Fallback for types without a dedicated branch: uses the DER object's toString.
      out.append(obj.getDERObject().toString());
      out.append("</OBJECT>");
    }
  }

  // Escapes the XML markup characters of certificate-provided text
  private static String escapeXml(String text) {
    if (text == null) {
      // A null value is returned as null rather than as an empty string.
      return null;
    }
    // Capacity starts at the input length and grows as entities are added; for example "A&B"
    // becomes "A&amp;B".
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&apos;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }


  /**
   * Builds a one-certificate OCSP request, posts it to the configured responder and returns the
   * parsed basic response. IO failures become CommunicationException and OCSP parsing failures
   * become BadFormatException. The response signature is not checked here; checkCertificateStatus
   * does that.
   */
  private static BasicOCSPResp requestOCSPResponse(
      X509Certificate certToCheck, X509Certificate issuerCert) throws BadFormatException,
      ChainValidityException, CommunicationException {
    OCSPReqGenerator gen = new OCSPReqGenerator();
    try {
      // The ID holds SHA-1 hashes of the issuer's name and public key plus the serial;
      // checkCertificateStatus rebuilds the same ID to match the reply.
      CertificateID certID =
          new CertificateID(
              CertificateID.HASH_SHA1, issuerCert, certToCheck.getSerialNumber());
      gen.addRequest(certID);
      // Logged at finest level so the request identity can be compared with the responder's
      // records.
      ResourceUtils.getLogger().finest(
          "NAME_HASH:" + new String(Hex.encode(certID.getIssuerNameHash())));
      ResourceUtils.getLogger().finest(
          "KEY_HASH:" + new String(Hex.encode(certID.getIssuerKeyHash())));
      ResourceUtils.getLogger().finest("SERIAL:" + certID.getSerialNumber());
      OCSPReq ocspReq = gen.generate();
      OCSPResp ocspResp;
      try {
        // The "ocsp" property must hold a valid URL; a MalformedURLException is an IOException and
        // so also ends up as CommunicationException.
        URL url = new URL(ResourceUtils.getProperties().getString("ocsp"));
        URLConnection urlConn = url.openConnection();
        urlConn.setDoInput(true);
        // Output must be enabled before getOutputStream is called, or the request body cannot be
        // written.
        urlConn.setDoOutput(true);
        urlConn.getOutputStream().write(ocspReq.getEncoded());
        // After the above request the server will generate a OCSP response
        urlConn.connect();
        InputStream inputStream = urlConn.getInputStream();
        // The OCSPResp constructor reads and parses the whole DER reply from the stream.
        ocspResp = new OCSPResp(inputStream);
      } catch (IOException ioEx) {
        CommunicationException commEx =
            new CommunicationException("Error accediendo al servidor OCSP", ioEx);
        // Logged under the name of the public entry point, checkCertificateStatus.
        ResourceUtils.getLogger().throwing(
            "com.syrinex.crypto.certificate.util.CertificateUtil",
            "checkCertificateStatus", commEx);
        throw commEx;
      }
      // Any non-successful responder status ends here, with the numeric code in the message.
      if (ocspResp.getStatus() != OCSPRespStatus.SUCCESSFUL) {
        RemoteSevereException ex =
            new RemoteSevereException(
                "Remote OCSP responder has not provided a valid response (code = "
                    + ocspResp.getStatus() + ").");
        throw ex;
      }
      // The response bytes are cast directly to a basic OCSP response.
      BasicOCSPResp result = (BasicOCSPResp) ocspResp.getResponseObject();
      return result;
    } catch (OCSPException ex) {
      BadFormatException badFormatEx = new BadFormatException(ex);
      ResourceUtils.getLogger()
          .throwing("com.syrinex.crypto.certificate.util.CertificateUtil",
              "checkCertificateStatus", ex);
      throw badFormatEx;
    }
  }

  /**
   * Obtains the certificate status from OCSP
   * 
   * @param certToCheck the certificate whose status is being checked
   * @param issuerCert the certificate of the issuer of the certificate being checked
   * @return certificate status
   */
  public static CertificateStatus checkCertificateStatus(
      X509Certificate certToCheck, X509Certificate issuerCert) throws BadFormatException,
      ChainValidityException, CommunicationException {
    // Order matters: the response is fetched, then its signer is trusted and its signature
    // verified, and only then is its content read.
    try {
      BasicOCSPResp basicOCSPResp = requestOCSPResponse(certToCheck, issuerCert);
      try {
        // The certificates embedded in the response form the responder chain; the main certificate
        // is treated as the signer.
        CertificateChain ocspChain = new CertificateChainImpl(basicOCSPResp.getCerts("BC"));
        // The signer must carry the OCSP Signing extended key usage.
        if (!isValidForOCSPSigning(ocspChain.getMainCertificate())) {
          throw new BadFormatException(
              "El certificado firmante de OCSP no tiene como uso extendido de la clave el valor "
                  + "'OCSP Signing'.");
        }
        CACertificateStoreService caCertStoreSrv =
            (CACertificateStoreService) ServiceUtils.getService(CACertificateStoreService.NAME);
        // The responder chain must pass the CA store's validation, and any failure propagates to
        // the caller.
        caCertStoreSrv.checkChainValidity(ocspChain);
        // The signer must be the issuer itself or be signed by the issuer's key.
        if (!isAuthorizedOCSPResponder(ocspChain.getMainCertificate(), issuerCert)) {
          throw new BadFormatException(
              "El firmante de la respuesta OCSP no est\u00e1 autorizado por el emisor del certificado");
        }
        // The signature is checked last, because it only means something once the signer's key is
        // trusted.
        if (!basicOCSPResp.verify(ocspChain.getMainCertificate().getPublicKey(), "BC")) {
          throw new BadFormatException("La firma de la respuesta OCSP no es v\u00e1lida");
        }
      } catch (NoSuchProviderException ex) {
        // A missing BC provider is turned into an unchecked IllegalStateException.
        throw new IllegalStateException("Provider not found exception:" + ex.getMessage());
      }
      // Rebuilt the same way as the request so that equals matches on the name hash, key hash and
      // serial.
      CertificateID requestedID =
          new CertificateID(
              CertificateID.HASH_SHA1, issuerCert, certToCheck.getSerialNumber());
      SingleResp[] responses = basicOCSPResp.getResponses();
      SingleResp singleResp = null;
      // A null response array is treated as no responses; the first matching entry is used.
      for (int i = 0; responses != null && i < responses.length; i++) {
        if (requestedID.equals(responses[i].getCertID())) {
          singleResp = responses[i];
          break;
        }
      }
      // Without a matching entry, the status of a different certificate could be reported, so this
      // is an error.
      if (singleResp == null) {
        throw new BadFormatException(
            "La respuesta OCSP no corresponde al certificado consultado");
      }
      Date nextUpdate = singleResp.getNextUpdate();
      // A missing nextUpdate skips the freshness check; a nextUpdate in the past marks the
      // response as stale.
      if (nextUpdate != null && nextUpdate.before(new Date())) {
        throw new BadFormatException("La respuesta OCSP ha caducado");
      }
      CertificateStatus certStatus =
          (CertificateStatus) singleResp.getCertStatus();
      // A null status is reported as a GoodStatus instance, so callers never receive null.
      if (certStatus != null) {
        return certStatus;
      } else {
        return new GoodStatus();
      }
    } catch (OCSPException ex) {
      // OCSP parsing or verification failures are wrapped as BadFormatException and logged before
      // being rethrown.
      BadFormatException badFormatEx = new BadFormatException(ex);
      ResourceUtils.getLogger()
          .throwing("com.syrinex.crypto.certificate.util.CertificateUtil",
              "checkCertificateStatus", ex);
      throw badFormatEx;
    }
  }
}
