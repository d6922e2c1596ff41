package com.syrinex.crypto.signature.server;

import com.pelravex.common.GenericBase;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.data.impl.IOSignedData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

import javax.xml.transform.TransformerException;

/**
 * A base class for the Signature servers. This class defines the interface to be implemented by the subclasses of signature servers.
 */
public abstract class SignatureServer extends GenericBase implements SignatureService {

	/* (non-Javadoc)
	 * @see com.syrinex.crypto.signature.SignatureService#initSignedData(java.lang.String)
	 */
	@Override
	public SignedData initSignedData(String filePath) throws IOException {
		// Every public method here follows one pattern: log entry, delegate to the matching
		// abstract do* hook, then translate failures and log exit. Subclasses implement only the
		// hooks, so the logging and exception rules hold for all of them.
		String methodName = "initSignedData";
		getLogger().entering(this.getClass().getName(), methodName, filePath); 
		SignedData result=null;
		try {
			result=doInitSignedData(filePath);
			return result;
		}catch (IOException e){
			// IOException is rethrown untouched so callers get the declared checked exception.
			// This catch has to stay ahead of the Exception catch, or IO failures would be turned
			// into IllegalStateException.
			throw e;
		}
		catch (Exception e) {
			// Any other exception, including runtime ones, leaves as an IllegalStateException.
			// Callers therefore only ever see IOException or unchecked failures. Only this path is
			// recorded via throwing; a rethrown IOException gets no throwing record.
			IllegalStateException illEx=buildIllegalStateException(e);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			// This runs on success and on failure. The return happens inside try after result is
			// assigned, so the exit record shows the returned object on success and null when an
			// exception escapes.
			getLogger().exiting(this.getClass().getName(),methodName,result);
		}
	
	}

	/**
	 * Performs the lookup service implementation for initSignedData(String)
	 * 
	 * @param filePath
	 *            the name of the file to be signed
	 * @return the SignedData implementation, ready to be signed
	 * @throws IOException
	 *             if the input data file is unavailable.
	 */
	protected abstract SignedData doInitSignedData(String filePath) throws IOException;

	/* (non-Javadoc)
	 * @see com.syrinex.crypto.signature.SignatureService#initSignedData(java.io.InputStream, java.lang.String)
	 */
	@Override
	public SignedData initSignedData(InputStream inputStream, String name) throws IOException {
		String methodName = "initSignedData";
		// Several arguments go to entering as one array, so the entry record lists them all.
		Object[] params = new Object[]{inputStream, name}; 
		getLogger().entering(this.getClass().getName(), methodName,params); 
		SignedData result=null;
		try {
			// This overload uses the same method name as the single-path variant. Only the logged
			// parameters tell the two apart in the log.
			result=doInitSignedData(inputStream, name);
			return result;
		} catch (IOException e){
			throw e;
		}
		catch (Exception e) {
			IllegalStateException illEx=buildIllegalStateException(e);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			getLogger().exiting(this.getClass().getName(),methodName,result);
		}	}

	/**
	 * Performs the lookup service implementation for initSignedData(InputStream,String)
	 * 
	 * @param inputStream
	 *            the input stream from which the input file is to be read
	 * @param name
	 *            the name of the input file
	 * @return the SignedData implementation, ready to be signed
	 * @throws IOException
	 *             if the input data stream is unavailable.
	 */
	protected abstract SignedData doInitSignedData(InputStream inputStream, String name) throws IOException;

	/* (non-Javadoc)
	 * @see com.syrinex.crypto.signature.SignatureService#initSignedData(java.io.InputStream, java.lang.String, java.lang.String)
	 */
	@Override
	public SignedData initSignedData(InputStream inputStream, String name, String signatureFormat) throws IOException {
		String methodName = "initSignedData";
		Object[] params = new Object[]{inputStream, name, signatureFormat}; 
		getLogger().entering(this.getClass().getName(), methodName,params); 
		SignedData result=null;
		try {
			result=doInitSignedData(inputStream, name, signatureFormat);
			return result;
		} catch (IOException e){
			throw e;
		}
		catch (Exception e) {
			IllegalStateException illEx=buildIllegalStateException(e);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			getLogger().exiting(this.getClass().getName(),methodName,result);
		}	}

	/**
	 * Performs the lookup service implementation for initSignedData(InputStream,String,String)
	 * 
	 * @param inputStream
	 *            the input stream from which the input file is to be read
	 * @param filePath
	 *            the name of the input file
	 * @param signatureFormat
	 *            the signature format, as defined in the SignedData
	 * @return the SignedData implementation, ready to be signed
	 * @throws IOException
	 *             if the input data stream is unavailable.
	 */
	protected abstract SignedData doInitSignedData(InputStream inputStream, String filePath, String signatureFormat) throws IOException;

