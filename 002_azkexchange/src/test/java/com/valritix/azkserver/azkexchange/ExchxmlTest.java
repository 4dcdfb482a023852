/*
 * Tests the XML helper: copying and cloning elements within and across documents, text, CDATA and
 * serialized forms, and typed attribute getters with defaults. It also covers attribute maps,
 * escapes, Base64 and zip encoding of streams, and turning result-set rows into elements. A
 * missing or malformed typed attribute raises a UserException whose message is Error 409 followed
 * by the attribute name, unless a default is given.
 */
package com.valritix.azkserver.azkexchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valritix.server.Context;
import com.valritix.server.UserException;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ExchxmlTest {

    /**
     * An element with an attribute, a child element, a comment and a CDATA section, so a copy must
     * keep every node kind.
     */
    static final String XML = "<A x=\"1\"><B y=\"2\">t</B><!--c--><![CDATA[<d>]]></A>";

    static Element parse(String xml) throws Exception {
        return exchxml.createDocument(xml).getDocumentElement();
    }

    @Test
    void elementsAreCopiedAndClonedWithinAndAcrossDocuments() throws Exception {
        Element source = parse(XML);
        // The target belongs to the source's own document, so the copy stays in that document, as
        // checked below.
        Element same = exchxml.copyElementInTo(source, source.getOwnerDocument().createElement("COPY"));
        // createElement makes the target in a new document, so this copy crosses documents and R
        // is that document's root.
        Element other = exchxml.copyElementInTo(source, exchxml.createElement("R"));
        assertEquals(XML, exchxml.getXMLText(other));
        // The copy is appended under R rather than replacing it.
        assertEquals("<R>" + XML + "</R>", exchxml.getXMLText(other.getOwnerDocument().getDocumentElement()));
        assertEquals(XML, exchxml.getXMLText(same));
        assertEquals(source.getOwnerDocument(), same.getOwnerDocument());
        // cloneElement renames B to C, keeps its attribute and text, and leaves the clone without
        // a parent.
        Element clone = exchxml.cloneElement(exchxml.getChildElement(source, "B"), "C");
        assertEquals("<C y=\"2\">t</C>", exchxml.getXMLText(clone));
        assertNull(clone.getParentNode());
        // copyElementAttr keeps only the attributes and drops the text child.
        assertEquals("<B y=\"2\"/>", exchxml.getXMLText(exchxml.copyElementAttr(exchxml.getChildElement(source, "B"))));
        // B has no later sibling named B.
        assertNull(exchxml.getSiblingElement(exchxml.getChildElement(source, "B"), "B"));
    }

    @Test
    void xmlTextAndDocumentsFromText() throws Exception {
        Element root = parse("<a:R xmlns:a='urn:a'><E>text<![CDATA[data]]></E></a:R>");
        assertEquals("urn:a", root.getNamespaceURI());
        Element e = exchxml.getChildElement(root, "E");
        assertEquals("text", exchxml.getElementText(e));
        assertEquals("data", exchxml.getElementCData(e));
        assertEquals("<E>text<![CDATA[data]]></E>", exchxml.getXMLText(e));
        // With null as the first argument, the raw text equals the normal serialized form.
        assertEquals("<E>text<![CDATA[data]]></E>", exchxml.getRawXMLText(null, e));
        // Formatted output indents children by one space and keeps the namespace declaration.
        assertEquals("<a:R xmlns:a=\"urn:a\">\n <E>text<![CDATA[data]]></E>\n</a:R>", exchxml.getFormattedXMLText(root).trim());
        assertThrows(org.xml.sax.SAXException.class, () -> parse("<R>"));
    }

    @Test
    void typedGettersGiveError409OrTheDefault() throws Exception {
        Element e = parse("<E L='12' I='7' D='1e3' T='2024-03-05' S='' B='TRUE' BAD='12a'/>");
        assertEquals(12L, exchxml.getParamLong(e, "L"));
        assertEquals(7, exchxml.getParamInteger(e, "I"));
        // 1e3 is read as 1E+3 with scale -3, and BigDecimal.equals accepts only that form, not
        // 1000.
        assertEquals(new BigDecimal("1E+3"), exchxml.getParamBigDecimal(e, "D"));
        assertEquals(Timestamp.valueOf("2024-03-05 00:00:00"), exchxml.getParamTimestamp(e, "T"));
        // An empty attribute is returned as empty and not replaced by the default.
        assertEquals("", exchxml.getParamString(e, "S", "x"));
        // Upper-case TRUE counts as true.
        assertTrue(exchxml.getParamBoolean(e, "B"));
        // BAD holds non-numeric text and NONE is absent; every typed getter without a default
        // fails on both.
        for (String name : new String[] {"BAD", "NONE"}) {
            assertEquals("Error 409: " + name, assertThrows(UserException.class, () -> exchxml.getParamLong(e, name)).getMessage());
            assertThrows(UserException.class, () -> exchxml.getParamInteger(e, name));
            assertThrows(UserException.class, () -> exchxml.getParamBigDecimal(e, name));
            assertThrows(UserException.class, () -> exchxml.getParamTimestamp(e, name));
            assertThrows(UserException.class, () -> exchxml.getParamBoolean(e, name));
            assertEquals(5L, exchxml.getParamLong(e, name, 5));
            assertEquals(5, exchxml.getParamInteger(e, name, 5));
            assertEquals(BigDecimal.ONE, exchxml.getParamBigDecimal(e, name, BigDecimal.ONE));
            assertNull(exchxml.getParamTimestamp(e, name, null));
            assertFalse(exchxml.getParamBoolean(e, name, false));
            // The underscore and Obj variants give null instead of throwing.
            assertNull(exchxml.getParamLong_(e, name));
            assertNull(exchxml.getParamLongObj(e, name));
        }
        assertThrows(UserException.class, () -> exchxml.getParamString(e, "NONE"));
        assertEquals("x", exchxml.getParamString(e, "NONE", "x"));
    }

    @Test
    void attributeMaps() throws Exception {
        Element e = parse("<E A='1' B=''/>");
        // getElementAttributes keeps an empty value as an empty string.
        assertEquals(Map.of("A", "1", "B", ""), exchxml.getElementAttributes(e));
        Map<String, String> attributes = new HashMap<String, String>();
        exchxml.getAttributes(e, attributes);
        assertTrue(attributes.containsKey("B"));
        // getAttributes, in contrast, stores an empty attribute as a null value under its key.
        assertNull(attributes.get("B"));
        attributes.put("A", "2");
        attributes.put("C", "3");
        // With false, existing attributes keep their values, so only C is added while A stays 1.
        exchxml.setAttributes(e, attributes, false);
        assertEquals("<E A=\"1\" B=\"\" C=\"3\"/>", exchxml.getXMLText(e));
        // With true, A is overwritten with 2 and B, whose map value is null, is removed.
        exchxml.setAttributes(e, attributes, true);
        assertEquals("<E A=\"2\" C=\"3\"/>", exchxml.getXMLText(e));
        Element target = exchxml.createElement("T");
        assertTrue(exchxml.copyXMLAttribute("A", e, target));
        // An empty value is not copied, and the call returns false.
        assertFalse(exchxml.copyXMLAttribute("B", e, target));
        assertEquals("<T A=\"2\"/>", exchxml.getXMLText(target));
    }

    @Test
    void stringEscapesAndAlphaNumericParameters() throws Exception {
        assertEquals("a&lt;&quot;b&quot;", exchxml.getEscapedString("a<\"b\""));
        // strToXMLStr turns the CR and LF character references into those characters, and
        // XMLStrToStr does the reverse.
        assertEquals("a\r\nb", exchxml.strToXMLStr("a&#13;&#10;b"));
        assertEquals("a&#13;&#10;b", exchxml.XMLStrToStr("a\r\nb"));
        Element e = parse("<E N='ab_1' M='a-b'/>");
        assertEquals("ab_1", exchxml.getAlphaNumericParam(e, "N", "_"));
        // Without the extra allowed characters, the underscore fails with Error 277 and the
        // attribute name.
        assertEquals("Error 277: N", assertThrows(UserException.class, () -> exchxml.getAlphaNumericParam(e, "N")).getMessage());
    }

    @Test
    void streamsAreEncodedAndZipped() throws Exception {
        byte[] data = "данные для обмена".getBytes(StandardCharsets.UTF_8);
        Element zipped = exchxml.createElement("Z");
        // A 4-byte buffer is smaller than the data, so the copy spans many reads; the return is
        // the uncompressed byte count.
        assertEquals(data.length, exchxml.encodeAndZipStream(new ByteArrayInputStream(data), zipped, 4));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(exchxml.getElementText(zipped))));
        // The archive's first entry is named file.
        assertEquals("file", zip.getNextEntry().getName());
        assertEquals("данные для обмена", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        Element plain = exchxml.createElement("P");
        assertEquals(data.length, exchxml.encodeStream(new ByteArrayInputStream(data), plain, 1024));
        assertEquals("данные для обмена", new String(Base64.getDecoder().decode(exchxml.getElementText(plain)), StandardCharsets.UTF_8));
    }

    @Test
    void resultSetRowsBecomeElements() throws Exception {
        Context context = TestServer.open();
        TestServer.sql("Insert Into SysUser(Id, RealName) Values (1, 'Анна'), (2, null)");
        Element parent = exchxml.createElement("USERS");
        try (PreparedStatement st = context.prepareStatement("Select Id, RealName From SysUser Order By Id")) {
            // Returns the number of rows written, 2.
            assertEquals(2, exchxml.resultSetToXML(st.executeQuery(), parent, "USER"));
        }
        // Column labels become upper-case attribute names, and the null RealName is written as an
        // empty attribute.
        assertEquals("<USERS><USER ID=\"1\" REALNAME=\"Анна\"/><USER ID=\"2\" REALNAME=\"\"/></USERS>", exchxml.getXMLText(parent));
    }
}
