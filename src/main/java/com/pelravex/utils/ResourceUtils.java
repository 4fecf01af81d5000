package com.pelravex.utils;

import com.pelravex.db.DataSourceResolver;
import com.pelravex.db.exception.DataSourceNotAvailableException;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;
import java.util.logging.SimpleFormatter;

import javax.sql.DataSource;

/**
 * Static access point for the "Service" resource bundle, the shared logger and the data sources
 * built from resolvers named in that bundle. All state lives in static fields that are filled on
 * first use.
 */
public class ResourceUtils
{
    private static final String SERVICE_BUNDLE = "Service";
    
    // Data source properties
    private static final String CONFIG_KEY_SUFFIX = "configKey";
    /**
     * Data source settings are read as "<key>.configKey" and "<key>.className". For a key "main",
     * the bundle needs "main.configKey" and "main.className".
     */
    private static final String CLASS_NAME_SUFFIX = "className";
    
    private static final String DEFAULT_DATA_SOURCE_KEY_PROPERTY = "dataSourceResolver.default";
    
    // Default base file path.
    // This is the path that will be resolved if the relative files specified
    // in this file are not absolute paths in the operating system.
    private static final String BASE_PATH_PROPERTY = "BasePath";
    
    //  File path of the log file. It can be relative or absolute in the
    // operating system.
    private static final String LOG_FILE_PATH_PROPERTY = "logging.filePath";
    private static final String DEFAULT_LOG_FILE = "serviceLog.txt";
    
    // Build type: DEBUG or RELEASE. If this property is DEBUG the messages
    // are written to the log file. If it is RELEASE the messages are buffered
    // and sent to the console when a SEVERE message is logged.
    private static final String LOG_TYPE_PROPERTY = "logging.type";
    private static final String LOG_TYPE_DEBUG = "DEBUG";
    private static final String LOG_TYPE_RELEASE = "RELEASE";
    
    // It specifies the minimum level in order to show a message. All the
    // messages below this level won't be shown.
    private static final String LOG_MIN_LEVEL_PROPERTY = "logging.minLevel";
    private static final String DEFAULT_LOG_LEVEL_NAME = Level.ALL.getName();
    
    private static final String LOG_DIST_NAME_PROPERTY = "logging.distName";
    private static final String DEFAULT_LOGGER_NAME = "ServiceLogger";
    
    /**
     * In this attribute we save a reference to a ResourceBundle in order to
     * read in just one request all the properties of file "Service.properties".
     */
    private static ResourceBundle properties = null;


    
    /**
     * In this variable we save the default logger
     */
    private static Logger logger = null;
    

    /**
     * We store all the data source resolvers in the variable "dataSourceResolvers".
     * Hashtable is implemented to ensure thread synchronization.
     */
    private static Hashtable dataSourceResolvers = new Hashtable();
    
    /**
     * We allow the developer to set an external application absolute path
     * to resolve relative paths. This is useful whenever the application
     * properties are not set like within standalone web applications.
     */
    private static String externalBasePath = null;
    
    
    
    /**
     * The bundle is loaded on the first call and reused afterwards. If it cannot be found,
     * getBundle throws MissingResourceException and nothing is cached, so the next call tries
     * again.
     */
    public static ResourceBundle getProperties()
    {
        if(properties==null){
            // We just read properties file once
            properties = ResourceBundle.getBundle(SERVICE_BUNDLE);
        }
        
        return properties;
    }
    
    public static void setExternalBasePath(String basePath) { 
        ResourceUtils.externalBasePath = basePath;
    }

    /**
     * Throws MissingResourceException when pathKey is absent from the bundle.
     */
    public static String getAbsolutePathProperty(String pathKey)
    {
        String pathValue = getProperties().getString(pathKey);
        return getAbsolutePath(pathValue);
    }
    