	/* (non-Javadoc)
	 * @see com.syrinex.crypto.signature.SignatureService#saveSignedData(com.syrinex.crypto.signature.data.SignedData, java.io.OutputStream)
	 */
	@Override
	public void saveSignedData(SignedData signedData, OutputStream outputStream) throws IOException {
		String methodName = "saveSignedData";
		Object[] params = new Object[]{signedData,outputStream}; 
		getLogger().entering(this.getClass().getName(), methodName,params); 
		try {
			// The cast sits inside try. A SignedData that is not an IOSignedData raises
			// ClassCastException, which reaches the caller as IllegalStateException, not as
			// IOException. Hooks are only ever handed IOSignedData.
			doSaveSignedData((IOSignedData )signedData, outputStream);
		} catch (IOException e){
			throw e;
		}
		catch (Exception e) {
			IllegalStateException illEx=buildIllegalStateException(e);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			// Exit is logged with no result because this method returns nothing. It is also logged
			// when an exception escapes.
			getLogger().exiting(this.getClass().getName(),methodName);
		}
	
	}

	/**
	 * Performs the lookup service implementation for saveSignedData
	 * 
	 * @param signedData
	 *            the object to be saved.
	 * @param outputStream
	 *            the output stream into which the signed data is to be written.
	 * @throws IOException
	 *             if the output data stream is unavailable.
	 * @see saveSignedData
	 */
	protected abstract void doSaveSignedData(IOSignedData signedData, OutputStream outputStream) throws IOException;

	/* (non-Javadoc)
	 * @see com.syrinex.crypto.signature.SignatureService#saveSignatures(com.syrinex.crypto.signature.data.SignedData, java.io.OutputStream)
	 */
	@Override
	public void saveSignatures(SignedData signedData, OutputStream outputStream) throws IOException {
		String methodName = "saveSignatures";
		Object[] params = new Object[]{signedData,outputStream}; 
		getLogger().entering(this.getClass().getName(), methodName,params); 
		
		try {
			// Same cast rule as saveSignedData: a SignedData that is not an IOSignedData fails
			// here as IllegalStateException.
			doSaveSignatures((IOSignedData )signedData, outputStream);
		} catch (IOException e) {
			throw e;
		}
		catch (Exception e) {
			IllegalStateException illEx=buildIllegalStateException(e);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			getLogger().exiting(this.getClass().getName(),methodName);
		}
	}

	/**
	 * Performs the lookup service implementation for saveSignatures
	 * 
	 * @param signedData
	 *            the object whose signatures are to be saved.
	 * @param outputStream
	 *            the output stream into which the signatures are to be written
	 * @throws IOException
	 *             if the output data stream is unavailable.
	 * @see saveSignatures
	 */
	protected abstract void doSaveSignatures(IOSignedData signedData, OutputStream outputStream) throws IOException;

	/* (non-Javadoc)
	 * @see com.syrinex.crypto.signature.SignatureService#readSignedData(java.lang.String)
	 */
	@Override
	public SignedData readSignedData(String filePath) throws IOException, BadFormatException {
		String methodName = "readSignedData";
		getLogger().entering(this.getClass().getName(), methodName,filePath); 
		SignedData result=null;
		try {
			result=doReadSignedData(filePath);
		} catch (IOException e){
			throw e;
		} catch (BadFormatException e){
			throw e;
		} catch (Exception e) {
			IllegalStateException illEx=buildIllegalStateException(e);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			// Unlike initSignedData, the read methods log exit without the result.
			getLogger().exiting(this.getClass().getName(),methodName);
		}
		// This line is reached only when the hook returned normally. A null from the hook is
		// passed on unchanged.
		return result;
	}

	/**
	 * Performs the lookup service implementation for readSignedData
	 * 
	 * @param filePath
	 *            the name of the input path to be read.
	 * @return the <code>SignedData</code> implementation, as read from the
	 *         input file
	 * @throws IOException
	 *             if the input data stream is unavailable.
	 * @throws BadFormatException
	 *             if the supplied input file doesn't have the expected format
	 * @see readSignedData
	 */
	protected abstract SignedData doReadSignedData(String filePath) throws IOException, BadFormatException;

