// Stand-in for the document server: system parameters stored in the SysParam table, with
// defaults from the settings sysparam.default.NAME.
package com.valritix.server.configuration;

import com.valritix.server.Context;
import com.valritix.server.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SysParamDict {

    private static final SysParamDict instance = new SysParamDict();

    public static SysParamDict getInstance() {
        return instance;
    }

    public static class SysParam {
        public String value;
    }

    /** The stored parameter, or null where there is none. */
    public SysParam getByName(Context context, String name) {
        try (PreparedStatement st = context.prepareStatement("Select ParamValue From SysParam Where Name = ?")) {
            st.setString(1, name);
            ResultSet rs = st.executeQuery();
            if (!rs.next())
                return null;
            SysParam param = new SysParam();
            param.value = rs.getString(1);
            return param;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getDefaultValue(String name) {
        return Database.getSetting("sysparam.default." + name);
    }
}
