package com.tortadex.export.server;

import com.tortadex.export.api.OSFinder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configuration class which has the Configuration details for the Java client to talk to phantomjs<p>
 * The configuration parameters are self explained<p>
 *
 */
public class ServerConfig {
    private static final Logger LOGGER = Logger.getLogger(ServerConfig.class.getName()); 
    /**
     * volatile, and written last in initCustomExport. A thread that reads true also sees every
     * field assigned before it.
     */
    public static volatile boolean isInitialize = false;
    public static enum PORTSTATE {
        FREE, BUSY
    }
    
    /**
     * HOST
     */
    public static final String HOST = "HOST";

    /**
     * CONNECTTIMEOUT
     */
    public static final String CONNECTTIMEOUT = "CONNECTTIMEOUT";
    
    /**
     * MINPORTRANGE
     */
    public static final String MINPORTRANGE = "MINPORTRANGE";

    /**
     * BUFFER_SIZE
     */
    public static final String BUFFER_SIZE = "BUFFER_SIZE";
    
    /**
     * POOLMAXWAIT
     */
    public static final String POOLMAXWAIT = "POOLMAXWAIT";
    
    /**
     * POOLSIZE
     */
    public static final String POOLSIZE = "POOLSIZE";
    
    /**
     * SCRIPTLOCATION
     */
    public static final String SCRIPTLOCATION = "SCRIPTLOCATION";
    
    /**
     * COMMANDLOCATION (location of the PhantomJS executable used to start the custom export)
     */
    public static final String COMMANDLOCATION = "COMMANDLOCATION";
    
    /**
     * DPI
     */
    public static final String DPI = "DPI";
    
    /**
     * (pool size) poolsize
     */
    public static int poolsize;
    
    /**
     * (host) host
     */
    public static String host;
    
    /**
     * (buffer size) buffer_size
     */
    public static int buffer_size;
    
    /**
     * (poolmaxwait)
     */
    public static long poolmaxwait;

    /**
     * minportrange
     */
    public static int minportrange;
    
    /**
     * (connecttimeout)
     */
    public static int connecttimeout;

    /**
     * dpi
     */
    public static double dpi;
    
    /**
     * PhantomJS command location
     */
    public static String commandlocation = null;

    /**
     * JS script start location
     */
    public static String scriptLocation = null;

    /**
     * SCRIPTNAME
     */
    public static final String SCRIPTNAME = "ExportLib.js";

    /**
     * CONTENT_TYPE_HTML
     */
    public static final String CONTENT_TYPE_HTML = "text/html";

    /**
     * CONTENT_TYPE_TEXT
     */
    public static final String CONTENT_TYPE_TEXT = "text/plain";

    /**
     * CONTENT_TYPE_FILE
     */
    public static final String CONTENT_TYPE_FILE = "application/octet-stream";

    /**
     * JS_SIDE_HANDLEABLE_ERROR_TOKEN
     */
    public static final String JS_SIDE_HANDLEABLE_ERROR_TOKEN = "$&!%HANDLEABLE_ERROR&^%$";

    /**
     * RESULT_IS_FILE
     */
    public static final String RESULT_IS_FILE = "$&!%RESULT_IS_FILE&^%$";

    /**
     * phantomJs config json
     */
    public static final String PHANTOMJSCONFIG = "config.json";

    /**
     * libPath
     */
    public static String libPath = null;

    /**
     * modulePath
     */
    public static String modulePath = null;

    /**
     * portMap = port number to its availability state
     */
    public static Map<Integer, PORTSTATE> portMap = null;

    /**
     * initCustomExport properties provided by user using the Argument-: return type is STRING
     */
    private static Properties userProvidedProperties = null;

    /**
     * initCustomExport properties provided not provided by user Hashmap -: return type is STRING
     */
    private static Map<String, String> defaultPropMap = null;

    /**
     * Display the properties
     */
    public static void displayProperties() {
        // Includes private fields. All of them are static, so the argument to get is ignored.
        Field[] properties = ServerConfig.class.getDeclaredFields();
        StringBuilder fieldInformation = new StringBuilder();
        LOGGER.log(Level.INFO, "Fields present in ServerConfig object in CustomExport Module");
        for (int i = 0; i < properties.length; i++) {
            try {
                fieldInformation.append(properties[i].getName()).append(" => ").append(properties[i].get(ServerConfig.class))
                        .append("\n");
            } catch (IllegalArgumentException e) {
                LOGGER.log(Level.INFO, "", e);
            } catch (IllegalAccessException e) {
                LOGGER.log(Level.INFO, "", e);
            }
        }
        LOGGER.log(Level.INFO, fieldInformation.toString());
    }

