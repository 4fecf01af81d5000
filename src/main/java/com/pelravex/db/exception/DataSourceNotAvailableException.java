package com.pelravex.db.exception;

/**
 * Thrown when a data source cannot be built or reached.
 */
public class DataSourceNotAvailableException extends Exception
{
    public DataSourceNotAvailableException(String message)
    {
        super(message);
    }
    
    public DataSourceNotAvailableException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
