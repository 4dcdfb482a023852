/*
 * Answers the "version" action by loading a properties resource from the classpath and writing
 * build, server and session details into the response document. process records the task name and
 * then dispatches, returning false for any other action. taskName is the only state kept between
 * calls, and getStatus reports it.
 */
package com.valritix.azkserver.azkexchange;

import com.valritix.server.Context;
import com.valritix.server.UserException;
import com.valritix.server.Version;
import com.valritix.server.processor.Processor;
import com.valritix.server.processor.TaskStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;

import org.w3c.dom.Element;

public class exchversion
    implements Processor
{
    /**
     * Last task name passed to process, shown by getStatus; it is empty before the first call.
     */
    protected String taskName = "";

    public TaskStatus getStatus()
    {
        return new TaskStatus(1, 0, taskName, 1, 0, "");
    }

    public void cancel()
    {
    }

    public boolean process(Context context, Element request, String taskName, Element response)
        throws SQLException, UserException
    {
        synchronized(this)
        {
            this.taskName = taskName;
        }
        if(request.getAttribute("action").equals("version"))
            return version(context, request, response);
        else
            return false;
    }

    /**
     * DBTYPE goes on the response element and an empty BUILD_VERSION child is appended there.
     * BUILD_VERSION, AZK_VERSION and USER_ID are set on the owner document's root element, which
     * is not necessarily the response element.
     */
    private boolean version(Context context, Element request, Element response)
        throws UserException
    {
        // The leading slash makes the path absolute, so it is resolved from the classpath root
        // whatever package the loading class is in.
        InputStream inputstream = exchquery.class.getResourceAsStream("/com/valritix/azkserver/azkexchange/azkexchange.properties");
        // A null stream means the resource is absent; it is reported as a UserException with a
        // FileNotFoundException as the cause.
        if(inputstream == null)
            throw new UserException("Ошибка открытия файла com/valritix/azkserver/azkexchange/azkexchange.properties", new FileNotFoundException());
        try
        {
            Properties properties = new Properties();
            properties.load(inputstream);
            response.setAttribute("DBTYPE", String.valueOf(context.getDBType()));
            response.appendChild(response.getOwnerDocument().createElement("BUILD_VERSION"));
            response.getOwnerDocument().getDocumentElement().setAttribute("BUILD_VERSION", properties.getProperty("BUILD_VERSION"));
            response.getOwnerDocument().getDocumentElement().setAttribute("AZK_VERSION", Version.getInstance().getVersion());
            response.getOwnerDocument().getDocumentElement().setAttribute("USER_ID", String.valueOf(context.session.user_id));
        }
        catch(IOException e)
        {
            // A read failure during load is reported with the same message as a missing file, with
            // the IOException text carried in the cause.
            throw new UserException("Ошибка открытия файла com/valritix/azkserver/azkexchange/azkexchange.properties", new FileNotFoundException(e.toString()));
        }
        finally
        {
            // A close failure is only printed, so it neither replaces an exception already thrown
            // nor changes the true result.
            try
            {
                inputstream.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        return true;
    }
}
