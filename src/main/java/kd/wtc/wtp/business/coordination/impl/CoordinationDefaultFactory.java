/*
 * Chooses the ICoordination for a personnel change from its action type. The tests run in a fixed
 * order: onboarding rollback, quit rollback, resignation, person-info modification, and otherwise
 * RuleCoordination. For person-info changes it also sets the wrapper's onlySyncName flag.
 * makeAttendPersonCoordination always returns a new AttendPersonCoordination, whatever the wrapper
 * holds.
 */
package kd.wtc.wtp.business.coordination.impl;

import java.util.Arrays;
import java.util.List;

import kd.wtc.wtp.business.coordination.ICoordination;
import kd.wtc.wtp.business.coordination.helper.CoordinationHelper;
import kd.wtc.wtp.business.coordination.wrapper.TranChangeWrapper;

/**
 * 按人事变动选择协作
 */
public class CoordinationDefaultFactory {

    /**
     * Entity keys that the person-info branch compares against each change's "entity" value.
     */
    private static final List<String> PERSON_ENTITIES = Arrays.asList("hrpi_person", "hrpi_employee");

    /**
     * 入职、调动等按协作规则生成或更新档案；离职和人员信息调整更新档案；入职撤回废弃档案，离职撤回还原档案
     */
    public ICoordination getNeedCoordination(TranChangeWrapper tranChangeWrapper) {
        CoordinationHelper helper = CoordinationHelper.getInstance();
        long actionTypeId = tranChangeWrapper.getActionTypeId();
        // The rollback tests come first, so a rollback action never reaches the resign or
        // info-modification branches, even if those tests would also match.
        if (helper.actionTypeIsOnbrdRollback(actionTypeId)) {
            return new OnbrdRollbackCoordination();
        }
        if (helper.actionTypeIsQuitRollback(actionTypeId)) {
            return new QuitRollbackCoordination();
        }
        if (helper.isResign(actionTypeId, tranChangeWrapper.getMsgSubNo())) {
            return new UpdateAttFileCoordination();
        }
        // allMatch is true on an empty change list, so a person-info change with no listed changes
        // also sets onlySyncName to true.
        if (helper.actionTypeIsPersonInfoMdf(actionTypeId)) {
            // 只变动了人员及员工信息时仅同步姓名
            tranChangeWrapper.setOnlySyncName(tranChangeWrapper.getAttendNeedChange().stream()
                    .allMatch(change -> PERSON_ENTITIES.contains(change.get("entity"))));
            return new UpdateAttFileCoordination();
        }
        return new RuleCoordination();
    }

    public ICoordination makeAttendPersonCoordination(TranChangeWrapper tranChangeWrapper) {
        return new AttendPersonCoordination();
    }
}
