package com.pelravex.example;

import com.pelravex.db.DataSourceResolver;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * The example caller's data source resolver: its configuration key is an H2 JDBC URL, and it
 * returns the same data source for it on every call.
 */
public class H2DataSourceResolver implements DataSourceResolver
{
    private JdbcDataSource dataSource = new JdbcDataSource();
    
    public void setConfigurationKey(String configurationKey)
    {
        dataSource.setURL(configurationKey);
    }
    
    public DataSource getDataSource()
    {
        return dataSource;
    }
}
