package com.pelravex.utils;

import java.io.File;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Acceso a la configuración del sistema y a las rutas de los recursos.
 * 
 * La configuración es el fichero <code>security.properties</code> del
 * classpath; cualquier clave puede sobreescribirse con una propiedad del
 * sistema del mismo nombre (<code>-Dclave=valor</code>).
 * 
 * 
 */
public class ResourceUtils {

	/**
	 * Nombre del fichero de configuración dentro del classpath.
	 */
	private static final String BUNDLE_NAME = "security";

	/**
	 * Configuración: las propiedades del sistema antes que el fichero.
	 */
	private static final ResourceBundle PROPERTIES = new ResourceBundle() {
		{
			// The bundle loads once, at class initialisation. If security.properties is missing,
			// initialisation of this class fails.
			setParent(ResourceBundle.getBundle(BUNDLE_NAME));
		}

		// A non-null system property answers first. On null the lookup falls through to the parent
		// bundle, and getString throws MissingResourceException if neither has the key.
		protected Object handleGetObject(String key) {
			return System.getProperty(key);
		}

		// Only the file's keys are listed. Keys set only as system properties do not appear.
		public Enumeration getKeys() {
			return parent.getKeys();
		}
	};

	/**
	 * Obtiene la configuración del sistema.
	 * 
	 * @return ResourceBundle con la configuración.
	 */
	public static ResourceBundle getProperties() {
		return PROPERTIES;
	}

	/**
	 * Obtiene el registro común de las utilidades.
	 * 
	 * @return Logger.
	 */
	public static Logger getLogger() {
		return Logger.getLogger("com.pelravex");
	}

	/**
	 * Convierte una ruta relativa en absoluta respecto del directorio de
	 * trabajo.
	 * 
	 * @param path
	 *            Ruta.
	 * @return Ruta absoluta.
	 */
	public static String getAbsolutePath(String path) {
		File file = new File(path);
		if (!file.isAbsolute()) {
			// For example, "conf/roots.jks" with user.dir "/srv/app" becomes
			// "/srv/app/conf/roots.jks".
			file = new File(System.getProperty("user.dir"), path);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Obtiene la ruta absoluta que indica una clave de la configuración.
	 * 
	 * @param key
	 *            Clave.
	 * @return Ruta absoluta.
	 * @throws java.util.MissingResourceException
	 *             Si la clave no existe.
	 */
	public static String getAbsolutePathProperty(String key) {
		return getAbsolutePath(getProperties().getString(key));
	}
}
