package com.tortadex.export.server;

import com.tortadex.export.api.CustomExport;
import com.tortadex.export.api.OSFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server uses the phantomjs instance and connects to the specified port and post data is shared using Streams<p>
 *
 */
public class Server {
    /**
     * Port that the server is running on
     */
    private final int port;
    
    /**
     * process variable which the server is currently running
     */
    private Process process;
    
    /**
     * Logger for this class
     */
    private static final Logger LOGGER = Logger.getLogger(Server.class.getName());

    /**
     * Ten repetitions of "##" give a 20-character separator.
     */
    private static String hashLine = Server.getHashLine();
    
    private StreamGobbler errorGobbler;
    private StreamGobbler outputGobbler;

    /**
     * Kills PhantomJS if the JVM exits first; killServer removes it.
     */
    private Thread shutdownHook;
    
    /**
     * Chosen once, when the class loads, from the detected OS.
     */
    public static String killprocess = Server.getKillProcessName(); 
    
    /**
     * @param portAvailable port that the server is going to use
     * @throws IOException
     */
    Server(int portAvailable) throws IOException, InterruptedException {
        this.port = portAvailable;

        try {
            ArrayList<String> commands = new ArrayList<String>();

            // The command has the form executable --config=<scriptLocation>config.json
            // <scriptLocation>ExportLib.js -port N -libpath .. -modulepath ... scriptLocation is
            // concatenated directly, so it must end with a path separator.
            commands.add(ServerConfig.commandlocation);
            commands.add("--config="+ServerConfig.scriptLocation+ ServerConfig.PHANTOMJSCONFIG);
            commands.add(ServerConfig.scriptLocation + ServerConfig.SCRIPTNAME);
            commands.add("-port");
            commands.add("" + this.port);
            commands.add("-libpath");
            commands.add(ServerConfig.libPath);
            commands.add("-modulepath");
            commands.add(ServerConfig.modulePath);


            // Start the PhantomJS process
            Server.killAlreadyRunningProcess(port);
            // The kill script runs first, so whatever holds this port is stopped before the new
            // instance is given it.
            this.process = new ProcessBuilder(commands).start();
            BufferedReader bf = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
            
            // The first output line tells whether the PhantomJS instance is ready
            String firstLine = bf.readLine();

            // Only a first line containing "ready" counts as started. A null line (stdout closed)
            // or any other text destroys the process and throws.
            if (firstLine != null && firstLine.contains("ready")) {
                // Print some information about the servers started
                initialSetup();
            } else {
                this.process.destroy();
                throw new RuntimeException("Error, PhantomJS couldnot start " + this);
            }

            // The reader is dropped without closing. Closing it would close the process stdout
            // that outputGobbler reads next.
            bf = null;

            // Both pipes are drained continuously, because a child process can block once an
            // unread pipe fills.
            this.errorGobbler = new StreamGobbler(this.process.getErrorStream(), "ERROR", this.port);
            this.outputGobbler = new StreamGobbler(this.process.getInputStream(), "OUTPUT", this.port);

            this.errorGobbler.start();
            this.outputGobbler.start();

            // Gracefully kill PhantomJS if the JVM exits.
            Runtime.getRuntime().addShutdownHook(this.shutdownHook = new Thread() {
                @Override
                public void run() {
                    // Every instance registers its own hook until killServer removes it. The null
                    // check skips a process that killServer has destroyed and cleared meanwhile.
                    if (Server.this.process != null) {
                        LOGGER.log(Level.WARNING, "Shutting down PhantomJS instance, kill process directly running on port {0}", port);
                        try {
                            Server.this.process.destroy();
                            LOGGER.log(Level.INFO, "Killing process completed for Server running on port {0}", port);
                            Server.this.process.getErrorStream().close();
                            Server.this.process.getInputStream().close();
                            Server.this.process.getOutputStream().close();
                        } catch (IOException e) {
                            LOGGER.log(Level.WARNING, "Error while shutting down server process running on port "+port, e);
                        } finally {
                            Server.this.process = null;
                        }
                    }
                }
            });
        } catch (IOException e) {
            throw e;
        }
    }
   

    /** 
     * Kill already running process on the current port
     * @param port Server running on port number
     * @throws IOException
     * @throws InterruptedException
     */
    private static void killAlreadyRunningProcess(int port) throws IOException,InterruptedException {
        // exec splits the string on whitespace, for example "sh killExportServer.sh 9989". The
        // script is found relative to the working directory, where initCustomExport writes it.
        // waitFor blocks until the script ends, and its exit status is ignored.
        Process p = Runtime.getRuntime().exec(killprocess + " " + port);
        p.waitFor();
        LOGGER.log(Level.INFO, "Killed already running process on port:{0}", port);
    }

    private void initialSetup() {
        LOGGER.log(Level.INFO, "Server started running on port {0}", port);
    }

    public void killServer(){
        LOGGER.log(Level.INFO, "Killing process started for Server running on port {0}", port);
        try {
            this.process.destroy();
            LOGGER.log(Level.INFO, "Killing process completed for Server running on port {0}", port);
            this.process.getErrorStream().close();
            this.process.getInputStream().close();
            this.process.getOutputStream().close();
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Error while shutting down server process running on port "+port, e);
        } finally {
            // process is cleared in every case, which also makes a running shutdown hook skip
            // this instance.
            this.process = null;
            // Dropped so the JVM does not keep the hook and this instance until it exits.
            Runtime.getRuntime().removeShutdownHook(this.shutdownHook);
        }
    }
    
    /**
     * @return Returns the port.
     */
    public int getPort() {
        return port;
    }
    
