package com.valritix.azkserver.azkexchange;

import com.valritix.server.Context;
import com.valritix.server.UserException;
import com.valritix.server.logging.Log;
import com.valritix.server.util.Misc;
import com.valritix.server.util.ParamsParser;
import com.valritix.util.xml.XMLParserPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.impl.dv.util.Base64;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helper methods for working with DOM elements.
 */
public class exchxml {

   /**
    * All members are static, so no instances are created.
    */
   private exchxml() {
   }

   /**
    * Copy content of the source Element into the target Element (destination Element belong to the same document).
    *
    * @param src_elem Source Element.
    * @param dst_elem Destination Element.
    */
   private static void copyElementContentSameOwner(Element src_elem, Element dst_elem) {
      // Copy all attributes
      NamedNodeMap attributes = src_elem.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
         dst_elem.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
      }
      // Copy content
      Node child = src_elem.getFirstChild();
      while (child != null) {
         // cloneNode keeps the source document as owner, so this path is only valid when both
         // elements share one document. Appending the clone leaves the source child in place, so
         // getNextSibling still walks the source list.
         dst_elem.appendChild(child.cloneNode(true));
         child = child.getNextSibling();
      }
   }


   /**
    * Copy content of the source Element into the target Element.
    *
    * @param src_elem Source Element.
    * @param dst_elem Destination Element.
    */
   public static void copyElementContent(Element src_elem, Element dst_elem) {
      // Copy all attributes
      NamedNodeMap attributes = src_elem.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
         dst_elem.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
      }
      // Copy content
      Node child = src_elem.getFirstChild();
      while (child != null) {
         switch (child.getNodeType()) {
            case Element.ELEMENT_NODE:
               // Create same element in the target owner document and copy it content.
               Element copy_elem = dst_elem.getOwnerDocument().createElement(child.getNodeName());
               dst_elem.appendChild(copy_elem);
               copyElementContent((Element) child, copy_elem);
               break;
            case Element.TEXT_NODE:
               dst_elem.appendChild(dst_elem.getOwnerDocument().createTextNode(child.getNodeValue()));
               break;
            case Element.CDATA_SECTION_NODE:
               dst_elem.appendChild(dst_elem.getOwnerDocument().createCDATASection(child.getNodeValue()));
               break;
            case Element.COMMENT_NODE:
               dst_elem.appendChild(dst_elem.getOwnerDocument().createComment(child.getNodeValue()));
               break;
         }
         child = child.getNextSibling();
      }
   }

   /**
    * Create's empty Element with same tag name as in supplied Element and copy it's attributes but not content.
    *
    * @param src_elem Source Element.
    * @return Empty Element.
    */
   public static Element copyElementAttr(Element src_elem) {
      // The new element is created in the same document but is not attached anywhere. The caller
      // must append it.
      Element new_elem = src_elem.getOwnerDocument().createElement(src_elem.getTagName());
      // Copy all attributes
      NamedNodeMap attributes = src_elem.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
         new_elem.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
      }
      return new_elem;
   }

   /**
    * Create new instance of the supplied Element. Clones attributes and ordered by position child nodes (element,
    * text, comments, cdata).
    *
    * @param elem Source Element.
    * @return Element clone.
    */
   public static Element cloneElement(Element elem) {
      return cloneElement(elem, elem.getTagName());
   }

   /**
    * Create new instance of the supplied Element. Clones attributes and ordered by position child nodes (element,
    * text, comments, cdata).
    *
    * @param elem    Source Element.
    * @param tagName New element tagName.
    * @return New Element.
    */
   public static Element cloneElement(Element elem, String tagName) {
      // The clone is not attached to any parent. Attribute values and children are copied from
      // elem, but its position in the tree is not.
      Element clone_elem = elem.getOwnerDocument().createElement(tagName);
      copyElementContentSameOwner(elem, clone_elem);
      return clone_elem;
   }

   /**
    * Copy content of the source Element and append it into the target Element.
    *
    * @param src_elem Source Element.
    * @param dst_elem Destination Element.
    * @return Newly created node.
    */
   public static Element copyElementInTo(Element src_elem, Element dst_elem) {
      Element copy_elem = dst_elem.getOwnerDocument().createElement(src_elem.getTagName());
      dst_elem.appendChild(copy_elem);
      // The destination element is attached before its content is filled in. The copy path is
      // chosen by comparing owner documents: a clone is only valid within the same document, while
      // rebuilding works across documents.
      if (src_elem.getOwnerDocument() == dst_elem.getOwnerDocument())
         copyElementContentSameOwner(src_elem, copy_elem);
      else
         copyElementContent(src_elem, copy_elem);
      return copy_elem;
   }

   /**
    * Gets formatted XML
    *
    * @param elem The XML-element, that should be written to the string
    * @return XML as a string
    */
   public static String getFormattedXMLText(Element elem) {
      try {
         OutputFormat format = new OutputFormat(elem.getOwnerDocument());
         format.setOmitXMLDeclaration(true);
         format.setIndenting(true);
         format.setIndent(1);
         format.setLineWidth(100);
         StringWriter writer = new StringWriter();
         XMLSerializer serializer = new XMLSerializer(writer, format);
         serializer.serialize(elem);
         return writer.toString();
      }
      catch (Exception e) {
         // The original exception is kept as the cause.
         throw new RuntimeException(e);
      }
   }

   /**
    * Gets unformatted XML
    *
    * @param elem The XML-element, that should be written to the string
    * @return XML as a string
    */
   public static String getXMLText(Element elem) {
      try {
         OutputFormat format = new OutputFormat(elem.getOwnerDocument());
         format.setOmitXMLDeclaration(true);
         format.setIndenting(false);
         StringWriter writer = new StringWriter();
         XMLSerializer serializer = new XMLSerializer(writer, format);
         serializer.serialize(elem);
         return writer.toString();
      }
      catch (Exception e) {
         Log.write("XML.getXMLText", e);
         // The exception is logged first because only its message is carried into the
         // RuntimeException.
         throw new RuntimeException(Misc.getExceptionMessage(e));
      }
   }

   /**
    * Gets unformatted XML wit using generalized serializing method
    *
    * @param context Operation context
    * @param elem    The XML-element, that should be written to the string
    * @return XML as a string
    */
   public static String getRawXMLText(Context context, Element elem) {
      try {
         // The format is built independently of the element's document. The XML declaration is
         // omitted, so the encoding name is not written into the output.
         OutputFormat format = new OutputFormat("xml", "windows-1251", false);
         format.setOmitXMLDeclaration(true);
         StringWriter writer = new StringWriter();
         XMLSerializer serializer = new XMLSerializer(writer, format);
         serializer.serialize(elem);
         return writer.toString();
      }
      catch (Exception e) {
         Log.write("XML.getRawXMLText", e);
         throw new RuntimeException(Misc.getExceptionMessage(e));
      }
   }

   public static Document createDocument() {
      return new DocumentImpl();
   }

   /**
    * Create Document from supplied XML string
    *
    * @param srcXML XML source string
    * @return Document
    * @throws IOException
    * @throws SAXException
    */
   public static Document createDocument(String srcXML) throws IOException, SAXException {
      XMLParserPool pool = XMLParserPool.getInstance();
      DOMParser parser = pool.getParser();
      try {
         parser.parse(new InputSource(new StringReader(srcXML)));
         return parser.getDocument();
      }
      finally {
         // The parser goes back to the pool even when parsing fails. The document is taken before
         // that happens.
         pool.putParser(parser);
      }
   }

   /**
    * Creates an Element in the new Document with a given tag name.
    *
    * @param tagname The name of the tag to instantiate.
    * @return Created element.
    */
   public static Element createElement(String tagname) {
      Document xmlDoc = createDocument();
      Element doc_elem = xmlDoc.createElement(tagname);
      xmlDoc.appendChild(doc_elem);
      return doc_elem;
   }

   /**
    * Creates new child Element with given tag name in the parent Element and append it to parent Element.
    *
    * @param parent  Parent Element.
    * @param tagname The name of the tag to instantiate in parent Document.
    * @return Created child Element.
    */
   public static Element createChildElement(Element parent, String tagname) {
      Element child_elem = parent.getOwnerDocument().createElement(tagname);
      parent.appendChild(child_elem);
      return child_elem;
   }

   /**
    * Write XML to the log file
    *
    * @param context Operation context
    * @param elem    The XML-element, that should be written to the string
    * @param msg     Message to log with XML
    */
   public static void write(Context context, Element elem, String msg) {
      // The XML is formatted only when logging mode is 0, so other modes pay no serialization
      // cost.
      if ( Log.getMode() != 0  )  {
         return;
      }
      // The leading line break starts the XML on its own line after the message.
      Log.trace(msg, "\r\n" + exchxml.getFormattedXMLText(elem));
   }

   /**
    * Get Element parameter as Long. If parameter not present returns null.
    *
    * @param elem Document Element
    * @param name Attribute name
    * @return Long primitive wrapper or null.
    */
   public static Long getParamLong_(Element elem, String name) {
      // Returns null both when the attribute is missing and when it does not parse. For example,
      // "12a" and "" both give null. This is the same behavior as getParamLongObj.
      if (!elem.hasAttribute(name))
         return null;
      try {
         return new Long(elem.getAttribute(name));
      }
      catch (NumberFormatException ignored) {
         return null;
      }
   }

   /**
    * Get Element parameter as long primitive. Throw exception if parameter not present in XML or not valid.
    *
    * @param elem Document Element
    * @param name Attribute name
    * @return long
    * @throws UserException Thrown if parameter not present in XML or can't be converted to long.
    * @see #getParamLong(org.w3c.dom.Element, String)
    */
   public static long getParamLong(Element elem, String name) throws UserException {
      return getParamLong(elem, name, true, 0);
   }

   /**
    * Get Element parameter as long primitive. Return default value if parameter not present in XML or not valid.
    *
    * @param elem         Document Element
    * @param name         Attribute name
    * @param defaultValue Default value
    * @return long
    * @throws UserException Thrown if parameter not present in XML or can't be converted to long.
    * @see #getParamLong(org.w3c.dom.Element, String)
    */
   public static long getParamLong(Element elem, String name, long defaultValue) throws UserException {
      return getParamLong(elem, name, false, defaultValue);
   }

   private static long getParamLong(Element elem, String name, boolean exception_flag, long defaultValue) throws UserException {
      if (elem.hasAttribute(name)) {
         try {
            // parseLong rejects surrounding spaces and values outside the long range. For example,
            // "9223372036854775808" gives the 409 error in the strict variant and defaultValue
            // otherwise.
            return Long.parseLong(elem.getAttribute(name));
         }
         catch (NumberFormatException e) {
            if (exception_flag)
               throw new UserException(409, name);
            else
               return defaultValue;
         }
      }
      if (exception_flag)
         throw new UserException(409, name);
      else
         return defaultValue;
   }

   /**
    * Get Element parameter as int primitive. Throw exception if parameter not present in XML or not valid.
    *
    * @param elem Document Element
    * @param name Attribute name
    * @return int
    * @throws UserException Thrown if parameter not present in XML or can't be converted to int.
    * @see #getParamInteger(org.w3c.dom.Element, String)
    */
   public static int getParamInteger(Element elem, String name) throws UserException {
      return getParamInteger(elem, name, true, 0);
   }

   /**
    * Get Element parameter as int primitive. Return default value if parameter not present in XML or not valid.
    *
    * @param elem         Document Element
    * @param name         Attribute name
    * @param defaultValue Default value
    * @return int
    * @throws UserException Thrown if parameter not present in XML or can't be converted to int.
    * @see #getParamInteger(org.w3c.dom.Element, String)
    */
   public static int getParamInteger(Element elem, String name, int defaultValue) throws UserException {
      return getParamInteger(elem, name, false, defaultValue);
   }

   private static int getParamInteger(Element elem, String name, boolean exception_flag, int defaultValue) throws UserException {
      if (elem.hasAttribute(name)) {
         try {
            // Integer range applies. For example, "2147483648" is treated as invalid, just like a
            // missing attribute.
            return Integer.parseInt(elem.getAttribute(name));
         }
         catch (NumberFormatException e) {
            if (exception_flag)
               throw new UserException(409, name);
            else
               return defaultValue;
         }
      }
      if (exception_flag)
         throw new UserException(409, name);
      else
         return defaultValue;
   }

   /**
    * Get Element parameter as Long primitive wrapper. Return null if parameter not present in XML or not valid.
    *
    * @param elem Document Element
    * @param name Attribute name
    * @return Long primitive wrapper.
    */
   public static Long getParamLongObj(Element elem, String name) {
      if (!elem.hasAttribute(name))
         return null;
      try {
         return new Long(elem.getAttribute(name));
      }
      catch (NumberFormatException e) {
         return null;
      }
   }


   public static Element getChildElement(Element elem, String elem_name) {
      for (Node tmpNode = elem.getFirstChild(); tmpNode != null; tmpNode = tmpNode.getNextSibling()) {
         // Only direct children are searched, and the first match by node name is returned.
         // Returns null when there is no match.
         if (tmpNode.getNodeType() == Element.ELEMENT_NODE &&
            elem_name.equals(tmpNode.getNodeName())) {
            return (Element) tmpNode;
         }
      }
      return null;
   }

   public static Element getSiblingElement(Element elem, String elem_name) {
      // Only following siblings are searched. Preceding siblings and elem itself are never
      // matched.
      for (Node tmpNode = elem.getNextSibling(); tmpNode != null; tmpNode = tmpNode.getNextSibling()) {
         if (tmpNode.getNodeType() == Element.ELEMENT_NODE &&
            elem_name.equals(tmpNode.getNodeName())) {
            return (Element) tmpNode;
         }
      }
      return null;
   }

   public static String getElementText(Element e) {
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
         // Returns only the first text node. Text split by a comment or a CDATA section is
         // returned only up to that point, and a whitespace-only node before child elements counts
         // as the text.
         if (n.getNodeType() == Node.TEXT_NODE) {
            return ((Text) n).getData();
         }
      }
      return null;
   }

   public static String getElementCData(Element e) {
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
         // CDATA sections are Text nodes in DOM, so the cast holds. Only the first section is
         // returned.
         if (n.getNodeType() == Node.CDATA_SECTION_NODE) {
            return ((Text) n).getData();
         }
      }
      return null;
   }

   /**
    * Get Element parameter as java.sql.Timestamp.
    *
    * @param elem Document Element
    * @param name Attribute name
    * @return Timestamp or null.
    * @throws UserException Thrown if parameter not present in XML or can't be converted to Timestamp.
    * @see #getParamTimestamp(org.w3c.dom.Element, String)
    */
   public static Timestamp getParamTimestamp(Element elem, String name) throws UserException {
      return getParamTimestamp(elem, name, true, null);
   }

   /**
    * Get Element parameter as java.sql.Timestamp. Return default value if parameter not present in XML or not valid.
    *
    * @param elem         Document Element
    * @param name         Attribute name
    * @param defaultValue Default value
    * @return Timestamp or null.
    * @throws UserException Thrown if parameter not present in XML or can't be converted to Timestamp.
    * @see #getParamTimestamp(org.w3c.dom.Element, String)
    */
   public static Timestamp getParamTimestamp(Element elem, String name, Timestamp defaultValue) throws UserException {
      return getParamTimestamp(elem, name, false, defaultValue);
   }

   private static Timestamp getParamTimestamp(Element elem, String name, boolean exception_flag, Timestamp defaultValue) throws UserException {
      Timestamp result = null;

      if (elem.hasAttribute(name))
         result = DateUtilities.instance().parseDateTime(elem.getAttribute(name));
      // A missing attribute and a value that DateUtilities cannot parse (null result) are treated
      // the same way. The non-throwing variant can still return null when defaultValue is null.
      if (result == null) {
         if (exception_flag)
            throw new UserException(409, name);
         else
            return defaultValue;
      }
      return result;
   }


   /**
    * Get Element parameter as BigDecimal. Throw exception if parameter not present in XML or not valid.
    *
    * @param elem Document Element
    * @param name Attribute name
    * @return BigDecimal
    * @throws UserException Thrown if parameter not present in XML or can't be converted to BigDecimal.
    * @see #getParamBigDecimal(org.w3c.dom.Element, String)
    */
   public static BigDecimal getParamBigDecimal(Element elem, String name) throws UserException {
      // In the strict variant the default is never returned. Every failure path throws instead.
      return getParamBigDecimal(elem, name, true, BigDecimal.valueOf(0));
   }

   /**
    * Get Element parameter as BigDecimal. Return default value if parameter not present in XML or not valid.
    *
    * @param elem         Document Element
    * @param name         Attribute name
    * @param defaultValue Default value
    * @return BigDecimal
    * @throws UserException Thrown if parameter not present in XML or can't be converted to BigDecimal.
    * @see #getParamBigDecimal(org.w3c.dom.Element, String)
    */
   public static BigDecimal getParamBigDecimal(Element elem, String name, BigDecimal defaultValue) throws UserException {
      return getParamBigDecimal(elem, name, false, defaultValue);
   }

   private static BigDecimal getParamBigDecimal(Element elem, String name, boolean exception_flag, BigDecimal defaultValue) throws UserException {
      if (elem.hasAttribute(name)) {
         try {
            // BigDecimal accepts exponent notation, so "1e3" is read as 1E+3. A comma decimal
            // separator such as "1,5" is invalid.
            return new BigDecimal(elem.getAttribute(name));
         }
         catch (NumberFormatException e) {
            if (exception_flag)
               throw new UserException(409, name);
            else
               return defaultValue;
         }
      }
      if (exception_flag)
         throw new UserException(409, name);
      else
         return defaultValue;
   }

   /**
    * Get Element parameter as String. Throw exception if parameter not present in XML.
    *
    * @param elem Document Element
    * @param name Attribute name
    * @return String
    * @throws UserException Thrown if parameter not present in XML
    * @see #getParamString(org.w3c.dom.Element, String)
    */
   public static String getParamString(Element elem, String name) throws UserException {
      return getParamString(elem, name, true, "");
   }

   /**
    * Get Element parameter as String. Return default value if parameter not present in XML.
    *
    * @param elem         Document Element
    * @param name         Attribute name
    * @param defaultValue Default value
    * @return String
    * @throws UserException Thrown if parameter not present in XML.
    * @see #getParamString(org.w3c.dom.Element, String)
    */
   public static String getParamString(Element elem, String name, String defaultValue) throws UserException {
      return getParamString(elem, name, false, defaultValue);
   }

   private static String getParamString(Element elem, String name, boolean exception_flag, String defaultValue) throws UserException {
      // hasAttribute is needed because getAttribute returns "" for a missing attribute. A present
      // but empty attribute returns "" and not the default.
      if (elem.hasAttribute(name))
         return elem.getAttribute(name);
      if (exception_flag)
         throw new UserException(409, name);
      else
         return defaultValue;
   }

   /**
    * Get Element parameter as boolean. Throw exception if parameter not present in XML or not valid.
    *
    * @param elem Document Element
    * @param name Attribute name
    * @return boolean
    * @throws UserException Thrown if parameter not present in XML or can't be converted to boolean.
    * @see #getParamBoolean(org.w3c.dom.Element, String)
    */
   public static boolean getParamBoolean(Element elem, String name) throws UserException {
      return getParamBoolean(elem, name, true, false);
   }

   /**
    * Get Element parameter as boolean. Return default value if parameter not present in XML or not valid.
    *
    * @param elem         Document Element
    * @param name         Attribute name
    * @param defaultValue Default value
    * @return boolean
    * @throws UserException Thrown if parameter not present in XML or can't be converted to boolean.
    * @see #getParamBoolean(org.w3c.dom.Element, String)
    */
   public static boolean getParamBoolean(Element elem, String name, boolean defaultValue) throws UserException {
      return getParamBoolean(elem, name, false, defaultValue);
   }

   private static boolean getParamBoolean(Element elem, String name, boolean exception_flag, boolean defaultValue) throws UserException {
      if (elem.hasAttribute(name)) {
         // Only "true" and "false", in any letter case, are accepted. Values such as "1" or "yes"
         // count as invalid and give the exception or the default.
         if (elem.getAttribute(name).equalsIgnoreCase("true"))
            return true;
         else if (elem.getAttribute(name).equalsIgnoreCase("false"))
            return false;
      }
      if (exception_flag)
         throw new UserException(409, name);
      else
         return defaultValue;
   }

   public static HashMap getElementAttributes(Element elem) {
      HashMap result = new HashMap();
      NamedNodeMap nodeMap = elem.getAttributes();
      for (int i = 0; i < nodeMap.getLength(); i++) {
         Node tmpNode = nodeMap.item(i);
         // Keys and values are attribute names and string values. Attributes with an empty value
         // are kept as "".
         result.put(tmpNode.getNodeName(), tmpNode.getNodeValue());
      }
      return result;
   }

   public static String getAlphaNumericParam(Element elem,
                                             String paramname) throws UserException {
      return getAlphaNumericParam(elem, paramname, null);
   }

   public static String getAlphaNumericParam(Element elem,
                                             String paramname,
                                             String addLetters) throws UserException {
      // A missing attribute reads as "" and goes through the same check. Error 277 carries the
      // parameter name.
      String result = elem.getAttribute(paramname);
      if (!ParamsParser.isAlphaNumeric(result, addLetters))
         throw new UserException(277, new String[] {paramname});
      return result;
   }

   public static boolean copyXMLAttribute(String attName, Element srcElement, Element dstElement) {
      // Returns whether the attribute was copied. When it is absent, any existing value on
      // dstElement stays.
      boolean b = srcElement.hasAttribute(attName);
      if (b) {
         dstElement.setAttribute(attName, srcElement.getAttribute(attName));
      }
      return b;
   }

   /**
    * Escapes '&lt;' and '"' characters to avoid liveliness in html representation of data
    *
    * @param val Input string
    * @return escaped string.
    */
   public static String getEscapedString(String val) {
      // Only these two characters change. For example, a<"b" becomes a&lt;&quot;b&quot;. Neither
      // pattern has a regex meaning in replaceAll. A null val throws NullPointerException.
      return val.replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
   }

   public static void getAttributes(Element elem, Map attributes) {
      getAttributes(elem, attributes, true);
   }

   public static void getAttributes(Element elem, Map attributes, boolean skipEmpty) {
      NamedNodeMap nodeMap = elem.getAttributes();
      for (int i = 0; i < nodeMap.getLength(); i++) {
         Node tmpNode = nodeMap.item(i);
         String val = tmpNode.getNodeValue();
         // When skipEmpty is set, the key is still put with a null value, so the map records that
         // the attribute existed. Map entries for names the element does not have are left
         // untouched.
         if (skipEmpty && "".equals(val)) {
            val = null;
         }
         attributes.put(tmpNode.getNodeName(), val);
      }
   }

   public static void setAttributes(Element elem, Map attributes, boolean reuse) {
      Iterator iterator = attributes.entrySet().iterator();
      while (iterator.hasNext()) {
         Map.Entry entry = (Map.Entry) iterator.next();
         String key = (String) entry.getKey();
         // With reuse false, attributes already on the element are kept. Null keys are always
         // skipped. Keys and values are cast to String, so other types throw ClassCastException.
         if (key != null && (reuse || !elem.hasAttribute(key))) {
            String value = (String) entry.getValue();
            // A null value removes an existing attribute rather than setting it. A null value for
            // an absent attribute does nothing.
            if (value == null && elem.hasAttribute(key)) {
               elem.removeAttribute(key);
            }
            else if (value != null) {
               elem.setAttribute(key, value);
            }
         }
      }
   }

   public static String strToXMLStr(String s) {
      if (s != null && s.length() != 0) {
         // This replaces the literal text "&#13;" and "&#10;" with CR and LF. For example,
         // "a&#13;&#10;b" becomes "a\r\nb". Null and empty input are returned unchanged.
         s = s.replaceAll("&#13;", "\r").replaceAll("&#10;", "\n");
      }
      return s;
   }

   public static String XMLStrToStr(String s) {
      if (s != null && s.length() != 0) {
         // This is the reverse of strToXMLStr. For example, "a\r\nb" becomes "a&#13;&#10;b". Null
         // and empty input are returned unchanged.
         s = s.replaceAll("\r", "&#13;").replaceAll("\n", "&#10;");
      }
      return s;
   }

   public static int encodeAndZipStream(InputStream srcStream, Element destElement,
                                        int maxBufferToAllocate) throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ZipOutputStream zos = new ZipOutputStream(baos);
      zos.putNextEntry(new ZipEntry("file"));
      // The method returns whatever FileUtils.copy returns. The source stream is closed by this
      // method, so callers must not reuse it.
      int result;
      try {
         result = FileUtils.copy(srcStream, zos, maxBufferToAllocate);
         zos.closeEntry();
      } finally {
         srcStream.close();
         zos.close();
      }
      baos.close();
      // The zip stream must be closed before the bytes are read, because closing it finishes the
      // archive. Reading earlier would give an incomplete zip. The archive holds a single entry
      // named "file".
      byte[] zipped = baos.toByteArray();
      // The encoded text is added as a new text node after any content destElement already has.
      destElement.appendChild(destElement.getOwnerDocument().createTextNode(Base64.encode(zipped)));
      return result;
   }

   public static int encodeStream(InputStream srcStream, Element destElement,
                                  int maxBufferToAllocate) throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int result;
      try {
         result = FileUtils.copy(srcStream, baos, maxBufferToAllocate);
      } finally {
         srcStream.close();
      }
      baos.close();
      byte[] zipped = baos.toByteArray();
      // The bytes are Base64 encoded without compression and appended after existing content.
      destElement.appendChild(destElement.getOwnerDocument().createTextNode(Base64.encode(zipped)));
      return result;
   }

   public static int resultSetToXML(ResultSet rs, Element parentElement, String elementName) throws SQLException {
      ResultSetMetaData rsm = rs.getMetaData();
      int count = rsm.getColumnCount();
      while (rs.next()) {
         Element element = parentElement.getOwnerDocument().createElement(elementName);
         parentElement.appendChild(element);
         for (int i = 1; i <= count; i++) {
            // Column labels become attribute names, so each label must be a valid XML name. If two
            // columns share a label, the later column overwrites the earlier value.
            element.setAttribute(rsm.getColumnLabel(i), rs.getString(i));
         }
      }
      // This is the column count, not the row count, so it is the same whether zero or many rows
      // were read. Rows are read from the cursor's current position onward.
      return count;
   }

}