	/* (non-Javadoc)
	 * @see com.syrinex.crypto.signature.SignatureService#readSignedData(java.lang.String, java.lang.String)
	 */
	@Override
	public SignedData readSignedData(String filePath, String mime) throws IOException, BadFormatException {
		String methodName = "readSignedData";
		// Only filePath goes into the entry record; mime does not appear in it.
		getLogger().entering(this.getClass().getName(), methodName,filePath); 
		SignedData result=null;
		try {
			// IOException and BadFormatException pass through. Anything else from the hook becomes
			// IllegalStateException.
			result=doReadSignedData(filePath,mime);
		} catch (IOException e){
			throw e;
		} catch (BadFormatException e){
			throw e;
		} catch (Exception e) {
			IllegalStateException illEx=buildIllegalStateException(e);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			getLogger().exiting(this.getClass().getName(),methodName);
		}
		return result;
	}

	/**
	 * Performs the lookup service implementation for readSignedData
	 * 
	 * @param filePath
	 *            the name of the input path to be read.
	 * @return the <code>SignedData</code> implementation, as read from the
	 *         input file
	 * @throws IOException
	 *             if the input data stream is unavailable.
	 * @throws BadFormatException
	 *             if the supplied input file doesn't have the expected format
	 * @see readSignedData(String,String)
	 */
	protected abstract SignedData doReadSignedData(String filePath, String mime) throws IOException, BadFormatException;

	/* (non-Javadoc)
	 * @see com.syrinex.crypto.signature.SignatureService#readSignedData(java.io.InputStream)
	 */
	@Override
	public SignedData readSignedData(InputStream input) throws IOException, BadFormatException {
		String methodName = "readSignedData";
		getLogger().entering(this.getClass().getName(), methodName,input); 
		SignedData result=null;
		try {
			// The stream is handed to the hook as received. Nothing in this method closes it.
			result=doReadSignedData(input);

		} catch (IOException e){
			throw e;
		} catch (BadFormatException e){
			throw e;
		} catch (Exception e) {
			IllegalStateException illEx=buildIllegalStateException(e);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			getLogger().exiting(this.getClass().getName(),methodName);
		}
		return result;
	}

	/**
	 * Performs the lookup service implementation for readSignedData
	 * 
	 * @param input
	 *            the input stream from which the file is to be read.
	 * @return the <code>SignedData</code> implementation, as read from the
	 *         input file
	 * @throws IOException
	 *             if the input data stream is unavailable.
	 * @throws BadFormatException
	 *             if the supplied input file doesn't have the expected format
	 * @see readSignedData(InputStream)
	 */
	protected abstract SignedData doReadSignedData(InputStream input) throws IOException, BadFormatException;

	/* (non-Javadoc)
	 * @see com.syrinex.crypto.signature.SignatureService#readSignedData(java.io.InputStream, java.lang.String)
	 */
	@Override
	public SignedData readSignedData(InputStream input, String mime) throws IOException, BadFormatException {
		String methodName = "readSignedData";
		Object [] params = new Object[]{input,mime}; 
		getLogger().entering(this.getClass().getName(), methodName,params); 
		SignedData result=null;
		try {
			// The mime value is forwarded without any check here. Any interpretation of it belongs
			// to the hook.
			result=doReadSignedData(input,mime);

		} catch (IOException e){
			throw e;
		} catch (BadFormatException e){
			throw e;
		} catch (Exception e) {
			IllegalStateException illEx=buildIllegalStateException(e);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			getLogger().exiting(this.getClass().getName(),methodName);
		}
		return result;
	}

	/**
	 * Performs the lookup service implementation for readSignedData
	 * 
	 * @param input
	 *            the input stream from which the file is to be read.
	 * @param mime
	 *            MIME type corresponding to input stream.
	 * @return the <code>SignedData</code> implementation, as read from the
	 *         input file
	 * @throws IOException
	 *             if the input data stream is unavailable.
	 * @throws BadFormatException
	 *             if the supplied input file doesn't have the expected format
	 * @see readSignedData(InputStream,String)
	 */
	protected abstract SignedData doReadSignedData(InputStream input, String mime) throws IOException, BadFormatException;

	/* (non-Javadoc)
	 * @see com.syrinex.crypto.signature.SignatureService#readSignedData(java.io.InputStream, java.lang.String, java.io.InputStream)
	 */
	@Override
	public SignedData readSignedData(InputStream inputStream, String name, InputStream signatures) throws IOException, BadFormatException {
		String methodName = "readSignedData";
		Object [] params = new Object[]{inputStream,name,signatures}; 
		getLogger().entering(this.getClass().getName(), methodName,params); 
		SignedData result=null;
		try {
			// Both streams are handed to the hook as received. Nothing in this method closes
			// either of them.
			result=doReadSignedData(inputStream,name,signatures);

		} catch (IOException e){
			throw e;
		} catch (BadFormatException e){
			throw e;
		} catch (Exception e) {
			IllegalStateException illEx=buildIllegalStateException(e);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			getLogger().exiting(this.getClass().getName(),methodName);
		}
		return result;
	}

