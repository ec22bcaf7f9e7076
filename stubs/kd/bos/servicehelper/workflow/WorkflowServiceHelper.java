// Stand-in for the host platform: the workflow service; no workflow engine runs beside the stand-in, so no bill is in a process.
package kd.bos.servicehelper.workflow;

import java.util.Collections;
import java.util.List;

public class WorkflowServiceHelper {
    public static boolean inProcess(String businessKey) {
        return false;
    }

    /** The user's tasks to handle: none without a workflow engine. */
    public static List<Object> getToHandleTasksMessage(long userId, int start) {
        return Collections.emptyList();
    }
}
