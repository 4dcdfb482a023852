/*
 * Runs caller-supplied SQL text against the connection from Context and writes the rows into an
 * XML response element, in one of four formats chosen by the request's action attribute. process
 * routes to runquery, runqueryex, runquerypack or runqueryzip. Each handler checks its own fixed
 * GUID string, joins the request's CDATA children into the SQL, rejects text containing certain
 * keywords, binds positional parameters from PARAMDATA and PARAMTYPE, executes, and then
 * serializes the result. runquery and runqueryex emit ROW elements, and runqueryex can also cap
 * the row count and list key fields of the remaining rows in ROWID. runquerypack and runqueryzip
 * build a length-prefixed text stream, which runqueryzip gzips and Base64-encodes; taskName,
 * recorded by process for getStatus, is the only state kept between calls.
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
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.apache.xerces.dom.ElementImpl;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements Processor; the handlers keep all per-request data in local variables, so only
 * taskName outlives a call.
 */
public class exchquery implements Processor {
	/**
	 * Holds the name passed to the latest process call, written under the instance lock and read
	 * by getStatus; it is empty before the first call.
	 */
	protected String taskName = "";

	/**
	 * Builds a new TaskStatus on every call; only the name argument varies, and the numeric
	 * arguments are fixed.
	 */
	public TaskStatus getStatus(){return new TaskStatus(1, 0, taskName, 1, 0, "");}

	public void cancel(){}

	/**
	 * Routes on the action attribute. DOM returns an empty string for an absent attribute, so a
	 * missing or unknown action matches no branch, leaves response untouched and returns false.
	 * SQLException and UserException from the handlers propagate to the caller.
	 */
	public boolean process(Context context,Element request,String name,Element response) throws SQLException,UserException {
		// Records the name while holding this instance's monitor, so calls on the same processor
		// publish taskName under one lock.
		synchronized (this){
			taskName = name;
		}
		boolean bresult = false;

		if (request.getAttribute("action").equals("runquery")){
			bresult = this.runquery(context, request, response); 
		}else{
		   if (request.getAttribute("action").equals("runqueryex")){
				bresult = this.runqueryex(context, request, response); 
		   }else{
				 if (request.getAttribute("action").equals("runquerypack")){
				 	bresult = this.runquerypack(context, request, response);	
				 }else{
				 	if (request.getAttribute("action").equals("runqueryzip")){
				 		bresult = this.runqueryzip(context, request, response);
				 	}
				 }
			   }
		 }
		// True comes only from a handler, and each handler either returns true or throws; false
		// therefore means that no action matched.
		return bresult;
	}

	/**
	 * Formats the date as year-month-day, e.g. 2 March 2015 gives "2015-03-02". A new
	 * SimpleDateFormat is built per call, so no formatter instance is shared between threads.
	 */
	public static String DateToStr(Date p_sdata)
	{
		return new SimpleDateFormat("yyyy-MM-dd", new Locale("ru")).format(p_sdata);
	}

	/**
	 * Uses the same pattern for a Timestamp; the time of day is dropped, so two timestamps on the
	 * same day give equal strings.
	 */
	public static String TimestampToStr(Timestamp p_dtimestamp)
	{
		return new SimpleDateFormat("yyyy-MM-dd", new Locale("ru")).format(p_dtimestamp);
	}



