// Stand-in of the platform class: the objects of a task category. The store holds a category's sub-tasks
// in "<category>subtask" (taskid, status, terminate) and its details in "<category>taskdetail" (taskid,
// subtaskid, attfileboid).
package kd.wtc.wtbs.business.task;

import kd.wtc.wtbs.business.task.repository.std.WTCCalTaskRepository;

public class WTCTaskObjectFactory {
    private final String category;

    public WTCTaskObjectFactory(String category) {
        this.category = category;
    }

    public String getSubTaskEntity() {
        return category + "subtask";
    }

    public Object getRepository() {
        return new WTCCalTaskRepository(category + "taskdetail");
    }
}
