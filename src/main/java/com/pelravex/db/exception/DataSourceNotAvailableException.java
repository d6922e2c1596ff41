package com.pelravex.db.exception;

import com.pelravex.common.exception.PelravexException;

/**
 * Excepción utilizada cuando no se pueda encontrar la fuente de datos.
 * 
 * 
 */
public class DataSourceNotAvailableException extends PelravexException
{

    /**
     * Crea una nueva instancia del tipo {@link DataSourceNotAvailableException}
     * utilizando como mensaje el parámetro {@code aMessage}.
     * 
     * @param aMessage
     *            Mensaje del error.
     */
    public DataSourceNotAvailableException(String aMessage)
    {
        // The message is passed unchanged to the parent exception, and no cause is attached.
        super(aMessage);
    }

    /**
     * Crea una nueva instancia del tipo {@link DataSourceNotAvailableException}
     * utilizando como mensaje el parámetro {@code aMessage} y la excepcion que
     * causa la actual.
     * 
     * @param aMessage
     *            Mensaje del error.
     * @param aCause
     *            Causa del error.
     */
    public DataSourceNotAvailableException(String aMessage, Throwable aCause)
    {
        // Keeps the lower-level exception as the cause, so callers can still inspect the original
        // failure.
        super(aMessage, aCause);
    }

}
