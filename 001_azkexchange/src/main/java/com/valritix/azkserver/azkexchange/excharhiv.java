/*
 * Handles exchange jobs by dispatching on the job's "action" attribute: "move" and "rest" walk the
 * job's child elements, and "foreign_key" and "guid_fk" update one column of a single document.
 * For each child element, move and rest look up the document row in the table picked by its class
 * id and send an "update_extstatus" DOCUMENT element through XMLProcessor under a context for that
 * document's budget. They then record the result in Exch_Document through the caller's context.
 * The budget contexts live in shared fields, so initBudgetContexts must run before
 * getBudgetContext, and closeBudgetContexts ends each batch. The column update reads and writes
 * through the caller's context only.
 */
package com.valritix.azkserver.azkexchange;

import com.valritix.server.Context;
import com.valritix.server.Database;
import com.valritix.server.UserException;
import com.valritix.server.processor.Processor;
import com.valritix.server.processor.TaskStatus;
import com.valritix.server.system.CachedSessionsManager;
import com.valritix.server.system.TransactJobHelper;
import com.valritix.server.system.XMLProcessor;
import com.valritix.util.xml.XMLUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Runs as a server Processor: process is the entry point, getStatus reports the current task, and
 * cancel is the stop hook.
 */
public class excharhiv implements Processor
{
    /**
     * Written by process under the instance lock and reported by getStatus; it starts as an empty
     * string.
     */
    protected String	taskName="";

    /**
     * Only the task name varies between calls; the other status values are fixed, so no
     * item-by-item progress is reported.
     */
    public TaskStatus getStatus ()
    {
        return new TaskStatus (1, 0, taskName, 1, 0,"");
    }
    /**
    * Сведения о R- контекстах бюджетов
    */
    private HashMap<Long, Context> budgetContextsMap;
    /**
     * Менеджер кэша сессий
     */
    CachedSessionsManager sessionsManager;
    /**
     * Has no effect, so a job that has started runs until its loop ends or an item throws.
     */
    public void cancel ()
    {
        // nothing to do
    }

    /**
     * Инициализация
     */
    private void initBudgetContexts()  {
        // Replaces any earlier map and session manager, so each move or rest call works with its
        // own set of budget contexts.
        budgetContextsMap = new HashMap<Long, Context>();
        sessionsManager = new CachedSessionsManager();
    }

    /*
    * Закрыть контексты бюджетов с заданным результатом транзакции
    */
    private void closeBudgetContexts(boolean commit) throws UserException, SQLException { // закрыть транзакции
        // Every cached budget context is closed with the commit flag; once one fails, the rest
        // are rolled back. The map is then emptied and the R-sessions are released, so the next
        // run starts from nothing. The first failure is thrown only on commit: on rollback an
        // item's error is already on its way to the caller.
        SQLException error = null;
        for (Map.Entry<Long, Context> me : budgetContextsMap.entrySet()) {
            try {
                me.getValue().close(commit && error == null);
            } catch (SQLException e) {
                if (error == null) error = e;
            }
        }
        budgetContextsMap.clear();
        sessionsManager.closeSessions();
        if (error != null && commit) throw error;
    }

    /**
    * Получить контекст бюджета (если такой контекст уже есть, выдать из кэша, если нет - создать)
    * @param context - контекст
    * @param budgetId - id бюджета
    */
    private Context getBudgetContext (Context context, long budgetId) throws UserException, SQLException {
        // One Context is kept per budget id, so all items of the same budget share one transaction
        // that commits or rolls back as a whole.
        Context c = budgetContextsMap.get(budgetId);
        if (c == null)  {
            // создать R-сессию для работы с бюджетом
            c = new Context(sessionsManager.getSession(-99999L,budgetId,Database.getCurrentTime(), context.session.SI), context.isReadOnly(), context.isSerializable());
            // Caching the new context lets closeBudgetContexts find and close it at the end of the
            // batch.
            budgetContextsMap.put(budgetId, c);
        }
        return c;
    }

