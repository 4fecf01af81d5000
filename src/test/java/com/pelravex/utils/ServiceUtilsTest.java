/*
 * Checks that ServiceUtils hands back one instance per service name and one per data source, and
 * that each query resolver opens its transactions on the data source it was built for.
 */
package com.pelravex.utils;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelravex.example.EntryService;
import com.pelravex.example.ExampleQueryResolver;
import com.pelravex.query.resolver.data.TransactionId;

import org.junit.Test;

public class ServiceUtilsTest
{
    private static String transactionUrl(ExampleQueryResolver resolver) throws Exception
    {
        // Rolling back in finally makes the resolver remove and close the transaction's
        // connection, so none stays open after the URL is read.
        TransactionId transId = resolver.startTransaction();
        try{
            return resolver.getConnection(transId).getMetaData().getURL();
        }finally{
            resolver.rollbackTransaction(transId);
        }
    }
    
    @Test
    public void namedServicesAreBuiltOnce()
    {
        Object service = ServiceUtils.getService("EntryService");
        
        assertTrue(service instanceof EntryService);
        // Unlike the persistent services that PersistentUtils builds per call, a named service
        // comes back as the same instance each time; an unknown name gives null, not an exception.
        assertSame(service, ServiceUtils.getService("EntryService"));
        assertNull(ServiceUtils.getService("NoSuchService"));
    }
    
    @Test
    public void queryResolversWorkOnTheirDataSource() throws Exception
    {
        ExampleQueryResolver second = (ExampleQueryResolver)ServiceUtils.getQueryResolver("second");
        ExampleQueryResolver shared = (ExampleQueryResolver)ServiceUtils.getQueryResolver();
        
        assertSame(second, ServiceUtils.getQueryResolver(ResourceUtils.getDataSource("second")));
        assertNotSame(second, shared);
        assertTrue(transactionUrl(second).startsWith("jdbc:h2:mem:second"));
        // The shared resolver has no data source set, so ExampleQueryResolver falls back to the
        // default one, main.
        assertTrue(transactionUrl(shared).startsWith("jdbc:h2:mem:main"));
    }
}
