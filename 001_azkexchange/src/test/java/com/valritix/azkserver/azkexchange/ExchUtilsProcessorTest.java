/*
 * Tests the utility processor's two lookups against a fresh database seeded with one system
 * parameter and one budget parameter. A system parameter comes from SysParam, from a value the
 * processor supplies when the table has no row, or is left out of the response. A budget parameter
 * needs all three keys and comes back empty when no row matches.
 */
package com.valritix.azkserver.azkexchange;

import static com.valritix.azkserver.azkexchange.TestServer.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valritix.server.Context;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExchUtilsProcessorTest {

    /**
     * Asks for budget 10's PayOrder SIGN_COUNT, the one row the setup stores, with value 2; the
     * tests derive misses by replacing one attribute.
     */
    static final String BUDGET_PARAM = "<U action='get_budget_param_value' BUDGET_ID='10' PAGE_NAME='PayOrder' PARAM_NAME='SIGN_COUNT'/>";

    Context context;

    @BeforeEach
    void data() throws Exception {
        context = open();
        sql("Insert Into SysParam(Name, ParamValue) Values ('EXCH_DIR', '/var/exchange')",
            "Insert Into SysParamBudget(Budget_Id, PageName, ParamName, ParamValue) Values (10, 'PayOrder', 'SIGN_COUNT', '2')");
    }

    @Test
    void sysParamsComeFromTheTableOrTheDefaultOrAreLeftOut() throws Exception {
        // NONE is dropped from the response, EXCH_DIR comes from the table, and EXCH_PACKET_SIZE
        // comes back as 100 although no row for it is inserted.
        assertEquals("<RESPONSE><SYSPARAM NAME=\"EXCH_DIR\"><PARAM_VALUE><![CDATA[/var/exchange]]></PARAM_VALUE></SYSPARAM>"
            + "<SYSPARAM NAME=\"EXCH_PACKET_SIZE\"><PARAM_VALUE><![CDATA[100]]></PARAM_VALUE></SYSPARAM></RESPONSE>",
            exchxml.getXMLText(run(new ExchUtilsProcessor(), context, "<U action='get_sys_param_value'><SYSPARAM NAME='EXCH_DIR'/> <SYSPARAM NAME='NONE'/><SYSPARAM NAME='EXCH_PACKET_SIZE'/></U>")));
    }

    @Test
    void budgetParamIsEmptyWhereNoneIsStored() throws Exception {
        assertEquals("2", run(new ExchUtilsProcessor(), context, BUDGET_PARAM).getAttribute("PARAM_VALUE"));
        assertEquals("", run(new ExchUtilsProcessor(), context, BUDGET_PARAM.replace("'10'", "'20'")).getAttribute("PARAM_VALUE"));
        assertEquals("", run(new ExchUtilsProcessor(), context, BUDGET_PARAM.replace("SIGN_COUNT", "OTHER")).getAttribute("PARAM_VALUE"));
    }

    @Test
    void budgetParamNeedsBudgetPageAndName() {
        // Removing any one of the three attributes must throw; the removed text is the assertion
        // message, so a failure names the missing key.
        for (String attribute : new String[] {"BUDGET_ID='10'", "PAGE_NAME='PayOrder'", "PARAM_NAME='SIGN_COUNT'"})
            assertThrows(RuntimeException.class, () -> run(new ExchUtilsProcessor(), context, BUDGET_PARAM.replace(attribute, "")), attribute);
    }
}
