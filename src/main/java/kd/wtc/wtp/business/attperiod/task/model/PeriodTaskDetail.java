/*
 * One shard item of the period task; the handler reads its file boid through the inherited
 * getAttFileBoId.
 */
package kd.wtc.wtp.business.attperiod.task.model;

import kd.wtc.wtbs.business.caltask.common.WTCCalTaskDetailEntity;

/**
 * 人员考勤期间任务分片明细：一个考勤档案
 */
public class PeriodTaskDetail extends WTCCalTaskDetailEntity {

    private static final long serialVersionUID = 1L;
}