	/**
	 * Performs the lookup service implementation for readSignedData
	 * 
	 * @param inputStream
	 *            the input stream from which the signed file is to be read.
	 * @param name
	 *            the name of the signed file.
	 * @param signatures
	 *            the stream from which the signatures are to be read.
	 * @return the <code>SignedData</code> implementation, as read from the
	 *         input file
	 * @throws IOException
	 *             if the input data stream is unavailable.
	 * @throws BadFormatException
	 *             if the supplied input file doesn't have the expected format
	 * @see readSignedData(InputStream, String, InputStream)
	 */
	protected abstract SignedData doReadSignedData(InputStream inputStream, String name, InputStream signatures) throws IOException, BadFormatException;

	/* (non-Javadoc)
	 * @see com.syrinex.crypto.signature.SignatureService#readSignedData(java.io.InputStream, java.lang.String, java.io.InputStream, java.lang.String)
	 */
	@Override
	public SignedData readSignedData(InputStream inputStream, String name, InputStream signatures, String mime) throws IOException,
			BadFormatException {
		String methodName = "readSignedData";
		Object [] params = new Object[]{inputStream,name,signatures,mime}; 
		getLogger().entering(this.getClass().getName(), methodName,params); 
		SignedData result=null;
		try {
			// Same pass-through rule as the other readSignedData overloads: IOException and
			// BadFormatException unchanged, everything else wrapped.
			result=doReadSignedData(inputStream,name,signatures,mime);
		} catch (IOException e){
			throw e;
		} catch (BadFormatException e){
			throw e;
		} catch (Exception e) {
			IllegalStateException illEx=buildIllegalStateException(e);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			getLogger().exiting(this.getClass().getName(),methodName);
		}
		return result;
	}

	/**
	 * Performs the lookup service implementation for readSignedData
	 * 
	 * @param inputStream
	 *            the input stream from which the signed file is to be read.
	 * @param name
	 *            the name of the signed file.
	 * @param signatures
	 *            the stream from which the signatures are to be read.
	 * @param mime
	 *            MIME type corresponding to input stream.
	 * @return the <code>SignedData</code> implementation, as read from the
	 *         input file
	 * @throws IOException
	 *             if the input data stream is unavailable.
	 * @throws BadFormatException
	 *             if the supplied input file doesn't have the expected format
	 * @see readSignedData(InputStream, String, InputStream, String)
	 */
	protected abstract SignedData doReadSignedData(InputStream inputStream, String name, InputStream signatures, String mime) throws IOException,
			BadFormatException;

	/* (non-Javadoc)
	 * @see com.syrinex.crypto.signature.SignatureService#saveSignedContent(com.syrinex.crypto.signature.data.SignedData, java.io.OutputStream)
	 */
	public void saveSignedContent(SignedData signedData, OutputStream outputStream) throws IOException {
		String methodName = "saveSignedContent";
		Object[] params = new Object[]{signedData,outputStream}; 
		getLogger().entering(this.getClass().getName(), methodName,params); 
		
		try {
			// Same cast rule as saveSignedData: only IOSignedData instances reach
			// doSaveSignedContent. Others fail as IllegalStateException.
			doSaveSignedContent((IOSignedData )signedData, outputStream);
		} catch (IOException e) {
			throw e;
		}
		catch (Exception e) {
			IllegalStateException illEx=buildIllegalStateException(e);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			getLogger().exiting(this.getClass().getName(),methodName);
		}
	}

	/**
	 * Performs the lookup service implementation for saveSignedContent
	 * 
	 * @param signedData
	 *            the object whose contents are to be read.
	 * @param outputStream
	 *            the output stream into which the signed document is to be written
	 * @throws IOException
	 *             if the output data stream is unavailable.
	 * @see saveSignedContent
	 */
	protected abstract void doSaveSignedContent(IOSignedData signedData, OutputStream outputStream) throws IOException;