	/**
	 * Writes one ROW element per result row, with one attribute per column label. The GUID
	 * attribute must equal this handler's fixed string, otherwise UserException is raised before
	 * any SQL is built; an absent GUID reads as empty and fails this test.
	 */
	private boolean runquery(Context context, Element request, Element response) throws SQLException, UserException
	{
		// Command GUID authentication.
		if (request.getAttribute("GUID").compareTo("2BFC65AD-9B37-40E1-A2E4-25848D0259A9") != 0)
			throw new UserException("GUID Error RunQuery");

		// Get SQL text to executing.
		String CommandText = " "; 
		// Concatenates every direct CDATA child in document order, so the SQL may be split across
		// several sections; text nodes and child elements are ignored. Starting from a single
		// space lets a keyword at the very start still match the space-delimited checks below, and
		// with no CDATA the command is just " ".
		for (int i=0;i<request.getChildNodes().getLength();i++)
		{
			// Looking for CDATA of SQL...
			if (request.getChildNodes().item(i).getNodeType() == Node.CDATA_SECTION_NODE )
			{
				CDATASection cdata = (CDATASection)request.getChildNodes().item(i);
				CommandText = CommandText + cdata.getData();
			}
		}
	    // Fast SQL command check for incorrect text. 
	    String lowerText = CommandText.toLowerCase().replaceAll("[^\\w.]", " ");
	    // Before these tests, every character other than a letter, digit, underscore or dot has
	    // become a space, so "(DELETE" or a newline before "update" still matches. Example: "
	    // select 1;drop t" becomes " select 1 drop t", which contains " drop ". "gen_id" is tested
	    // without spaces, so it also matches inside longer identifiers.
	    if (lowerText.indexOf(" create ") >= 0) 
	    	throw new UserException("Create it is impossible to use in RunQuery");
	    if (lowerText.indexOf(" update ") >= 0)
	    	throw new UserException("Update it is impossible to use in RunQuery");
	    if (lowerText.indexOf(" insert ") >= 0)
	    	throw new UserException("Insert it is impossible to use in RunQuery");
	    if (lowerText.indexOf(" delete ") >= 0) 
	    	throw new UserException("Delete it is impossible to use in RunQuery");
	    if (lowerText.indexOf(" replace ") >= 0) 
	    	throw new UserException("Replace it is impossible to use in RunQuery");
	    if (lowerText.indexOf(" alter ") >= 0) 
	    	throw new UserException("Alter it is impossible to use in RunQuery");
	    if (lowerText.indexOf(" drop ") >= 0) 
	    	throw new UserException("Drop it is impossible to use in RunQuery");
	    if (lowerText.indexOf("gen_id") >= 0) 
	    	throw new UserException("Gen_Id it is impossible to use in RunQuery");


		// Executing select command.
	    PreparedStatement ps = context.prepareStatement("/* AzkExchange */" + CommandText);
	    // The finally block closes the statement whether binding, execution or row building fails;
	    // closing a JDBC Statement also closes its current ResultSet.
	    try
		{
			// Set SQL params.
			if (request.getElementsByTagName("PARAMDATA").getLength() > 0)
				for (int i=0; i < request.getElementsByTagName("PARAMDATA").item(0).getAttributes().getLength(); i++)
				{
					// PARAMTYPE pointed as ParamType
					if (request.getElementsByTagName("PARAMTYPE").getLength() > 0)
					{
		                // Parameter i+1 takes its value from attribute PARAM(i+1) of the first
		                // PARAMDATA and its kind from TYPE(i+1) of the first PARAMTYPE. The
		                // attribute count of PARAMDATA, whatever the names, sets how many are
		                // bound. Example: PARAM1="5" PARAM2="abc" with TYPE1="3" TYPE2="1" gives
		                // setInt(1,5) and setString(2,"abc"). getNamedItem returns null for a
		                // missing name, and the getNodeValue call then throws
		                // NullPointerException.
		                Node ParamType = request.getElementsByTagName("PARAMTYPE").item(0).getAttributes().getNamedItem("TYPE"+String.valueOf(i+1));
		                Node Param = request.getElementsByTagName("PARAMDATA").item(0).getAttributes().getNamedItem("PARAM"+String.valueOf(i+1));

		                // Type codes: "0" is a timestamp parsed by DateUtilities, "1" a string,
		                // "2" a long, "3" an int, and "4" a BigDecimal; any other code binds
		                // nothing at that position. When the request has no PARAMTYPE element at
		                // all, every parameter is parsed and bound as a timestamp.
		                if (ParamType.getNodeValue().compareTo("0") == 0)
		                	ps.setTimestamp(i+1, DateUtilities.instance().parseDateTime(Param.getNodeValue()));
		                else
		                	if (ParamType.getNodeValue().compareTo("1") == 0)
		                		ps.setString(i+1, Param.getNodeValue());
		                	else 
		                		if (ParamType.getNodeValue().compareTo("2") == 0)
		                			ps.setLong(i+1, Long.parseLong(Param.getNodeValue()));
		    	                else 
		    	                	if (ParamType.getNodeValue().compareTo("3") == 0)
		    	                		ps.setInt(i+1, Integer.parseInt(Param.getNodeValue()));
			                        else 
			                        	if (ParamType.getNodeValue().compareTo("4") == 0)
			                        		ps.setBigDecimal(i+1, new BigDecimal(Param.getNodeValue()));
					}
					else
						ps.setTimestamp(i+1, DateUtilities.instance().parseDateTime(request.getElementsByTagName("PARAMDATA").item(0).getAttributes().getNamedItem("PARAM"+String.valueOf(i+1)).getNodeValue()));
				}
			// Runs only after all parameters are bound, so a NumberFormatException from parsing
			// above aborts before the query executes.
			ResultSet rs = ps.executeQuery();

			// Have MetaData information? Filling result RowSet by MetaData...
			// Filling result RowSet by query results.
			if (request.getElementsByTagName("METADATA").getLength() > 0)
			{
				// Insert MetaData in Response...
				exchxml.copyElementInTo((Element)request.getElementsByTagName("METADATA").item(0),response);

				// Fill RowSet by rows. 
				exchxml.copyElementInTo((Element)request.getElementsByTagName("ROWDATA").item(0),response);
				// Looks up ROWDATA in response, not in request, after it has been passed to
				// exchxml.copyElementInTo; rows go under the first ROWDATA found in document
				// order.
				Element Rows = (Element)response.getElementsByTagName("ROWDATA").item(0);

				while (rs.next())
				{
					ElementImpl Row = (ElementImpl)Rows.appendChild(response.getOwnerDocument().createElement("ROW"));
					// DATE and TIMESTAMP columns with a non-empty value are rendered by
					// DateUtilities.formatDateTime, and DOUBLE columns come from getBigDecimal
					// rather than getString. Every other type, and a NULL or empty value of those
					// three, is written as getString returns it. The metadata is queried again for
					// each column of each row.
					for (int i=0;i < rs.getMetaData().getColumnCount(); i++)
					
						if ((rs.getMetaData().getColumnType(i+1) == Types.DATE) && (rs.getString(i+1) != null) && (!rs.getString(i+1).equals("")))
							Row.setAttribute(rs.getMetaData().getColumnLabel(i+1), DateUtilities.instance().formatDateTime(rs.getTimestamp(i+1)));
						else
							if (rs.getMetaData().getColumnType(i+1) == Types.TIMESTAMP && (rs.getString(i+1) != null) && (!rs.getString(i+1).equals("")))
								Row.setAttribute(rs.getMetaData().getColumnLabel(i+1), DateUtilities.instance().formatDateTime(rs.getTimestamp(i+1)));
							else
								if (rs.getMetaData().getColumnType(i+1) == Types.DOUBLE && (rs.getString(i+1) != null) && (!rs.getString(i+1).equals("")))
									Row.setAttribute(rs.getMetaData().getColumnLabel(i+1), rs.getBigDecimal(i+1).toString());
								else
									Row.setAttribute(rs.getMetaData().getColumnLabel(i+1), rs.getString(i+1));
				}
			}
			else // No MetaData: append rows directly to the response.
			{
				// Without METADATA, each ROW becomes a direct child of response, under the same
				// per-column conversion rules.
				while (rs.next())
				{
					ElementImpl Row = (ElementImpl)response.appendChild(response.getOwnerDocument().createElement("ROW"));
					for (int i=0;i<rs.getMetaData().getColumnCount();i++)

						if (rs.getMetaData().getColumnType(i+1) == Types.DATE && rs.getString(i+1) != null && !rs.getString(i+1).equals(""))
							Row.setAttribute(rs.getMetaData().getColumnLabel(i+1), DateUtilities.instance().formatDateTime(rs.getTimestamp(i+1)));
						else 
							if (rs.getMetaData().getColumnType(i+1) == Types.TIMESTAMP && rs.getString(i+1) != null && !rs.getString(i+1).equals(""))
								Row.setAttribute(rs.getMetaData().getColumnLabel(i+1), DateUtilities.instance().formatDateTime(rs.getTimestamp(i+1)));
							else
								if (rs.getMetaData().getColumnType(i+1) == Types.DOUBLE && rs.getString(i+1) != null && !rs.getString(i+1).equals(""))
									Row.setAttribute(rs.getMetaData().getColumnLabel(i+1), rs.getBigDecimal(i+1).toString());
								else 
									Row.setAttribute(rs.getMetaData().getColumnLabel(i+1), rs.getString(i+1));
				}
			}
		}
		finally
		{
			ps.close();
		}
		return true;
	}

