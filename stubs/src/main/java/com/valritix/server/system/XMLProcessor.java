// Stand-in for the document server: carries out a DOCUMENT element on a document in the
// context's budget. Only the action update_extstatus is known here; the table of each class
// comes from the DocumentClass table.
package com.valritix.server.system;

import com.valritix.server.Context;
import com.valritix.server.UserException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class XMLProcessor {

    /** Sets the document's ExtStatus_Id after checking its VERSION; the result goes into resultOwner. */
    public void processElementRes(Context context, Element document, Element resultOwner, boolean flag) throws SQLException, UserException {
        if (!document.getAttribute("action").equals("update_extstatus"))
            throw new UserException("Неизвестное действие: " + document.getAttribute("action"));
        long classId = Long.parseLong(document.getAttribute("class"));
        String table;
        try (PreparedStatement st = context.prepareStatement("Select TableName From DocumentClass Where Id = ?")) {
            st.setLong(1, classId);
            ResultSet rs = st.executeQuery();
            if (!rs.next())
                throw new UserException("Для " + classId + " класса документов нет таблицы");
            table = rs.getString(1);
        }
        try (PreparedStatement st = context.prepareStatement("Select Version From " + table + " Where Id = ? And DocumentClass_Id = ? And Budget_Id = ?")) {
            st.setLong(1, Long.parseLong(document.getAttribute("ID")));
            st.setLong(2, classId);
            st.setLong(3, context.session.budget_id);
            ResultSet rs = st.executeQuery();
            if (!rs.next())
                throw new UserException("Не найден документ " + document.getAttribute("ID") + " в бюджете " + context.session.budget_id);
            if (rs.getString(1).compareTo(document.getAttribute("VERSION")) != 0)
                throw new UserException(2);
        }
        try (PreparedStatement st = context.prepareStatement("Update " + table + " Set ExtStatus_Id = ? Where Id = ? And DocumentClass_Id = ?")) {
            st.setLong(1, Long.parseLong(document.getAttribute("EXTSTATUS_ID")));
            st.setLong(2, Long.parseLong(document.getAttribute("ID")));
            st.setLong(3, classId);
            st.executeUpdate();
        }
        Element result = resultOwner.getOwnerDocument().createElement("DOCUMENT");
        result.setAttribute("ID", document.getAttribute("ID"));
        result.setAttribute("EXTSTATUS_ID", document.getAttribute("EXTSTATUS_ID"));
        resultOwner.appendChild(result);
    }
}
