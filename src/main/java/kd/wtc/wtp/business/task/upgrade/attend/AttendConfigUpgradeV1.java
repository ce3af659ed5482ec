/*
 * Normalises attendance calculation settings in wtp_attendconfig so that attenddays and
 * attenddaysse both end as "A". Where the old setting would otherwise leave no shift condition, it
 * fills in a default one. selectConfig() returns only records where at least one of the two fields
 * differs from "A". upgrade() rewrites and saves each of those records inside a single
 * transaction, and on any error it rolls back and rethrows, so it never returns false.
 */
package kd.wtc.wtp.business.task.upgrade.attend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.task.upgrade.UpgradeTask;
import kd.wtc.wtbs.common.util.WTCStringUtils;

/**
 * 考勤计算参数升级
 *
 */
public class AttendConfigUpgradeV1 implements UpgradeTask {
    private static final Log LOG = LogFactory.getLog(AttendConfigUpgradeV1.class);

    private final HRBaseServiceHelper configService = new HRBaseServiceHelper("wtp_attendconfig");

    /**
     *
     * 查询主数据
     * 仅查找attenddays或attenddaysse不为A的数据
     * @return 主数据Do
     */
    private List<DynamicObject> selectConfig() {
        // The or-combined filter skips records that already hold A in both fields, so a rerun
        // finds nothing left to change.
        QFilter filters = new QFilter("attenddays", "!=", "A");
        filters.or(new QFilter("attenddaysse", "!=", "A"));
        DynamicObject[] objs = configService.loadDynamicObjectArray(new QFilter[]{filters});
        List<DynamicObject> rets;
        if (objs != null) {
            rets = Arrays.asList(objs);
        } else {
            // A null result becomes an empty list, so the loop below does nothing and the task
            // still reports success.
            rets = new ArrayList<>();
        }
        LOG.info("selectConfig rets.size: {}", rets.size());

        return rets;
    }

    /**
     * 生成升级任务的唯一标识
     *
     * @return 唯一标识
     */
    @Override
    public String uniqueTag() {
        return "kd_1.5.211_wtp_attendconfig_update.task";
    }

    /**
     * 重写的升级任务主逻辑
     *
     * @return 执行结果，true成功
     */
    @Override
    public boolean upgrade() {
        try (TXHandle txHandle = TX.required()) {
            try {
                List<DynamicObject> configs = selectConfig();
                // A fixed condition expression with a single condition, T01, on the shift
                // condition's date attribute. It is written only when setShiftCondition ends true.
                String shiftConditionStr = "{\"conditionList\":[{\"index\":0,\"name\":\"T01\",\"displayParam\":"
                                           + "\"日期属性\",\"param\":\"shiftcondition.wtbd_daterangestd.dateattribute\","
                                           + "\"paramType\":\"string\",\"target\":false,\"operators\":\"==\","
                                           + "\"valueType\":\"2\",\"displayValue\":\"工作日\",\"value\":\"DS-0001\","
                                           + "\"valueDataType\":\"enum\",\"objectId\":\"\",\"objectNumber\":\"\"}],"
                                           + "\"conditionExpressType\":\"0\","
                                           + "\"conditionExpressList\":[{\"name\":\"T01\"}],"
                                           + "\"conditionExpressStr\":\"T01\"}";

                for (DynamicObject config : configs) {
                    String attenddays = config.getString("attenddays");
                    String attenddaysse = config.getString("attenddaysse");
                    String shiftconditionjson = config.getString("shiftconditionjson_tag");

                    // Decides whether to overwrite shiftconditionjson_tag. It is always
                    // overwritten when neither field was A; when one field was A, it is
                    // overwritten only if the stored condition is empty. For example, attenddays
                    // B, attenddaysse A and an empty condition gets the default, while the same
                    // record with a stored condition keeps it.
                    boolean setShiftCondition = false;
                    if (!"A".equals(attenddays) && !"A".equals(attenddaysse)) {
                        setShiftCondition = true;
                    }
                    if ("A".equals(attenddays) && WTCStringUtils.isEmpty(shiftconditionjson)) {
                        setShiftCondition = true;
                    }

                    if ("A".equals(attenddaysse) && WTCStringUtils.isEmpty(shiftconditionjson)) {
                        setShiftCondition = true;
                    }

                    // Both fields are forced to A whatever the branches above decided, which keeps
                    // the record out of the next selectConfig() result.
                    config.set("attenddays", "A");
                    config.set("attenddaysse", "A");
                    if (setShiftCondition) {
                        config.set("shiftconditionjson_tag", shiftConditionStr);
                    }
                    // Each record is saved on its own, but all saves share the transaction opened
                    // above, so an exception on a later record also undoes the earlier saves.
                    configService.updateOne(config);
                    LOG.info("upgrade {}, setShiftCondition: {}", config.getString("name"), setShiftCondition);
                }
                return true;
            } catch (Exception ex) {
                txHandle.markRollback();
                LOG.error("AttAccountUpgrade error", ex);
                throw new KDBizException(ex, new ErrorCode("", "wtp_attendconfig upgrade exception, " + ex.getMessage()));
            }
        }
    }
}
