/*
 * Checks ResourceUtils against the example configuration: the property bundle and the logger are
 * shared instances, relative paths resolve against the bundle's base path, and data sources and
 * pooled connections come from the resolver configured for each key, while unknown keys fail. The
 * path test resets the external base path in a finally block so that the other tests see the
 * default.
 */
package com.pelravex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelravex.db.exception.DataSourceNotAvailableException;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.junit.Test;

/**
 * Runs on the example's Service.properties: BasePath "target", the default data source "main" and
 * a second one "second", each an H2 in-memory database.
 */
public class ResourceUtilsTest
{
    private static String url(Connection connection) throws SQLException
    {
        // Closing in finally releases the connection even when reading the metadata fails, so no
        // test leaves a connection open.
        try{
            return connection.getMetaData().getURL();
        }finally{
            connection.close();
        }
    }
    
    @Test
    public void propertiesAreLoadedOnce()
    {
        assertSame(ResourceUtils.getProperties(), ResourceUtils.getProperties());
        assertEquals("main", ResourceUtils.getProperties().getString("dataSourceResolver.default"));
    }
    
    @Test
    public void relativePathsResolveAgainstBasePathFirst()
    {
        String absolute = new File("x.txt").getAbsolutePath();
        ResourceUtils.setExternalBasePath(new File("elsewhere").getAbsolutePath());
        try{
            // The external base path was just set to elsewhere, yet the relative path still lands
            // under target, so the bundle's base path is tried first; an absolute path comes back
            // unchanged.
            assertEquals(new File("target", "a/b.txt").getPath(), ResourceUtils.getAbsolutePath("a/b.txt"));
            assertEquals(absolute, ResourceUtils.getAbsolutePath(absolute));
            assertEquals(new File("target", "serviceLog.txt").getPath(),
                         ResourceUtils.getAbsolutePathProperty("logging.filePath"));
        }finally{
            ResourceUtils.setExternalBasePath(null);
        }
    }
    
    @Test
    public void loggerIsConfiguredFromTheBundle()
    {
        Logger logger = ResourceUtils.getLogger();
        
        assertSame(logger, ResourceUtils.getLogger());
        assertEquals("ExampleLogger", logger.getName());
        assertEquals(Level.INFO, logger.getLevel());
        assertTrue(logger.getHandlers()[0] instanceof FileHandler);
        // Building the logger creates its file, the same one that logging.filePath resolves to in
        // the path test.
        assertTrue(new File("target", "serviceLog.txt").exists());
    }
    
    @Test
    public void dataSourcesComeFromTheirResolvers() throws Exception
    {
        DataSource second = ResourceUtils.getDataSource("second");
        
        // Repeated lookups of one key give the same instance.
        assertSame(second, ResourceUtils.getDataSource("second"));
        assertTrue(url(second.getConnection()).startsWith("jdbc:h2:mem:second"));
        assertTrue(url(ResourceUtils.getDataSource().getConnection()).startsWith("jdbc:h2:mem:main"));
        try{
            // A key with no configured resolver throws the checked exception rather than returning
            // null.
            ResourceUtils.getDataSource("unknown");
            fail();
        }catch(DataSourceNotAvailableException expected){
        }
    }
    
    @Test
    public void pooledConnections() throws Exception
    {
        assertTrue(url(ResourceUtils.getPooledDbConnection()).startsWith("jdbc:h2:mem:main"));
        assertTrue(url(ResourceUtils.getPooledDbConnection("second")).startsWith("jdbc:h2:mem:second"));
        try{
            // The pooled variant reports the same failure as an SQLException whose message names
            // the key.
            ResourceUtils.getPooledDbConnection("unknown");
            fail();
        }catch(SQLException expected){
            assertTrue(expected.getMessage().startsWith("Data source unknown not available"));
        }
    }
}
