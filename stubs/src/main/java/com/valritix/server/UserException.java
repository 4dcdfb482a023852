// Stand-in for the document server: an error reported to the user, by text or by code and parameters.
package com.valritix.server;

public class UserException extends Exception {

    public UserException(String message) {
        super(message);
    }

    public UserException(String message, Throwable cause) {
        super(message, cause);
    }

    public UserException(int code) {
        super("Error " + code);
    }

    public UserException(int code, String param) {
        super("Error " + code + ": " + param);
    }

    public UserException(int code, String[] params) {
        super("Error " + code + ": " + String.join(", ", params));
    }
}
