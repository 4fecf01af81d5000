package com.pelravex.example;

import com.pelravex.query.resolver.QueryResolverService;
import com.pelravex.query.resolver.data.TransactionId;
import com.pelravex.query.resolver.data.exception.QueryException;
import com.pelravex.utils.ResourceUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

import javax.sql.DataSource;

/**
 * The example caller's query resolver: each transaction is a connection of its data source with
 * auto-commit off, kept until the transaction is committed or rolled back.
 */
public class ExampleQueryResolver implements QueryResolverService
{
    private DataSource dataSource = null;
    
    private Map connections = new Hashtable();
    
    public void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }
    
    /**
     * The shared resolver from ServiceUtils.getQueryResolver() is given no data source, so it
     * works on the default one.
     */
    public TransactionId startTransaction() throws QueryException
    {
        try{
            DataSource source = (dataSource != null) ? dataSource : ResourceUtils.getDataSource();
            Connection connection = source.getConnection();
            connection.setAutoCommit(false);
            
            TransactionId transId = new TransactionId();
            connections.put(transId, connection);
            return transId;
        }catch(Exception ex){
            throw new QueryException("The transaction could not be started", ex);
        }
    }
    
    /**
     * The connection of an open transaction, for the persistent services bound to it.
     */
    public Connection getConnection(TransactionId transId)
    {
        return (Connection)connections.get(transId);
    }
    
    public void commitTransaction(TransactionId transId) throws QueryException
    {
        finishTransaction(transId, true);
    }
    
    public void rollbackTransaction(TransactionId transId) throws QueryException
    {
        finishTransaction(transId, false);
    }
    
    private void finishTransaction(TransactionId transId, boolean commit) throws QueryException
    {
        try(Connection connection = (Connection)connections.remove(transId)){
            if(commit){
                connection.commit();
            }else{
                connection.rollback();
            }
        }catch(SQLException ex){
            throw new QueryException("The transaction could not be ended", ex);
        }
    }
}
