// Stand-in for the document server: a budget's parameters of a page, in the SysParamBudget table.
package com.valritix.server.configuration;

import com.valritix.server.Context;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SysParamBudgetDict {

    /** The stored value, or null where there is none. */
    public static String getParamValue(Context context, long budgetId, String pageName, String paramName) {
        try (PreparedStatement st = context.prepareStatement("Select ParamValue From SysParamBudget Where Budget_Id = ? And PageName = ? And ParamName = ?")) {
            st.setLong(1, budgetId);
            st.setString(2, pageName);
            st.setString(3, paramName);
            ResultSet rs = st.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
