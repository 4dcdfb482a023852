// Stand-in for the document server: the application's and the server's versions, from the
// settings azk.version and server.version.
package com.valritix.server;

public class Version {

    private final String version;

    private Version(String version) {
        this.version = version;
    }

    public static Version getInstance() {
        return new Version(Database.getSetting("azk.version"));
    }

    public static Version getServerInstance() {
        return new Version(Database.getSetting("server.version"));
    }

    public String getVersion() {
        return version;
    }

    /** The second number of a version such as 3.11.2. */
    public int getMinor() {
        return Integer.parseInt(version.split("\\.")[1]);
    }
}
