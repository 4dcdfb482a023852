// Stand-in for the document server: its database access and settings, on an embedded H2 database.
package com.valritix.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.h2.tools.RunScript;

public class Database {

    private static final Properties settings = new Properties();
    private static final Set<String> initialized = new HashSet<String>();

    static {
        try (InputStream in = Database.class.getResourceAsStream("/server.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A setting from server.properties; a system property of the same name takes its place. */
    public static String getSetting(String name) {
        return System.getProperty(name, settings.getProperty(name));
    }

    public static Timestamp getCurrentTime() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Opens a connection to the database named by db.url. The first connection to a URL runs the
     * schema scripts listed in db.schemas that are on the class path; they create only what is missing.
     */
    public static Connection getConnection() throws SQLException {
        String url = getSetting("db.url");
        Connection connection = DriverManager.getConnection(url, getSetting("db.user"), getSetting("db.password"));
        synchronized (initialized) {
            if (initialized.add(url)) {
                for (String schema : getSetting("db.schemas").split(",")) {
                    InputStream in = Database.class.getResourceAsStream(schema.trim());
                    if (in != null)
                        RunScript.execute(connection, new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
        }
        return connection;
    }
}
