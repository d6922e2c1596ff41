package com.syrinex.crypto.certificate.ca.server;

import com.pelravex.utils.ResourceUtils;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.ca.exception.InvalidCertificateSignatureException;
import com.syrinex.crypto.certificate.ca.exception.RootNotKnownException;
import com.syrinex.crypto.certificate.data.CertificateChain;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

/**
 * Repositorio de raíces confiables leído del almacén de claves que indica la
 * configuración (<code>ca.roots.file</code>, <code>ca.roots.password</code>).
 * 
 * 
 */
public class CACertificateStoreServerImpl extends CACertificateStoreServer {

	/**
	 * Única instancia del servicio.
	 */
	private static CACertificateStoreServerImpl instance;

	/**
	 * Raíces confiables.
	 */
	private X509Certificate[] roots;

	/**
	 * Obtiene el servicio de raíces confiables.
	 * 
	 * @return Servicio.
	 */
	public static synchronized CACertificateStoreService getCACertificateStoreService() {
		// The instance is created lazily under the class lock, so concurrent first calls share one
		// instance.
		if (instance == null) {
			instance = new CACertificateStoreServerImpl();
		}
		return instance;
	}

	/**
	 * @see CACertificateStoreServer#doGetRoots()
	 */
	protected synchronized X509Certificate[] doGetRoots() throws KeyStoreException {
		// The roots load on the first call and are cached, so later changes to the file are not
		// seen. After a failed load roots stays null, and the next call tries again.
		if (roots == null) {
			KeyStore rootStore = KeyStore.getInstance("JKS");
			try {
				InputStream input = new FileInputStream(ResourceUtils.getAbsolutePathProperty("ca.roots.file"));
				try {
					rootStore.load(input, getStringProp("ca.roots.password").toCharArray());
				} finally {
					input.close();
				}
			} catch (Exception ex) {
				throw new KeyStoreException("No se pueden leer las raíces confiables", ex);
			}
			List rootList = new LinkedList();
			for (Enumeration aliases = rootStore.aliases(); aliases.hasMoreElements();) {
				String alias = (String) aliases.nextElement();
				// Only trusted-certificate entries count as roots; key entries are ignored.
				if (rootStore.isCertificateEntry(alias)) {
					rootList.add(rootStore.getCertificate(alias));
				}
			}
			roots = (X509Certificate[]) rootList.toArray(new X509Certificate[rootList.size()]);
		}
		// The array is cloned so callers cannot change the cache. The certificates themselves are
		// shared.
		return roots.clone();
	}

	/**
	 * Comprueba que cada certificado de la cadena esté en su periodo de
	 * validez y firmado por el siguiente, que cada emisor sea una autoridad de
	 * certificación y que el último sea una raíz conocida o esté firmado por una.
	 * 
	 * @see CACertificateStoreServer#doCheckChainValidity(CertificateChain)
	 */
	protected void doCheckChainValidity(CertificateChain certChain)
			throws ChainValidityException, KeyStoreException {
		// Index 0 is the main certificate, and each certificate is expected to be signed by the
		// next one.
		X509Certificate[] chain = certChain.getMainCertificateChain();
		for (int i = 0; i < chain.length; i++) {
			try {
				// Every certificate, issuers included, is checked against the current time.
				chain[i].checkValidity();
			} catch (CertificateException ex) {
				throw new ChainValidityException("Certificado fuera de su periodo de validez: "
						+ chain[i].getSubjectX500Principal(), ex);
			}
		}
		for (int i = 0; i < chain.length - 1; i++) {
			try {
				chain[i].verify(chain[i + 1].getPublicKey());
			} catch (GeneralSecurityException ex) {
				throw new InvalidCertificateSignatureException(chain[i], chain[i + 1], ex);
			}
			// getBasicConstraints returns -1 for a certificate that is not a CA.
			if (chain[i + 1].getBasicConstraints() < 0) {
				throw new ChainValidityException("El emisor no es una autoridad de certificación: "
						+ chain[i + 1].getSubjectX500Principal());
			}
		}
		// An empty chain fails here with ArrayIndexOutOfBoundsException.
		X509Certificate last = chain[chain.length - 1];
		X509Certificate[] knownRoots = doGetRoots();
		for (int i = 0; i < knownRoots.length; i++) {
			// equals compares encodings, so this matches only the same root certificate.
			if (knownRoots[i].equals(last)) {
				return;
			}
			// Several roots may share a subject name, so a failed signature check moves on to the
			// next one.
			if (knownRoots[i].getSubjectX500Principal().equals(last.getIssuerX500Principal())) {
				try {
					last.verify(knownRoots[i].getPublicKey());
					return;
				} catch (GeneralSecurityException ex) {
					// no es esta raíz: se prueba con las demás
				}
			}
		}
		throw new RootNotKnownException(last);
	}
}
