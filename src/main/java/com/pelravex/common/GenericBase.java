package com.pelravex.common;

import com.pelravex.utils.ResourceUtils;

import java.util.logging.Logger;

/**
 * Clase base de los servicios: da acceso al registro de la clase y a la
 * configuración del sistema.
 * 
 * 
 */
public class GenericBase {

	/**
	 * Obtiene el registro asociado a la clase actual.
	 * 
	 * @return Logger de la clase.
	 */
	protected Logger getLogger() {
		// getClass() gives the runtime subclass, so each service logs under its own class name
		// rather than GenericBase.
		return Logger.getLogger(getClass().getName());
	}

	/**
	 * Construye una IllegalStateException que lleva como causa la excepción
	 * dada.
	 * 
	 * @param ex
	 *            Causa.
	 * @return IllegalStateException.
	 */
	protected IllegalStateException buildIllegalStateException(Exception ex) {
		// The message is copied from the cause, so it is null when the cause has none.
		IllegalStateException illEx = new IllegalStateException(ex.getMessage());
		illEx.initCause(ex);
		return illEx;
	}

	/**
	 * Obtiene el valor de una clave de la configuración.
	 * 
	 * @param key
	 *            Clave.
	 * @return Valor de la clave.
	 * @throws java.util.MissingResourceException
	 *             Si la clave no existe.
	 */
	protected String getStringProp(String key) {
		// This reads through ResourceUtils, so a system property with the same key takes
		// precedence over security.properties.
		return ResourceUtils.getProperties().getString(key);
	}
}
