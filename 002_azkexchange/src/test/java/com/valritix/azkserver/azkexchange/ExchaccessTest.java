/*
 * Tests the access processor's lookups of a user's access mode and allowed actions for a document
 * class, seeded for users 1 and 2 on class 5. documentaction compares the stored status only when
 * the server.version property gives a minor version above 10. Each missing required attribute
 * gives its own message.
 */
package com.valritix.azkserver.azkexchange;

import static com.valritix.azkserver.azkexchange.TestServer.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valritix.server.Context;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExchaccessTest {

    /**
     * Asks about sign in status old, while user 1's stored row has status new, so the answer
     * depends on whether the status is compared.
     */
    static final String ACTION = "<A action='documentaction' DOCUMENTCLASS_ID='5' ACTION='sign' STATUS='old'/>";

    Context context;

    @BeforeEach
    void data() throws Exception {
        context = open();
        sql("Insert Into DocumentAccess(User_Id, DocumentClass_Id, AccessMode) Values (1, 5, 3), (2, 5, 1)",
            "Insert Into DocumentAction(User_Id, DocumentClass_Id, Action, Status) Values (1, 5, 'sign', 'new')");
    }

    @AfterEach
    void serverVersion() {
        // server.version is a JVM-wide system property, so it is cleared after each test to keep
        // later tests from seeing 3.11.0 or 3.10.0.
        System.clearProperty("server.version");
    }

    @Test
    void documentaccessmodeGivesTheUsersMode() throws Exception {
        // The context runs as user 1, so mode 3 is returned and user 2's row with mode 1 is
        // ignored.
        assertEquals("3", run(new exchaccess(), context, "<A action='documentaccessmode' DOCUMENTCLASS_ID='5'/>").getAttribute("ACCESSMODE"));
    }

    @Test
    void documentactionPassesTheStatusOnlyToServersAfterMinor10() throws Exception {
        System.setProperty("server.version", "3.11.0");
        assertEquals("false", run(new exchaccess(), context, ACTION).getAttribute("ACTIONSTATE"));
        assertEquals("true", run(new exchaccess(), context, ACTION.replace("old", "new")).getAttribute("ACTIONSTATE"));
        System.setProperty("server.version", "3.10.0");
        // On 3.10.0 the status is not compared, and the same old-status request is allowed.
        assertEquals("true", run(new exchaccess(), context, ACTION).getAttribute("ACTIONSTATE"));
    }

    @Test
    void requiredAttributesAreChecked() {
        // Each case below removes exactly one attribute, and the message names that attribute.
        assertEquals("Не указан обязательный атрибут: DOCUMENTCLASS_ID", error(new exchaccess(), context, "<A action='documentaccessmode'/>"));
        assertEquals("Не указан обязательный атрибут: DOCUMENTCLASS_ID", error(new exchaccess(), context, ACTION.replace("DOCUMENTCLASS_ID='5'", "")));
        assertEquals("Не указан обязательный атрибут: ACTION", error(new exchaccess(), context, ACTION.replace("ACTION='sign'", "")));
        assertEquals("Не указан обязательный атрибут: STATUS", error(new exchaccess(), context, ACTION.replace("STATUS='old'", "")));
    }
}