	/* (non-Javadoc)
	 * @see com.syrinex.crypto.signature.SignatureService#exportToHTML(com.syrinex.crypto.signature.data.SignedData, java.io.OutputStream)
	 */
	public void exportToHTML(SignedData signedData, OutputStream outputStream) throws IOException {
		String methodName = "exportToHTML";
		Object[] params = new Object[]{signedData,outputStream}; 
		getLogger().entering(this.getClass().getName(), methodName,params); 
		
		try {
			// There is no cast here; the export hook accepts any SignedData. The hook also
			// declares ParseException and TransformerException. This method does not, so those
			// reach callers as IllegalStateException.
			doExportToHTML(signedData, outputStream);
		} catch (IOException e) {
			throw e;
		}
		catch (Exception e) {
			IllegalStateException illEx=buildIllegalStateException(e);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			getLogger().exiting(this.getClass().getName(),methodName);
		}
	}

	/**
	 * Carries out the conversion from a <code>SignedData</code> object to an HTML representation.
	 * This method is accessed by the <code>exportToHTML</code> public method.
	 * 
	 * @param signedData
	 *            the <code>SignedData</code> object that has to be exported to
	 *            HTML.
	 * @param outputStream
	 *            the output stream where the HTML representation of
	 *            <code>signedData</code> will be saved.
	 * @throws IOException
	 *             if the signature file can't be accessed
	 * @throws TransformerException
	 *             if an error occurs during the XSLT transformation
	 * @throws ParseException
	 *             if the certificate in the signature can't be read
	 */
	protected abstract void doExportToHTML(SignedData signedData, OutputStream outputStream) throws IOException, ParseException, TransformerException;

	/* (non-Javadoc)
	 * @see com.syrinex.crypto.signature.SignatureService#verifyToHTML(com.syrinex.crypto.signature.data.SignedData, java.io.OutputStream)
	 */
	public void verifyToHTML(SignedData signedData, java.io.OutputStream outputStream) throws IOException {
		String methodName = "verifyToHTML";
		Object[] params = new Object[]{signedData,outputStream}; 
		getLogger().entering(this.getClass().getName(), methodName,params); 
		
		try {
			// As with exportToHTML, there is no cast. ParseException and TransformerException from
			// the hook surface as IllegalStateException, because only IOException is declared
			// here.
			doVerifyToHTML(signedData, outputStream);
		} catch (IOException e) {
			throw e;
		}
		catch (Exception e) {
			IllegalStateException illEx=buildIllegalStateException(e);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			getLogger().exiting(this.getClass().getName(),methodName);
		}
	}

	/**
	 * This method is accessed by the <code>verifyToHTML</code> public method.
	 * Carries out the conversion from a <code>SignedData</code> object to an HTML representation,
	 * including validity of the signatures and certificates
	 * 
	 * @param signedData
	 *            the <code>SignedData</code> object that has to be exported to
	 *            HTML.
	 * @param outputStream
	 *            the output stream where the HTML representation of
	 *            <code>signedData</code> will be saved.
	 * @throws IOException
	 *             if the signature file can't be accessed
	 * @throws TransformerException
	 *             if an error occurs during the XSLT transformation
	 * @throws ParseException
	 *             if the certificate in the signature can't be read
	 */
	protected abstract void doVerifyToHTML(SignedData signedData, OutputStream outputStream) throws IOException, ParseException, TransformerException;
	
	/* (non-Javadoc)
	 * @see com.syrinex.crypto.signature.SignatureService#verifyReport(com.syrinex.crypto.signature.data.SignedData)
	 */
	public boolean verifyReport(SignedData signedData) throws IOException, BadFormatException {
		String methodName = "verifyReport";
		Object[] params = new Object[]{signedData}; 
		// The false default is never returned on failure, because every exception path throws. The
		// value returned always comes from doVerifyReport.
		boolean result = false;
		getLogger().entering(this.getClass().getName(), methodName,params); 
		
		try {
			result = doVerifyReport(signedData);
		} catch (IOException e) {
			throw e;
		} catch (BadFormatException e) {
			throw e;
		}
		catch (Exception e) {	
			// A failure inside verification other than IOException or BadFormatException is
			// reported as IllegalStateException, not as a false outcome. Callers cannot treat
			// every problem as "not verified".
			IllegalStateException illEx=buildIllegalStateException(e);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			// The exit record does not include the boolean outcome.
			getLogger().exiting(this.getClass().getName(),methodName);
		}
		return result;
	}

	/**
	 * This method is accessed by the <code>verifyReport</code> public method.
	 * Carries out the verification process, but instead of creating a user-readable version
	 * it returns the verification outcome as a boolean.
	 * 
	 * @param signedData
	 *            the <code>SignedData</code> object that has to be verified.
	 */	
	protected abstract boolean doVerifyReport(SignedData signedData) throws IOException, BadFormatException;


}
