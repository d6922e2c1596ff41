package com.syrinex.crypto.certificate.server;

import com.pelravex.common.GenericBase;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.data.impl.PrivateKeyCertificateChainImpl;
import com.syrinex.crypto.certificate.enrollment.CertificateStoreEnrollmentService;
import com.syrinex.crypto.certificate.enrollment.server.CertificateStoreEnrollmentServerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

/**
 * Repositorio de claves privadas guardado en un archivo. Si el archivo no
 * existe se crea vacío; cada cambio se guarda en el archivo.
 * 
 * 
 */
public class CertificateStoreServerImpl extends GenericBase implements
		CertificateStoreService {

	/**
	 * Contraseña del repositorio.
	 */
	protected String password;

	/**
	 * Archivo del repositorio.
	 */
	protected String storeFileName;

	/**
	 * Tipo y proveedor del repositorio.
	 */
	protected String storeType;
	protected String provider;

	/**
	 * Repositorio abierto.
	 */
	protected KeyStore keyStore;

	/**
	 * Abre o crea el repositorio.
	 * 
	 * @param password
	 *            Contraseña del repositorio.
	 * @param storeFileName
	 *            Archivo del repositorio.
	 * @param storeType
	 *            Tipo de repositorio (UBER, JKS...).
	 * @param provider
	 *            Proveedor del tipo de repositorio.
	 * @throws UnrecoverableKeyException
	 *             Si la contraseña no abre el repositorio.
	 */
	public CertificateStoreServerImpl(String password, String storeFileName,
			String storeType, String provider)
			throws UnrecoverableKeyException, NoSuchProviderException,
			KeyStoreException, CertificateException, NoSuchAlgorithmException,
			IOException {
		this.password = password;
		this.storeFileName = storeFileName;
		this.storeType = storeType;
		this.provider = provider;
		// Opens the file if it exists, or creates it. A wrong password surfaces here as
		// UnrecoverableKeyException.
		open();
	}

	/**
	 * Abre o crea un repositorio UBER del proveedor BC.
	 * 
	 * @param password
	 *            Contraseña del repositorio.
	 * @param storeFileName
	 *            Archivo del repositorio.
	 */
	public CertificateStoreServerImpl(String password, String storeFileName) {
		this.password = password;
		this.storeFileName = storeFileName;
		this.storeType = "UBER";
		this.provider = "BC";
		try {
			// Any failure to open or create the store becomes an IllegalStateException, so this
			// constructor declares no checked exceptions.
			open();
		} catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}

	/**
	 * Abre el archivo del repositorio, o lo crea vacío si no existe.
	 * 
	 * @throws UnrecoverableKeyException
	 *             Si la contraseña no abre el repositorio.
	 */
	private void open() throws UnrecoverableKeyException, NoSuchProviderException,
			KeyStoreException, CertificateException, NoSuchAlgorithmException,
			IOException {
		// Throws NoSuchProviderException if the provider is not registered, before the file is
		// touched.
		this.keyStore = KeyStore.getInstance(storeType, provider);
		// A missing file is not an error. An empty store is created and written at once, so the
		// file exists after construction even with no entries.
		if (new File(storeFileName).exists()) {
			InputStream input = new FileInputStream(storeFileName);
			try {
				// Some providers report a wrong password as an IOException caused by
				// UnrecoverableKeyException.
				keyStore.load(input, password.toCharArray());
			} catch (IOException ex) {
				// Unwrapping lets callers tell a wrong password apart from an unreadable or
				// corrupt file.
				if (ex.getCause() instanceof UnrecoverableKeyException) {
					throw (UnrecoverableKeyException) ex.getCause();
				}
				throw ex;
			} finally {
				// Closed in finally so the file handle is released even when loading fails.
				input.close();
			}
		} else {
			// A null stream initialises an empty store. A KeyStore must be loaded before any other
			// call on it.
			keyStore.load(null, password.toCharArray());
			save();
		}
	}

	/**
	 * Guarda el repositorio en su archivo.
	 */
	protected void save() {
		try {
			// The whole file is rewritten on every call, so each change saves every entry.
			OutputStream out = new FileOutputStream(storeFileName);
			try {
				keyStore.store(out, password.toCharArray());
			} finally {
				out.close();
			}
		} catch (Exception ex) {
			// Checked errors become IllegalStateException, so the mutating methods need not
			// declare them.
			throw buildIllegalStateException(ex);
		}
	}

	/**
	 * Obtiene el alias de la entrada cuyo certificado principal es el de la
	 * cadena dada.
	 * 
	 * @return Alias, o null si no está en el repositorio.
	 */
	protected String getAlias(PrivateKeyCertificateChain certChain) throws KeyStoreException {
		// Matches on the main certificate only. The other certificates of the chain play no part.
		return keyStore.getCertificateAlias(certChain.getMainCertificate());
	}

	/**
	 * Construye un alias nuevo para el certificado.
	 */
	protected String buildAlias(X509Certificate cert) {
		// The alias is the serial number in lowercase hex; for example, serial 255 gives "ff".
		return cert.getSerialNumber().toString(16);
	}

	/**
	 * @see CertificateStoreService#getPrivateKeyCertificateChains()
	 */
	public PrivateKeyCertificateChain[] getPrivateKeyCertificateChains() {
		String methodName = "getPrivateKeyCertificateChains";
		getLogger().entering(getClass().getName(), methodName);
		List result = new LinkedList();
		try {
			for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements();) {
				String alias = (String) aliases.nextElement();
				// Only key entries are returned. Trusted-certificate entries are skipped.
				if (keyStore.isKeyEntry(alias)) {
					result.add(new PrivateKeyCertificateChainImpl(keyStore, alias));
				}
			}
		} catch (KeyStoreException ex) {
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			// Runs in finally, so the list collected so far is logged even when the loop fails.
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		return (PrivateKeyCertificateChain[]) result.toArray(new PrivateKeyCertificateChain[result.size()]);
	}

	/**
	 * @see CertificateStoreService#removePrivateKeyCertificateChain(PrivateKeyCertificateChain)
	 */
	public void removePrivateKeyCertificateChain(PrivateKeyCertificateChain certChain) {
		String methodName = "removePrivateKeyCertificateChain";
		getLogger().entering(getClass().getName(), methodName, certChain);
		try {
			String alias = getAlias(certChain);
			// Removing a chain that is not stored does nothing and does not rewrite the file.
			if (alias != null) {
				keyStore.deleteEntry(alias);
				save();
			}
		} catch (KeyStoreException ex) {
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			getLogger().exiting(getClass().getName(), methodName);
		}
	}

	/**
	 * @see CertificateStoreService#addPrivateKeyCertificateChain(PrivateKeyCertificateChain,
	 *      char[])
	 */
	public void addPrivateKeyCertificateChain(PrivateKeyCertificateChain certChain, char[] password)
			throws UnrecoverableKeyException {
		String methodName = "addPrivateKeyCertificateChain";
		getLogger().entering(getClass().getName(), methodName, certChain);
		try {
			// The key is recovered first. A wrong password throws before the store is changed.
			Key key = certChain.getPrivateKey(password);
			String alias = getAlias(certChain);
			// Reuses the existing alias when the main certificate is already stored, so adding it
			// again replaces that entry instead of duplicating it.
			if (alias == null) {
				alias = buildAlias(certChain.getMainCertificate());
			}
			// The password that recovered the key also protects it in the store.
			keyStore.setKeyEntry(alias, key, password, certChain.getMainCertificateChain());
			save();
		} catch (UnrecoverableKeyException ex) {
			getLogger().throwing(getClass().getName(), methodName, ex);
			throw ex;
		} catch (KeyStoreException ex) {
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			getLogger().exiting(getClass().getName(), methodName);
		}
	}

	/**
	 * @see CertificateStoreService#changePassword(PrivateKeyCertificateChain,
	 *      String, String)
	 */
	public void changePassword(PrivateKeyCertificateChain certChain, String oldPassword, String newPassword)
			throws UnrecoverableKeyException {
		String methodName = "changePassword";
		getLogger().entering(getClass().getName(), methodName, certChain);
		try {
			String alias = getAlias(certChain);
			// The old password must recover the stored key. If it does not, the
			// UnrecoverableKeyException propagates and the file is left as it was.
			Key key = keyStore.getKey(alias, oldPassword.toCharArray());
			// The stored certificate chain is kept and only the key password changes.
			keyStore.setKeyEntry(alias, key, newPassword.toCharArray(), keyStore.getCertificateChain(alias));
			save();
		} catch (UnrecoverableKeyException ex) {
			getLogger().throwing(getClass().getName(), methodName, ex);
			throw ex;
		} catch (Exception ex) {
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		} finally {
			getLogger().exiting(getClass().getName(), methodName);
		}
	}

	/**
	 * Obtiene el servicio de inscripción sobre este mismo repositorio.
	 * 
	 * @see CertificateStoreService#getEnrollmentService()
	 */
	public CertificateStoreEnrollmentService getEnrollmentService() {
		// A subclass that already is the enrollment service is returned as is.
		if (this instanceof CertificateStoreEnrollmentService) {
			return (CertificateStoreEnrollmentService) this;
		}
		CertificateStoreServerImpl enrollmentServer = new CertificateStoreEnrollmentServerImpl(password, storeFileName);
		// Sharing this KeyStore object makes both services work on the same in-memory entries.
		enrollmentServer.keyStore = keyStore;
		return (CertificateStoreEnrollmentService) enrollmentServer;
	}
}
