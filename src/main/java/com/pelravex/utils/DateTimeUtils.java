package com.pelravex.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utilidades de formato de fechas.
 * 
 * 
 */
public class DateTimeUtils {

	/**
	 * Da formato a una fecha en la zona horaria por defecto.
	 * 
	 * @param pattern
	 *            Patrón de {@link SimpleDateFormat}.
	 * @param date
	 *            Fecha.
	 * @return Fecha formateada.
	 */
	public static String getStringDate(String pattern, Date date) {
		// The JVM default zone is read on each call, so a changed default applies to later calls.
		return getStringDate(pattern, date, TimeZone.getDefault());
	}

	/**
	 * Da formato a una fecha en la zona horaria indicada.
	 * 
	 * @param pattern
	 *            Patrón de {@link SimpleDateFormat}.
	 * @param date
	 *            Fecha.
	 * @param timeZone
	 *            Zona horaria.
	 * @return Fecha formateada.
	 */
	public static String getStringDate(String pattern, Date date, TimeZone timeZone) {
		// A new formatter is built per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(timeZone);
		return format.format(date);
	}
}