    /**
     * Absolute paths are returned unchanged. A relative path is resolved against the first
     * available of the BasePath property, the external base path, the "application.home" system
     * property, then "user.dir". Example: "logs/a.txt" with BasePath "/opt/app" gives
     * "/opt/app/logs/a.txt".
     */
    public static String getAbsolutePath(String path)
    {
        final String APP_HOME_PROP ="application.home"; 
        final String USER_DIR_PROP ="user.dir";
        
        File pathFile = new File(path);
        if(pathFile.isAbsolute()){
            // It is already an absolute path
            return path;
        }

        String basePath = null;
        // A missing bundle also throws MissingResourceException, so it falls back the same way as
        // a missing BasePath key. The external base path is only consulted when BasePath is not
        // set.
        try{
            basePath = getProperties().getString(BASE_PATH_PROPERTY);
        }catch(MissingResourceException missEx){
            
            // We support setting an external base path
            if (externalBasePath!=null){
                basePath = externalBasePath;
            }else{
                // Default base path: 'application.home' JVM property or
                // 'user.dir' if the previous property is unset.
                basePath = System.getProperty(APP_HOME_PROP);
                if(basePath==null){
                    basePath = System.getProperty(USER_DIR_PROP);
                }
            }
        }
        
        File absoluteFile = new File(basePath, path);
        return absoluteFile.getPath();
    }

    /**
     * Builds the logger on the first call and returns the same instance afterwards. Configuration
     * failures are printed to standard error, and the logger is still returned, possibly without a
     * handler.
     */
    public static synchronized Logger getLogger()
    {
        if(logger==null){
            String loggerName = DEFAULT_LOGGER_NAME;
            try{
                loggerName = getProperties().getString(LOG_DIST_NAME_PROPERTY);
            }catch(Exception e){
                loggerName = DEFAULT_LOGGER_NAME;
            }
            // Assigned before configuration, so an exception in the block below still leaves this
            // logger cached.
            logger = Logger.getLogger(loggerName);
            
            // The default file name is not passed through getAbsolutePath, so FileHandler takes it
            // relative to the working directory. Only a configured logging.filePath is made
            // absolute.
            String logFilePath = DEFAULT_LOG_FILE;
            try{
                try{
                    logFilePath = getAbsolutePathProperty(LOG_FILE_PATH_PROPERTY);
                }catch(Exception e){
                    logFilePath = DEFAULT_LOG_FILE;
                }
            
                String logLevelName = DEFAULT_LOG_LEVEL_NAME;
                try{
                    logLevelName = getProperties().getString(LOG_MIN_LEVEL_PROPERTY);
                }catch(Exception e){
                    logLevelName = DEFAULT_LOG_LEVEL_NAME;
                }
                
                // Names are compared case-sensitively with the standard level names, such as
                // "INFO". A value like "info", or any unknown value, leaves the level at ALL.
                Level level = Level.ALL;
                if(Level.OFF.getName().equals(logLevelName)){
                    level = Level.OFF;
                }else if(Level.SEVERE.getName().equals(logLevelName)){
                    level = Level.SEVERE;
                }else if(Level.WARNING.getName().equals(logLevelName)){
                    level = Level.WARNING;
                }else if(Level.INFO.getName().equals(logLevelName)){
                    level = Level.INFO;
                }else if(Level.CONFIG.getName().equals(logLevelName)){
                    level = Level.CONFIG;
                }else if(Level.FINE.getName().equals(logLevelName)){
                    level = Level.FINE;
                }else if(Level.FINER.getName().equals(logLevelName)){
                    level = Level.FINER;
                }else if(Level.FINEST.getName().equals(logLevelName)){
                    level = Level.FINEST;
                }
                
                logger.setLevel(level);
                
                String loggerType;
                try{
                    loggerType = getProperties().getString(LOG_TYPE_PROPERTY);
                }catch(Exception e){
                    loggerType = LOG_TYPE_DEBUG;
                }
                
                // Only the exact value "RELEASE" selects buffering. Any other value, or a missing
                // property, writes to the file.
                if(loggerType.equals(LOG_TYPE_RELEASE)){
                    // Keeps the last 200 records in memory and pushes them to the console when a
                    // SEVERE record arrives.
                    logger.addHandler(new MemoryHandler(new ConsoleHandler(),200,Level.SEVERE));
                }else{
                
                    // FileHandler reads its argument as a pattern, so '%' sequences in the path
                    // are expanded rather than taken literally. Its IOException ends up in the
                    // catch below.
                    FileHandler fileHandler = new FileHandler(logFilePath);
                    fileHandler.setFormatter(new SimpleFormatter());
                    logger.addHandler(fileHandler);
                }
            }catch (Exception ex){  
                ex.printStackTrace();
            }
            
        }
        return logger;
    }
    