    /**
     * Returns false for an unknown or missing action, and true when a known action completes;
     * failures are thrown, not returned.
     */
    public boolean process (Context context, Element job, String taskName, Element response)
    throws SQLException, UserException
    {
    // Only the field write is locked; the action itself runs outside the lock.
    synchronized (this)
    {
        this.taskName = taskName;
    }
    if ( job.getAttribute("action").equals("move") ) {
        return move (context, job, response);
    }
    else if ( job.getAttribute("action").equals("rest") ) {
        return rest (context, job, response);
    }
    else if ( job.getAttribute("action").equals("foreign_key") ) {
        // foreign_key and guid_fk share one method, which is passed the column to touch; its
        // upper-cased form is also the name of the job attribute that carries the new value.
        return foreign_key_guid_fk (context, job, response, "Foreign_Key");
    }
    else if ( job.getAttribute("action").equals("guid_fk") ) {
        return foreign_key_guid_fk (context, job, response, "Guid_Fk");
    }
    return false;
    }


    // Таблица документов для класса документа
    private String tableforclass(int classid) throws UserException
    {
        // Maps a document class id to the table that holds its documents, and several ids share a
        // table (for example 5, 13 and 24 all give PayOrder). The result is put straight into SQL
        // text, so queries only ever name one of the tables listed here.
        String path="";

        switch (classid) {
            case 11:
                        path = "BudgOrder";
                        break;
            case 24:
                        path = "PayOrder";
                        break;
            case 47:
                        path = "InReOrder";
                        break;
            case 75:
                        path = "PayRequest";
                        break;
            case 5:
                        path = "PayOrder";
                        break;
            case 13:
                        path = "PayOrder";
                        break;
            case 114:
                        path = "PayDetail";
                        break;
            case 148:
                        path = "ExpSchedule";
                        break;
            case 149:
                        path = "ExpScheduleRegistry";
                        break;
            case 79:
                        path = "SrcOrder";
                        break;
            case 80:
                        path = "SrcOrder";
                        break;
            case 48:
                        path = "BudgOrder";
                        break;
            case 100:
                        path = "BudgOrder";
                        break;
            case 101:
                        path = "BudgOrder";
                        break;
            case 118:
                        path = "SrcRequest";
                        break;
            case 104:
                        path = "SrcAdvice";
                        break;
            case 43:
                        path = "IncOrder";
                        break;
            case 19:
                        path = "IncOrder";
                        break;
            case 137:
                        path = "RegPassingFk";
                        break;
            case 106:
                        path = "ExpAdvice";
                        break;
            case 117:
                        path = "KbkDetail";
                        break;

            case 198:
                        path = "PayDetail";
                        break;

            case 194:
                        path = "AubucashRequest";
                        break;

            case 195:
                        path = "AubucashRequest";
                        break;

            case 12002:
                        path = "TargetGrantOper";
                        break;

            case 221:
                        path = "unspentfundsdecode";
                        break;

            case 222:
                        path = "unspentfundsdecode";
                        break;

            case 182:
                        path = "CancelReqOrder";
                        break;

            default:
                // An unlisted class id stops the whole job with a UserException before any SQL is
                // prepared for that item.
                throw new UserException ("Для "+classid+" класса документов нет обработки");
        }
        return path;
    }