	/**
	 * Works like runquery with its own GUID string, plus an optional row cap. When PARAMDATAEX is
	 * present, only the first ROWCOUNT rows become ROW elements. For each later row, the values of
	 * the columns named FIELD1 to FIELDn are collected into a ROWID element instead.
	 */
	private boolean runqueryex(Context context, Element request, Element response) throws SQLException, UserException
		{

			// Command GUID authentication.
	        if (request.getAttribute("GUID").compareTo("2BFC65AD-9B37-40E1-A2E4-25848D0259AA") != 0) throw new UserException("GUID Error RunQueryEx");
				// Get SQL text to executing.
				String CommandText = " "; 
				for(int i=0; i<request.getChildNodes().getLength(); i++){
					// Looking for CDATA of SQL...
					if (request.getChildNodes().item(i).getNodeType() == Node.CDATA_SECTION_NODE ){
						CDATASection cdata = (CDATASection)request.getChildNodes().item(i);
						CommandText = CommandText + cdata.getData();
					}
				}
				// Fast SQL command check for incorrect text.
				String lowerText = CommandText.toLowerCase().replaceAll("[^\\w.]", " ");
				if (lowerText.indexOf(" create ") >= 0) throw new UserException("Create it is impossible to use in RunQueryEx");
				if (lowerText.indexOf(" update ") >= 0) throw new UserException("Update it is impossible to use in RunQueryEx");
				if (lowerText.indexOf(" insert ") >= 0) throw new UserException("Insert it is impossible to use in RunQueryEx");
				if (lowerText.indexOf(" delete ") >= 0) throw new UserException("Delete it is impossible to use in RunQueryEx");
				if (lowerText.indexOf(" replace ") >= 0) throw new UserException("Replace it is impossible to use in RunQueryEx");
				if (lowerText.indexOf(" alter ") >= 0) throw new UserException("Alter it is impossible to use in RunQueryEx");
				if (lowerText.indexOf(" drop ") >= 0) throw new UserException("Drop it is impossible to use in RunQueryEx");
				if (lowerText.indexOf("gen_id") >= 0) throw new UserException("Gen_Id it is impossible to use in RunQueryEx");
				// Executing select command.
				PreparedStatement ps = context.prepareStatement("/* AzkExchange */" + CommandText);
				// With no PARAMDATAEX the cap stays at this value, so a ROWID element appears only
				// if more rows than this are read.
				int countrow = 900000000;
				// Counts every row read, including rows past the cap; it is compared with countrow
				// after the statement is closed to decide whether ROWID is written.
				int iresult = 0;
				// Collects the key values of rows past the cap, with each value followed by a
				// comma.
				StringBuilder strrowid = new StringBuilder("");
				// Raw list of the column names given by FIELD1 to FIELDn; each entry is cast back
				// to String when read.
				ArrayList lstFields = new ArrayList();
				try
				{
					if(request.getElementsByTagName("PARAMDATAEX").getLength() > 0){

						Node paramDataEx = request.getElementsByTagName("PARAMDATAEX").item(0);

						// ROWCOUNT must be present and an integer, otherwise a
						// NullPointerException or NumberFormatException is thrown. A value of 0
						// sends every row to ROWID.
						countrow = Integer.parseInt(paramDataEx.getAttributes().getNamedItem("ROWCOUNT").getNodeValue());

						// FIELDS gives how many FIELDk attributes to read; FIELDS="2" reads FIELD1
						// and FIELD2, and each of them must exist.
						for(int i=0; i < Integer.parseInt(paramDataEx.getAttributes().getNamedItem("FIELDS").getNodeValue()); i++){
							lstFields.add(paramDataEx.getAttributes().getNamedItem("FIELD"+String.valueOf(i+1)).getNodeValue());
						}
					}

					// Binding follows the same PARAMDATA/PARAMTYPE rules as runquery.
					if(request.getElementsByTagName("PARAMDATA").getLength() > 0){
						for(int i=0; i < request.getElementsByTagName("PARAMDATA").item(0).getAttributes().getLength(); i++){
							if (request.getElementsByTagName("PARAMTYPE").getLength() > 0){
				                Node ParamType = request.getElementsByTagName("PARAMTYPE").item(0).getAttributes().getNamedItem("TYPE"+String.valueOf(i+1));
				                Node Param = request.getElementsByTagName("PARAMDATA").item(0).getAttributes().getNamedItem("PARAM"+String.valueOf(i+1));
				                if (ParamType.getNodeValue().compareTo("0") == 0)
				                	ps.setTimestamp(i+1, DateUtilities.instance().parseDateTime(Param.getNodeValue()));
				                else
				                	if (ParamType.getNodeValue().compareTo("1") == 0)
				                		ps.setString(i+1, Param.getNodeValue());
				                	else
				                		if (ParamType.getNodeValue().compareTo("2") == 0)
				                			ps.setLong(i+1, Long.parseLong(Param.getNodeValue()));
							                else
							                	if (ParamType.getNodeValue().compareTo("3") == 0)
							                		ps.setInt(i+1, Integer.parseInt(Param.getNodeValue()));
								                else
								                	if (ParamType.getNodeValue().compareTo("4") == 0)
								                		ps.setBigDecimal(i+1, new BigDecimal(Param.getNodeValue()));
							}
							else
								ps.setTimestamp(i+1, DateUtilities.instance().parseDateTime(request.getElementsByTagName("PARAMDATA").item(0).getAttributes().getNamedItem("PARAM"+String.valueOf(i+1)).getNodeValue()));
						}
					}
					ResultSet rs = ps.executeQuery();

					// Have MetaData information? Filling result RowSet by MetaData...
					// Filling result RowSet by query results.
					if (request.getElementsByTagName("METADATA").getLength()>0){
						// Insert MetaData in Response...
						exchxml.copyElementInTo((Element)request.getElementsByTagName("METADATA").item(0), response);
						// Fill RowSet by rows.
						exchxml.copyElementInTo((Element)request.getElementsByTagName("ROWDATA").item(0), response);
						Element Rows = (Element)response.getElementsByTagName("ROWDATA").item(0);

						while (rs.next()){
							iresult++;
							// Example: with ROWCOUNT="2", FIELDS="1", FIELD1="ID" and rows whose
							// IDs are 10, 20, 30 and 40, rows 1 and 2 produce ROW elements, while
							// rows 3 and 4 append "30," and "40,", giving ROWID "30,40,".
							if(iresult > countrow){
								// Looks up columns by label through getString(String); a label
								// that is not in the result set makes the driver throw
								// SQLException.
								for(int i = 0; i < lstFields.size(); i++)
									strrowid.append(rs.getString((String)lstFields.get(i)) == null ? "" : rs.getString((String)lstFields.get(i))).append(",");
								// Skips ROW creation for capped rows, but the loop keeps reading,
								// so the whole result set is still fetched.
								continue;
							}
							Element Row = (Element)Rows.appendChild(response.getOwnerDocument().createElement("ROW"));
							for (int i=0;i<rs.getMetaData().getColumnCount();i++)
								if ((rs.getMetaData().getColumnType(i+1) == Types.DATE) && (rs.getString(i+1) != null) && (!rs.getString(i+1).equals("")))
									Row.setAttribute(rs.getMetaData().getColumnLabel(i+1), DateUtilities.instance().formatDateTime(rs.getTimestamp(i+1)));
								else
									if (rs.getMetaData().getColumnType(i+1) == Types.TIMESTAMP && (rs.getString(i+1) != null) && (!rs.getString(i+1).equals("")))
										Row.setAttribute(rs.getMetaData().getColumnLabel(i+1), DateUtilities.instance().formatDateTime(rs.getTimestamp(i+1)));
									else
										if (rs.getMetaData().getColumnType(i+1) == Types.DOUBLE && (rs.getString(i+1) != null) && (!rs.getString(i+1).equals("")))
											Row.setAttribute(rs.getMetaData().getColumnLabel(i+1), rs.getBigDecimal(i+1).toString());

										else
											Row.setAttribute(rs.getMetaData().getColumnLabel(i+1), rs.getString(i+1));
						}
					}
					else // No MetaData: append rows directly; rows past ROWCOUNT only contribute their key fields to ROWID.
					{
						while (rs.next()){
							iresult++;
							if(iresult > countrow){
								for(int i = 0; i < lstFields.size(); i++){
									
									// A NULL key adds nothing, but the comma is still appended
									// after every field, so each capped row adds exactly FIELDS
									// commas.
									if( rs.getString((String)lstFields.get(i)) == null ) strrowid.append(""); else strrowid.append(rs.getString((String)lstFields.get(i)));
									strrowid.append(",");								
								}
							} else {					
								Element Row = (Element)response.appendChild(response.getOwnerDocument().createElement("ROW"));

								for (int i=0; i < rs.getMetaData().getColumnCount(); i++)
									if ((rs.getMetaData().getColumnType(i+1) == Types.DATE) && (rs.getString(i+1) != null) && (!rs.getString(i+1).equals("")))
										Row.setAttribute(rs.getMetaData().getColumnLabel(i+1), DateUtilities.instance().formatDateTime(rs.getTimestamp(i+1)));
									else
										if (rs.getMetaData().getColumnType(i+1) == Types.TIMESTAMP && (rs.getString(i+1) != null) && (!rs.getString(i+1).equals("")))
											Row.setAttribute(rs.getMetaData().getColumnLabel(i+1), DateUtilities.instance().formatDateTime(rs.getTimestamp(i+1)));
										else
											if (rs.getMetaData().getColumnType(i+1) == Types.DOUBLE && (rs.getString(i+1) != null) && (!rs.getString(i+1).equals("")))
												Row.setAttribute(rs.getMetaData().getColumnLabel(i+1), rs.getBigDecimal(i+1).toString());
											else
												Row.setAttribute(rs.getMetaData().getColumnLabel(i+1), rs.getString(i+1));
							}
						}
					}
			}
			finally
			{
				ps.close();
			}
			// Appends ROWID as the last child of response, even on the METADATA path, and runs
			// after the finally block because it needs only strrowid. With no FIELDk entries,
			// ROWID is present but empty.
			if(iresult > countrow) response.appendChild(response.getOwnerDocument().createElement("ROWID")).setTextContent(strrowid.toString());
			return true;
		}

