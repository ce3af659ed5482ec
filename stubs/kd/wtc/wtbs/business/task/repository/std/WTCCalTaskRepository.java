// Stand-in of the platform class: reads the stored details of a calculation task.
package kd.wtc.wtbs.business.task.repository.std;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskDetailEntity;

public class WTCCalTaskRepository {
    private final String detailEntity;

    public WTCCalTaskRepository(String detailEntity) {
        this.detailEntity = detailEntity;
    }

    /** The details of the sub-task, in stored order (the select fields are not used here). */
    public List<WTCCalTaskDetailEntity> batchLoadTaskDetailByTaskIdAndSubTaskId(long taskId, long subTaskId,
        String selectFields) {
        return Arrays.stream(new HRBaseServiceHelper(detailEntity).loadDynamicObjectArray(new QFilter[] {
            new QFilter("taskid", "=", taskId), new QFilter("subtaskid", "=", subTaskId)})).map(dy -> {
                WTCCalTaskDetailEntity detail = new WTCCalTaskDetailEntity();
                detail.setAttFileBoId(dy.getLong("attfileboid"));
                return detail;
            }).collect(Collectors.toList());
    }
}
