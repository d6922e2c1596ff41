/*
 * Signs PDF files with iText. Each signing method opens the source PDF, creates a signature
 * stamper that writes to the target file, and sets the private key and main certificate chain from
 * a PrivateKeyCertificateChain; closing the stamper is the step that writes the signed file. The
 * variants differ in where the key comes from and what they add. The first uses the first key of
 * the first detected store and draws a visible box. The test variant also builds a CMS signature
 * through SignatureServerImpl and logs it in hex. The last variant keeps existing signatures by
 * appending. Failures are wrapped in IllegalStateException, and the reader and output stream are
 * always released through close.
 */
package com.syrinex.crypto.signature.pdf;

import com.pelravex.utils.ResourceUtils;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.util.CertificateUtil;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.server.SignatureServerImpl;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x509.X509Name;

public class SignaturePDF 
{
	public static void main(String[] args) 
	{
		SignaturePDF testpdf=new SignaturePDF();
		String documentoAFirmar="C:\\proyects\\Java\\SignHere.pdf";
		String documentoFirmado="C:\\proyects\\Java\\SignHereSigned.pdf";
		testpdf.SignedPDF(documentoAFirmar,documentoFirmado,"12345");
		
	}

	
	public void SignedPDF(String filenametoSig,String filenameSigned,String psw)
	{
		PdfReader reader = null;
		FileOutputStream fout = null;
		try
		{
			CertificateStoreService[] cStores=
				CryptoServiceProvider.detectCertificateStores();
			// With no store detected, the method returns without writing anything and without an
			// error; an empty key list in the first store throws, and that error is wrapped below.
			if (cStores.length>0)
			{
				PrivateKeyCertificateChain[] privateKeys = 
					cStores[0].getPrivateKeyCertificateChains();
			
				PrivateKeyCertificateChain privKeyChain = privateKeys[0];
				
				reader = new PdfReader(filenametoSig);
				fout = new FileOutputStream(filenameSigned);
				// The '\0' version character keeps the source PDF's version.
				PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0');
			
				PdfSignatureAppearance sap = stp.getSignatureAppearance();
				PrivateKey key = privKeyChain.getPrivateKey(psw.toCharArray());
				X509Certificate[] chain = privKeyChain.getMainCertificateChain();
				
				sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
				sap.setReason("I'm the author");
				sap.setLocation("Springfield (Example)");
				// The box runs from (100,100) to (200,200) on page 1; the null field name makes
				// iText create a new signature field.
				sap.setVisibleSignature(new Rectangle(100, 100, 200, 200), 1, null);
				
				// The signature is computed and the file written only here, so the settings above
				// must all be made before this call.
				stp.close();
			}
		}
		catch (Exception ex)
		{
			throw new IllegalStateException("Error firmando el PDF " + filenametoSig, ex);
		}
		finally
		{
			close(reader, fout);
		}
	}
	
	public static String asHex(byte hash[]){
        StringBuffer buf =  new StringBuffer(hash.length * 2);      
        for (int i=0; i<hash.length;i++){                  
           // Masking with 0xff maps negative bytes to 0-255, and values below 16 get a leading
           // zero, so the byte 0x0A gives "0a" and -1 gives "ff"; the result is always twice the
           // input length.
           if (((int) hash[i] & 0xff)<0x10){
              buf.append("0");
           }
          buf.append(Long.toString((int)hash[i]&0xff,16));
        }      
        return buf.toString();
    }

	public void SignedPDFTest1(String filenametoSig,String filenameSigned,
							 PrivateKeyCertificateChain privKeyChain,String psw)
	{
		PdfReader reader = null;
		FileOutputStream fout = null;
		try
		{
			SignatureServerImpl signServ = new SignatureServerImpl();
			SignedData signedData=signServ.initSignedData(filenametoSig);
			ByteArrayOutputStream signatureOut=new ByteArrayOutputStream();
			if(signedData!=null)
			{
				signedData.addSignature(privKeyChain, psw);
				// The CMS signature is written to memory, and its only use below is the hex form
				// sent to the finest log level.
				signServ.saveSignatures(signedData,signatureOut);
				reader = new PdfReader(filenametoSig);
				fout = new FileOutputStream(filenameSigned);
				PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0');
			
				PdfSignatureAppearance sap = stp.getSignatureAppearance();
				PrivateKey key = privKeyChain.getPrivateKey(psw.toCharArray());
				X509Certificate[] chain = privKeyChain.getMainCertificateChain();
				
				sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
				sap.setReason("I'm the author");
				sap.setLocation("Springfield (Example)");
				byte[] sigPKCS7=signatureOut.toByteArray();
				String strSigPKCS7=asHex(sigPKCS7);
				ResourceUtils.getLogger().finest(new StringBuffer().append("sig pkcs7->").append(strSigPKCS7)
						.toString());
				stp.close();
				fout.flush();
				fout.close();
			}
		}
		catch (Exception ex)
		{
			ResourceUtils.getLogger().throwing(getClass().getName(), "signedPDF", ex);
			throw new IllegalStateException("Error firmando el PDF " + filenametoSig, ex);
		}
		finally
		{
			close(reader, fout);
		}
	}
	public void SignedPDF(String filenametoSig,String filenameSigned,
			 PrivateKeyCertificateChain privKeyChain,String psw)
	{
		PdfReader reader = null;
		FileOutputStream fout = null;
		try
		{
			reader = new PdfReader(filenametoSig);
			fout = new FileOutputStream(filenameSigned);
			AcroFields af=reader.getAcroFields();
			ArrayList names=af.getSignatureNames();
			// When the PDF already has signatures, the stamper runs in append mode, an incremental
			// update that leaves the earlier signatures intact.
			PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0',null,names.size()>0);
		
			PdfSignatureAppearance sap = stp.getSignatureAppearance();
			PrivateKey key = privKeyChain.getPrivateKey(psw.toCharArray());
			X509Certificate[] chain = privKeyChain.getMainCertificateChain();
			
			sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
			// The signature reason is the value of the signing certificate's common-name
			// attribute, read through CertificateUtil.
			sap.setReason(CertificateUtil.getSubjectOIDValue(chain[0],X509Name.CN.getId()));
		
			stp.close();
			fout.flush();
			fout.close();
		}
		catch (Exception ex)
		{
			throw new IllegalStateException("Error firmando el PDF " + filenametoSig, ex);
		}
		finally
		{
			close(reader, fout);
		}
	}

	private static void close(PdfReader reader, FileOutputStream fout)
	{
		if (reader != null)
		{
			reader.close();
		}
		// closeQuietly accepts null and ignores errors, so this works after a failure partway
		// through and after the stream has already been closed.
		IOUtils.closeQuietly(fout);
	}
}
