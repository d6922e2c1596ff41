package com.pelravex.utils.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Base64;

/**
 * Mantiene un documento HTML como texto y permite buscar, quitar y añadir sus
 * elementos meta por nombre. Quitar lo añadido devuelve exactamente el texto
 * original.
 * 
 * 
 */
public class ParseHTML {

	/**
	 * Texto del documento.
	 */
	private String html;

	/**
	 * Lee el documento completo.
	 * 
	 * @param input
	 *            Documento HTML.
	 * @throws IOException
	 *             Si no puede leerse.
	 */
	public ParseHTML(InputStream input) throws IOException {
		// ISO-8859-1 maps each byte to exactly one char, so any input reads without loss and
		// writes back byte for byte in the same charset.
		html = IOUtils.toString(input, "ISO-8859-1");
	}

	/**
	 * Busca el elemento meta de nombre dado.
	 * 
	 * @return Matcher posicionado sobre el elemento, o null si no existe.
	 */
	private Matcher findMeta(String text, String name) {
		// The name is matched literally and case-insensitively, only inside double quotes, and
		// only the first element found counts. A '>' inside an attribute value ends the match
		// early.
		Matcher matcher = Pattern.compile(
				"<meta\\s[^>]*name\\s*=\\s*\"" + Pattern.quote(name) + "\"[^>]*>",
				Pattern.CASE_INSENSITIVE).matcher(text);
		return matcher.find() ? matcher : null;
	}

	/**
	 * Escribe el contenido, decodificado de base64, del elemento meta de
	 * nombre dado.
	 * 
	 * @param name
	 *            Nombre del elemento meta.
	 * @param out
	 *            Salida del contenido decodificado.
	 * @return true si el elemento existe.
	 * @throws IOException
	 *             Si no puede escribirse la salida.
	 */
	public boolean searchMetaContentBase64(String name, OutputStream out) throws IOException {
		Matcher meta = findMeta(html, name);
		if (meta == null) {
			return false;
		}
		Matcher content = Pattern.compile("content\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE)
				.matcher(meta.group());
		if (!content.find()) {
			return false;
		}
		// Whitespace is stripped so that content wrapped over several lines still decodes. A
		// single-quoted content attribute is not found, and the method returns false.
		out.write(Base64.decode(content.group(1).replaceAll("\\s", "")));
		return true;
	}

	/**
	 * Obtiene el documento sin el elemento meta de nombre dado.
	 */
	public String extractMeta(String name) {
		return extractMeta(Collections.singletonList(name));
	}

	/**
	 * Obtiene el documento sin los elementos meta de los nombres dados.
	 */
	public String extractMeta(Collection names) {
		String result = html;
		for (Iterator it = names.iterator(); it.hasNext();) {
			// Each name is searched in the already-reduced text. Only the first element with that
			// name is removed, and names not found are skipped.
			Matcher meta = findMeta(result, (String) it.next());
			if (meta != null) {
				result = result.substring(0, meta.start()) + result.substring(meta.end());
			}
		}
		return result;
	}

	/**
	 * Obtiene el documento con un nuevo elemento meta colocado justo después
	 * del elemento meta <code>after</code>.
	 * 
	 * @param after
	 *            Nombre del elemento meta tras el que se añade.
	 * @param name
	 *            Nombre del nuevo elemento.
	 * @param content
	 *            Contenido del nuevo elemento.
	 * @return Documento con el nuevo elemento.
	 */
	public String addMeta(String after, String name, String content) {
		Matcher meta = findMeta(html, after);
		if (meta == null) {
			throw new IllegalArgumentException("No existe el elemento meta " + after);
		}
		// The element is inserted with no separator and the content unescaped. That keeps
		// extractMeta(name) returning exactly the original text. A content value containing a
		// double quote is read back cut short.
		return html.substring(0, meta.end()) + "<meta name=\"" + name + "\" content=\"" + content
				+ "\">" + html.substring(meta.end());
	}
}
