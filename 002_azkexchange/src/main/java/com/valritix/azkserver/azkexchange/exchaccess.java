/*
 * Answers processor requests about document-class permissions by reading the request's action
 * attribute and writing an answer attribute into the response element. The action
 * documentaccessmode writes ACCESSMODE from the session security object. The action documentaction
 * writes ACTIONSTATE by calling hasDocumentAction through reflection, with a signature chosen by
 * the server's minor version. Any other action returns false. process records the task name, which
 * getStatus then reports inside an otherwise fixed status.
 */
package com.valritix.azkserver.azkexchange;

import com.valritix.server.Context;
import com.valritix.server.UserException;
import com.valritix.server.Version;
import com.valritix.server.processor.Processor;
import com.valritix.server.processor.TaskStatus;

import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.Element;

public class exchaccess implements Processor {
    
    public TaskStatus getStatus() {
        return new TaskStatus(1, 
                              0,
                              taskName,
                              1,
                              0, 
                              "");
    }

    /**
     * Nothing to cancel, since each request runs to completion inside process.
     */
    public void cancel() {
    }

    protected String taskName = "";
    
    public boolean process(Context context, Element request, String taskName, Element response) throws UserException {
        
        // The lock on this guards the write of taskName, which getStatus reads.
        synchronized (this) {
            this.taskName = taskName;
        }
        
        // A standard DOM getAttribute returns an empty string for an absent attribute, so a
        // missing action falls through to false instead of throwing.
        if (request.getAttribute("action").equals("documentaccessmode"))
            return documentaccessmode(context, request, response);    
        
        else if (request.getAttribute("action").equals("documentaction"))
            return documentaction(context, request, response);
        
        return false;    
    }

    /**
     *  Возвращает режим доступа на класс документов (атрибут ACCESSMODE). 
     */    
    private boolean documentaccessmode(Context context, Element request, Element response) throws UserException {
        if (request.getAttribute("DOCUMENTCLASS_ID").length() == 0)
            throw new UserException("Не указан обязательный атрибут: DOCUMENTCLASS_ID");
        
        // Long.decode accepts decimal, 0x or # hex, and leading-zero octal, so 010 means class 8.
        // Non-numeric text raises NumberFormatException, not UserException.
        response.setAttribute("ACCESSMODE", String.valueOf(
                 context.session.security.getDocumentAccessMode(Long.decode(request.getAttribute("DOCUMENTCLASS_ID")))));
        return true;
    }

    /**
     *  Возвращает признак наличия действия на классе документов (атрибут ACTIONSTATE).
     *  Входные атрибуты: DOCUMENTCLASS_ID, ACTION, STATUS.
     */
    private boolean documentaction(Context context, Element request, Element response) throws UserException {
        
        if (request.getAttribute("DOCUMENTCLASS_ID").length() == 0)
            throw new UserException("Не указан обязательный атрибут: DOCUMENTCLASS_ID");
        
        if (request.getAttribute("ACTION").length() == 0)
            throw new UserException("Не указан обязательный атрибут: ACTION");
        
        // STATUS is required even when the two-argument method is called, which does not receive
        // it.
        if (request.getAttribute("STATUS").length() == 0)
            throw new UserException("Не указан обязательный атрибут: STATUS");
        
        try {
            // Servers with a minor version above 10 get the three-argument hasDocumentAction
            // (class, action, status), and others get the two-argument form. The method is looked
            // up on the runtime class of the security object, and its return value is written
            // through String.valueOf.
            if (Version.getServerInstance().getMinor() > 10)
                response.setAttribute("ACTIONSTATE", String.valueOf(
                        context.session.security.getClass().getMethod("hasDocumentAction",
                                          new Class[] {Long.class, String.class, String.class}).invoke(
                                             context.session.security,
                                             new Object[] {Long.decode(request.getAttribute("DOCUMENTCLASS_ID")),
                                                           request.getAttribute("ACTION"), 
                                                           request.getAttribute("STATUS")})));
            else
                response.setAttribute("ACTIONSTATE", String.valueOf(
                        context.session.security.getClass().getMethod("hasDocumentAction",
                                          new Class[] {Long.class, String.class}).invoke(
                                             context.session.security,
                                             new Object[] {Long.decode(request.getAttribute("DOCUMENTCLASS_ID")),
                                                           request.getAttribute("ACTION") })));
        } catch (IllegalAccessException e) {
            // Reflection failures reach the caller as UserException carrying the exception
            // message; for a failure of the called method, its own message.
            throw new UserException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new UserException(e.getTargetException().getMessage());
        } catch (NoSuchMethodException e) {
            throw new UserException(e.getMessage());
        }
        
        return true;
    }    
}
