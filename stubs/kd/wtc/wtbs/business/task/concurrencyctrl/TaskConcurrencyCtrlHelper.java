// Stand-in of the platform class: the concurrency control of tasks, an in-process registry of the keys
// each running task holds, per task category.
package kd.wtc.wtbs.business.task.concurrencyctrl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class TaskConcurrencyCtrlHelper {
    private static final TaskConcurrencyCtrlHelper INSTANCE = new TaskConcurrencyCtrlHelper();

    /** category -> key -> id of the task holding it */
    private final Map<String, Map<Long, Long>> running = new HashMap<>();

    public static TaskConcurrencyCtrlHelper getInstance() {
        return INSTANCE;
    }

    /** Registers the free keys for the task and returns the keys other tasks already hold. */
    public synchronized Set<Long> getRunningKeyList(String category, List<Long> keys, long taskId, long subTaskId) {
        Map<Long, Long> held = running.computeIfAbsent(category, k -> new HashMap<>());
        Set<Long> busy = keys.stream().filter(key -> held.containsKey(key) && held.get(key) != taskId)
            .collect(Collectors.toSet());
        keys.stream().filter(key -> !busy.contains(key)).forEach(key -> held.put(key, taskId));
        return busy;
    }

    /** Releases every key the tasks hold. */
    public synchronized void deleteByTaskIds(String category, List<Long> taskIds) {
        running.getOrDefault(category, new HashMap<>()).values().removeIf(taskIds::contains);
    }
}
