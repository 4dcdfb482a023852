// Stand-in for the document server: a processor whose actions register themselves by name.
package com.valritix.server.processor;

import com.valritix.server.Context;
import com.valritix.server.UserException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public abstract class AbstractProcessor implements Processor {

    private final Map<String, ProcessorAction> actions = new HashMap<String, ProcessorAction>();
    protected String taskName = "";

    protected abstract String getProcessorName();

    public TaskStatus getStatus() {
        return new TaskStatus(1, 0, taskName, 1, 0, "");
    }

    public void cancel() {
    }

    /** Hands the request to the action named by its action attribute; false for an unknown one. */
    public boolean process(Context context, Element request, String taskName, Element response) throws SQLException, UserException {
        synchronized (this) {
            this.taskName = taskName;
        }
        ProcessorAction action = actions.get(request.getAttribute("action"));
        if (action == null)
            return false;
        return action.process(context, request, getProcessorName(), response);
    }

    public abstract static class ProcessorAction {

        public ProcessorAction(String action, AbstractProcessor owner) {
            owner.actions.put(action, this);
        }

        protected abstract boolean process(Context context, Element request, String processorName, Element response) throws SQLException, UserException;
    }
}
