package com.pelravex.utils;

import com.pelravex.common.exception.PersistentServiceNotAvailableException;
import com.pelravex.common.server.PersistentEntityService;
import com.pelravex.query.resolver.QueryResolverService;
import com.pelravex.query.resolver.data.TransactionId;
import com.pelravex.query.resolver.data.exception.QueryException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * System to handle distributed transactions
 * 
 * The way of using these global transactions is:
 * 
 *     Long gtId = TransactionUtils.initGlobalTransaction();
 * 
 *     try{
 *         TransactionUtils.getService(gtId, "FunctionaServiceName").method1a();
 *         TransactionUtils.getService(gtId, "FunctionaServiceName").method1b();
 *         
 *         TransactionUtils.getService(gtId, "FunctionaServiceName", "SecondDs").method2a();
 *         TransactionUtils.getService(gtId, "FunctionaServiceName", "SecondDs").method2b();
 * 
 *         TransactionUtils.commitGlobalTransaction(gtId);
 *     }catch (Exception ex){
 *         TransactionUtils.rollbackGlobalTransaction(gtId);
 *     }
 * 
 */
public class TransactionUtils
{
    /**
     * Key used for the default data source. A data source key with this exact text is also routed
     * to the default resolver.
     */
    final static String DEFAULT_DS = "DEFAULT_DATA_SOURCE";
    
    /**
     * Maps a global transaction id to a map from data source key to Transaction.
     */
    static Map globalTransactions = Collections.synchronizedMap(new HashMap());
    
    // -------------------------------------------------------------------------
    // Facade methods
    // -------------------------------------------------------------------------
    /**
     * This method initiates a new global transaction. Further communication with
     * this global transaction must be performed using the identifier returned.
     * 
     * @return Identifier of the global transaction created
     */
    public static Long initGlobalTransaction()
    {
        // The value lies between 0 and 999999. It is drawn again while an active global transaction
        // holds it, and registered here so that it is in use until it is committed or rolled back.
        Long id;
        synchronized(globalTransactions){
            do{
                id = new Long((long)(1000000 * Math.random()));
            }while(globalTransactions.containsKey(id));
            globalTransactions.put(id, new HashMap());
        }
        
        return id;
    }

    /**
     * This method retrieves the version of the service corresponding to the
     * global transaction identifier for the default data source.
     * 
     * @param globalTransId - Global transaction identifier
     * @param serviceName - Name of the service to recover
     * @return Persistent service bound to the transaction
     * @throws QueryException
     *         When the connection to the query resolver service is not possible
     * @throws PersistentServiceNotAvailableException
     *         When the service with this name is not available
     */
    public static PersistentEntityService getService(Long globalTransId, String serviceName)
                          throws QueryException, PersistentServiceNotAvailableException
    {
        return getService(globalTransId,serviceName,DEFAULT_DS);
    }
    
    /**
     * One transaction is started per global id and data source key, on the first request for that
     * pair. Later calls for the same pair reuse it, whatever the service name.
     */
    public static PersistentEntityService getService(Long globalTransId, String serviceName, String dataSource)
                          throws QueryException, PersistentServiceNotAvailableException
    {
        //We obtain the transactions set for the global one
        Map transactions = (Map)globalTransactions.get(globalTransId);
        if(transactions == null){
            transactions = new HashMap();
            globalTransactions.put(globalTransId,transactions);
        }
        
        //We recover the transaction for the data source
        Transaction transaction = (Transaction)transactions.get(dataSource);
        if (transaction == null){
            QueryResolverService qrService;
            
            // The default goes through the shared service-level resolver. Any other key builds or
            // reuses a resolver bound to that data source.
            if (dataSource.equals(DEFAULT_DS)){
                qrService = ServiceUtils.getQueryResolver();
            }else{
                qrService = ServiceUtils.getQueryResolver(dataSource);
            }
            
            // Registered only after startTransaction returns, so a failed start leaves no entry
            // for this key.
            transaction = new Transaction(qrService,qrService.startTransaction());
            transactions.put(dataSource,transaction);
        }
        
        return transaction.getService(serviceName);
    }
    
    /**
     * Method that ends in an affirmative way a global transaction
     * @param globalTransId Identifier of the global transaction ended
     * @throws QueryException In case a problem is encountered ending some actual
     *         transaction
     */
    public static void commitGlobalTransaction(Long globalTransId) throws QueryException
    {
        finishGlobalTransaction(globalTransId,true);
    }
    
    /**
     * Method that ends in a negative way a global transaction
     * @param globalTransId Identifier of the global transaction ended
     * @throws QueryException In case a problem is encountered ending some actual
     *         transaction
     */
    public static void rollbackGlobalTransaction(Long globalTransId) throws QueryException
    {
        finishGlobalTransaction(globalTransId,false);
    }
    
    // -------------------------------------------------------------------------
    // Auxiliary methods
    // -------------------------------------------------------------------------
    private static void finishGlobalTransaction(Long globalTransId, boolean commit) throws QueryException
    {
        // Transactions are finished in HashMap order, not in the order they were started. On
        // commit the first QueryException ends the loop and reaches the caller, and the entry stays
        // for the rollback that follows. A rollback tries every transaction and then throws the
        // first QueryException. A global transaction that ends is removed.
        Map transactions = (Map)globalTransactions.get(globalTransId);
        QueryException rollbackError = null;
        
        Iterator transactionsIt = transactions.values().iterator();
        while(transactionsIt.hasNext())
        {
            Transaction transaction = (Transaction)transactionsIt.next();
            if(commit){
                transaction.commit();
            }else{
                try{
                    transaction.rollback();
                }catch(QueryException ex){
                    if(rollbackError == null){
                        rollbackError = ex;
                    }
                }
            }
        }
        globalTransactions.remove(globalTransId);
        if(rollbackError != null){
            throw rollbackError;
        }
    }    
    
    // -------------------------------------------------------------------------
    // Auxiliary internal class to store the transaction information
    // -------------------------------------------------------------------------
    static class Transaction
    {
        /**
         * Pairs a resolver with the transaction it started, so commit, rollback and service
         * lookups all use the same resolver and id.
         */
        QueryResolverService qrService;
        TransactionId        transId;
        
        Transaction(QueryResolverService qrService, TransactionId transId)
        {
            this.qrService = qrService;
            this.transId = transId;
        }
        
        void commit() throws QueryException
        {
            qrService.commitTransaction(transId);
        }
        
        void rollback() throws QueryException
        {
            qrService.rollbackTransaction(transId);
        }
        
        PersistentEntityService getService(String serviceName) throws PersistentServiceNotAvailableException
        {
            return PersistentUtils.getService(serviceName, qrService, transId);
        }
    }
}
