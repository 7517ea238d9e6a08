/*
 * Runs custom exports on PhantomJS servers taken from a pool, and sets up and tears down the
 * configuration they depend on. startCustomExport must run first: it loads the property file, lays
 * the caller's properties over it and hands the result to ServerConfig, which marks itself
 * initialized. exportFromPhantomjs then checks the request, borrows a server, posts the request's
 * JSON to it and returns the result. A server that needs killing is invalidated rather than
 * returned, and stopCustomExport closes the pool.
 */
package com.tortadex.export.api;

import com.tortadex.export.server.Server;
import com.tortadex.export.server.ServerConfig;
import com.tortadex.export.server.ServerNeedKillingException;
import com.tortadex.export.server.ServerPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Class to call the CustomExport Class
 */
public class CustomExportUtil {
    /**
     * Logger for this class
     */
    private static final Logger LOGGER = Logger.getLogger(CustomExportUtil.class.getName()); 
    
    /**
     * @param ce Custom Export object
     * @return Returns the Output of the phantomjs export any Object : File, HTML, String etc
     * @throws Exception
     */
    public static Object exportFromPhantomjs(CustomExport ce) throws Exception {
        // The flag is set only at the end of ServerConfig.initCustomExport, so exports fail here
        // until startCustomExport has completed.
        if(!ServerConfig.isInitialize) {
            throw new Exception("CustomExport is not initialized. Please initialized first using the ServerConfig.initCustomProperty(Properties p)");
        }
        Object res = null;
        // Validating before borrowing keeps a bad request from occupying a pool server.
        validateCustomExportInput(ce);
        ServerPool pool = null;
        Server server = null;
        try {
            pool = ServerPool.getInstance();
            server = pool.borrowObject();
            // The read timeout adds the three wait parameters to page loading and overhead time;
            // with defaults, 5000*3 + 2000 + 4000 = 21000 ms.
            res = server.exportFromPhantomServer(ce.getInputParameter(), ce.calcReadTimeout());
            LOGGER.log(Level.FINE, "{0}: Custom Export completed successfully", server);
        } 
        catch(ServerNeedKillingException e){
            LOGGER.log(Level.WARNING, "{0} need to be invalidated", server);
            pool.invalidateObject(server);
            // Clearing the reference keeps the finally block from returning an invalidated server
            // to the pool.
            server = null;
            throw e;
        }
        catch(Exception e) {
            throw e;
        } finally {
            if(server!=null && pool!=null) {
                try {
                    pool.returnObject(server);
                } catch (Exception e) {
                    throw e;
                }
            }
        }
        return res;
    }

    /**
     * @param ce Custom Export object
     * @throws JSONException
     * @throws IllegalArgumentException
     */
    private static void validateCustomExportInput(CustomExport ce) throws JSONException,IllegalArgumentException {
        if(ce.getParameter(CustomExport.FILENAME)==null){
            String  out_type = (String)ce.getParameter(CustomExport.OUTTYPE);
            // A filename may be left out only when outType is HTML, in any case; outType "pdf", or
            // no outType, without a filename throws.
            if(out_type==null || !out_type.equalsIgnoreCase("HTML")){
                throw new IllegalArgumentException("Please provide the parameter:"+CustomExport.FILENAME+" in the CustomExport object");
            }
        }
    }

    public static void stopCustomExport() throws Exception {
        ServerPool.getInstance().close();
    }

    /**
     * @param cliArgs User provided properties 
     * @param propertyLocation PhantomJs property location
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void startCustomExport(Properties cliArgs, String propertyLocation) throws FileNotFoundException, IOException {
        File file=new File(propertyLocation);
        Properties p = new Properties();
        FileInputStream in = null;
        try{
            in = new FileInputStream(file);
            p.load(in);
        } finally{
            if(in!=null) in.close();
        }
        if(cliArgs!=null){
            Set<Object> keys = cliArgs.keySet();
            // Caller values override file values with the same key.
            for(Object key:keys) {
                String keyName = (String)key; 
                p.setProperty(keyName, cliArgs.getProperty(keyName));
            }
        }
        ServerConfig.initCustomExport(p);
    }
}
