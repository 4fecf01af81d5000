package com.pelravex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelravex.common.exception.PersistentServiceNotAvailableException;
import com.pelravex.example.EntryService;
import com.pelravex.example.Example;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TransactionUtilsTest
{
    private static void assertEntries(Connection connection, int kept) throws Exception
    {
        List entries = Example.readEntries(connection);
        assertEquals(kept, Collections.frequency(entries, "kept"));
        assertEquals(0, Collections.frequency(entries, "dropped"));
    }
    
    @Test
    public void globalTransactionsEndInEveryDataSource() throws Exception
    {
        Example.createTables();
        
        Long committed = TransactionUtils.initGlobalTransaction();
        ((EntryService)TransactionUtils.getService(committed, "EntryService")).write("kept");
        ((EntryService)TransactionUtils.getService(committed, "EntryService")).write("kept");
        ((EntryService)TransactionUtils.getService(committed, "EntryService", "second")).write("kept");
        TransactionUtils.commitGlobalTransaction(committed);
        
        Long rolledBack = TransactionUtils.initGlobalTransaction();
        ((EntryService)TransactionUtils.getService(rolledBack, "EntryService")).write("dropped");
        ((EntryService)TransactionUtils.getService(rolledBack, "EntryService", "second")).write("dropped");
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
            TransactionUtils.rollbackGlobalTransaction(gtId);
        }
    }
}
