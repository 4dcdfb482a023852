// Stand-in for the document server: what it calls on a processor that it loads by class name.
package com.valritix.server.processor;

import com.valritix.server.Context;
import com.valritix.server.UserException;

import java.sql.SQLException;

import org.w3c.dom.Element;

public interface Processor {

    TaskStatus getStatus();

    void cancel();

    /** Carries out the request into the response; false where the request's action is not known. */
    boolean process(Context context, Element request, String taskName, Element response) throws SQLException, UserException;
}
