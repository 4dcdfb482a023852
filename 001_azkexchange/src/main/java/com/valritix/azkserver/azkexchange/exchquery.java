/*
 * Runs read-only SQL sent inside an XML request and writes the result rows back into an XML
 * response. process picks one of four handlers by the request's action attribute. Each handler
 * checks its own GUID attribute, joins the request's CDATA children into SQL text, rejects text
 * containing listed keywords, expands a select macro, binds typed parameters from PARAMDATA and
 * PARAMTYPE, then executes the query and serializes the rows. runquery and runqueryex write ROW
 * elements, while runquerypack and runqueryzip write one length-prefixed RESULT CDATA. The only
 * instance state is the task name, which process stores and getStatus reports.
 */
package com.valritix.azkserver.azkexchange;

import com.valritix.server.Context;
import com.valritix.server.UserException;
import com.valritix.server.processor.Processor;
import com.valritix.server.processor.TaskStatus;
import com.valritix.util.base64.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.xerces.dom.ElementImpl;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handlers keep all per-request state in locals, so the only value shared between calls on one
 * instance is m_sTaskName.
 */
public class exchquery implements Processor
{
	/**
	 * Starts empty, so getStatus reports an empty name until process has run once.
	 */
	protected String m_sTaskName = "";

	public exchquery()
	{
	}
	/**
	 * Builds a new TaskStatus on every call, carrying the name last stored by process together
	 * with fixed numeric arguments.
	 */
	public TaskStatus getStatus()
	{
		return new TaskStatus(1, 0, m_sTaskName, 1, 0, "");
	}

	/**
	 * Does nothing, so a query already running is not stopped by a cancel request.
	 */
	public void cancel()
	{
	}

	/**
	 * The action is compared exactly and case-sensitively. A value matching none of the four names
	 * returns false and leaves ResNode untouched. Any exception from a handler propagates to the
	 * caller.
	 */
	public boolean process(Context rctx, Element ReqNode, String sTaskName, Element ResNode) throws SQLException, UserException
	{
	    		// The name is stored before dispatch so that getStatus can report it while the
	    		// handler is still running.
	    		synchronized(this){
				m_sTaskName = sTaskName;
			}
		if (ReqNode.getAttribute("action").equals("runquery"))
		{
			return runquery(rctx, ReqNode, ResNode);
		}else if (ReqNode.getAttribute("action").equals("runqueryex"))
		{
			return runqueryex(rctx, ReqNode, ResNode);
		}else if (ReqNode.getAttribute("action").equals("runquerypack"))
		{
			return runquerypack(rctx, ReqNode, ResNode);
		}else if (ReqNode.getAttribute("action").equals("runqueryzip"))
		{
			return runqueryzip(rctx, ReqNode, ResNode);
		}
		return false;
	}

	/*!
	Преобразует дату в строку формата yyyy-MM-dd
	*/
	public static String DateToStr(Date d)
	{
		// A new SimpleDateFormat is built on each call because instances of that class must not be
		// shared between threads. The result is a zero-padded year, month and day joined by
		// hyphens.
		return new SimpleDateFormat("yyyy-MM-dd", new Locale("ru")).format(d);
	}

	/*!
	Преобразует дату в строку формата yyyy-MM-dd
	*/
	public static String TimestampToStr(Timestamp d)
	{
		// Timestamp extends Date, so the same formatter applies, and the time of day and
		// nanoseconds are dropped.
		return new SimpleDateFormat("yyyy-MM-dd", new Locale("ru")).format(d);
	}

	/**
	 * This token, written as {_SELECT_SYSUSER_REALNAME,expr} in the query, is replaced by a
	 * subquery in parseOneSelectMacro.
	 */
	private static final String SELECT_SYSUSER_REALNAME_MACRO  = "_SELECT_SYSUSER_REALNAME";

