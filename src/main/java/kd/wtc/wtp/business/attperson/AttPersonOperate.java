/*
 * Contract for one data step on attendance persons: callers order steps by getExeIndex and run
 * each against a shared WTCPersonContext.
 */
package kd.wtc.wtp.business.attperson;

import kd.wtc.wtp.common.model.attperson.WTCPersonContext;
import kd.wtc.wtp.common.model.attperson.WTCPersonOperationResult;

/**
 * 考勤人员数据操作，每个实现处理一个数据存储
 */
public interface AttPersonOperate {

    /**
     * @return 执行顺序，小的先执行
     */
    int getExeIndex();

    /**
     * @return 数据所在库的路由，相邻且相同的操作在同一事务中执行
     */
    String getDBRouteKey();

    /**
     * Returns the outcome of this one step for the persons in the context.
     */
    WTCPersonOperationResult execute(WTCPersonContext wtcPersonContext);
}
