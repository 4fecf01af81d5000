package com.pelravex.db;

import com.pelravex.db.exception.DataSourceNotAvailableException;

import javax.sql.DataSource;

/**
 * Implemented by the library's caller and named in Service.properties as "<key>.className".
 * ResourceUtils builds it with its public no-argument constructor, hands it the value of
 * "<key>.configKey" and then asks it for the data source.
 */
public interface DataSourceResolver
{
    public void setConfigurationKey(String configurationKey);
    
    public DataSource getDataSource() throws DataSourceNotAvailableException;
}
