package com.valritix.azkserver.azkexchange;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valritix.server.Context;
import com.valritix.server.Database;
import com.valritix.server.Session;
import com.valritix.server.UserException;
import com.valritix.server.processor.Processor;
import com.valritix.util.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.w3c.dom.Element;

/**
 * Runs processors as the server does: on a new in-memory H2 database made from the shipped
 * schemas, with requests parsed from XML text by the server's parser.
 */
public class TestServer {

    private static int databases;

    /** A new database and a context of user 1 on it. */
    public static Context open() throws SQLException {
        System.setProperty("db.url", "jdbc:h2:mem:test" + (++databases) + ";DB_CLOSE_DELAY=-1");
        return context(1);
    }

    public static Context context(long userId) throws SQLException {
        return new Context(new Session(userId, 0, "test"), false, false);
    }

    /** Runs the statements, committed, outside any context. */
    public static void sql(String... statements) throws SQLException {
        try (Connection connection = Database.getConnection(); Statement st = connection.createStatement()) {
            for (String statement : statements)
                st.execute(statement);
        }
    }

    /** The first column of the query's first row, read in the context; null for no row. */
    public static String value(Context context, String query) throws SQLException {
        try (PreparedStatement st = context.prepareStatement(query)) {
            ResultSet rs = st.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The same, as committed. */
    public static String committed(String query) throws SQLException {
        Context context = context(1);
        try {
            return value(context, query);
        } finally {
            context.close(false);
        }
    }

    public static Element run(Processor processor, Context context, String xml) throws Exception {
        Element response = XMLUtils.createElement("RESPONSE");
        assertTrue(processor.process(context, exchxml.createDocument(xml).getDocumentElement(), "test", response));
        return response;
    }

    public static String error(Processor processor, Context context, String xml) {
        return assertThrows(UserException.class, () -> run(processor, context, xml)).getMessage();
    }

    /** The text of runqueryzip's values: Base64, then gzip, then Cp1251 decoded. */
    public static String unzip(String base64) throws IOException {
        return new String(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64))).readAllBytes(), "Cp1251");
    }
}