	/**
	 * The text is rejected unless the GUID attribute equals the fixed value for this action. The
	 * query runs through the shared pipeline, and each row becomes a ROW element with one
	 * attribute per column.
	 */
	private boolean runquery(Context rctx, Element ReqNode, Element ResNode) throws SQLException, UserException
	{
		//Проверка, разрешено ли выполнение данного запроса
		if (ReqNode.getAttribute("GUID").compareTo("2BFC65AD-9B37-40E1-A2E4-25848D0259A9") != 0)
			throw new UserException("GUID Error RunQuery");


		//Читаем тэг CDATA и записываем его в строку - это и есть текст SQL - запроса
		String sSQL = " ";
		// sSQL starts with one space so that the keyword checks, which need a space before the
		// word, also catch a keyword at the very start of the text. Only direct CDATA children are
		// joined, in document order. Text nodes and nested elements are ignored.
		NodeList nl = ReqNode.getChildNodes();
		CDATASection cdata;
		for (int i = 0; i < nl.getLength(); i++)
			if (nl.item(i).getNodeType() == Node.CDATA_SECTION_NODE)
			{
				cdata = (CDATASection)nl.item(i);
				sSQL += cdata.getData();
			}
		// Lowercasing makes the checks case-insensitive, and every character other than a word
		// character or a dot becomes a space. For example, "x;DROP(t)" becomes "x drop t " and
		// matches " drop ". gen_id is matched anywhere, and " sysuser" needs only a leading space.
		String sTmp = sSQL.toLowerCase().replaceAll("[^\\w.]", " ");
		if (sTmp.indexOf(" create ") >= 0) throw new UserException("Create it is impossible to use in RunQuery");
		if (sTmp.indexOf(" update ") >= 0) throw new UserException("Update it is impossible to use in RunQuery");
		if (sTmp.indexOf(" insert ") >= 0) throw new UserException("Insert it is impossible to use in RunQuery");
		if (sTmp.indexOf(" delete ") >= 0) throw new UserException("Delete it is impossible to use in RunQuery");
		if (sTmp.indexOf(" replace ") >= 0) throw new UserException("Replace it is impossible to use in RunQuery");
		if (sTmp.indexOf(" alter ") >= 0) throw new UserException("Alter it is impossible to use in RunQuery");
		if (sTmp.indexOf(" drop ") >= 0) throw new UserException("Drop it is impossible to use in RunQuery");
		if (sTmp.indexOf("gen_id") >= 0) throw new UserException("Gen_Id it is impossible to use in RunQuery");
		// The checks see the text before macro expansion. The macro token itself passes, because
		// in "_select_sysuser_realname" the word sysuser follows an underscore and not a space.
		if (sTmp.indexOf(" sysuser") >= 0) throw new UserException("Аccess to the table SYSUSER is forbidden if it is accessed through RunQuery");

		// Expansion runs after the checks, so the sysuser subquery it inserts is never tested
		// against them.
		String sDBSQL = parseQuerySelectMacro(sSQL);

		// The marker comment is prefixed to every statement these handlers prepare. The statement
		// is closed in the finally block on every path, including binding and conversion failures.
		PreparedStatement pstmt = rctx.prepareStatement("/* AzkExchange */" + sDBSQL);
		ResultSet rs;
		try
		{
		//Проверяем существуют ли параменные для данного запроса
		if (ReqNode.getElementsByTagName("PARAMDATA").getLength()>0)
		{
			// The parameter count is the number of attributes on the first PARAMDATA element.
			// Parameter n is read from the attribute PARAMn, so the names must run PARAM1..PARAMn
			// without gaps. A missing name makes getNamedItem return null and the call throw.
			for (int i = 0; i<ReqNode.getElementsByTagName("PARAMDATA").item(0).getAttributes().getLength(); i++)
			{
				// With PARAMTYPE, TYPEn picks the binder: 0 parses a timestamp, 1 binds a string,
				// 2 a long, 3 an int, 4 a BigDecimal. For example, PARAM2="42" with TYPE2="3"
				// gives setInt(2, 42). Any other code leaves that parameter unbound.
				if (ReqNode.getElementsByTagName("PARAMTYPE").getLength()>0)
				{
				Node PT = ReqNode.getElementsByTagName("PARAMTYPE").item(0).getAttributes().getNamedItem("TYPE"+String.valueOf(i+1));
				Node PD = ReqNode.getElementsByTagName("PARAMDATA").item(0).getAttributes().getNamedItem("PARAM"+String.valueOf(i+1));
				if (PT.getNodeValue().compareTo("0") == 0) //Если параметр принадлежит типу дата
				{
					pstmt.setTimestamp(i+1,DateUtilities.instance().parseDateTime(PD.getNodeValue()));
				}else if (PT.getNodeValue().compareTo("1") == 0) //Если параметр принадлежит типу строка
				{
					pstmt.setString(i+1,PD.getNodeValue());
				}else if (PT.getNodeValue().compareTo("2") == 0) //Если параметр принадлежит типу целое long
				{
					pstmt.setLong(i+1,Long.parseLong(PD.getNodeValue()));
				}else if (PT.getNodeValue().compareTo("3") == 0) //Если параметр принадлежит типу целое int
				{
					pstmt.setInt(i+1,Integer.parseInt(PD.getNodeValue()));
				}else if (PT.getNodeValue().compareTo("4") == 0) //Если параметр принадлежит типу decimal
				{
					pstmt.setBigDecimal(i+1,(new BigDecimal(PD.getNodeValue())));
				}
				}else{
					// Without any PARAMTYPE element, every parameter is parsed and bound as a
					// timestamp.
					pstmt.setTimestamp(i+1,DateUtilities.instance().parseDateTime(ReqNode.getElementsByTagName("PARAMDATA").item(0).getAttributes().getNamedItem("PARAM"+String.valueOf(i+1)).getNodeValue()));
				}
			}
		}

		rs = pstmt.executeQuery();
		// With METADATA, the request's METADATA and ROWDATA are both copied into the response, and
		// rows go under the first ROWDATA found there. A request carrying METADATA must therefore
		// also carry ROWDATA. Without METADATA, rows are appended directly to ResNode.
		if (ReqNode.getElementsByTagName("METADATA").getLength()>0)
		{
		//Создаем описание полей (заголовок строки)
		exchxml.copyElementInTo((Element)ReqNode.getElementsByTagName("METADATA").item(0), ResNode);
		exchxml.copyElementInTo((Element)ReqNode.getElementsByTagName("ROWDATA").item(0), ResNode);
		Element RowData = (Element)ResNode.getElementsByTagName("ROWDATA").item(0);
		ElementImpl row;
		//Цикл по строкам запроса
		for (; rs.next(); )
		{
			// The cast ties this branch to the Xerces DOM implementation backing the response
			// document.
			row = (ElementImpl)RowData.appendChild(ResNode.getOwnerDocument().createElement("ROW"));
			//Цикл по полям запроса
			for(int p = 0; p < rs.getMetaData().getColumnCount(); p++)
				if (rs.getMetaData().getColumnType(p+1)== java.sql.Types.DATE && rs.getString(p+1) != null && !rs.getString(p+1).equals(""))
				{
					// Attributes are named by the uppercased column label, so two columns with the
					// same label end as one attribute holding the later value. Non-empty DATE and
					// TIMESTAMP columns go through formatDateTime, and DOUBLE columns through
					// BigDecimal.toString. Everything else, including null values, uses getString.
					row.setAttribute(rs.getMetaData().getColumnLabel(p+1).toUpperCase()
							,DateUtilities.instance().formatDateTime(rs.getTimestamp(p+1)));
				}else if (rs.getMetaData().getColumnType(p+1)== java.sql.Types.TIMESTAMP && rs.getString(p+1) != null && !rs.getString(p+1).equals(""))
				{
					row.setAttribute(rs.getMetaData().getColumnLabel(p+1).toUpperCase()
							,DateUtilities.instance().formatDateTime(rs.getTimestamp(p+1)));
				}else if (rs.getMetaData().getColumnType(p+1)== java.sql.Types.DOUBLE && rs.getString(p+1) != null && !rs.getString(p+1).equals(""))
				{
					row.setAttribute(rs.getMetaData().getColumnLabel(p+1).toUpperCase()
							,(rs.getBigDecimal(p+1)).toString());
				}else {
					row.setAttribute(rs.getMetaData().getColumnLabel(p+1).toUpperCase()
							,rs.getString(p+1));
				}
		}
		}else
		{
		ElementImpl  row;
		//Цикл по строкам запроса
		for (; rs.next(); )
		{
			// Same per-column conversion as the METADATA branch, but each ROW is a direct child of
			// ResNode.
			row = (ElementImpl)ResNode.appendChild(ResNode.getOwnerDocument().createElement("ROW"));
			for(int p = 0; p < rs.getMetaData().getColumnCount(); p++)
				if (rs.getMetaData().getColumnType(p+1)== java.sql.Types.DATE && rs.getString(p+1) != null && !rs.getString(p+1).equals(""))
				{
					row.setAttribute(rs.getMetaData().getColumnLabel(p+1).toUpperCase(),DateUtilities.instance().formatDateTime(rs.getTimestamp(p+1)));
				}else if (rs.getMetaData().getColumnType(p+1)== java.sql.Types.TIMESTAMP && rs.getString(p+1) != null && !rs.getString(p+1).equals(""))
				{
					row.setAttribute(rs.getMetaData().getColumnLabel(p+1).toUpperCase(),DateUtilities.instance().formatDateTime(rs.getTimestamp(p+1)));
				}else if (rs.getMetaData().getColumnType(p+1)== java.sql.Types.DOUBLE && rs.getString(p+1) != null && !rs.getString(p+1).equals(""))
				{
					row.setAttribute(rs.getMetaData().getColumnLabel(p+1).toUpperCase()
							,(rs.getBigDecimal(p+1)).toString());
				}else {
					row.setAttribute(rs.getMetaData().getColumnLabel(p+1).toUpperCase()
							,rs.getString(p+1));
				}
		}
		}
		}finally{
		pstmt.close();
		}
		//Больше здесь ничего делать не надо.
		return true;
	}

