package com.tortadex.export.api;

/**
 * Finds the operating system that the JVM runs on, from the <code>os.name</code> system property.
 */
public class OSFinder {
    /**
     * Operating systems told apart by the export library
     */
    public static enum OS {
        WINDOWS, MAC, OTHER
    }

    /**
     * @return Returns the operating system the JVM runs on
     */
    public static OS getOS() {
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (osName.startsWith("windows")) {
            return OS.WINDOWS;
        } else if (osName.startsWith("mac")) {
            return OS.MAC;
        }
        return OS.OTHER;
    }
}
