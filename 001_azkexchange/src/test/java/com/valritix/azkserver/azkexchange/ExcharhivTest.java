/*
 * Tests the archive processor's move and rest actions and its key writers on two PayOrder rows in
 * different budgets. A move request lists documents by reference, class and expected version. Move
 * sets ExtStatus_Id to 1 and rest sets it back to 0. A version mismatch anywhere in the packet
 * fails with Error 2, and the earlier items are left unchanged in committed data.
 */
package com.valritix.azkserver.azkexchange;

import static com.valritix.azkserver.azkexchange.TestServer.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valritix.server.Context;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExcharhivTest {

    /**
     * Two documents with different classes (5 and 24) and budgets (10 and 20); their versions
     * match the rows inserted in setup, and the stale test changes only the second one.
     */
    static final String MOVE = "<EXCHANGE action='move' EXCH_NAME='packet-1' EXCH_DATE='2026-12-01T10:00:00.000' EXCH_PACKET='7'>\n"
        + " <DOC EXCH_DOCUMENTREF='1001' EXCH_CLASSREF='5' VERSION='1' EXCH_NUMBER='1'/>\n"
        + " <DOC EXCH_DOCUMENTREF='1003' EXCH_CLASSREF='24' VERSION='4' EXCH_NUMBER='2'/>\n"
        + "</EXCHANGE>";

    Context context;

    @BeforeEach
    void data() throws Exception {
        context = open();
        sql("Insert Into PayOrder(Id, DocumentClass_Id, Document_Id, Budget_Id, Version) Values (1001, 5, 501, 10, 1), (1003, 24, 503, 20, 4)");
    }

    @Test
    void moveAndRestSwitchTheStatusInTheBudgetsContexts() throws Exception {
        run(new excharhiv(), context, MOVE);
        assertEquals("1", committed("Select ExtStatus_Id From PayOrder Where Id = 1001"));
        assertEquals("1", committed("Select ExtStatus_Id From PayOrder Where Id = 1003"));
        // The statuses above are already visible to a separate committed read, while the archive
        // row is seen only inside this context, so the two writes land in different transactions.
        assertEquals("0", committed("Select Count(*) From Exch_Document"));
        // The expected text traces packet-1, the date written back with a space, packet 7, item
        // number 2, class 24 and user 1, who ran the move.
        assertEquals("packet-1/2026-12-01 10:00:00/7/2/24/1", value(context, "Select Exch_Name || '/' || Exch_Date || '/' || Exch_Packet || '/' || Exch_Number || '/'"
            + " || Exch_ClassRef || '/' || Exch_Create_UserRef From Exch_Document Where Exch_DocumentRef = 1003"));
        // Closing with true makes the move's archive rows visible to the restoring context opened
        // next.
        context.close(true);
        // Rest runs as user 2, so the restoring user can be told apart from the creator.
        Context restorer = context(2);
        run(new excharhiv(), restorer, MOVE.replace("'move'", "'rest'"));
        assertEquals("0", committed("Select ExtStatus_Id From PayOrder Where Id = 1001"));
        assertEquals("0", committed("Select ExtStatus_Id From PayOrder Where Id = 1003"));
        // Exch_Restore becomes 1 and the restoring user, 2, is recorded.
        assertEquals("1/2", value(restorer, "Select Exch_Restore || '/' || Exch_Restore_UserRef From Exch_Document Where Exch_DocumentRef = 1001"));
    }

    @Test
    void aStaleItemRollsBackTheStatusOfTheItemsBeforeIt() throws Exception {
        // Only the second item changes, version 9 against the stored 4, so the first item is
        // handled before the failure.
        String stale = MOVE.replace("VERSION='4'", "VERSION='9'");
        assertEquals("Error 2", error(new excharhiv(), context, stale));
        assertEquals("0", committed("Select ExtStatus_Id From PayOrder Where Id = 1001"));
        // Puts every row in the moved state, so the rest case can show that item 1001 keeps its 1.
        sql("Update PayOrder Set ExtStatus_Id = 1");
        assertEquals("Error 2", error(new excharhiv(), context, stale.replace("'move'", "'rest'")));
        assertEquals("1", committed("Select ExtStatus_Id From PayOrder Where Id = 1001"));
    }

    @Test
    void foreignKeyAndGuidFkAreWritten() throws Exception {
        run(new excharhiv(), context, "<DOC action='foreign_key' class='5' ID='1001' VERSION='1' FOREIGN_KEY='FK-1'/>");
        run(new excharhiv(), context, "<DOC action='guid_fk' class='24' ID='1003' VERSION='4' GUID_FK='G-3' check='true'/>");
        assertEquals("FK-1", value(context, "Select Foreign_Key From PayOrder Where Id = 1001"));
        assertEquals("G-3", value(context, "Select Guid_Fk From PayOrder Where Id = 1003"));
        // Version 2 against the stored 1 for 1001 gives Error 2 for guid_fk as well.
        assertEquals("Error 2", error(new excharhiv(), context, "<DOC action='guid_fk' class='5' ID='1001' VERSION='2' GUID_FK='G'/>"));
    }
}