    private boolean move (Context context, Element job, Element response)
    throws UserException, SQLException
    {

        PreparedStatement st_s = null;     // выбрать данные из документа в таблице
        boolean done = false;

        // Must come before the loop, because getBudgetContext reads the map and session manager
        // this call creates.
        initBudgetContexts();
        try {
        // Only element children are items; text and other nodes, whose local name is null, are
        // skipped.
        for (int i=0; i < job.getChildNodes().getLength(); i++) {
            if ( job.getChildNodes().item(i).getLocalName() == null) {
                continue;
            }
            Element item = (Element) job.getChildNodes().item(i);
            // Each item needs numeric EXCH_DOCUMENTREF, VERSION and EXCH_CLASSREF attributes; a
            // missing or non-numeric one throws NumberFormatException.
            long id = Long.parseLong(item.getAttribute("EXCH_DOCUMENTREF"));
            long version = Long.parseLong(item.getAttribute("VERSION"));
            long exch_classref = Long.parseLong(item.getAttribute("EXCH_CLASSREF"));
            long budget_id;

            String action = "update_extstatus";
            // The lookup runs through the caller's context, not a budget context, and fetches the
            // document id and budget id used below.
            st_s = context.prepareStatement("/* AzkExchange */ Select Version, Document_Id, budget_id From  " + tableforclass((int)Long.parseLong(item.getAttribute("EXCH_CLASSREF"))) + " Where Id = ? ");
            long documentID=0;
            try {
                st_s.setLong (1, id);
                ResultSet rs = st_s.executeQuery();
                rs.next();
                documentID = rs.getLong("DOCUMENT_ID");
                // The row's budget id decides which budget context processes this item.
                budget_id = rs.getLong("BUDGET_ID");
            } catch (SQLException e) {
                throw new UserException ("Ошибка в SQL запросе : " + e);
            } finally {
                if (st_s != null) st_s.close();
            }
            Element docElement = XMLUtils.createElement("DOCUMENT");
            docElement.setAttribute("action", action);
            docElement.setAttribute("ID", String.valueOf(id));
            docElement.setAttribute("DOCUMENT_ID", String.valueOf(documentID));
            docElement.setAttribute("VERSION", String.valueOf(version));
            docElement.setAttribute("class", String.valueOf(exch_classref));
            // move sets external status 1, while rest sends the same element with 0.
            docElement.setAttribute("EXTSTATUS_ID", "1");

            // Runs under the budget context, so its changes are committed or rolled back by
            // closeBudgetContexts rather than with the caller's context.
            new XMLProcessor().processElementRes(getBudgetContext(context, budget_id), docElement, TransactJobHelper.createResultOwner(job), false);

            PreparedStatement st = null;     // Вставить данные в таблицу для учета исполнения
            // EXCH_NAME, EXCH_DATE and EXCH_PACKET come from the job and are shared by every row,
            // while EXCH_NUMBER and the references come from the item.
            st = context.prepareStatement("/* AzkExchange */ Insert Into Exch_Document(Exch_Name, Exch_Date, Exch_Packet, Exch_Number, Exch_DocumentRef,Exch_ClassRef, Exch_Create_UserRef) Values(?, ?, ?, ?, ?, ?, ?)");
            try {
                st.setString(1, job.getAttribute("EXCH_NAME"));
                st.setTimestamp(2, DateUtilities.instance().parseDateTime (job.getAttribute("EXCH_DATE")));
                st.setLong(3, Long.parseLong(job.getAttribute("EXCH_PACKET")));
                st.setLong(4, Long.parseLong(item.getAttribute("EXCH_NUMBER")));
                st.setLong(5, Long.parseLong(item.getAttribute("EXCH_DOCUMENTREF")));
                st.setLong(6, Long.parseLong(item.getAttribute("EXCH_CLASSREF")));
                st.setLong(7, context.session.user_id);
                st.executeUpdate();
            } catch (SQLException e) {
                throw new UserException (item.getAttribute("EXCH_NUMBER") + "Ошибка в SQL запросе : " + e);
            } finally {
                if (st != null) st.close();
            }
        }
        // Set only after the last item, so any exception leaves it false and the finally block
        // rolls the budget contexts back.
        done = true;
        } finally {
            // The budget contexts are committed only when every item went through; when an item
            // throws, the status changes made for earlier items are rolled back.
            closeBudgetContexts(done);
        }
        return true;
    }

