/*
 * Base for rollback steps that delete, from one entity, every row whose person field holds one of
 * the context's keys. Subclasses supply the order index, the entity number and, when it is not
 * attperson, the field name. They may also override getDeleteKeys to delete by other ids.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

import java.util.Collection;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.business.attperson.AttPersonOperate;
import kd.wtc.wtp.common.model.attperson.WTCPersonContext;
import kd.wtc.wtp.common.model.attperson.WTCPersonOperationResult;

/**
 * 入职回滚操作：删除考勤人员在该数据存储中的数据
 */
public abstract class AbstractRollBackOperateImpl implements AttPersonOperate {

    private final int exeIndex;

    private final String entityNumber;

    // 数据上指向考勤人员的字段
    private final String personField;

    /**
     * Defaults the person field to attperson.
     */
    protected AbstractRollBackOperateImpl(int exeIndex, String entityNumber) {
        this(exeIndex, entityNumber, "attperson");
    }

    protected AbstractRollBackOperateImpl(int exeIndex, String entityNumber, String personField) {
        this.exeIndex = exeIndex;
        this.entityNumber = entityNumber;
        this.personField = personField;
    }

    @Override
    public int getExeIndex() {
        return exeIndex;
    }

    /**
     * 路由取实体编码的应用前缀，如 wtam_otbill 为 wtam
     */
    @Override
    public String getDBRouteKey() {
        // The entity number must contain an underscore: without one, indexOf returns -1 and
        // substring throws.
        return entityNumber.substring(0, entityNumber.indexOf('_'));
    }

    @Override
    public WTCPersonOperationResult execute(WTCPersonContext wtcPersonContext) {
        // Deletes with a single filter call, and the step reports success whether or not any rows
        // matched.
        new HRBaseServiceHelper(entityNumber).deleteByFilter(
            new QFilter[] {new QFilter(personField, "in", getDeleteKeys(wtcPersonContext))});
        return WTCPersonOperationResult.success();
    }

    /**
     * 删除条件的值，默认为考勤人员id
     */
    protected Collection<Long> getDeleteKeys(WTCPersonContext wtcPersonContext) {
        return wtcPersonContext.getAttPersonIdList();
    }
}
