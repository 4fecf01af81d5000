package com.pelravex.utils;

import com.pelravex.common.exception.PersistentServiceNotAvailableException;
import com.pelravex.common.server.PersistentEntityService;
import com.pelravex.query.resolver.QueryResolverService;
import com.pelravex.query.resolver.data.TransactionId;

/**
 * Builds the persistent services that TransactionUtils hands out, each bound to one transaction.
 */
public class PersistentUtils
{
    /**
     * The property named serviceName holds the class to instantiate, which needs a public
     * no-argument constructor and must implement PersistentEntityService. A new instance is built
     * on every call, since each one belongs to the transaction it is given. Any failure becomes
     * PersistentServiceNotAvailableException with the original cause.
     */
    public static PersistentEntityService getService(String serviceName,
                                                     QueryResolverService qrService,
                                                     TransactionId transId)
                                        throws PersistentServiceNotAvailableException
    {
        try{
            String className = ResourceUtils.getProperties().getString(serviceName);
            
            PersistentEntityService service =
                (PersistentEntityService)Class.forName(className).newInstance();
            service.setQueryResolverService(qrService);
            service.setTransactionId(transId);
            return service;
        }catch(Exception ex){
            throw new PersistentServiceNotAvailableException(new StringBuffer()
                                                     .append("Persistent service with name '")
                                                     .append(serviceName)
                                                     .append("' not available.")
                                                     .toString(),
                                              ex);
        }
    }
}
