// Stand-in for the document server: Base64 encoding, handed on to the JDK.
package com.valritix.util.base64;

public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
