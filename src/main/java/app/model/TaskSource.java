/*
 * Anything that can hand out a Task producing a TaskResult.
 */
package app.model;

import tasks.Task;

public interface TaskSource {
    Task<TaskResult> getTask();
}
