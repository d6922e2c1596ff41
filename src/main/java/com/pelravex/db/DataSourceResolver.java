package com.pelravex.db;

import com.pelravex.db.exception.DataSourceNotAvailableException;

import javax.sql.DataSource;

/**
 * Resuelve la fuente de datos para un proyecto
 * 
 * 
 */
public interface DataSourceResolver {

    /**
     * Establece el nombre de la configuración utilizada para definir la fuente
     * de datos.
     * 
     * @param configurationKey
     *            Nombre de la configuración.
     */
    public void setConfigurationKey(String configurationKey);

    /**
     * Obtiene la fuente de datos.
     * 
     * @return Fuente de datos.
     * @throws DataSourceNotAvailableException
     *             Si no se puede obtener la fuente de datos.
     */
    public DataSource getDataSource() throws DataSourceNotAvailableException;
}