    private boolean rest (Context context, Element job, Element response)
    throws UserException, SQLException
    {

    PreparedStatement st = null;     // Выбрать данные из документа в таблице
    boolean done = false;

    // As in move, this sets up a fresh map of budget contexts for this batch.
    initBudgetContexts();
    try {
        for (int i=0; i < job.getChildNodes().getLength(); i++) {
            if ( job.getChildNodes().item(i).getLocalName() == null) {
                continue;
            }
            Element item = (Element) job.getChildNodes().item(i);

            // The same item attributes as in move are required, with the same
            // NumberFormatException when one is missing or not numeric.
            long id = Long.parseLong(item.getAttribute("EXCH_DOCUMENTREF"));
            long version = Long.parseLong(item.getAttribute("VERSION"));
            long exch_classref = Long.parseLong(item.getAttribute("EXCH_CLASSREF"));
            long budget_id;

            // The statement variable is reused: it is closed after this lookup and then reassigned
            // for the update below.
            st = context.prepareStatement("/* AzkExchange */ Select Version, Document_Id, budget_id From  " + tableforclass((int)Long.parseLong(item.getAttribute("EXCH_CLASSREF"))) + " Where Id = ? ");

            long documentID=0;
            try {
                st.setLong (1, id);
                ResultSet rs = st.executeQuery();
                rs.next();
                documentID = rs.getLong("DOCUMENT_ID");
                budget_id = rs.getLong("BUDGET_ID");
            } catch (SQLException e) {
                throw new UserException ("Ошибка в SQL запросе : " + e);
            } finally {
                if (st != null) st.close();
            }
            Element docElement = XMLUtils.createElement("DOCUMENT");
            docElement.setAttribute("action", "update_extstatus");
            docElement.setAttribute("ID", String.valueOf(id));
            docElement.setAttribute("DOCUMENT_ID", String.valueOf(documentID));
            docElement.setAttribute("VERSION", String.valueOf(version));
            docElement.setAttribute("class", String.valueOf(exch_classref));
            // Status 0 is sent through the same per-budget context path as move's status 1.
            docElement.setAttribute("EXTSTATUS_ID", "0");

            new XMLProcessor().processElementRes(getBudgetContext(context, budget_id), docElement, TransactJobHelper.createResultOwner(job), false);

            // Отметить возврат документа в таблице учета исполнения
            st = context.prepareStatement("/* AzkExchange */ Update Exch_Document Set Exch_Restore = (Select Max(Exch_Restore) + 1 From Exch_Document Where Exch_DocumentRef = ? And Exch_ClassRef = ?), Exch_Restore_UserRef = ? Where Exch_DocumentRef = ? And Exch_ClassRef = ? And Exch_Restore = 0");
            // Only rows whose Exch_Restore is 0 change, and they receive one more than the largest
            // Exch_Restore for that document and class. For example, with existing values 0, 1 and
            // 2 the zero row becomes 3, and a lone zero row becomes 1.
            try {
                st.setLong(1, Long.parseLong(item.getAttribute("EXCH_DOCUMENTREF")));
                st.setLong(2, Long.parseLong(item.getAttribute("EXCH_CLASSREF")));
                st.setLong(3, context.session.user_id);
                st.setLong(4, Long.parseLong(item.getAttribute("EXCH_DOCUMENTREF")));
                st.setLong(5, Long.parseLong(item.getAttribute("EXCH_CLASSREF")));
                st.executeUpdate();
            } catch (SQLException e) {
                throw new UserException ("Ошибка в SQL запросе : " + e);
            } finally {
                if (st != null) st.close();
            }
        }
        // Reached only when no item threw, which is what lets closeBudgetContexts commit.
        done = true;
    } finally {
        // As in move, the budget contexts are committed only if no item failed.
        closeBudgetContexts(done);
    }
    return true;
    }