	/**
	 * Same pipeline as runquery under its own GUID, plus an optional row cap. Rows beyond the cap
	 * are not written; instead the chosen key columns of those rows are reported in a ROWID
	 * element.
	 */
	private boolean runqueryex(Context rctx, Element ReqNode, Element ResNode) throws SQLException, UserException
	{
		//Проверка, разрешено ли выполнение данного запроса
		if (ReqNode.getAttribute("GUID").compareTo("2BFC65AD-9B37-40E1-A2E4-25848D0259AA") != 0)
			throw new UserException("GUID Error RunQueryEx");


		//Читаем тэг CDATA и записываем его в строку - это и есть текст SQL - запроса
		String sSQL = " ";
		NodeList nl = ReqNode.getChildNodes();
		CDATASection cdata;
		for (int i = 0; i < nl.getLength(); i++)
			if (nl.item(i).getNodeType() == Node.CDATA_SECTION_NODE)
			{
				cdata = (CDATASection)nl.item(i);
				sSQL += cdata.getData();
			}
		String sTmp = sSQL.toLowerCase().replaceAll("[^\\w.]", " ");
		if (sTmp.indexOf(" create ") >= 0) throw new UserException("Create it is impossible to use in RunQueryEx");
		if (sTmp.indexOf(" update ") >= 0) throw new UserException("Update it is impossible to use in RunQueryEx");
		if (sTmp.indexOf(" insert ") >= 0) throw new UserException("Insert it is impossible to use in RunQueryEx");
		if (sTmp.indexOf(" delete ") >= 0) throw new UserException("Delete it is impossible to use in RunQueryEx");
		if (sTmp.indexOf(" replace ") >= 0) throw new UserException("Replace it is impossible to use in RunQueryEx");
		if (sTmp.indexOf(" alter ") >= 0) throw new UserException("Alter it is impossible to use in RunQueryEx");
		if (sTmp.indexOf(" drop ") >= 0) throw new UserException("Drop it is impossible to use in RunQueryEx");
		if (sTmp.indexOf("gen_id") >= 0) throw new UserException("Gen_Id it is impossible to use in RunQueryEx");
		if (sTmp.indexOf(" sysuser") >= 0) throw new UserException("Аccess to the table SYSUSER is forbidden if it is accessed through RunQueryEx");

		String sDBSQL = parseQuerySelectMacro(sSQL);

		PreparedStatement pstmt = rctx.prepareStatement("/* AzkExchange */" + sDBSQL);
		ResultSet rs;
		// The very large default means that, without PARAMDATAEX, every row is written and ROWID
		// never appears.
		int rowLimit = 900000000;
		int rowCounter = 0;
		StringBuilder rowID = new StringBuilder("");
		ArrayList<String> fields = new ArrayList<String>();
		try
		{
		//Ограничение числа строк и поля, по которым перечисляются строки сверх ограничения
		if (ReqNode.getElementsByTagName("PARAMDATAEX").getLength()>0)
		{
			Node PDX = ReqNode.getElementsByTagName("PARAMDATAEX").item(0);
			// ROWCOUNT sets the cap and FIELDS the number of key columns, named by FIELD1..FIELDn.
			// These are read before parameter binding, and a missing attribute throws before the
			// query runs.
			rowLimit = Integer.parseInt(PDX.getAttributes().getNamedItem("ROWCOUNT").getNodeValue());
			for (int i = 0; i < Integer.parseInt(PDX.getAttributes().getNamedItem("FIELDS").getNodeValue()); i++)
				fields.add(PDX.getAttributes().getNamedItem("FIELD"+String.valueOf(i+1)).getNodeValue());
		}
		//Проверяем существуют ли параменные для данного запроса
		if (ReqNode.getElementsByTagName("PARAMDATA").getLength()>0)
		{
			for (int i = 0; i<ReqNode.getElementsByTagName("PARAMDATA").item(0).getAttributes().getLength(); i++)
			{
				if (ReqNode.getElementsByTagName("PARAMTYPE").getLength()>0)
				{
				Node PT = ReqNode.getElementsByTagName("PARAMTYPE").item(0).getAttributes().getNamedItem("TYPE"+String.valueOf(i+1));
				Node PD = ReqNode.getElementsByTagName("PARAMDATA").item(0).getAttributes().getNamedItem("PARAM"+String.valueOf(i+1));
				if (PT.getNodeValue().compareTo("0") == 0) //Если параметр принадлежит типу дата
				{
					pstmt.setTimestamp(i+1,DateUtilities.instance().parseDateTime(PD.getNodeValue()));
				}else if (PT.getNodeValue().compareTo("1") == 0) //Если параметр принадлежит типу строка
				{
					pstmt.setString(i+1,PD.getNodeValue());
				}else if (PT.getNodeValue().compareTo("2") == 0) //Если параметр принадлежит типу целое long
				{
					pstmt.setLong(i+1,Long.parseLong(PD.getNodeValue()));
				}else if (PT.getNodeValue().compareTo("3") == 0) //Если параметр принадлежит типу целое int
				{
					pstmt.setInt(i+1,Integer.parseInt(PD.getNodeValue()));
				}else if (PT.getNodeValue().compareTo("4") == 0) //Если параметр принадлежит типу decimal
				{
					pstmt.setBigDecimal(i+1,(new BigDecimal(PD.getNodeValue())));
				}
				}else{
					pstmt.setTimestamp(i+1,DateUtilities.instance().parseDateTime(ReqNode.getElementsByTagName("PARAMDATA").item(0).getAttributes().getNamedItem("PARAM"+String.valueOf(i+1)).getNodeValue()));
				}
			}
		}

		rs = pstmt.executeQuery();
		if (ReqNode.getElementsByTagName("METADATA").getLength()>0)
		{
		//Создаем описание полей (заголовок строки)
		exchxml.copyElementInTo((Element)ReqNode.getElementsByTagName("METADATA").item(0), ResNode);
		exchxml.copyElementInTo((Element)ReqNode.getElementsByTagName("ROWDATA").item(0), ResNode);
		Element RowData = (Element)ResNode.getElementsByTagName("ROWDATA").item(0);
		Element row;
		//Цикл по строкам запроса
		for (; rs.next(); )
		{
			// rowCounter counts every row read, including those past the cap, and the test at the
			// end uses it to decide whether ROWID is written.
			rowCounter++;
			if (rowCounter > rowLimit)
			{
				for (int i = 0; i < fields.size(); i++)
					rowID.append(rs.getString(fields.get(i)) == null ? "" : rs.getString(fields.get(i))).append(",");
				// Skips ROW creation for this over-cap row.
				continue;
			}
			row = (Element)RowData.appendChild(ResNode.getOwnerDocument().createElement("ROW"));
			//Цикл по полям запроса
			for(int p = 0; p < rs.getMetaData().getColumnCount(); p++)
				if (rs.getMetaData().getColumnType(p+1)== java.sql.Types.DATE && rs.getString(p+1) != null && !rs.getString(p+1).equals(""))
				{
					row.setAttribute(rs.getMetaData().getColumnLabel(p+1).toUpperCase()
							,DateUtilities.instance().formatDateTime(rs.getTimestamp(p+1)));
				}else if (rs.getMetaData().getColumnType(p+1)== java.sql.Types.TIMESTAMP && rs.getString(p+1) != null && !rs.getString(p+1).equals(""))
				{
					row.setAttribute(rs.getMetaData().getColumnLabel(p+1).toUpperCase()
							,DateUtilities.instance().formatDateTime(rs.getTimestamp(p+1)));
				}else if (rs.getMetaData().getColumnType(p+1)== java.sql.Types.DOUBLE && rs.getString(p+1) != null && !rs.getString(p+1).equals(""))
				{
					row.setAttribute(rs.getMetaData().getColumnLabel(p+1).toUpperCase()
							,(rs.getBigDecimal(p+1)).toString());
				}else {
					row.setAttribute(rs.getMetaData().getColumnLabel(p+1).toUpperCase()
							,rs.getString(p+1));
				}
		}
		}else
		{
		Element  row;
		//Цикл по строкам запроса
		for (; rs.next(); )
		{
			rowCounter++;
			// Same overflow handling as the METADATA branch, written as an if/else instead of
			// continue.
			if (rowCounter > rowLimit)
			{
				for (int i = 0; i < fields.size(); i++)
				{
					if (rs.getString(fields.get(i)) == null)
						rowID.append("");
					else
						rowID.append(rs.getString(fields.get(i)));
					rowID.append(",");
				}
			}else{
				row = (Element)ResNode.appendChild(ResNode.getOwnerDocument().createElement("ROW"));
				for(int p = 0; p < rs.getMetaData().getColumnCount(); p++)
					if (rs.getMetaData().getColumnType(p+1)== java.sql.Types.DATE && rs.getString(p+1) != null && !rs.getString(p+1).equals(""))
					{
						row.setAttribute(rs.getMetaData().getColumnLabel(p+1).toUpperCase(),DateUtilities.instance().formatDateTime(rs.getTimestamp(p+1)));
					}else if (rs.getMetaData().getColumnType(p+1)== java.sql.Types.TIMESTAMP && rs.getString(p+1) != null && !rs.getString(p+1).equals(""))
					{
						row.setAttribute(rs.getMetaData().getColumnLabel(p+1).toUpperCase(),DateUtilities.instance().formatDateTime(rs.getTimestamp(p+1)));
					}else if (rs.getMetaData().getColumnType(p+1)== java.sql.Types.DOUBLE && rs.getString(p+1) != null && !rs.getString(p+1).equals(""))
					{
						row.setAttribute(rs.getMetaData().getColumnLabel(p+1).toUpperCase()
								,(rs.getBigDecimal(p+1)).toString());
					}else {
						row.setAttribute(rs.getMetaData().getColumnLabel(p+1).toUpperCase()
								,rs.getString(p+1));
					}
			}
		}
		}
		}finally{
			pstmt.close();
		}
		// ROWID is appended to ResNode itself, after any ROWDATA, and only when at least one row
		// exceeded the cap. A ROWCOUNT of 0 sends every row there.
		if (rowCounter > rowLimit)
		{
			ResNode.appendChild(ResNode.getOwnerDocument().createElement("ROWID")).setTextContent(rowID.toString());
		}
		//Больше здесь ничего делать не надо.
		return true;
	}

