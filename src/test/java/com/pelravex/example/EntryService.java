/*
 * Inserts one ENTRIES row per write call through the connection that its resolver keeps for the
 * bound transaction, so the rows last only if that transaction commits; both setters must run
 * before write, as PersistentUtils does when it builds the service.
 */
package com.pelravex.example;

import com.pelravex.common.server.PersistentEntityService;
import com.pelravex.query.resolver.QueryResolverService;
import com.pelravex.query.resolver.data.TransactionId;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The example caller's persistent service: writes entries inside the transaction it is bound to.
 */
public class EntryService implements PersistentEntityService
{
    private QueryResolverService qrService;
    private TransactionId transId;
    
    public void setQueryResolverService(QueryResolverService qrService)
    {
        this.qrService = qrService;
    }
    
    public void setTransactionId(TransactionId transId)
    {
        this.transId = transId;
    }
    
    public void write(String name) throws SQLException
    {
        // Only the statement is closed here; the connection stays open for the transaction, and
        // the resolver closes it on commit or rollback.
        try(PreparedStatement statement = ((ExampleQueryResolver)qrService).getConnection(transId)
                                              .prepareStatement("INSERT INTO ENTRIES (NAME) VALUES (?)")){
            statement.setString(1, name);
            statement.executeUpdate();
        }
    }
}
