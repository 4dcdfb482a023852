/*
 * Dispatches an XML job by its action attribute to one of three routines that update document rows
 * in a table picked by class id. For "move" and "rest", each element child of the job names one
 * document through EXCH_CLASSREF and EXCH_DOCUMENTREF. The stored Version is compared with the
 * child's VERSION before ExtStatus_Id is set to 1 or 0, and an Exch_Document row is then inserted
 * or marked restored. For "foreign_key" and "guid_fk", attributes on the job itself name one
 * document whose Foreign_Key or Guid_Fk column is overwritten after the same version check. Every
 * routine resolves its table through tableforclass, and taskName is the only state kept between
 * calls.
 */
package com.valritix.azkserver.azkexchange;

import com.valritix.server.Context;
import com.valritix.server.UserException;
import com.valritix.server.processor.Processor;
import com.valritix.server.processor.TaskStatus;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class excharhiv
implements Processor
{
    /**
     * Last task name handed to process, reported by getStatus; it stays empty until the first
     * call.
     */
    protected String taskName = "";

    public TaskStatus getStatus()
    {
        // Only the task name varies between calls; every other constructor argument is a fixed
        // literal.
        return new TaskStatus(1, 0, taskName, 1, 0, "");
    }

    /**
     * Does nothing, so a running move or rest loop cannot be stopped through this method.
     */
    public void cancel()
    {
    }

    public boolean process(Context context, Element job, String taskName, Element response)
        throws SQLException, UserException
    {
        // The name is recorded under the instance monitor before dispatch, so getStatus reports
        // the task now being run.
        synchronized(this)
        {
            this.taskName = taskName;
        }
        // Matching is exact and case-sensitive; a missing action attribute gives an empty string,
        // which matches nothing and returns false.
        if(job.getAttribute("action").equals("move"))
            return move(context, job, response);
        if(job.getAttribute("action").equals("rest"))
            return rest(context, job, response);
        if(job.getAttribute("action").equals("foreign_key"))
            return foreign_key_guid_fk(context, job, response, "Foreign_Key");
        if(job.getAttribute("action").equals("guid_fk"))
            return foreign_key_guid_fk(context, job, response, "Guid_Fk");
        else
            return false;
    }

    // Maps a document class id to the table holding documents of that class
    private String tableforclass(int classid)
        throws UserException
    {
        // Several ids share a table, for example 5, 13 and 24 all give PayOrder. For that reason
        // every query also filters on DocumentClass_Id, so rows of the other classes in the same
        // table are left alone.
        switch(classid)
        {
        case 5:
            return "PayOrder";

        case 19:
            return "IncOrder";

        case 24:
            return "PayOrder";

        case 43:
            return "IncOrder";

        case 48:
            return "BudgOrder";

        case 104:
            return "SrcAdvice";

        case 75:
            return "PayRequest";

        case 118:
            return "SrcRequest";

        case 117:
            return "KbkDetail";

        case 100:
            return "BudgOrder";

        case 11:
            return "BudgOrder";

        case 12002: 
            return "TargetGrantOper";

        case 101:
            return "BudgOrder";

        case 13:
            return "PayOrder";

        case 194: 
            return "AubucashRequest";

        case 106:
            return "ExpAdvice";

        case 47:
            return "InReOrder";

        case 195: 
            return "AubucashRequest";

        case 148:
            return "ExpSchedule";

        case 149:
            return "ExpScheduleRegistry";

        case 198: 
            return "PayDetail";

        case 114:
            return "PayDetail";

        case 79:
            return "SrcOrder";

        case 80:
            return "SrcOrder";

        case 182: 
            return "CancelReqOrder";

        case 137: 
            return "RegPassingFk";

        case 221: 
            return "unspentfundsdecode";

        case 222: 
            return "unspentfundsdecode";
        }
        // Any id not listed throws here before SQL runs for that item, but earlier children of the
        // same job have already been written.
        throw new UserException("Для " + String.valueOf(classid) + " класса документов нет обработки");
    }

    /**
     * Returns true once every element child has passed. The first failing child throws and stops
     * the loop.
     */
    private boolean move(Context context, Element job, Element response)
        throws UserException, SQLException
    {
        for(int i = 0; i < job.getChildNodes().getLength(); i++)
            if(job.getChildNodes().item(i).getLocalName() != null)
            {
                Element item = (Element)job.getChildNodes().item(i);
                // EXCH_CLASSREF is parsed as a long and narrowed to int for the switch; only names
                // returned by tableforclass reach the SQL text.
                PreparedStatement preparedstatement = context.prepareStatement("/* AzkExchange */ Select Version, Document_Id From  " + tableforclass((int)Long.parseLong(item.getAttribute("EXCH_CLASSREF"))) + " Where Id = ? And DocumentClass_Id = ?");
                long documentId;
                try
                {
                    preparedstatement.setLong(1, Long.parseLong(item.getAttribute("EXCH_DOCUMENTREF")));
                    preparedstatement.setLong(2, Long.parseLong(item.getAttribute("EXCH_CLASSREF")));
                    ResultSet resultset = preparedstatement.executeQuery();
                    // The comparison is exact string equality; a mismatch throws UserException(2)
                    // before any update is made for this item.
                    resultset.next();
                    if(resultset.getString("VERSION").compareTo(item.getAttribute("VERSION")) != 0)
                        throw new UserException(2);
                    // Document_Id, not Id, is kept because the class 137 step below links
                    // PayDetail rows through it.
                    documentId = resultset.getLong("DOCUMENT_ID");
                }
                catch(SQLException e)
                {
                    // Driver errors are rewrapped with their text, and the finally block still
                    // closes the statement.
                    throw new UserException("Ошибка в SQL запросе : " + e);
                }
                finally
                {
                    preparedstatement.close();
                }
                preparedstatement = context.prepareStatement("/* AzkExchange */ Update " + tableforclass((int)Long.parseLong(item.getAttribute("EXCH_CLASSREF"))) + " Set ExtStatus_Id = 1 Where Id = ? And DocumentClass_Id = ?");
                try
                {
                    preparedstatement.setLong(1, Long.parseLong(item.getAttribute("EXCH_DOCUMENTREF")));
                    preparedstatement.setLong(2, Long.parseLong(item.getAttribute("EXCH_CLASSREF")));
                    preparedstatement.executeUpdate();
                }
                catch(SQLException e)
                {
                    throw new UserException("Ошибка в SQL запросе : " + e);
                }
                finally
                {
                    preparedstatement.close();
                }
                // For class 137 the status change cascades to linked PayDetail rows. Only rows
                // with DispStatus_Id 16 whose ExtStatus_Id is still 0 are raised to 1.
                if((int)Long.parseLong(item.getAttribute("EXCH_CLASSREF")) == 137)
                {
                    preparedstatement = context.prepareStatement("/* AzkExchange */ Update PayDetail Set ExtStatus_Id = 1 Where RegPassingFk_Id = ? And DispStatus_Id = 16 And ExtStatus_Id = 0");
                    try
                    {
                        preparedstatement.setLong(1, documentId);
                        preparedstatement.executeUpdate();
                    }
                    catch(SQLException e)
                    {
                        throw new UserException("Ошибка в SQL запросе : " + e);
                    }
                    finally
                    {
                        preparedstatement.close();
                    }
                }
                // One archive row per child joins the job-level EXCH_NAME, EXCH_DATE and
                // EXCH_PACKET with the item's own EXCH_NUMBER, references and the session user.
                preparedstatement = context.prepareStatement("/* AzkExchange */ Insert Into Exch_Document(Exch_Name, Exch_Date, Exch_Packet, Exch_Number, Exch_DocumentRef," + "Exch_ClassRef, Exch_Create_UserRef) Values(?, ?, ?, ?, ?, ?, ?)");
                try
                {
                    preparedstatement.setString(1, job.getAttribute("EXCH_NAME"));
                    // The timestamp comes from the job's EXCH_DATE attribute, so all items of one
                    // job share it.
                    preparedstatement.setTimestamp(2, DateUtilities.instance().parseDateTime(job.getAttribute("EXCH_DATE")));
                    preparedstatement.setLong(3, Long.parseLong(job.getAttribute("EXCH_PACKET")));
                    preparedstatement.setLong(4, Long.parseLong(item.getAttribute("EXCH_NUMBER")));
                    preparedstatement.setLong(5, Long.parseLong(item.getAttribute("EXCH_DOCUMENTREF")));
                    preparedstatement.setLong(6, Long.parseLong(item.getAttribute("EXCH_CLASSREF")));
                    preparedstatement.setLong(7, context.session.user_id);
                    preparedstatement.executeUpdate();
                }
                catch(SQLException e)
                {
                    // The item's EXCH_NUMBER is prepended so the failing child can be identified
                    // in the message.
                    throw new UserException(item.getAttribute("EXCH_NUMBER") + "Ошибка в SQL запросе : " + e);
                }
                finally
                {
                    preparedstatement.close();
                }
            }

        return true;
    }

    /**
     * Undoes move for each element child: same version check, ExtStatus_Id back to 0, and the open
     * Exch_Document row is closed instead of a new one being inserted.
     */
    private boolean rest(Context context, Element job, Element response)
        throws UserException, SQLException
    {
        for(int i = 0; i < job.getChildNodes().getLength(); i++)
            if(job.getChildNodes().item(i).getLocalName() != null)
            {
                Element item = (Element)job.getChildNodes().item(i);
                PreparedStatement preparedstatement = context.prepareStatement("/* AzkExchange */ Select Version, Document_Id From  " + tableforclass((int)Long.parseLong(item.getAttribute("EXCH_CLASSREF"))) + " Where Id = ? And DocumentClass_Id = ?");
                long documentId;
                try
                {
                    preparedstatement.setLong(1, Long.parseLong(item.getAttribute("EXCH_DOCUMENTREF")));
                    preparedstatement.setLong(2, Long.parseLong(item.getAttribute("EXCH_CLASSREF")));
                    ResultSet resultset = preparedstatement.executeQuery();
                    resultset.next();
                    if(resultset.getString("VERSION").compareTo(item.getAttribute("VERSION")) != 0)
                        throw new UserException(2);
                    // Kept for the class 137 cascade, which matches PayDetail.RegPassingFk_Id
                    // against Document_Id.
                    documentId = resultset.getLong("DOCUMENT_ID");
                }
                catch(SQLException e)
                {
                    throw new UserException("Ошибка в SQL запросе : " + e);
                }
                finally
                {
                    preparedstatement.close();
                }
                preparedstatement = context.prepareStatement("/* AzkExchange */ Update " + tableforclass((int)Long.parseLong(item.getAttribute("EXCH_CLASSREF"))) + " Set ExtStatus_Id = 0 Where Id = ? And DocumentClass_Id = ?");
                try
                {
                    preparedstatement.setLong(1, Long.parseLong(item.getAttribute("EXCH_DOCUMENTREF")));
                    preparedstatement.setLong(2, Long.parseLong(item.getAttribute("EXCH_CLASSREF")));
                    preparedstatement.executeUpdate();
                }
                catch(SQLException e)
                {
                    throw new UserException("Ошибка в SQL запросе : " + e);
                }
                finally
                {
                    preparedstatement.close();
                }
                if((int)Long.parseLong(item.getAttribute("EXCH_CLASSREF")) == 137)
                {
                    // This is the reverse of the move cascade: only PayDetail rows with
                    // DispStatus_Id 16 that are at 1 go back to 0.
                    preparedstatement = context.prepareStatement("/* AzkExchange */ Update PayDetail Set ExtStatus_Id = 0 Where RegPassingFk_Id = ? And DispStatus_Id = 16 And ExtStatus_Id = 1");
                    try
                    {
                        preparedstatement.setLong(1, documentId);
                        preparedstatement.executeUpdate();
                    }
                    catch(SQLException e)
                    {
                        throw new UserException("Ошибка в SQL запросе : " + e);
                    }
                    finally
                    {
                        preparedstatement.close();
                    }
                }
                // Marks the open archive record as restored with the next restore number
                preparedstatement = context.prepareStatement("/* AzkExchange */ Update Exch_Document Set Exch_Restore = (Select Max(Exch_Restore) + 1 From Exch_Document " + "Where Exch_DocumentRef = ? And Exch_ClassRef = ?), Exch_Restore_UserRef = ? Where " + "Exch_DocumentRef = ? And Exch_ClassRef = ? And Exch_Restore = 0");
                try
                {
                    // Parameters 1 and 2 feed the Max subquery, 3 is the restoring user, and 4 and
                    // 5 select the outer rows.
                    preparedstatement.setLong(1, Long.parseLong(item.getAttribute("EXCH_DOCUMENTREF")));
                    preparedstatement.setLong(2, Long.parseLong(item.getAttribute("EXCH_CLASSREF")));
                    preparedstatement.setLong(3, context.session.user_id);
                    preparedstatement.setLong(4, Long.parseLong(item.getAttribute("EXCH_DOCUMENTREF")));
                    preparedstatement.setLong(5, Long.parseLong(item.getAttribute("EXCH_CLASSREF")));
                    preparedstatement.executeUpdate();
                }
                catch(SQLException e)
                {
                    throw new UserException("Ошибка в SQL запросе : " + e);
                }
                finally
                {
                    preparedstatement.close();
                }
            }

        return true;
    }

    /**
     * The parameter column_name is used both as the column name in the SQL text and, upper-cased, as the
     * attribute and result column name, for example FOREIGN_KEY or GUID_FK. process only passes
     * the two fixed names.
     */
    private boolean foreign_key_guid_fk(Context context, Element job, Element response, String column_name)
        throws UserException, SQLException
    {
        // Required attributes are checked in this order, and the first missing one throws with its
        // name. Note that class is lower-case while ID and VERSION are upper-case.
        if(!job.hasAttribute("class"))
            throw new UserException("Не указан обязательный параметр: class");
        if(!job.hasAttribute("ID"))
            throw new UserException("Не указан обязательный параметр: ID");
        if(!job.hasAttribute("VERSION"))
            throw new UserException("Не указан обязательный параметр: VERSION");
        // For example, column name Guid_Fk requires a GUID_FK attribute.
        if(!job.hasAttribute(column_name.toUpperCase()))
            throw new UserException("Не указан обязательный параметр: " + column_name.toUpperCase());
        PreparedStatement preparedstatement = context.prepareStatement("/* AzkExchange */ Select Version, " + column_name + " From  " + tableforclass((int)Long.parseLong(job.getAttribute("class"))) + " Where Id = ? And DocumentClass_Id = ?");
        try
        {
            preparedstatement.setLong(1, Long.parseLong(job.getAttribute("ID")));
            preparedstatement.setLong(2, Long.parseLong(job.getAttribute("class")));
            ResultSet resultset = preparedstatement.executeQuery();
            // Unlike move and rest, a missing row is reported with the table name and ID.
            if(!resultset.next())
                throw new UserException("Не найдена запись в таблице: " + tableforclass((int)Long.parseLong(job.getAttribute("class"))) + ", с референсом ID = " + job.getAttribute("ID"));
            if(resultset.getString("VERSION").compareTo(job.getAttribute("VERSION")) != 0)
                throw new UserException(2);
            // Only the exact value "true" turns the guard on. It then rejects a column that
            // already holds a non-empty value; without it the value is overwritten
            // unconditionally.
            if(job.hasAttribute("check") && job.getAttribute("check").equals("true"))
                if(resultset.getString(column_name.toUpperCase()) != null && !resultset.getString(column_name.toUpperCase()).equals(""))
                    throw new UserException("В таблице: " + tableforclass((int)Long.parseLong(job.getAttribute("class"))) + ", с референсом ID = " + job.getAttribute("ID") + " - поле " + column_name.toUpperCase() + "  не пустое");
        }
        catch(SQLException e)
        {
            throw new UserException("Ошибка в SQL запросе : " + e);
        }
        finally
        {
            preparedstatement.close();
        }
        preparedstatement = context.prepareStatement("/* AzkExchange */ Update " + tableforclass((int)Long.parseLong(job.getAttribute("class"))) + " Set " + column_name + "  = ? Where Id = ? And DocumentClass_Id = ?");
        try
        {
            int parameterIndex = 1;
            // The attribute is written as a string exactly as given, and an empty attribute stores
            // an empty string.
            preparedstatement.setString(parameterIndex++, job.getAttribute(column_name.toUpperCase()));
            preparedstatement.setLong(parameterIndex++, Long.parseLong(job.getAttribute("ID")));
            preparedstatement.setLong(parameterIndex++, Long.parseLong(job.getAttribute("class")));
            preparedstatement.executeUpdate();
        }
        catch(SQLException e)
        {
            throw new UserException("Ошибка в SQL запросе : " + e);
        }
        finally
        {
            preparedstatement.close();
        }
        return true;
    }
}
