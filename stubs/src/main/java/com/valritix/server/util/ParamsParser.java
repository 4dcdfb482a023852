// Stand-in for the document server: checks of request parameters.
package com.valritix.server.util;

public class ParamsParser {

    /** True where every character is a letter, a digit or one of addLetters (which may be null). */
    public static boolean isAlphaNumeric(String value, String addLetters) {
        for (char c : value.toCharArray())
            if (!Character.isLetterOrDigit(c) && (addLetters == null || addLetters.indexOf(c) < 0))
                return false;
        return true;
    }
}