	/**
	 * Same pipeline as runquery under its own GUID, but all rows are packed into one string inside
	 * a RESULT CDATA section.
	 */
	private boolean runquerypack(Context rctx, Element ReqNode, Element ResNode) throws SQLException, UserException
	{
		//Проверка, разрешено ли выполнение данного запроса
		if (ReqNode.getAttribute("GUID").compareTo("2BFC65AD-9B37-40E1-A2E4-25848D0259AB") != 0)
			throw new UserException("GUID Error RunQueryPack");


		//Читаем тэг CDATA и записываем его в строку - это и есть текст SQL - запроса
		String sSQL = " ";
		NodeList nl = ReqNode.getChildNodes();
		CDATASection cdata;
		for (int i = 0; i < nl.getLength(); i++)
			if (nl.item(i).getNodeType() == Node.CDATA_SECTION_NODE)
			{
				cdata = (CDATASection)nl.item(i);
				sSQL += cdata.getData();
			}
		String sTmp = sSQL.toLowerCase().replaceAll("[^\\w.]", " ");
		if (sTmp.indexOf(" create ") >= 0) throw new UserException("Create it is impossible to use in RunQueryPack");
		if (sTmp.indexOf(" update ") >= 0) throw new UserException("Update it is impossible to use in RunQueryPack");
		if (sTmp.indexOf(" insert ") >= 0) throw new UserException("Insert it is impossible to use in RunQueryPack");
		if (sTmp.indexOf(" delete ") >= 0) throw new UserException("Delete it is impossible to use in RunQueryPack");
		if (sTmp.indexOf(" replace ") >= 0) throw new UserException("Replace it is impossible to use in RunQueryPack");
		if (sTmp.indexOf(" alter ") >= 0) throw new UserException("Alter it is impossible to use in RunQueryPack");
		if (sTmp.indexOf(" drop ") >= 0) throw new UserException("Drop it is impossible to use in RunQueryPack");
		if (sTmp.indexOf("gen_id") >= 0) throw new UserException("Gen_Id it is impossible to use in RunQueryPack");
		if (sTmp.indexOf(" sysuser") >= 0) throw new UserException("Аccess to the table SYSUSER is forbidden if it is accessed through RunQueryPack");

		String sDBSQL = parseQuerySelectMacro(sSQL);

		PreparedStatement pstmt = rctx.prepareStatement("/* AzkExchange */" + sDBSQL);
		ResultSet rs;
		try
		{
		//Проверяем существуют ли параменные для данного запроса
		if (ReqNode.getElementsByTagName("PARAMDATA").getLength()>0)
		{
			for (int i = 0; i<ReqNode.getElementsByTagName("PARAMDATA").item(0).getAttributes().getLength(); i++)
			{
				if (ReqNode.getElementsByTagName("PARAMTYPE").getLength()>0)
				{
				Node PT = ReqNode.getElementsByTagName("PARAMTYPE").item(0).getAttributes().getNamedItem("TYPE"+String.valueOf(i+1));
				Node PD = ReqNode.getElementsByTagName("PARAMDATA").item(0).getAttributes().getNamedItem("PARAM"+String.valueOf(i+1));
				if (PT.getNodeValue().compareTo("0") == 0) //Если параметр принадлежит типу дата
				{
					pstmt.setTimestamp(i+1,DateUtilities.instance().parseDateTime(PD.getNodeValue()));
				}else if (PT.getNodeValue().compareTo("1") == 0) //Если параметр принадлежит типу строка
				{
					pstmt.setString(i+1,PD.getNodeValue());
				}else if (PT.getNodeValue().compareTo("2") == 0) //Если параметр принадлежит типу целое long
				{
					pstmt.setLong(i+1,Long.parseLong(PD.getNodeValue()));
				}else if (PT.getNodeValue().compareTo("3") == 0) //Если параметр принадлежит типу целое int
				{
					pstmt.setInt(i+1,Integer.parseInt(PD.getNodeValue()));
				}else if (PT.getNodeValue().compareTo("4") == 0) //Если параметр принадлежит типу decimal
				{
					pstmt.setBigDecimal(i+1,(new BigDecimal(PD.getNodeValue())));
				}
				}else{
					pstmt.setTimestamp(i+1,DateUtilities.instance().parseDateTime(ReqNode.getElementsByTagName("PARAMDATA").item(0).getAttributes().getNamedItem("PARAM"+String.valueOf(i+1)).getNodeValue()));
				}
			}
		}
		rs = pstmt.executeQuery();

		// The header is written when the first row is read, so a query with no rows yields an
		// empty CDATA with no column names.
		boolean bIsBegin = true;
		StringBuilder res = new StringBuilder("");
		String fl = "";
		for (; rs.next(); )
		{
			if (bIsBegin)
			{
				//Заголовок: имена полей через "~", завершается "~~"
				bIsBegin = false;
				for (int i = 0; i < rs.getMetaData().getColumnCount(); i++)
				{
					res.append("~");
					res.append(rs.getMetaData().getColumnLabel(i+1).toUpperCase());
				}
				res.append("~");
				res.append("~");
			}
			//Значения полей в виде "длина:значение"
			for (int i = 0; i < rs.getMetaData().getColumnCount(); i++)
				if (rs.getString(i+1) == null)
				{
					res.append("0:");
				}else if (rs.getString(i+1).equals(""))
				{
					res.append("0:");
				}else{
					if (rs.getMetaData().getColumnType(i+1)== java.sql.Types.DATE)
					{
						fl = DateUtilities.instance().formatDateTime(rs.getTimestamp(i+1));
					}else if (rs.getMetaData().getColumnType(i+1)== java.sql.Types.TIMESTAMP)
					{
						fl = DateUtilities.instance().formatDateTime(rs.getTimestamp(i+1));
					}else if (rs.getMetaData().getColumnType(i+1)== java.sql.Types.DOUBLE)
					{
						fl = (rs.getBigDecimal(i+1)).toString();
					}else{
						fl = rs.getString(i+1);
					}
					res.append(Integer.toString(fl.length()));
					res.append(":");
					res.append(fl);
				}
		}
		// RESULT is created inside the try block, so the statement is closed only after the
		// response is complete.
		Element data = (Element)ResNode.appendChild(ResNode.getOwnerDocument().createElement("RESULT"));
		CDATASection sect = ResNode.getOwnerDocument().createCDATASection(res.toString());
	    	data.appendChild(sect);
		}finally{
		pstmt.close();
		}
		//Больше здесь ничего делать не надо.
		return true;
	}
	/**
	 * Same as runquerypack under its own GUID. The header stays plain text, and the
	 * length-prefixed values are gzip-compressed and Base64-encoded before being appended after
	 * it.
	 */
	private boolean runqueryzip(Context rctx, Element ReqNode, Element ResNode) throws SQLException, UserException
	{
		//Проверка, разрешено ли выполнение данного запроса
		if (ReqNode.getAttribute("GUID").compareTo("2BFC65AD-9B37-40E1-A2E4-25848D0259AD") != 0)
			throw new UserException("GUID Error RunQueryZip");


		//Читаем тэг CDATA и записываем его в строку - это и есть текст SQL - запроса
		String sSQL = " ";
		NodeList nl = ReqNode.getChildNodes();
		CDATASection cdata;
		for (int i = 0; i < nl.getLength(); i++)
			if (nl.item(i).getNodeType() == Node.CDATA_SECTION_NODE)
			{
				cdata = (CDATASection)nl.item(i);
				sSQL += cdata.getData();
			}
		String sTmp = sSQL.toLowerCase().replaceAll("[^\\w.]", " ");
		if (sTmp.indexOf(" create ") >= 0) throw new UserException("Create it is impossible to use in RunQueryZip");
		if (sTmp.indexOf(" update ") >= 0) throw new UserException("Update it is impossible to use in RunQueryZip");
		if (sTmp.indexOf(" insert ") >= 0) throw new UserException("Insert it is impossible to use in RunQueryZip");
		if (sTmp.indexOf(" delete ") >= 0) throw new UserException("Delete it is impossible to use in RunQueryZip");
		if (sTmp.indexOf(" replace ") >= 0) throw new UserException("Replace it is impossible to use in RunQueryZip");
		if (sTmp.indexOf(" alter ") >= 0) throw new UserException("Alter it is impossible to use in RunQueryZip");
		if (sTmp.indexOf(" drop ") >= 0) throw new UserException("Drop it is impossible to use in RunQueryZip");
		if (sTmp.indexOf("gen_id") >= 0) throw new UserException("Gen_Id it is impossible to use in RunQueryZip");
		if (sTmp.indexOf(" sysuser") >= 0) throw new UserException("Аccess to the table SYSUSER is forbidden if it is accessed through RunQueryZip");

		String sDBSQL = parseQuerySelectMacro(sSQL);

		PreparedStatement pstmt = rctx.prepareStatement("/* AzkExchange */" + sDBSQL);
		ResultSet rs;
		try
		{
		//Проверяем существуют ли параменные для данного запроса
		if (ReqNode.getElementsByTagName("PARAMDATA").getLength()>0)
		{
			for (int i = 0; i<ReqNode.getElementsByTagName("PARAMDATA").item(0).getAttributes().getLength(); i++)
			{
				if (ReqNode.getElementsByTagName("PARAMTYPE").getLength()>0)
				{
				Node PT = ReqNode.getElementsByTagName("PARAMTYPE").item(0).getAttributes().getNamedItem("TYPE"+String.valueOf(i+1));
				Node PD = ReqNode.getElementsByTagName("PARAMDATA").item(0).getAttributes().getNamedItem("PARAM"+String.valueOf(i+1));
				if (PT.getNodeValue().compareTo("0") == 0) //Если параметр принадлежит типу дата
				{
					pstmt.setTimestamp(i+1,DateUtilities.instance().parseDateTime(PD.getNodeValue()));
				}else if (PT.getNodeValue().compareTo("1") == 0) //Если параметр принадлежит типу строка
				{
					pstmt.setString(i+1,PD.getNodeValue());
				}else if (PT.getNodeValue().compareTo("2") == 0) //Если параметр принадлежит типу целое long
				{
					pstmt.setLong(i+1,Long.parseLong(PD.getNodeValue()));
				}else if (PT.getNodeValue().compareTo("3") == 0) //Если параметр принадлежит типу целое int
				{
					pstmt.setInt(i+1,Integer.parseInt(PD.getNodeValue()));
				}else if (PT.getNodeValue().compareTo("4") == 0) //Если параметр принадлежит типу decimal
				{
					pstmt.setBigDecimal(i+1,(new BigDecimal(PD.getNodeValue())));
				}
				}else{
					pstmt.setTimestamp(i+1,DateUtilities.instance().parseDateTime(ReqNode.getElementsByTagName("PARAMDATA").item(0).getAttributes().getNamedItem("PARAM"+String.valueOf(i+1)).getNodeValue()));
				}
			}
		}
		rs = pstmt.executeQuery();

		boolean bIsBegin = true;
		StringBuilder res = new StringBuilder("");
		// Values collect in a separate buffer so that only they, not the header, are compressed.
		StringBuilder resz = new StringBuilder("");
		String fl = "";
		for (; rs.next(); )
		{
			if (bIsBegin)
			{
				//Заголовок: имена полей через "~", завершается "~~"
				bIsBegin = false;
				for (int i = 0; i < rs.getMetaData().getColumnCount(); i++)
				{
					res.append("~");
					res.append(rs.getMetaData().getColumnLabel(i+1).toUpperCase());
				}
				res.append("~");
				res.append("~");
			}
			//Значения полей в виде "длина:значение", собираются отдельно для сжатия
			for (int i = 0; i < rs.getMetaData().getColumnCount(); i++)
				if (rs.getString(i+1) == null)
				{
					resz.append("0:");
				}else if (rs.getString(i+1).equals(""))
				{
					resz.append("0:");
				}else{
					if (rs.getMetaData().getColumnType(i+1)== java.sql.Types.DATE)
					{
						fl = DateUtilities.instance().formatDateTime(rs.getTimestamp(i+1));
					}else if (rs.getMetaData().getColumnType(i+1)== java.sql.Types.TIMESTAMP)
					{
						fl = DateUtilities.instance().formatDateTime(rs.getTimestamp(i+1));
					}else if (rs.getMetaData().getColumnType(i+1)== java.sql.Types.DOUBLE)
					{
						fl = (rs.getBigDecimal(i+1)).toString();
					}else{
						fl = rs.getString(i+1);
					}
					resz.append(Integer.toString(fl.length()));
					resz.append(":");
					resz.append(fl);
				}
		}
		Element data = (Element)ResNode.appendChild(ResNode.getOwnerDocument().createElement("RESULT"));
		CDATASection sect;
		// bIsBegin is still true only when no row was read. In that case RESULT holds an empty
		// CDATA with no header.
		if (!bIsBegin){
		try
		{
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		GZIPOutputStream zStream = new GZIPOutputStream(bStream);
		// The values are encoded as Cp1251, a one-byte-per-character charset, before compression.
		// Characters it cannot represent are replaced by getBytes, so the length prefixes count
		// characters before encoding.
		zStream.write(resz.toString().getBytes("Cp1251"));
		zStream.close();
		// The Base64 text follows "~~" directly, for example "~ID~NAME~~" followed by the Base64
		// of the gzip of "1:72:ab".
		res.append(Base64.encode(bStream.toByteArray()));
		sect = ResNode.getOwnerDocument().createCDATASection(res.toString());
		}catch(Throwable e)
		{
			// Any failure while compressing or encoding, including an unsupported charset, is
			// rethrown as a UserException naming this action. The finally block still closes the
			// statement.
			throw new UserException("Packing error in RunQueryZip: " + e);
		}
		}else{
			sect = ResNode.getOwnerDocument().createCDATASection("");
		}
	    	data.appendChild(sect);
		}finally{
		pstmt.close();
		}
		//Больше здесь ничего делать не надо.
		return true;
	}

