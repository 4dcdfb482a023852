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

/**
 * Processor that reports the build version, server version, database type and current user.
 */
public class exchversion
    implements Processor
{
    protected String taskName = "";

    public exchversion()
    {
    }

    public TaskStatus getStatus()
    {
        TaskStatus taskstatus = new TaskStatus(1, 0, taskName, 1, 0, "");
        return taskstatus;
    }

    public void cancel()
    {
    }

    public boolean process(Context context, Element element, String taskName, Element element1)
        throws SQLException, UserException
    {
        synchronized(this)
        {
            this.taskName = taskName;
        }
        if(element.getAttribute("action").equals("version"))
            return version(context, element, element1);
        else
            return false;
    }

    private boolean version(Context context, org.w3c.dom.Element element, org.w3c.dom.Element element1)
        throws UserException
    {
        // The resource is loaded through exchquery's class, but the absolute path makes the lookup
        // independent of that class's package.
        InputStream inputstream = exchquery.class.getResourceAsStream("/com/valritix/azkserver/azkexchange/azkexchange.properties");
        // Thrown before the try block, so the finally block never closes a null stream.
        if(inputstream == null)
            throw new UserException("Ошибка открытия файла com/valritix/azkserver/azkexchange/azkexchange.properties", new FileNotFoundException());
        try
        {
            Properties properties = new Properties();
            properties.load(inputstream);
            // DBTYPE goes on the reply element, while BUILD_VERSION, AZK_VERSION and USER_ID go on
            // the document root, and an empty BUILD_VERSION child is appended.
            element1.setAttribute("DBTYPE", String.valueOf(context.getDBType()));
            element1.appendChild(element1.getOwnerDocument().createElement("BUILD_VERSION"));
            element1.getOwnerDocument().getDocumentElement().setAttribute("BUILD_VERSION", properties.getProperty("BUILD_VERSION"));
            element1.getOwnerDocument().getDocumentElement().setAttribute("AZK_VERSION", Version.getInstance().getVersion());
            element1.getOwnerDocument().getDocumentElement().setAttribute("USER_ID", String.valueOf(context.session.user_id));
        }
        catch(IOException ioexception)
        {
            throw new UserException("Ошибка открытия файла com/valritix/azkserver/azkexchange/azkexchange.properties", new FileNotFoundException(ioexception.toString()));
        }
        finally
        {
            try
            {
                inputstream.close();
            }
            catch(IOException ioexception1)
            {
                // A failure to close is only printed and does not change the result.
                ioexception1.printStackTrace();
            }
        }
        return true;
    }
}
