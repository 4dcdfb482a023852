// Stand-in for the document server: the element that collects the results of a job's documents.
package com.valritix.server.system;

import org.w3c.dom.Element;

public class TransactJobHelper {

    /** A RESULT element in the job's document, not attached to the job. */
    public static Element createResultOwner(Element job) {
        return job.getOwnerDocument().createElement("RESULT");
    }
}
