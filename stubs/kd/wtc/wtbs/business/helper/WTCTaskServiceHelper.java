// Stand-in of the platform class: task status, derived from the stored sub-tasks of the task.
package kd.wtc.wtbs.business.helper;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.task.common.WTCSubTaskStatus;
import kd.wtc.wtbs.business.task.common.WTCTaskBusinessStatusEnum;

public class WTCTaskServiceHelper {
    /** Running while a sub-task is unfinished; else failed if one failed, terminated if one was stopped, else success. */
    public static WTCTaskBusinessStatusEnum getWTCTaskBusinessStatusEnumByTaskId(String category, Long taskId) {
        Set<String> statuses = Arrays.stream(new HRBaseServiceHelper(WTCTaskInstanceHelper.getObjectFactory(category)
            .getSubTaskEntity()).loadDynamicObjectArray(new QFilter[] {new QFilter("taskid", "=", taskId)}))
            .map(dy -> String.valueOf(dy.getString("status"))).collect(Collectors.toSet());
        if (statuses.isEmpty() || statuses.stream().anyMatch(s -> !s.equals(WTCSubTaskStatus.SUCCESS.name())
            && !s.equals(WTCSubTaskStatus.ERROR.name()) && !s.equals(WTCSubTaskStatus.TERMINATED.name()))) {
            return WTCTaskBusinessStatusEnum.RUNNING;
        }
        if (statuses.contains(WTCSubTaskStatus.ERROR.name())) {
            return WTCTaskBusinessStatusEnum.FAILED;
        }
        return statuses.contains(WTCSubTaskStatus.TERMINATED.name()) ? WTCTaskBusinessStatusEnum.TERMINATED
            : WTCTaskBusinessStatusEnum.SUCCESS;
    }
}
