package com.pelravex.common.server;

import com.pelravex.query.resolver.QueryResolverService;
import com.pelravex.query.resolver.data.TransactionId;

/**
 * Implemented by the caller's persistent services. PersistentUtils builds one with its public
 * no-argument constructor and hands it the resolver and the transaction, so that all its work
 * runs inside that transaction.
 */
public interface PersistentEntityService
{
    public void setQueryResolverService(QueryResolverService qrService);
    
    public void setTransactionId(TransactionId transId);
}
