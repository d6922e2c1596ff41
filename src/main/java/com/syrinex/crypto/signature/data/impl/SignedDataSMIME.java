/*
 * Reads and writes S/MIME signed messages, keeping the signed content as a MIME body part wrapped
 * for Bouncy Castle CMS processing in the inherited dataToSign field. Reading either parses a
 * whole MIME message, whose first part is the signed content and whose second is the CMS
 * signature, or takes content and signature from separate streams; both paths then fill certStore
 * and pass the signers to loadSignatures. Writing rebuilds the multipart from the current
 * signatures through getMultipart each time. The name and write methods cast dataToSign's content
 * to MimeBodyPart, so one of the read methods must run first; MessagingExceptions become
 * IllegalStateException through buildIllegalStateException.
 */
package com.syrinex.crypto.signature.data.impl;

import com.pelravex.ca.message.cms.CMSHelper;
import com.syrinex.crypto.exception.BadFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Properties;
import java.util.logging.Level;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.CopyUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.mail.smime.CMSProcessableBodyPartInbound;

public class SignedDataSMIME extends BasicCMSSignedData 
{
    public SignedDataSMIME(String defVendor, String defSoftCode) 
    {
		super(defVendor, defSoftCode);
	}
    
    public String getEnvelopeFormatName() 
    {
        return "S/MIME";
    }

    public String getContentFileName()
	{
		try
		{
			// Errors are logged and turned into null rather than thrown, so callers must handle a
			// null name.
			return ((MimeBodyPart) dataToSign.getContent()).getFileName();
		} 
		catch (MessagingException ex)
		{
			getLogger().log(Level.WARNING, "Error al recuperar el nombre del archivo a firmar", ex);
			return null;
		}
	}
    
	public void setContentFileName(String contentFileName)
	{
		try 
		{
			// The part is changed in place, so the new name shows up in its headers whenever the
			// content is later written.
			MimeBodyPart mimeContentPart = (MimeBodyPart) dataToSign.getContent();
			
			mimeContentPart.setFileName(contentFileName);
		}
		catch (MessagingException ex) 
		{
			getLogger().log(Level.WARNING, "Error al poner el nombre del archivo a firmar", ex);
		} 
	}

    public void readContentFromStream(InputStream contentStream, String contentName) throws IOException
    {
        try
        {
            // The whole stream is read into memory; the part gets empty headers, so it carries no
            // Content-Type until one is set.
            byte[] data = IOUtils.toByteArray(contentStream);
            InternetHeaders ih= new InternetHeaders();
            
            MimeBodyPart mimePart=new MimeBodyPart(ih,data);
            dataToSign=new CMSProcessableBodyPartInbound(mimePart);
            // For a part built from a byte array, JavaMail reports the array length, so 1000 bytes
            // read gives a content size of 1000.
            setContentSize(mimePart.getSize());
            if (contentName!=null) {
				setContentFileName(contentName);
			}
        }
        catch (MessagingException ex) 
        {
            throw buildIllegalStateException(ex);
        }
    }

    public void readSignatureFromStream(InputStream signatureStream)
        throws IOException, BadFormatException
    {
        Properties props = System.getProperties();

        // The shared default Session is built from the system properties; no authenticator is
        // needed because nothing is sent.
        Session session = Session.getDefaultInstance(props, null);

        try
        {
            MimeMessage msg = new MimeMessage(session,signatureStream);
            MimeMultipart signature;
            try
            {
            	// A message that is not multipart yields some other content type, and the cast
            	// failure is reported as a format problem.
            	signature=(MimeMultipart)msg.getContent();
            }
            catch (ClassCastException ex)
            {
            	throw new BadFormatException("Los datos leídos no forman un mensaje S/MIME", ex);
            }
            // Part 0 must be the signed content and part 1 the CMS signature; extra parts beyond
            // these two are ignored.
            if (signature.getCount()<2)
            {
            	throw new BadFormatException("El mensaje S/MIME, no contiene las 2 partes correspondientes a datos firmados y firma electrónica");
            }
            setContentSize(signature.getBodyPart(0).getSize());

            dataToSign=new CMSProcessableBodyPartInbound(signature.getBodyPart(0));
            BodyPart bodyPart=signature.getBodyPart(1);

			CMSSignedData signedData = null;
			try 
			{
				// Detached form: the signature bytes from part 1 are checked against the content
				// held in dataToSign.
				signedData = new CMSSignedData(dataToSign, bodyPart.getInputStream());
			}
			catch (Exception ex) 
			{
				throw new BadFormatException("La firmas contenidas en el documento S/MIME no tienen formato válido", ex);
			}
			try 
			{
				// This needs the Bouncy Castle provider registered under the name BC; a missing
				// provider surfaces as GeneralSecurityException and is treated as an internal
				// error, not a format error.
				certStore = signedData.getCertificatesAndCRLs("Collection", "BC");
			}
			catch (GeneralSecurityException ex) 
			{
				throw buildIllegalStateException(ex);
			}
			catch (CMSException ex)
			{
				throw new BadFormatException("Los certificados contenidos en las firmas del documento S/MIME no tienen formato válido", ex);
			}
			
			loadSignatures(signedData.getSignerInfos().getSigners());
        }
        catch (IOException ioEx) 
        { 
        	throw ioEx; 
        } 
        catch (MessagingException ex)
        {
        	throw buildIllegalStateException(ex);
        }
    }
    
