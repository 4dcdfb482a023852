// Stand-in for the document server: a unit of work of one session on its own database connection.
package com.valritix.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class Context {

    public Session session;

    final Connection connection;
    private final boolean readOnly;
    private final boolean serializable;
    private final String dbType;

    public Context(Session session, boolean readOnly, boolean serializable) throws SQLException {
        this.session = session;
        this.readOnly = readOnly;
        this.serializable = serializable;
        connection = Database.getConnection();
        connection.setAutoCommit(false);
        connection.setReadOnly(readOnly);
        if (serializable)
            connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        dbType = connection.getMetaData().getDatabaseProductName();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    public String getDBType() {
        return dbType;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isSerializable() {
        return serializable;
    }

    /** Commits or rolls back the transaction, then closes the connection. */
    public void close(boolean commit) throws SQLException {
        try {
            if (commit)
                connection.commit();
            else
                connection.rollback();
        } finally {
            connection.close();
        }
    }
}
