package com.pelravex.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Utilidades XML.
 * 
 * 
 */
public class XmlUtils {

	/**
	 * Transforma un XML con una hoja de estilos XSLT.
	 * 
	 * @param xml
	 *            Documento XML.
	 * @param xsl
	 *            Hoja de estilos.
	 * @param out
	 *            Salida del resultado.
	 * @param resolver
	 *            Resolutor de URIs de la hoja, o null.
	 * @param params
	 *            Parámetros de la hoja de estilos.
	 * @throws TransformerException
	 *             Si la transformación falla.
	 */
	public static void transform(InputStream xml, InputStream xsl, OutputStream out, URIResolver resolver,
			Map params) throws TransformerException {
		// A new factory per call keeps the resolver set below confined to this one transformation.
		TransformerFactory factory = TransformerFactory.newInstance();
		if (resolver != null) {
			// The resolver must be set before newTransformer, because imports and includes in the
			// sheet are resolved while it compiles.
			factory.setURIResolver(resolver);
		}
		Transformer transformer = factory.newTransformer(new StreamSource(xsl));
		if (params != null) {
			for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
				Map.Entry param = (Map.Entry) it.next();
				// Keys must be Strings. A null map sets no parameters.
				transformer.setParameter((String) param.getKey(), param.getValue());
			}
		}
		// Neither stream is closed here, so the caller keeps ownership of all three.
		transformer.transform(new StreamSource(xml), new StreamResult(out));
	}
}
