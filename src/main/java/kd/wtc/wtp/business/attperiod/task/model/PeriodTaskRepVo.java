/*
 * Serializable carrier for attendance files already taken by another task, mapping each file boid
 * to a string naming that task.
 */
package kd.wtc.wtp.business.attperiod.task.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 人员考勤期间任务的重复档案信息：已在其他任务中处理的考勤档案
 */
public class PeriodTaskRepVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 考勤档案boid - 处理该档案的任务
     */
    private Map<Long, String> existsFileBoIdMap;

    /**
     * Returns the map as stored, which is null until it has been set.
     */
    public Map<Long, String> getExistsFileBoIdMap() {
        return existsFileBoIdMap;
    }

    public void setExistsFileBoIdMap(Map<Long, String> existsFileBoIdMap) {
        this.existsFileBoIdMap = existsFileBoIdMap;
    }
}