    public void readSignatureFromStreams(InputStream contentStream,
    								     String contentName,
                                    	  InputStream signatureStream)
        throws IOException, BadFormatException
    {
    	// The content is wrapped as a MIME part first, so the signature is checked against that
    	// part exactly as readContentFromStream built it.
    	readContentFromStream(contentStream, contentName);
    	
        try 
        {
	    	CMSSignedData signedData = new CMSSignedData(dataToSign, signatureStream);
				
			certStore=signedData.getCertificatesAndCRLs("Collection", "BC");
	
			loadSignatures(signedData.getSignerInfos().getSigners());
        }
        catch (CMSException ex)
        {
        	// Only CMS parse errors count as bad format; any other failure, such as a missing BC
        	// provider, becomes an IllegalStateException.
        	throw new BadFormatException(ex);
        }
        catch (Exception ex)
        {
        	throw buildIllegalStateException(ex);
        }
    }

	public void writeRawSignedContentTo(OutputStream out) throws IOException 
	{
		try
		{
			((MimeBodyPart) dataToSign.getContent()).writeTo(out);
		} 
		catch (IOException ioEx) 
		{
			throw ioEx; 
		}
		catch (MessagingException ex) 
		{
			throw buildIllegalStateException(ex);
		}
	}
	
	public void writeSignedContentTo(OutputStream out) throws IOException 
	{
		InputStream contentStream=null;
		try
		{
			// getInputStream undoes any Content-Transfer-Encoding, so the output is the original
			// content bytes.
			contentStream=((MimeBodyPart) dataToSign.getContent()).getInputStream();
			CopyUtils.copy(contentStream,out);
		} 
		catch (IOException ioEx) 
		{
			throw ioEx; 
		}
		catch (MessagingException ex) 
		{
			throw buildIllegalStateException(ex);
		}
		finally
		{
			IOUtils.closeQuietly(contentStream);
		}
	}

    public void writeTo(OutputStream out) throws IOException
    {
    	try {
			MimeMultipart signature=getMultipart();

			// A single Content-Type header and a blank line come first so that the output can be
			// parsed back as a MIME message by readSignatureFromStream; the header bytes use the
			// platform default charset.
			out.write(new StringBuffer()
						.append("Content-Type: ")
						.append(signature.getContentType())
						.append("\n\n")
						.toString().getBytes());
			
			signature.writeTo(out);
		} 
    	catch (IOException ioEx) 
    	{
    		throw ioEx;
    	}
    	catch (MessagingException ex) 
        {
            throw buildIllegalStateException(ex);
		}
    }

	public void writeSignaturesTo(OutputStream out) throws IOException 
	{
		try 
		{
			MimeMultipart signature=getMultipart();
			
			// Index 1 holds the signature, the same layout that readSignatureFromStream expects.
			BodyPart signaturePart=signature.getBodyPart(1);
			
			CopyUtils.copy(signaturePart.getInputStream(), out);
		}
    	catch (IOException ioEx) 
    	{
    		throw ioEx;
    	}
    	catch (MessagingException ex) 
        {
            throw buildIllegalStateException(ex);
		}
	}
	
	public MimeMultipart getMultipart() 
	{
		try 
		{
			// An empty signature list is rejected before any CMS structure is built.
			if (signatures.size()==0)
			{
				throw new IllegalStateException("Trying to write a signature with no signers.");
			}
			// The multipart is rebuilt on every call, so it always reflects the signatures present
			// at that moment.
			CMSSignedData signedData = buildSignedData(false);
			MimeMultipart multiPart = CMSHelper.getSMIME(signedData, (MimeBodyPart) dataToSign.getContent());
	
			return multiPart;
		} 
		catch (Exception ex) 
		{
			getLogger().log(Level.WARNING, "Error al leer el multipart", ex);
			throw buildIllegalStateException(ex);
		}
	}
}
