/*
 * Tests the query processor's four actions on one query that binds an integer parameter and uses a
 * macro turning a budget id into a user's real name. Each request carries a GUID whose final
 * character differs per action. The tests cover upper-cased column labels, row limiting, the pack
 * and zip text formats, and refusal of the SysUser table and of forbidden words.
 */
package com.valritix.azkserver.azkexchange;

import static com.valritix.azkserver.azkexchange.TestServer.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valritix.server.Context;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ExchqueryTest {

    static final String GUID = "2BFC65AD-9B37-40E1-A2E4-25848D0259A";
    /**
     * The PARAMTYPE and PARAMDATA pair binds 1003 to the single ?, so only rows 1001 and 1002
     * qualify; the macro maps Budget_Id 10 to Анна and 20 to Олег.
     */
    static final String SELECT = "<![CDATA[select Id as \"id\", {_SELECT_SYSUSER_REALNAME,Budget_Id} as \"author\" from PayOrder where Id < ? order by Id]]>"
        + "<PARAMTYPE TYPE1='2'/><PARAMDATA PARAM1='1003'/>";

    Context context;

    @BeforeEach
    void data() throws Exception {
        context = open();
        sql("Insert Into SysUser(Id, RealName) Values (10, 'Анна'), (20, 'Олег')",
            "Insert Into PayOrder(Id, DocumentClass_Id, Budget_Id, Version) Values (1001, 5, 10, 1), (1002, 5, 20, 1), (1003, 5, 10, 1)");
    }

    @Test
    void runqueryUpperCasesLabelsAndExpandsTheRealNameMacro() throws Exception {
        Element response = run(new exchquery(), context, "<Q action='runquery' GUID='" + GUID + "9'>" + SELECT + "<METADATA/><ROWDATA/></Q>");
        // The lower-case labels id and author come out as ID and AUTHOR; the request's empty
        // METADATA is kept, and the rows are placed inside its ROWDATA.
        assertEquals("<RESPONSE><METADATA/><ROWDATA><ROW AUTHOR=\"Анна\" ID=\"1001\"/><ROW AUTHOR=\"Олег\" ID=\"1002\"/></ROWDATA></RESPONSE>", exchxml.getXMLText(response));
    }

    @Test
    void runqueryexListsTheKeysOfRowsPastTheLimit() throws Exception {
        Element response = run(new exchquery(), context, "<Q action='runqueryex' GUID='" + GUID + "A'>" + SELECT + "<PARAMDATAEX ROWCOUNT='1' FIELDS='1' FIELD1='id'/></Q>");
        // ROWCOUNT 1 keeps one ROW, and the id of each further row, here 1002, goes into ROWID
        // followed by a comma.
        assertEquals("<RESPONSE><ROW AUTHOR=\"Анна\" ID=\"1001\"/><ROWID>1002,</ROWID></RESPONSE>", exchxml.getXMLText(response));
    }

    @Test
    void runquerypackAndRunqueryzipWriteUpperCasedHeaders() throws Exception {
        Element pack = run(new exchquery(), context, "<Q action='runquerypack' GUID='" + GUID + "B'>" + SELECT + "</Q>");
        // The header lists the labels between tildes and ends with a double tilde; each value is
        // then written as its length, a colon and the text, e.g. 4:1001 then 4:Анна.
        assertEquals("~ID~AUTHOR~~4:10014:Анна4:10024:Олег", exchxml.getElementCData(exchxml.getChildElement(pack, "RESULT")));
        Element zip = run(new exchquery(), context, "<Q action='runqueryzip' GUID='" + GUID + "D'>" + SELECT + "</Q>");
        String result = exchxml.getElementCData(exchxml.getChildElement(zip, "RESULT"));
        // The 12-character header stays plain; only the values after it are compressed and Base64
        // encoded, which unzip reverses.
        assertEquals("~ID~AUTHOR~~", result.substring(0, 12));
        assertEquals("4:10014:Анна4:10024:Олег", unzip(result.substring(12)));
    }

    @Test
    void theSysUserTableIsRefused() {
        // The macro above reads SysUser, yet a query naming that table directly is refused.
        assertEquals("Аccess to the table SYSUSER is forbidden if it is accessed through RunQuery",
            error(new exchquery(), context, "<Q action='runquery' GUID='" + GUID + "9'><![CDATA[select RealName from SysUser]]></Q>"));
    }

    @Test
    void aForbiddenWordBetweenLineBreaksIsRefused() {
        // A line break right after delete still separates the word, so the check is not limited to
        // spaces.
        assertEquals("Delete it is impossible to use in RunQuery",
            error(new exchquery(), context, "<Q action='runquery' GUID='" + GUID + "9'><![CDATA[delete\nfrom PayOrder where Id = 1001]]></Q>"));
    }
}
