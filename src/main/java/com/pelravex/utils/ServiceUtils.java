package com.pelravex.utils;

import com.pelravex.query.resolver.QueryResolverService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;

import javax.sql.DataSource;

/**
 * Caches one instance per service name and one query resolver per data source. Entries are added
 * on the first successful creation and never removed.
 */
public class ServiceUtils
{
    private static Map services = new Hashtable();
    
    /**
     * We store all the query resolver services, one per data source.
     */
    private static Map queryResolvers = Collections.synchronizedMap(new HashMap());

    
    /**
     * The property named serviceName holds the class to instantiate, which needs a public
     * no-argument constructor. Any failure is logged as SEVERE and yields null. Failures are not
     * cached, so a later call tries again.
     */
    public static Object getService(String serviceName)
    {
        Object serviceResult = null;
        
        try{
            serviceResult = services.get(serviceName);
            
            if(serviceResult==null){
                String className = ResourceUtils.getProperties().getString(serviceName);
                
                serviceResult = Class.forName(className).newInstance();
                services.put(serviceName, serviceResult);
            }
        }catch(Exception ex){
            ResourceUtils.getLogger().log(Level.SEVERE,
                                              new StringBuffer()
                                                     .append("Service with name '")
                                                     .append(serviceName)
                                                     .append("' not available.")
                                                     .toString(),
                                              ex);
        }

        return serviceResult;
    }
    
    
    /**
     * Returns null, after logging, when the data source or the resolver cannot be obtained.
     */
    public static QueryResolverService getQueryResolver(String dataSourceKey)
    {
        try{
            return getQueryResolver(ResourceUtils.getDataSource(dataSourceKey));
        }catch(Throwable e){
            ResourceUtils.getLogger().log(
                Level.SEVERE,
                "The QueryResolverService could not be created for data source "+dataSourceKey,
                e);
            return null;
        }
    }
    
    /**
     * If file "Service.properties" contains the class name of the
     * QueryResolver service implemented by the client, this method
     * builds the instance and initializes it with the data source
     * given. This data source must return the database connections
     * that will be used.
     *
     * @return Instance QueryResolver service (new or existing).
     *         Null if client QueryResolverService class is not
     *         available, if an exception occurs or there is no 
     *         QueryResolverService class defined in Service.properties
     */
    public static QueryResolverService getQueryResolver(DataSource dataSource)
    {
        /**
         * We try to retrieve the query resolver corresponding to the data
         * source given. A new instance is created if there is no existing
         * instance that uses that data source.
         */
        QueryResolverService existing =
            (QueryResolverService)queryResolvers.get(dataSource);
        // The lookup uses the DataSource's equals and hashCode, so an equal data source shares the
        // resolver.
        if (existing==null){
            try{
                // We create a query resolver with this data source
                String className =
                    ResourceUtils.getProperties().getString("QueryResolverService");
                QueryResolverService resolver =
                    (QueryResolverService)Class.forName(className).newInstance();
                resolver.setDataSource(dataSource);
                // We save the query resolver for that data source
                queryResolvers.put(dataSource, resolver);
                return resolver;
            }catch(Throwable e){
                ResourceUtils.getLogger().log(
                    Level.SEVERE,
                    "The QueryResolverService could not be created",
                    e);
                return null;
            }
        }
        return existing;
    }
    
    /**
     * If the file "Service.properties" contains an implementation of the 
     * clients QueryResolver service and the value can be recovered,
     * this instance is returned.
     *
     * @return QueryResolver service instance implemented from the client.
     *         Null if the client QueryResolver service is not available
     */
    public static QueryResolverService getQueryResolver()
    {
        // This instance comes from the services cache and gets no data source here. It is
        // therefore distinct from the per-data-source instances that getQueryResolver(DataSource)
        // builds from the same "QueryResolverService" property.
        return (QueryResolverService)getService("QueryResolverService");
    }
}