		/**
		 * Returns all rows as one CDATA string inside a RESULT element. The string starts with a
		 * header of "~label" for each column followed by "~~". Each value is then written as
		 * "length:text", with NULL and empty values both written as "0:".
		 */
		private boolean runquerypack(Context context, Element request, Element response) throws SQLException, UserException
		{
	
			// Command GUID authentication.
			if (request.getAttribute("GUID").compareTo("2BFC65AD-9B37-40E1-A2E4-25848D0259AB") != 0) throw new UserException("GUID Error RunQueryPack");
				// Get SQL text to executing.
				String CommandText = " "; 
				for (int i=0;i<request.getChildNodes().getLength();i++){
					// Looking for CDATA of SQL...
					if (request.getChildNodes().item(i).getNodeType() == Node.CDATA_SECTION_NODE ){
						CDATASection cdata = (CDATASection)request.getChildNodes().item(i);
						CommandText = CommandText + cdata.getData();
					}
				}
				// Fast SQL command check for incorrect text.
				String lowerText = CommandText.toLowerCase().replaceAll("[^\\w.]", " ");
				if (lowerText.indexOf(" create ") >= 0) throw new UserException("Create it is impossible to use in RunQueryPack");
				if (lowerText.indexOf(" update ") >= 0) throw new UserException("Update it is impossible to use in RunQueryPack");
				if (lowerText.indexOf(" insert ") >= 0) throw new UserException("Insert it is impossible to use in RunQueryPack");
				if (lowerText.indexOf(" delete ") >= 0) throw new UserException("Delete it is impossible to use in RunQueryPack");
				if (lowerText.indexOf(" replace ") >= 0) throw new UserException("Replace it is impossible to use in RunQueryPack");
				if (lowerText.indexOf(" alter ") >= 0) throw new UserException("Alter it is impossible to use in RunQueryPack");
				if (lowerText.indexOf(" drop ") >= 0) throw new UserException("Drop it is impossible to use in RunQueryPack");
				if (lowerText.indexOf("gen_id") >= 0) throw new UserException("Gen_Id it is impossible to use in RunQueryPack");
				// Executing select command.
				PreparedStatement ps = context.prepareStatement("/* AzkExchange */" + CommandText);
				try
				{
					// Set SQL params.
					if (request.getElementsByTagName("PARAMDATA").getLength() > 0)
						for (int i=0; i < request.getElementsByTagName("PARAMDATA").item(0).getAttributes().getLength(); i++)
						{
							// PARAMTYPE pointed as ParamType
							if (request.getElementsByTagName("PARAMTYPE").getLength() > 0)
							{
				                Node ParamType = request.getElementsByTagName("PARAMTYPE").item(0).getAttributes().getNamedItem("TYPE"+String.valueOf(i+1));
                				Node Param = request.getElementsByTagName("PARAMDATA").item(0).getAttributes().getNamedItem("PARAM"+String.valueOf(i+1));
 
				                if (ParamType.getNodeValue().compareTo("0") == 0)
				                	ps.setTimestamp(i+1, DateUtilities.instance().parseDateTime(Param.getNodeValue()));
				                else
				                	if (ParamType.getNodeValue().compareTo("1") == 0)
				                		ps.setString(i+1, Param.getNodeValue());
					                else
					                	if (ParamType.getNodeValue().compareTo("2") == 0)
					                		ps.setLong(i+1, Long.parseLong(Param.getNodeValue()));
				                        else
				                        	if (ParamType.getNodeValue().compareTo("3") == 0)
				                        		ps.setInt(i+1, Integer.parseInt(Param.getNodeValue()));
		    	                            else
		    	                            	if (ParamType.getNodeValue().compareTo("4") == 0)
		    	                            		ps.setBigDecimal(i+1, new BigDecimal(Param.getNodeValue()));
				            }
			            	else
			            		ps.setTimestamp(i+1, DateUtilities.instance().parseDateTime(request.getElementsByTagName("PARAMDATA").item(0).getAttributes().getNamedItem("PARAM"+String.valueOf(i+1)).getNodeValue()));
			        	}
					ResultSet rs = ps.executeQuery();
	
					// Filling result RowSet by results.
					boolean firstrow = true;
					// The header and the values share this builder; an empty result leaves it
					// empty, so RESULT gets an empty CDATA with no header.
					StringBuilder strResult = new StringBuilder("");
	
					while (rs.next()){
						// Is the first row ?
						if (firstrow)
						{
							// The header is written once, on the first row, because the labels
							// come from this result set's metadata; columns ID and NAME give
							// "~ID~NAME~~".
							firstrow = false;
							// 'Fill' first row by Field Names.
							for (int i=0;i<rs.getMetaData().getColumnCount();i++)
							{
								strResult.append("~");
								strResult.append(rs.getMetaData().getColumnLabel(i+1));
							}
							strResult.append("~~");
						}
	
	                    // Example: rows (1,"Ann") and (2,NULL) give "1:13:Ann1:20:", so the full
	                    // text is "~ID~NAME~~1:13:Ann1:20:". No row separator is written, so a
	                    // reader splits rows using the column count from the header. The length
	                    // prefix lets values contain ':' or '~' without escaping.
	                    for (int i=0;i<rs.getMetaData().getColumnCount();i++)
	                    {
	                       	// NULL and the empty string both become "0:", so a reader cannot tell
	                       	// them apart.
	                       	if (rs.getString(i+1) == null)
	                       	{
	                       		strResult.append("0:");
	                       	}
	                       	else
	                       	{
	                            if (rs.getString(i+1).equals(""))
	                            {
	                                strResult.append("0:");
	                            }
	                            else
	                           	{
	                                String s;
	
	                                if (rs.getMetaData().getColumnType(i+1) == Types.DATE)
	                                	s = DateUtilities.instance().formatDateTime(rs.getTimestamp(i+1));
	                                else
	                                	if (rs.getMetaData().getColumnType(i+1) == Types.TIMESTAMP)
	                               			s = DateUtilities.instance().formatDateTime(rs.getTimestamp(i+1));
	                               		else
	                               			if (rs.getMetaData().getColumnType(i+1) == Types.DOUBLE)
	                               					s = rs.getBigDecimal(i+1).toString();
	                               				else
	                               					s = rs.getString(i+1);
	
	                                // The prefix is String.length(), which counts UTF-16 chars,
	                                // not bytes.
	                                strResult.append(Integer.toString(s.length()));
	                                strResult.append(":");
	                               	strResult.append(s);
	                           	}
	                       	}
	                	}
					}
					
					Element Result = (Element)response.appendChild(response.getOwnerDocument().createElement("RESULT"));
					CDATASection csData = response.getOwnerDocument().createCDATASection(strResult.toString());
					Result.appendChild(csData);
				}
				finally
				{
					ps.close();
				}
				return true;
		}
		