	/**
	 * Only this one macro is expanded. It is bound to the realname column of sysuser looked up by
	 * id.
	 */
	private String parseQuerySelectMacro(String sql) throws UserException
	{
		return parseOneSelectMacro(SELECT_SYSUSER_REALNAME_MACRO, "sysuser", "realname", "id", sql);
	}

	//Заменяет {macroName,значение} на подзапрос select returnField from tableName where whereField = значение
	private String parseOneSelectMacro(String macroName, String tableName, String returnField, String whereField, String sql) throws UserException{
		// macroName is placed into the regex as written and the match is case-sensitive, so a
		// lowercase token is left as is.
		Pattern p = Pattern.compile("\\{" + macroName + ",");
        	Matcher m = p.matcher(sql);
		int startPos = 0;
		StringBuffer newSql = new StringBuffer();
		while (m.find()) {
			newSql.append(sql.substring(startPos, m.start()));
			char ch = ' ';
			int i = 1;
			String s = "";
			// Any '}' later in the text satisfies this check, even one belonging to a later macro.
			if (sql.indexOf('}', m.end()) < 0)
				throw new UserException(macroName + " it is not closed by } in the query");
			// Characters are copied up to the first '}', so the expression cannot contain one. On
			// exit, i is one past the brace's offset from m.end().
			for (ch = sql.charAt(m.end()); ch != '}'; ch = sql.charAt(m.end() + i++))
				s += ch;
			// Trace: "select {_SELECT_SYSUSER_REALNAME,u.id} n" becomes "select  (select realname
			// from sysuser where id = u.id)  n". The surrounding spaces keep the subquery apart
			// from neighbouring tokens.
			newSql.append(" (select ").append(returnField).append(" from ").append(tableName).append(" where ")
				.append(whereField).append(" = ").append(s).append(") ");
			// startPos moves past the closing brace, so the next copy resumes just after it.
			startPos = m.end() + i;
		}
		// Any match makes newSql non-empty, so an empty buffer means no macro was found and the
		// original text is returned unchanged.
		if (newSql.length() > 0){
			newSql.append(sql.substring(startPos));
			return newSql.toString();
		}
		return sql;
	}
}
