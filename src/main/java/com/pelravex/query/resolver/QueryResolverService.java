package com.pelravex.query.resolver;

import com.pelravex.query.resolver.data.TransactionId;
import com.pelravex.query.resolver.data.exception.QueryException;

import javax.sql.DataSource;

/**
 * Implemented by the library's caller and named in Service.properties under
 * "QueryResolverService". It runs the queries of a data source and the transactions on it.
 */
public interface QueryResolverService
{
    public void setDataSource(DataSource dataSource);
    
    /**
     * Starts a transaction and returns the identifier that commit and rollback take back.
     */
    public TransactionId startTransaction() throws QueryException;
    
    public void commitTransaction(TransactionId transactionId) throws QueryException;
    
    public void rollbackTransaction(TransactionId transactionId) throws QueryException;
}