	/**
	 * Uses the same header and "length:text" encoding as runquerypack under its own GUID string,
	 * but only the value part is compressed. The values are encoded as Cp1251 bytes, gzipped and
	 * Base64-encoded, then appended directly after the plain header. For the earlier example, the
	 * CDATA is "~ID~NAME~~" followed by the Base64 of the gzipped bytes of "1:13:Ann1:20:".
	 */
	private boolean runqueryzip(Context context, Element request, Element response) throws SQLException, UserException
	{
		// Command GUID authentication.
		if (request.getAttribute("GUID").compareTo("2BFC65AD-9B37-40E1-A2E4-25848D0259AD") != 0) throw new UserException("GUID Error RunQueryZip");
		// Get SQL text to executing.
		String CommandText = " "; 
		for (int i=0;i<request.getChildNodes().getLength();i++){
			// Looking for CDATA of SQL...
			if (request.getChildNodes().item(i).getNodeType() == Node.CDATA_SECTION_NODE ){
				CDATASection cdata = (CDATASection)request.getChildNodes().item(i);
				CommandText = CommandText + cdata.getData();
			}
		}
		// Fast SQL command check for incorrect text.
		String lowerText = CommandText.toLowerCase().replaceAll("[^\\w.]", " ");
		if (lowerText.indexOf(" create ") >= 0) throw new UserException("Create it is impossible to use in RunQueryZip");
		if (lowerText.indexOf(" update ") >= 0) throw new UserException("Update it is impossible to use in RunQueryZip");
		if (lowerText.indexOf(" insert ") >= 0) throw new UserException("Insert it is impossible to use in RunQueryZip");
		if (lowerText.indexOf(" delete ") >= 0) throw new UserException("Delete it is impossible to use in RunQueryZip");
		if (lowerText.indexOf(" replace ") >= 0) throw new UserException("Replace it is impossible to use in RunQueryZip");
		if (lowerText.indexOf(" alter ") >= 0) throw new UserException("Alter it is impossible to use in RunQueryZip");
		if (lowerText.indexOf(" drop ") >= 0) throw new UserException("Drop it is impossible to use in RunQueryZip");
		if (lowerText.indexOf("gen_id") >= 0) throw new UserException("Gen_Id it is impossible to use in RunQueryZip");
		// Executing select command.
		PreparedStatement ps = context.prepareStatement("/* AzkExchange */" + CommandText);
		try
		{
			// Set SQL params.
			if (request.getElementsByTagName("PARAMDATA").getLength() > 0)
				for (int i=0; i < request.getElementsByTagName("PARAMDATA").item(0).getAttributes().getLength(); i++){
					// PARAMTYPE pointed as ParamType
					if (request.getElementsByTagName("PARAMTYPE").getLength() > 0){
						Node paramType = request.getElementsByTagName("PARAMTYPE").item(0).getAttributes().getNamedItem("TYPE"+String.valueOf(i+1));
						Node param = request.getElementsByTagName("PARAMDATA").item(0).getAttributes().getNamedItem("PARAM"+String.valueOf(i+1));
		                
						if (paramType.getNodeValue().compareTo("0") == 0)
		                	ps.setTimestamp(i+1, DateUtilities.instance().parseDateTime(param.getNodeValue()));
		                else
		                	if (paramType.getNodeValue().compareTo("1") == 0)
		                		ps.setString(i+1, param.getNodeValue());
			                else
			                	if (paramType.getNodeValue().compareTo("2") == 0)
			                		ps.setLong(i+1, Long.parseLong(param.getNodeValue()));
		                        else
		                        	if (paramType.getNodeValue().compareTo("3") == 0)
		                        		ps.setInt(i+1, Integer.parseInt(param.getNodeValue()));
		    	                else
		    	                	if (paramType.getNodeValue().compareTo("4") == 0)
		    	                		ps.setBigDecimal(i+1, new BigDecimal(param.getNodeValue()));
		            }
		            else
		            	ps.setTimestamp(i+1, DateUtilities.instance().parseDateTime(request.getElementsByTagName("PARAMDATA").item(0).getAttributes().getNamedItem("PARAM"+String.valueOf(i+1)).getNodeValue()));
		        }
			ResultSet rs = ps.executeQuery();
			// Filling result RowSet by results.
			boolean firstRow = true;
			// Keeping the header and values in separate builders lets only the values be
			// compressed while the header stays readable.
			StringBuilder resultField = new StringBuilder("");
			StringBuilder resultValue = new StringBuilder("");
			
			while (rs.next()){
				// Is the first row ?
				if (firstRow){
					firstRow = false;
					// 'Fill' first row by Field Names.
					for (int i=0;i<rs.getMetaData().getColumnCount();i++){
						resultField.append("~");
						resultField.append(rs.getMetaData().getColumnLabel(i+1));
					}
					resultField.append("~~");
				}
				for (int i=0;i<rs.getMetaData().getColumnCount();i++)
				{
					if (rs.getString(i+1) == null){
						resultValue.append("0:");
					}
					else{
						if (rs.getString(i+1).equals("")){
							resultValue.append("0:");
						}
						else{
							String s;
							if (rs.getMetaData().getColumnType(i+1) == Types.DATE)
								s = DateUtilities.instance().formatDateTime(rs.getTimestamp(i+1));
	                        else
		                        if (rs.getMetaData().getColumnType(i+1) == Types.TIMESTAMP)
		                        	s = DateUtilities.instance().formatDateTime(rs.getTimestamp(i+1));
		                        else
		                        	if (rs.getMetaData().getColumnType(i+1) == Types.DOUBLE)
		                        		s = rs.getBigDecimal(i+1).toString();
		                            else
		                            	s = rs.getString(i+1);
	                            		resultValue.append(Integer.toString(s.length()));
	                            		resultValue.append(":");
	                            		resultValue.append(s);
						  }
					} 
				}
			}
			// Filling 'RESULT' 
			Element Result = (Element)response.appendChild(response.getOwnerDocument().createElement("RESULT"));
			CDATASection csData;
			// If firstRow is still true, no row was read; RESULT then gets an empty CDATA, with no
			// header.
			if (!firstRow){
				try
	            {
	        		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        		GZIPOutputStream gos = new GZIPOutputStream(baos);
	                // Cp1251 is a single-byte charset, so for characters it can represent, the
	                // char-count prefixes also equal byte counts in the decompressed data.
	                // getBytes replaces a character it cannot map with a substitute byte.
	                gos.write(resultValue.toString().getBytes("Cp1251"));
	                // Closing the gzip stream writes the final compressed block and trailer; baos
	                // is read only after this, so the Base64 text holds a complete gzip stream.
	                gos.close();
	                resultField.append(Base64.encode(baos.toByteArray()));
	                csData = response.getOwnerDocument().createCDATASection(resultField.toString());
	            }
	            catch (Throwable e)
	            {
	                // Any Throwable while packing, such as an unsupported charset, is rethrown as
	                // UserException with its text appended.
	                throw new UserException("Packing error in RunQueryZip: " + e);
	            }
	        }
	        else
	            csData = response.getOwnerDocument().createCDATASection("");
	            // This call sits outside the else branch, so it runs in both cases and RESULT
	            // always receives exactly one CDATA child.
	            Result.appendChild(csData);
	    }
	    finally
		{
			ps.close();
		}
	    // Returns true only after the statement has been closed in the finally block.
	    return true;
	}
}
