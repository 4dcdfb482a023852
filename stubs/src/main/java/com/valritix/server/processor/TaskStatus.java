// Stand-in for the document server: the progress that a processor reports for its task. Nothing
// here reads it, so it is not kept.
package com.valritix.server.processor;

public class TaskStatus {

    public TaskStatus(int state, int progress, String taskName, int total, int errors, String message) {
    }
}
