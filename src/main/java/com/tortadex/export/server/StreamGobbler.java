package com.tortadex.export.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Drains one output stream of a PhantomJS process continuously and keeps what it read since the
 * last {@link #clearMessage()}.
 */
public class StreamGobbler extends Thread {
    private static final Logger LOGGER = Logger.getLogger(StreamGobbler.class.getName());

    private final InputStream is;
    private final String type;
    private final int port;
    private final StringBuilder message = new StringBuilder();

    /**
     * @param is stream to drain
     * @param type name of the stream, e.g. "OUTPUT" or "ERROR"
     * @param port port of the server whose process writes the stream
     */
    public StreamGobbler(InputStream is, String type, int port) {
        this.is = is;
        this.type = type;
        this.port = port;
        this.setDaemon(true);
    }

    @Override
    public void run() {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(this.is));
            String line;
            while ((line = br.readLine()) != null) {
                synchronized (this.message) {
                    this.message.append(line).append('\n');
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.FINE, this.type + " stream closed for Server running on port " + this.port, e);
        }
    }

    /**
     * @return Returns what the stream gave since the last clearMessage
     */
    public String getMessage() {
        synchronized (this.message) {
            return this.message.toString();
        }
    }

    /**
     * Forgets what the stream gave so far
     */
    public void clearMessage() {
        synchronized (this.message) {
            this.message.setLength(0);
        }
    }
}
