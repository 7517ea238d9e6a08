package com.tortadex.export.server;

/**
 * Thrown when a PhantomJS instance failed or timed out, so it must be invalidated instead of reused.
 */
public class ServerNeedKillingException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong, with the instance's log
     */
    public ServerNeedKillingException(String message) {
        super(message);
    }
}
