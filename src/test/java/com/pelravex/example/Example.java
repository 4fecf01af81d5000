package com.pelravex.example;

import com.pelravex.utils.ResourceUtils;
import com.pelravex.utils.TransactionUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes each argument in the default data source and in "second" within one global transaction
 * that is committed, writes them again within one that is rolled back, and prints the rows that
 * each database holds.
 */
public class Example
{
    static final String SECOND_DS = "second";
    
    public static void main(String[] args) throws Exception
    {
        createTables();
        
        Long gtId = TransactionUtils.initGlobalTransaction();
        write(gtId, args);
        TransactionUtils.commitGlobalTransaction(gtId);
        
        gtId = TransactionUtils.initGlobalTransaction();
        write(gtId, args);
        TransactionUtils.rollbackGlobalTransaction(gtId);
        
        System.out.println("default: " + readEntries(ResourceUtils.getPooledDbConnection()));
        System.out.println(SECOND_DS + ": " + readEntries(ResourceUtils.getPooledDbConnection(SECOND_DS)));
    }
    
    public static void createTables() throws SQLException
    {
        createTable(ResourceUtils.getPooledDbConnection());
        createTable(ResourceUtils.getPooledDbConnection(SECOND_DS));
    }
    
    /**
     * Creates the table through the given connection and closes it.
     */
    private static void createTable(Connection connection) throws SQLException
    {
        try(Connection open = connection;
            Statement statement = open.createStatement()){
            statement.execute("CREATE TABLE IF NOT EXISTS ENTRIES (NAME VARCHAR(100))");
        }
    }
    
    private static void write(Long gtId, String[] names) throws Exception
    {
        for(int i = 0; i < names.length; i++){
            ((EntryService)TransactionUtils.getService(gtId, "EntryService")).write(names[i]);
            ((EntryService)TransactionUtils.getService(gtId, "EntryService", SECOND_DS)).write(names[i]);
        }
    }
    
    /**
     * Reads the entries through the given connection and closes it.
     */
    public static List readEntries(Connection connection) throws SQLException
    {
        List entries = new ArrayList();
        try(Connection open = connection;
            ResultSet rows = open.createStatement().executeQuery("SELECT NAME FROM ENTRIES ORDER BY NAME")){
            while(rows.next()){
                entries.add(rows.getString(1));
            }
        }
        return entries;
    }
}
