/*
 * Sets up one onboarding rollback operation by passing 310, "wtp_periodtaskdetail" and
 * "attfileboid" to the base class, and supplies its own delete keys.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

import java.util.Collection;

import kd.wtc.wtp.common.model.attperson.WTCPersonContext;

/**
 * 入职回滚：删除考勤人员档案的人员期间任务明细，按档案bo删除
 */
public class PersonPeriodTaskRollBackOperateImpl extends AbstractRollBackOperateImpl {

    public PersonPeriodTaskRollBackOperateImpl() {
        super(310, "wtp_periodtaskdetail", "attfileboid");
    }

    @Override
    protected Collection<Long> getDeleteKeys(WTCPersonContext wtcPersonContext) {
        // Returns the key set of getFileBoIdPersonIdMap and leaves the map's values unused, so
        // each key becomes one delete key.
        return wtcPersonContext.getFileBoIdPersonIdMap().keySet();
    }
}
