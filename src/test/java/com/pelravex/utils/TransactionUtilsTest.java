/*
 * Checks global transactions that span the default and second data sources: commit keeps and
 * rollback drops the writes in each, an unknown persistent service fails with the checked
 * exception, and ending a global transaction removes it even when one of its transactions fails to
 * end. It reads the package-level globalTransactions map and the Transaction fields directly.
 */
package com.pelravex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pelravex.common.exception.PersistentServiceNotAvailableException;
import com.pelravex.example.EntryService;
import com.pelravex.example.Example;
import com.pelravex.example.ExampleQueryResolver;
import com.pelravex.query.resolver.data.exception.QueryException;

import java.sql.Connection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TransactionUtilsTest
{
    private static void assertEntries(Connection connection, int kept) throws Exception
    {
        // The counts are exact, so only this test may write kept rows into these tables.
        List entries = Example.readEntries(connection);
        assertEquals(kept, Collections.frequency(entries, "kept"));
        assertEquals(0, Collections.frequency(entries, "dropped"));
    }
    
    @Test
    public void globalTransactionsEndInEveryDataSource() throws Exception
    {
        // The tables are created only if absent, so calling this again does not fail.
        Example.createTables();
        
        Long committed = TransactionUtils.initGlobalTransaction();
        ((EntryService)TransactionUtils.getService(committed, "EntryService")).write("kept");
        ((EntryService)TransactionUtils.getService(committed, "EntryService")).write("kept");
        ((EntryService)TransactionUtils.getService(committed, "EntryService", "second")).write("kept");
        // Two writes to the default source and one to second are committed, which gives the 2 and
        // 1 kept rows checked below.
        TransactionUtils.commitGlobalTransaction(committed);
        
        Long rolledBack = TransactionUtils.initGlobalTransaction();
        ((EntryService)TransactionUtils.getService(rolledBack, "EntryService")).write("dropped");
        ((EntryService)TransactionUtils.getService(rolledBack, "EntryService", "second")).write("dropped");
        // The rollback must undo the dropped rows in both databases, so neither of them shows any.
        TransactionUtils.rollbackGlobalTransaction(rolledBack);
        
        assertEntries(ResourceUtils.getPooledDbConnection(), 2);
        assertEntries(ResourceUtils.getPooledDbConnection("second"), 1);
    }
    
    @Test
    public void unknownPersistentServiceIsNotAvailable() throws Exception
    {
        Long gtId = TransactionUtils.initGlobalTransaction();
        try{
            TransactionUtils.getService(gtId, "NoSuchService");
            fail();
        }catch(PersistentServiceNotAvailableException expected){
        }finally{
            // Rolling back in finally ends the global transaction opened above even though
            // getService failed.
            TransactionUtils.rollbackGlobalTransaction(gtId);
        }
    }
    
    @Test
    public void endedGlobalTransactionsAreRemovedAndRollbackEndsEveryTransaction() throws Exception
    {
        Long unused = TransactionUtils.initGlobalTransaction();
        TransactionUtils.commitGlobalTransaction(unused);
        // Committing a global transaction that has no transactions still removes its id from the
        // map.
        assertFalse(TransactionUtils.globalTransactions.containsKey(unused));
        
        Long gtId = TransactionUtils.initGlobalTransaction();
        TransactionUtils.getService(gtId, "EntryService");
        // Services on two data sources give this global transaction two Transaction entries, which
        // are read below in the map's order.
        TransactionUtils.getService(gtId, "EntryService", "second");
        // The transaction finished first fails to roll back, as its connection is already closed
        Iterator transactions = ((Map)TransactionUtils.globalTransactions.get(gtId)).values().iterator();
        TransactionUtils.Transaction failing = (TransactionUtils.Transaction)transactions.next();
        TransactionUtils.Transaction other = (TransactionUtils.Transaction)transactions.next();
        ((ExampleQueryResolver)failing.qrService).getConnection(failing.transId).close();
        try{
            TransactionUtils.rollbackGlobalTransaction(gtId);
            fail();
        }catch(QueryException expected){
        }
        // A null connection shows that the other transaction was still rolled back, since
        // finishTransaction removes its connection from the resolver's map.
        assertNull(((ExampleQueryResolver)other.qrService).getConnection(other.transId));
        // The id is removed despite the failure.
        assertFalse(TransactionUtils.globalTransactions.containsKey(gtId));
    }
}