    /**
     * @return Returns the log details of output and error stream.
     */
    public String getLog() {
        StringBuilder sb = new StringBuilder(hashLine);
        sb.append("\nPort").append(this.getPort()).append(": LOG\n")
        .append("OUTPUT_STREAM>").append(outputGobbler.getMessage()).append("\n")
        .append("ERROR_STREAM>").append(errorGobbler.getMessage()).append("\n")
        .append(hashLine).append("\n");
        return sb.toString();
    }
    
    /**
     * @return Returns the hasline
     */
    public static String getHashLine() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            sb.append("##");
        }
        return sb.toString();
    }
    
    /**
     * @param dataobj self explained
     * @param connectionReadTimeout self explained
     * @return Returns the object data of the output (Non File specific)
     * @throws ServerNeedKillingException 
     * @throws Exception 
     */
    public Object exportFromPhantomServer(JSONObject dataobj, int connectionReadTimeout) throws ServerNeedKillingException, Exception {
        // Cleared per request, so getLog reports only this export's output.
        this.outputGobbler.clearMessage();
        this.errorGobbler.clearMessage();
        String charset = "utf-8";
        // The body is a single form field, jsondata, holding the URL-encoded JSON.
        String urlParameters = "jsondata=" + URLEncoder.encode(dataobj.toString(), charset);
        URL url = null;
        HttpURLConnection connection = null;
        try {
            //Create connection
            url = new URL(ServerConfig.host + ":" + port);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(ServerConfig.connecttimeout);
            // Exceeding this timeout raises SocketTimeoutException, which is turned into
            // ServerNeedKillingException below.
            connection.setReadTimeout(connectionReadTimeout);
            OutputStream out = null; 
            try{
                out = connection.getOutputStream();
                out.write(urlParameters.getBytes(charset));
            } finally {
                if (out != null) {
                    out.close();
                }
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                LOGGER.log(Level.WARNING, "Export failed no export result to fetch.");
                String errormsg = stream2string(connection, true);
                // A non-200 response is treated as an instance failure, so the caller invalidates
                // the instance instead of reusing it.
                throw new ServerNeedKillingException(errormsg + "\n" + this.getLog());
            } else {
                LOGGER.log(Level.INFO, this.getLog());
                String contentType = connection.getContentType();
                // Content types are compared exactly, so a type carrying a charset parameter falls
                // through to the last branch.
                if (contentType.equals(ServerConfig.CONTENT_TYPE_FILE)) {
                    return stream2file(connection, dataobj);
                } else if (contentType.equals(ServerConfig.CONTENT_TYPE_HTML)) {
                    return stream2string(connection);
                } else {
                    String resultString = stream2string(connection);
                    if (resultString.startsWith(ServerConfig.RESULT_IS_FILE)) {
                        // stream2string appends '\n' to every line, and trim removes it from the
                        // path.
                        String filelocation = resultString.substring(ServerConfig.RESULT_IS_FILE.length()).trim();
                        return new File(filelocation);
                    }
                    return resultString;
                }
            }
        } catch (SocketTimeoutException e) {
            // Only timeouts and non-200 responses mark the instance for killing. Other exceptions
            // pass through, and the caller returns the instance to the pool.
            throw new ServerNeedKillingException(e.getMessage() + "\nConnection read timeout\n" + this.getLog());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @param connection Connection object
     * @return Returns the inputStream data of the string
     * @throws IOException
     */
    public static String stream2string(HttpURLConnection connection) throws IOException {
        return Server.stream2string(connection, false);
    }

    /**
     * @param connection Connection object
     * @param forError True if Error output, else false
     * @return Returns the inputStream data of the string
     * @throws IOException
     */
    public static String stream2string(HttpURLConnection connection, boolean forError) throws IOException {
        InputStream is = null;
        BufferedReader rd = null;
        // Lines are rejoined with '\n', so CRLF becomes LF and a non-empty body always ends with
        // '\n'. An empty body gives "".
        StringBuffer response = new StringBuffer();
        try {
            if (forError) {
                is = connection.getErrorStream();
            } else {
                is = connection.getInputStream();
            }
            if (is == null) {
                // getErrorStream gives null when the error response has no body.
                return "";
            }
            // Decodes with the platform default charset.
            rd = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\n');
            }
        } finally {
            if (rd != null) {
                rd.close();
            }
            if (is != null) {
                is.close();
            }
        }
        return response.toString();
    }

    /**
     * @param connection Connection object
     * @param dataobj JSONObject
     * @return Returns the inputStream data of the file
     * @throws IOException
     * @throws JSONException
     */
    public static File stream2file(HttpURLConnection connection, JSONObject dataobj) throws IOException, JSONException {
        // FILENAME must be present, or getString throws JSONException. An existing file at that
        // path is overwritten.
        String filename = dataobj.getString(CustomExport.FILENAME);
        File outFile = new File(filename);
        InputStream inputStream = connection.getInputStream();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(outFile);
            int bytesRead = -1;
            byte[] buffer = new byte[ServerConfig.buffer_size];
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return outFile;
    }
    
    @Override
    public String toString() {
        return "CUSTOM_EXPORT_SERVER_PORT=" + this.port;
    }

    public static String getKillProcessName() {
        String killProcessString = "";
        // Every OS other than WINDOWS, MAC included, uses the shell script.
        switch(OSFinder.getOS()) {
            case WINDOWS :
                killProcessString = "killExportServer.bat";
            break;
            case MAC :
                killProcessString = "sh killExportServer.sh";
            break;
            default:
                killProcessString = "sh killExportServer.sh";
            break;
        }
        return killProcessString;
    }
}
