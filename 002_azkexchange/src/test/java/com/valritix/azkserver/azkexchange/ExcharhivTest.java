/*
 * Tests the archive processor on payment orders, a register of passings and the register's payment
 * details. Move sets ExtStatus_Id to 1 on each listed document and on the register's details whose
 * DispStatus_Id qualifies, and writes one Exch_Document row per listed document. Rest sets the
 * statuses back to 0 and records who restored them. The key requests write FOREIGN_KEY or GUID_FK
 * after checking the version and class and, with check set, that the field is empty.
 */
package com.valritix.azkserver.azkexchange;

import static com.valritix.azkserver.azkexchange.TestServer.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valritix.server.Context;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExcharhivTest {

    /**
     * One order (class 5) and one register (class 137) with versions matching setup; the
     * register's Document_Id 701 is what the details point to.
     */
    static final String MOVE = "<EXCHANGE action='move' EXCH_NAME='packet-1' EXCH_DATE='2026-12-01T10:00:00.000' EXCH_PACKET='7'>\n"
        + " <DOC EXCH_DOCUMENTREF='1001' EXCH_CLASSREF='5' VERSION='1' EXCH_NUMBER='1'/>\n"
        + " <DOC EXCH_DOCUMENTREF='3001' EXCH_CLASSREF='137' VERSION='2' EXCH_NUMBER='2'/>\n"
        + "</EXCHANGE>";

    Context context;

    @BeforeEach
    void data() throws Exception {
        context = open();
        // Details 4001 and 4002 both reference 701 but have DispStatus_Id 16 and 3, and only 4001
        // is expected to follow the register.
        sql("Insert Into PayOrder(Id, DocumentClass_Id, Document_Id, Budget_Id, Version, Guid_Fk) Values (1001, 5, 501, 10, 1, 'G-0'), (1002, 5, 502, 10, 3, null)",
            "Insert Into RegPassingFk(Id, DocumentClass_Id, Document_Id, Budget_Id, Version) Values (3001, 137, 701, 10, 2)",
            "Insert Into PayDetail(Id, DocumentClass_Id, Document_Id, Budget_Id, Version, RegPassingFk_Id, DispStatus_Id) Values (4001, 114, 801, 10, 1, 701, 16), (4002, 114, 802, 10, 1, 701, 3)");
    }

    @Test
    void moveMarksThePacketsDocumentsAndArchivesThem() throws Exception {
        run(new excharhiv(), context, MOVE);
        assertEquals("1", value(context, "Select ExtStatus_Id From PayOrder Where Id = 1001"));
        assertEquals("1", value(context, "Select ExtStatus_Id From RegPassingFk Where Id = 3001"));
        assertEquals("1", value(context, "Select ExtStatus_Id From PayDetail Where Id = 4001"));
        // Detail 4002 stays at 0, so the register's details are filtered by DispStatus_Id rather
        // than all being marked.
        assertEquals("0", value(context, "Select ExtStatus_Id From PayDetail Where Id = 4002"));
        // Traces the register's archive row: packet-1, the date written back with a space, packet
        // 7, item number 2, class 137, user 1, and Exch_Restore at 0 until rest.
        assertEquals("packet-1/2026-12-01 10:00:00/7/2/137/1/0", value(context, "Select Exch_Name || '/' || Exch_Date || '/' || Exch_Packet || '/' || Exch_Number || '/'"
            + " || Exch_ClassRef || '/' || Exch_Create_UserRef || '/' || Exch_Restore From Exch_Document Where Exch_DocumentRef = 3001"));
        // One row per listed document; the detail marked along the way gets no archive row of its
        // own.
        assertEquals("2", value(context, "Select Count(*) From Exch_Document"));
    }

    @Test
    void moveRefusesAStaleVersion() throws Exception {
        // Version 0 for 1001, against the stored 1, is refused with Error 2.
        assertEquals("Error 2", error(new excharhiv(), context, MOVE.replace("VERSION='1'", "VERSION='0'")));
    }

    @Test
    void restUndoesTheMoveAndClosesTheArchiveRow() throws Exception {
        run(new excharhiv(), context, MOVE);
        // Closing with true makes the move's writes visible to the restorer, opened next as user
        // 2.
        context.close(true);
        Context restorer = context(2);
        run(new excharhiv(), restorer, MOVE.replace("'move'", "'rest'"));
        assertEquals("0", value(restorer, "Select ExtStatus_Id From PayOrder Where Id = 1001"));
        assertEquals("0", value(restorer, "Select ExtStatus_Id From RegPassingFk Where Id = 3001"));
        assertEquals("0", value(restorer, "Select ExtStatus_Id From PayDetail Where Id = 4001"));
        // Exch_Restore is 1, the creator 1 is kept, and the restorer 2 is recorded.
        assertEquals("1/1/2", value(restorer, "Select Exch_Restore || '/' || Exch_Create_UserRef || '/' || Exch_Restore_UserRef From Exch_Document Where Exch_DocumentRef = 1001"));
    }

    @Test
    void foreignKeyAndGuidFkAreWrittenUnlessCheckFindsAValue() throws Exception {
        run(new excharhiv(), context, "<DOC action='foreign_key' class='5' ID='1001' VERSION='1' FOREIGN_KEY='FK-1'/>");
        assertEquals("FK-1", value(context, "Select Foreign_Key From PayOrder Where Id = 1001"));
        run(new excharhiv(), context, "<DOC action='guid_fk' class='5' ID='1002' VERSION='3' GUID_FK='G-2' check='true'/>");
        assertEquals("G-2", value(context, "Select Guid_Fk From PayOrder Where Id = 1002"));
        // 1001 already holds G-0, so check refuses the write with a message naming the table and
        // id, and the stored value stays G-0.
        assertEquals("В таблице: PayOrder, с референсом ID = 1001 - поле GUID_FK  не пустое",
            error(new excharhiv(), context, "<DOC action='guid_fk' class='5' ID='1001' VERSION='1' GUID_FK='G-1' check='true'/>"));
        assertEquals("G-0", value(context, "Select Guid_Fk From PayOrder Where Id = 1001"));
    }

    @Test
    void keyRequestsAreCheckedBeforeTheDatabase() throws Exception {
        // The context is closed first, so each error below must come from the request's attributes
        // alone, before any database work.
        context.close(false);
        assertEquals("Не указан обязательный параметр: ID", error(new excharhiv(), context, "<DOC action='foreign_key' class='5' VERSION='1' FOREIGN_KEY='F'/>"));
        assertEquals("Не указан обязательный параметр: GUID_FK", error(new excharhiv(), context, "<DOC action='guid_fk' class='5' ID='1' VERSION='1'/>"));
        // A class with no handler gets its own message, which includes the class number.
        assertEquals("Для 999 класса документов нет обработки", error(new excharhiv(), context, "<DOC action='foreign_key' class='999' ID='1' VERSION='1' FOREIGN_KEY='F'/>"));
    }
}
