// Stand-in for the document server: a user's rights on document classes, read from the
// DocumentAccess and DocumentAction tables.
package com.valritix.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Security {

    private final long userId;

    Security(long userId) {
        this.userId = userId;
    }

    /** The user's access mode on the class, 0 where none is granted. */
    public int getDocumentAccessMode(long classId) throws UserException {
        try (Connection connection = Database.getConnection();
             PreparedStatement st = connection.prepareStatement("Select AccessMode From DocumentAccess Where User_Id = ? And DocumentClass_Id = ?")) {
            st.setLong(1, userId);
            st.setLong(2, classId);
            ResultSet rs = st.executeQuery();
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            throw new UserException("Ошибка чтения прав доступа", e);
        }
    }

    public boolean hasDocumentAction(Long classId, String action, String status) throws UserException {
        return countActions(classId, action, status) > 0;
    }

    /** The action granted on the class in any status. */
    public boolean hasDocumentAction(Long classId, String action) throws UserException {
        return countActions(classId, action, null) > 0;
    }

    private int countActions(Long classId, String action, String status) throws UserException {
        try (Connection connection = Database.getConnection();
             PreparedStatement st = connection.prepareStatement("Select Count(*) From DocumentAction Where User_Id = ? And DocumentClass_Id = ? And Action = ? And (? Is Null Or Status = ?)")) {
            st.setLong(1, userId);
            st.setLong(2, classId);
            st.setString(3, action);
            st.setString(4, status);
            st.setString(5, status);
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new UserException("Ошибка чтения прав доступа", e);
        }
    }
}