    /**
     * Resolvers are cached per key, so each key's class is instantiated once. Any failure,
     * including a null key or a missing property, becomes DataSourceNotAvailableException with the
     * original cause. Nothing is cached on failure, so the next call retries.
     */
    public static DataSource getDataSource(String dataSourceKey)
                                        throws DataSourceNotAvailableException
    {
        DataSourceResolver dataSourceResolver;
        
        try{
            dataSourceResolver = (DataSourceResolver)dataSourceResolvers
                                                          .get(dataSourceKey);
            
            if(dataSourceResolver==null){
                // We build the instance for the client defined data source
                // resolver, read from Service.properties
                String configKey = getProperties().getString(new StringBuffer()
                                                              .append(dataSourceKey)
                                                              .append(".")
                                                              .append(CONFIG_KEY_SUFFIX)
                                                              .toString());
                String className = getProperties().getString(new StringBuffer()
                                                              .append(dataSourceKey)
                                                              .append(".")
                                                              .append(CLASS_NAME_SUFFIX)
                                                              .toString());
                
                // The class needs a public no-argument constructor and must implement
                // DataSourceResolver, otherwise the cast fails.
                dataSourceResolver = (DataSourceResolver)Class.forName(className)
                                                              .newInstance();
                dataSourceResolver.setConfigurationKey(configKey);
                // Stored only after the configuration key is set, so the cache never holds an
                // unconfigured resolver.
                dataSourceResolvers.put(dataSourceKey, dataSourceResolver);
            }
                                        
        }catch(Exception ex){
            throw new DataSourceNotAvailableException("Error al intentar construir un 'DataSourceResolver'", ex);
        }
        
        return dataSourceResolver.getDataSource();
    }

    /**
     * The key of the default data source comes from the "dataSourceResolver.default" property. The
     * rethrown exception carries only the cause's message text.
     */
    public static DataSource getDataSource() throws DataSourceNotAvailableException
    {
        try{
            String defaultDataSourceResolverKey = getProperties().getString(DEFAULT_DATA_SOURCE_KEY_PROPERTY);
            return getDataSource(defaultDataSourceResolverKey);
        }catch(Exception ex){
            throw new DataSourceNotAvailableException(new StringBuffer()
                                    .append("Error al intentar recuperar el DataSource por defecto (")
                                    .append(ex.getMessage())
                                    .append(")")
                                    .toString());
        }
    }
    
    /**
     * Only an unavailable data source is converted here. An SQLException from getConnection
     * reaches the caller unchanged.
     */
    public static Connection getPooledDbConnection() throws SQLException
    {
        try{
            return getDataSource().getConnection();
        }catch(DataSourceNotAvailableException dsnae){
            throw new SQLException(new StringBuffer()
                                        .append("Default data source not available (")
                                        .append(dsnae.getMessage())
                                        .append(")")
                                        .toString());
        }
    }
    
    public static Connection getPooledDbConnection(String dataSourceKey) throws SQLException
    {
        try{
            return getDataSource(dataSourceKey).getConnection();
        }catch(DataSourceNotAvailableException dsnae){
            throw new SQLException(new StringBuffer()
                                        .append("Data source ")
                                        .append(dataSourceKey)
                                        .append(" not available (")
                                        .append(dsnae.getMessage())
                                        .append(")")
                                        .toString());
        }
    }
}
