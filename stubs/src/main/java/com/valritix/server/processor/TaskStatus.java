// Stand-in for the document server: the progress that a processor reports for its task.
package com.valritix.server.processor;

public class TaskStatus {

    private final int state;
    private final int progress;
    private final String taskName;
    private final int total;
    private final int errors;
    private final String message;

    public TaskStatus(int state, int progress, String taskName, int total, int errors, String message) {
        this.state = state;
        this.progress = progress;
        this.taskName = taskName;
        this.total = total;
        this.errors = errors;
        this.message = message;
    }
}
