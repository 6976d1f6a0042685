// Stand-in for the host's plug-in API (the data-centre management server is not rebuilt here).
package com.intel.dcm.core;

public class PluginLogger {
    public static void info(String message) {
        System.err.println("INFO " + message);
    }

    public static void error(String message) {
        System.err.println("ERROR " + message);
    }
}
