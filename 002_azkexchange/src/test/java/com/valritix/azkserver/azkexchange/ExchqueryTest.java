/*
 * Tests the query processor's runquery, runqueryex, runquerypack and runqueryzip on PayOrder rows,
 * one with a Cyrillic key and one with a null key. The tests cover binding parameters by declared
 * type codes, the text form of dates, timestamps and doubles, filling the request's ROWDATA, and
 * the limited variant's key list. They also cover the pack and zip formats and refusal of a wrong
 * GUID or a forbidden word, where the message names both the word and the action.
 */
package com.valritix.azkserver.azkexchange;

import static com.valritix.azkserver.azkexchange.TestServer.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valritix.server.Context;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ExchqueryTest {

    /**
     * Each action gets its own final character: 9 for runquery, A for runqueryex, B for
     * runquerypack and D for runqueryzip.
     */
    static final String GUID = "2BFC65AD-9B37-40E1-A2E4-25848D0259A";
    static final String SELECT = "<![CDATA[select Id, Foreign_Key from PayOrder order by Id]]>";

    Context context;

    @BeforeEach
    void data() throws Exception {
        context = open();
        sql("Insert Into PayOrder(Id, DocumentClass_Id, Budget_Id, Version, Foreign_Key) Values (1001, 5, 10, 1, 'ключ'), (1002, 5, 10, 3, null), (1003, 5, 20, 1, 'b')");
    }

    @Test
    void runqueryBindsTypedParametersAndFormatsDatesAndDoubles() throws Exception {
        // Type codes 2, 1, 0, 3 and 4 bind 10, the text ключ, a timestamp, 1 and 0.5 in order, and
        // only row 1001 meets all five conditions.
        Element response = run(new exchquery(), context, "<Q action='runquery' GUID='" + GUID + "9'><![CDATA[select Id, cast('2024-03-05' as date) d,"
            + " cast('2024-03-05 14:30:00' as timestamp) t, cast(12.5 as double) x from PayOrder where Budget_Id = ? and Foreign_Key = ?"
            + " and ? < timestamp '2024-03-06 00:00:00' and Version = ? and ? > 0]]>"
            + "<PARAMTYPE TYPE1='2' TYPE2='1' TYPE3='0' TYPE4='3' TYPE5='4'/><PARAMDATA PARAM1='10' PARAM2='ключ' PARAM3='2024-03-05T23:00:00.000' PARAM4='1' PARAM5='0.5'/></Q>");
        // A date is written bare, a timestamp in ISO form with milliseconds, and a double as 12.5.
        assertEquals("<RESPONSE><ROW D=\"2024-03-05\" ID=\"1001\" T=\"2024-03-05T14:30:00.000\" X=\"12.5\"/></RESPONSE>", exchxml.getXMLText(response));
    }

    @Test
    void runqueryFillsTheRequestsRowdataAfterItsMetadata() throws Exception {
        // Without PARAMTYPE, the bare date 2024-03-05 still binds against the timestamp
        // comparison.
        Element response = run(new exchquery(), context, "<Q action='runquery' GUID='" + GUID + "9'><![CDATA[select Id from PayOrder where Id < 1003 and ? < timestamp '2024-03-06 00:00:00']]>"
            + "<PARAMDATA PARAM1='2024-03-05'/><METADATA><FIELD NAME='ID'/></METADATA><ROWDATA/></Q>");
        // The request's FIELD list in METADATA is kept, and the rows go into its ROWDATA.
        assertEquals("<RESPONSE><METADATA><FIELD NAME=\"ID\"/></METADATA><ROWDATA><ROW ID=\"1001\"/><ROW ID=\"1002\"/></ROWDATA></RESPONSE>", exchxml.getXMLText(response));
    }

    @Test
    void runqueryexListsTheKeysOfRowsPastTheLimit() throws Exception {
        Element response = run(new exchquery(), context, "<Q action='runqueryex' GUID='" + GUID + "A'>" + SELECT
            + "<PARAMDATAEX ROWCOUNT='1' FIELDS='2' FIELD1='ID' FIELD2='FOREIGN_KEY'/></Q>");
        // After the one kept row, each further row adds its FIELD1 and FIELD2 values, each
        // followed by a comma; the null key of 1002 becomes empty, giving 1002,,1003,b,.
        assertEquals("<RESPONSE><ROW FOREIGN_KEY=\"ключ\" ID=\"1001\"/><ROWID>1002,,1003,b,</ROWID></RESPONSE>", exchxml.getXMLText(response));
    }

    @Test
    void runquerypackWritesAHeaderThenLengthPrefixedValues() throws Exception {
        Element response = run(new exchquery(), context, "<Q action='runquerypack' GUID='" + GUID + "B'>" + SELECT + "</Q>");
        // The null key is written as 0: with no text, and ключ counts 4 characters rather than its
        // bytes.
        assertEquals("~ID~FOREIGN_KEY~~4:10014:ключ4:10020:4:10031:b", exchxml.getElementCData(exchxml.getChildElement(response, "RESULT")));
    }

    @Test
    void runqueryzipGzipsTheValuesInCp1251() throws Exception {
        Element response = run(new exchquery(), context, "<Q action='runqueryzip' GUID='" + GUID + "D'>" + SELECT + "</Q>");
        String result = exchxml.getElementCData(exchxml.getChildElement(response, "RESULT"));
        assertEquals("~ID~FOREIGN_KEY~~", result.substring(0, 17));
        // Only Cp1251 decoding gives back the Cyrillic text, so the compressed values are encoded
        // in that charset.
        assertEquals("4:10014:ключ4:10020:4:10031:b", unzip(result.substring(17)));
    }

    @Test
    void queriesWithAWrongGuidOrAForbiddenWordAreRefused() {
        // Sending the runqueryex suffix A with runquery is refused.
        assertEquals("GUID Error RunQuery", error(new exchquery(), context, "<Q action='runquery' GUID='" + GUID + "A'>" + SELECT + "</Q>"));
        // A word after a semicolon is found too.
        assertEquals("Update it is impossible to use in RunQueryEx", error(new exchquery(), context, "<Q action='runqueryex' GUID='" + GUID + "A'><![CDATA[select 1 from dual; update PayOrder set Version = 0]]></Q>"));
        assertEquals("Delete it is impossible to use in RunQuery", error(new exchquery(), context, "<Q action='runquery' GUID='" + GUID + "9'><![CDATA[delete\nfrom PayOrder where Id = 1001]]></Q>"));
        // Leading spaces do not hide the word.
        assertEquals("Drop it is impossible to use in RunQueryPack", error(new exchquery(), context, "<Q action='runquerypack' GUID='" + GUID + "B'><![CDATA[ drop table PayOrder]]></Q>"));
        // gen_id is refused even inside a select.
        assertEquals("Gen_Id it is impossible to use in RunQueryZip", error(new exchquery(), context, "<Q action='runqueryzip' GUID='" + GUID + "D'><![CDATA[select gen_id(g, 1) from dual]]></Q>"));
    }
}