    /**
     * @param property Property value as STRING
     * @return String value
     */
    public static String getProperty(String property) {
        // User values win over defaults. This works only after initCustomExport has set
        // userProvidedProperties. A key found in neither returns null, which makes the numeric
        // parsing below throw.
        if (userProvidedProperties.getProperty(property) != null) {
            return userProvidedProperties.getProperty(property);
        }
        return defaultPropMap.get(property);
    }

    /**
     * Set default properties for {@link ServerConfig#defaultPropMap}
     */
    public static void setDefaultProperties() {
        defaultPropMap = new HashMap<String, String>();
        // Defaults cover only optional keys. COMMANDLOCATION and SCRIPTLOCATION have none and are
        // required.
        defaultPropMap.put(POOLSIZE, "5");
        defaultPropMap.put(HOST, "http://localhost");
        defaultPropMap.put(BUFFER_SIZE, "4096");
        defaultPropMap.put(POOLMAXWAIT, "5000");
        defaultPropMap.put(MINPORTRANGE, "9989");
        defaultPropMap.put(CONNECTTIMEOUT, "500");
        defaultPropMap.put(DPI, "90");
    }

    /**
     * @param properties
     *            Properties which will be required
     * @throws FileNotFoundException
     *             Thrown when the kill script files can not be created
     */
    public static void initCustomExport(Properties properties) throws FileNotFoundException {
        // Both scripts are rewritten in the working directory on every initialisation. Server runs
        // them by relative name and passes the port as $1 or %1.
        File killFileSH = new File("killExportServer.sh");
        PrintWriter writer = new PrintWriter(killFileSH);
        StringBuilder sb = new StringBuilder();
        sb.append("kill -9 $(netstat -tlnp | grep $1 | awk -F' ' '{print $7}' | grep -oE '[0-9]+')");
        writer.write(sb.toString());
        writer.close();
        File killFileBAT = new File("killExportServer.bat");
        PrintWriter writer2 = new PrintWriter(killFileBAT);
        StringBuilder sb2 = new StringBuilder();
        // Only a line whose local address ends in the port and whose remote address is port 0
        // (a listening socket) names the server, not a client connected to that port.
        sb2.append("for /F \"tokens=5 delims= \" %%P in ('netstat -a -n -o ^| findstr /R /C:\":%1 .*:0 \"') do set serverPid=%%P\n");
        sb2.append("taskkill /PID %serverPid% /T /F");
        writer2.write(sb2.toString());
        writer2.close();
        
        // Stored by reference, and consulted again by getProperty.
        ServerConfig.userProvidedProperties = properties;
        String commandloc = ServerConfig.userProvidedProperties.getProperty(COMMANDLOCATION);
        String scriptlocation = ServerConfig.userProvidedProperties.getProperty(SCRIPTLOCATION);
        if(commandloc==null || scriptlocation==null){
            // When both keys are missing, only COMMANDLOCATION is named.
            throw new RuntimeException("Export Configuration Property does not contain required parameters: "+(commandloc==null?COMMANDLOCATION:SCRIPTLOCATION));
        } else {
            ServerConfig.commandlocation = commandloc;
            ServerConfig.scriptLocation = scriptlocation;
        }
        ServerConfig.setDefaultProperties();
        ServerConfig.poolsize = Integer.parseInt(ServerConfig.getProperty(POOLSIZE));
        ServerConfig.host = getProperty(HOST);
        ServerConfig.buffer_size = Integer.parseInt(ServerConfig.getProperty(BUFFER_SIZE));
        // Parsed as int before widening to long, so the value must fit in an int.
        ServerConfig.poolmaxwait = Integer.parseInt(ServerConfig.getProperty(POOLMAXWAIT));
        ServerConfig.minportrange = Integer.parseInt(ServerConfig.getProperty(MINPORTRANGE));
        ServerConfig.connecttimeout = Integer.parseInt(ServerConfig.getProperty(CONNECTTIMEOUT));
        ServerConfig.dpi = Double.parseDouble(ServerConfig.getProperty(DPI));
        ServerConfig.libPath = ServerConfig.scriptLocation + "lib/";
        switch(OSFinder.getOS()) {
            case WINDOWS :
                // On Windows the module path is given as a file URL.
                ServerConfig.modulePath = "file:///" + ServerConfig.scriptLocation + "modules/";
            break;
            default:
                ServerConfig.modulePath = ServerConfig.scriptLocation + "modules/";
            break;
        }
        
        // Insertion order is kept, so ports run upward from minportrange. The defaults give 9989
        // to 9993 for a pool size of 5.
        ServerConfig.portMap = new LinkedHashMap<Integer, ServerConfig.PORTSTATE>();
        for (int i = 0; i < ServerConfig.poolsize; i++) {
            ServerConfig.portMap.put(i + ServerConfig.minportrange, PORTSTATE.FREE);
        }

        // An exception at any earlier step leaves the flag false, so exports stay blocked.
        ServerConfig.isInitialize = true;
        LOGGER.log(Level.INFO, "Server config initialized\n");
    }
}
