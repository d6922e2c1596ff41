package com.syrinex.crypto.signature.data.impl;

import com.pelravex.utils.html.ParseHTML;
import com.syrinex.crypto.exception.BadFormatException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Clase que implementa un archivo firmado con el estandar internet HTML / MIME.
 * 
 *
 */
public class SignedDataHTMLSMIME extends SignedDataSMIME {

	/**OID de identificada de SLC en el html*/
	public static String OIDSLC="1.3.6.1.4.1.18332.28.1";
	/**OID de la p7s en el html*/
	public static String OIDP7S="1.3.6.1.4.1.18332.28.2";
	
	/**
	 * Every read replaces this with a new buffer before searching, so after any read it is
	 * non-null. It stays empty when the p7s meta is absent.
	 */
	protected ByteArrayOutputStream bOutp7s = null;
	
	/**
	 * Assigned only when the p7s meta is found; a later read without it leaves the earlier value
	 * in place.
	 */
	String originalreport=null;
	
	/**
	 * Construye un objeto de SignedDataHTMLSMIME para SMIME/HTML por defecto. Establece el VendorId y el softCode.
	 * @param defVendor
	 * @param defSoftCode
	 */
	public SignedDataHTMLSMIME(String defVendor, String defSoftCode) {
		super(defVendor,defSoftCode);
	}

	public String getEnvelopeFormatName() {
		return "HTML - S/MIME";
	}
	
	/**
	 * Obtiene el p7s obtenido del html si se puede obtener.
	 * @return
	 */
	public InputStream getP7sReport(){
		ByteArrayInputStream bResult =null;
		if(bOutp7s!=null){
			bResult = new ByteArrayInputStream(bOutp7s.toByteArray());
		}
		return bResult;
	}
	
	/**
	 * Obtiene el original report, cuando se obtuvo original report
	 * @return
	 */
	public InputStream getOriginalReport(){
		ByteArrayInputStream bResult =null;
		if(originalreport!=null){
			// Encoded with the platform default charset.
			bResult = new ByteArrayInputStream(originalreport.getBytes());
		}
		return bResult;
	}
	


	/**
	 * Lee un HTML con MIME
	 */
	public void readSignatureFromStream(final InputStream signatureStream)
			throws IOException, BadFormatException {
		try {
			ParseHTML parsehtml =null;
			try {
				parsehtml = new ParseHTML(signatureStream);
			}
			catch (Throwable ex) {
				this.getLogger().throwing("ParseHTML", "parse signature", ex);
				throw new BadFormatException("No se puede leer el HTML firmado", ex);
			}
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			
			
			// obtengo la primera parte, las signature MIME
			boolean resultado = parsehtml.searchMetaContentBase64(OIDSLC,bOut);
			if (!resultado) throw new IllegalStateException("Documento no valido");
			ByteArrayInputStream bInput = new ByteArrayInputStream(bOut.toByteArray());
			super.readSignatureFromStream(bInput);
			
			//obtengo la segunda parte -- si esta el P7s
			bOutp7s = new ByteArrayOutputStream();
			// The p7s meta is optional; only when it is present is the original report extracted.
			resultado = parsehtml.searchMetaContentBase64(OIDP7S,bOutp7s);
			if (resultado){
				Collection<String> collectionSearch = new LinkedList<String>();
				collectionSearch.add(OIDP7S);
				collectionSearch.add(OIDSLC);
				
				originalreport = parsehtml.extractMeta(collectionSearch);
			}
		}
		catch (Exception ex) {
			
			throw buildIllegalStateException(ex);
		}
	}
	
	public void readContentFromStream(final InputStream contentStream,
			final String contentName) throws IOException {
		
		try {
			ParseHTML parsehtml = new ParseHTML(contentStream);
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			// obtengo la primera parte 
			boolean resultado = parsehtml.searchMetaContentBase64(OIDSLC,bOut);
			if (!resultado) throw new IllegalStateException("Documento no valido");
			ByteArrayInputStream bInput = new ByteArrayInputStream(bOut.toByteArray());
			super.readContentFromStream(bInput,contentName);
			
			//obtengo la segunda parte
			bOutp7s = new ByteArrayOutputStream();
			resultado = parsehtml.searchMetaContentBase64(OIDP7S,bOutp7s);
			if (resultado){
				Collection<String> collectionSearch = new LinkedList<String>();
				collectionSearch.add(OIDP7S);
				collectionSearch.add(OIDSLC);
				originalreport = parsehtml.extractMeta(collectionSearch);
			}
		}
		catch (Exception ex) {
			
			// Every exception, IOException included, leaves through buildIllegalStateException.
			throw buildIllegalStateException(ex);
		}
		
	}
	

}