    /**
     * column_name is "Foreign_Key" or "Guid_Fk"; it is used as written in the SQL and upper-cased
     * for both the job attribute and the result-set column.
     */
    private boolean foreign_key_guid_fk (Context context, Element job, Element response, String column_name)
    throws UserException, SQLException
    {
        // The four required attributes are checked in order, and the first missing one is the one
        // reported.
        if (!job.hasAttribute("class"))
        {
            throw new UserException("Не указан обязательный параметр: class");
        }
        if (!job.hasAttribute("ID"))
        {
            throw new UserException("Не указан обязательный параметр: ID");
        }
        if (!job.hasAttribute("VERSION"))
        {
            throw new UserException("Не указан обязательный параметр: VERSION");
        }
        if (!job.hasAttribute(column_name.toUpperCase()))
        {
            throw new UserException("Не указан обязательный параметр: " + column_name.toUpperCase());
        }

        PreparedStatement st = null;     // Выбрать данные из документа в таблице

        // Matching on both Id and DocumentClass_Id means a row from the same table but of another
        // class is not found.
        st = context.prepareStatement("/* AzkExchange */ Select Version, " + column_name + " From  " + tableforclass((int)Long.parseLong(job.getAttribute("class"))) + " Where Id = ? And DocumentClass_Id = ?");
        try {
            st.setLong (1, Long.parseLong(job.getAttribute("ID")));
            st.setLong (2, Long.parseLong(job.getAttribute("class")));

            ResultSet rs = st.executeQuery();
            if (!rs.next())
            {
                // The thrown UserException is not caught by the SQLException handler below, so
                // this message reaches the caller as is.
                throw new UserException("Не найдена запись в таблице: " + tableforclass((int)Long.parseLong(job.getAttribute("class"))) + ", с референсом ID = " + job.getAttribute("ID"));
            }
            // Versions are compared as strings, so "5" and "05" count as different.
            if (rs.getString("VERSION").compareTo(job.getAttribute("VERSION")) != 0)
            {
                throw new UserException (2);
            }
            // При check=true поле должно быть пустым
            if (job.hasAttribute("check") && job.getAttribute("check").equals("true") && (rs.getString(column_name.toUpperCase()) != null) && !rs.getString(column_name.toUpperCase()).equals(""))
            {
                // Reached only when "check" equals exactly "true" and the stored value is neither
                // null nor empty; otherwise an existing value is overwritten.
                throw new UserException("В таблице: " + tableforclass((int)Long.parseLong(job.getAttribute("class"))) + ", с референсом ID = " + job.getAttribute("ID") +  " - поле " + column_name.toUpperCase() + "  не пустое");
            }
        } catch (SQLException e) {
            // Only SQL errors are wrapped here; UserExceptions from the checks above propagate
            // unchanged.
            throw new UserException ("Ошибка в SQL запросе : " + e);
        } finally {
            if (st != null) st.close();
        }

        PreparedStatement st_u = null;     // Обновить поле в таблице документа
        // Runs only after the lookup and checks passed, and it sets the column to the job
        // attribute's text.
        st_u = context.prepareStatement("/* AzkExchange */ Update " + tableforclass((int)Long.parseLong(job.getAttribute("class"))) + " Set " + column_name + "  = ? Where Id = ? And DocumentClass_Id = ?");
        try {
            int parameterIndex = 1;
            // Parameters are numbered in the order of the SQL: value, Id, then DocumentClass_Id.
            st_u.setString(parameterIndex++, job.getAttribute(column_name.toUpperCase()));

            st_u.setLong(parameterIndex++, Long.parseLong(job.getAttribute("ID")));

            st_u.setLong(parameterIndex++, Long.parseLong(job.getAttribute("class")));

            st_u.executeUpdate();
        } catch (SQLException e) {
            throw new UserException ("Ошибка в SQL запросе : " + e);
        } finally {
            if (st_u != null) st_u.close();
        }

        // No budget contexts are opened here, so the update stays in the caller's transaction.
        return true;
    }
}
