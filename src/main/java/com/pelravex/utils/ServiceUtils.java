package com.pelravex.utils;

/**
 * Localiza los servicios del sistema por su nombre. La configuración asocia a
 * cada nombre (<code>service.Nombre</code>) la clase que lo implementa, que lo
 * publica con el método estático <code>getNombre()</code>.
 * 
 * 
 */
public class ServiceUtils {

	/**
	 * Obtiene el servicio de nombre dado.
	 * 
	 * @param name
	 *            Nombre del servicio (constante NAME de su interfaz).
	 * @return Instancia del servicio.
	 */
	public static Object getService(String name) {
		// For name "X" the key is "service.X" and the method called is getX(). A missing key
		// throws MissingResourceException here, outside the try.
		String className = ResourceUtils.getProperties().getString("service." + name);
		try {
			// invoke(null) only works for a static, public, no-argument method.
			return Class.forName(className).getMethod("get" + name).invoke(null);
		} catch (Exception ex) {
			// Every reflective failure is reported the same way, with the original kept as the
			// cause.
			IllegalStateException illEx = new IllegalStateException("Servicio no disponible: " + name);
			illEx.initCause(ex);
			throw illEx;
		}
	}
}
