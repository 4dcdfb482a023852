// Stand-in for the document server: its log, written to standard error. Mode 0 (setting
// log.mode) is the tracing one.
package com.valritix.server.logging;

import com.valritix.server.Database;

public class Log {

    public static void write(String source, Throwable e) {
        System.err.println(source + ": " + e);
    }

    public static void trace(String message, String details) {
        System.err.println(message + details);
    }

    public static int getMode() {
        return Integer.parseInt(Database.getSetting("log.mode"));
    }
}
