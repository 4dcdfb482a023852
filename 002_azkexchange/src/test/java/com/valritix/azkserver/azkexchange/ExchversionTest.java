/*
 * Checks that the version request reports the database type H2, a build version starting with
 * three dotted numbers, the azk.version setting and the requesting user.
 */
package com.valritix.azkserver.azkexchange;

import static com.valritix.azkserver.azkexchange.TestServer.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valritix.server.Database;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ExchversionTest {

    @Test
    void versionReportsBuildServerDatabaseAndUser() throws Exception {
        Element response = run(new exchversion(), open(), "<V action='version'/>");
        assertEquals("H2", response.getAttribute("DBTYPE"));
        assertTrue(response.getAttribute("BUILD_VERSION").matches("\\d+\\.\\d+\\.\\d+.*"), response.getAttribute("BUILD_VERSION"));
        assertEquals(Database.getSetting("azk.version"), response.getAttribute("AZK_VERSION"));
        // open() gives a context for user 1, hence USER_ID 1.
        assertEquals("1", response.getAttribute("USER_ID"));
    }
}
