// Stand-in for the document server: small helpers.
package com.valritix.server.util;

public class Misc {

    /** The exception's message, or its class name where it has none. */
    public static String getExceptionMessage(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }
}
