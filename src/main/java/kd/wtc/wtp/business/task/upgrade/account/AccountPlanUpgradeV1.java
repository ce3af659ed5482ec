/*
 * Removes one retired accounting step, PreDataAccountSteps.PD_AT_1020_S, from every accounting
 * plan in wtp_accountplan. upgrade() opens a transaction and calls upgradeAccount(). That method
 * loads all plans through selectAccount(), strips the matching rows from each plan's nested step
 * entries and saves only the plans it changed. Any exception marks the transaction for rollback
 * and is rethrown, so upgrade() either returns true or throws and never returns false.
 */
package kd.wtc.wtp.business.task.upgrade.account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.task.upgrade.UpgradeTask;
import kd.wtc.wtbs.common.predata.wtp.PreDataAccountSteps;

/**
 * 核算方案升级 - 移除废弃的核算步骤
 *
 */
public class AccountPlanUpgradeV1 implements UpgradeTask {
    private static final Log LOG = LogFactory.getLog(AccountPlanUpgradeV1.class);

    private final HRBaseServiceHelper accountService = new HRBaseServiceHelper("wtp_accountplan");

    /**
     *
     * 查询主数据
     * @return 主数据Do
     */
    private List<DynamicObject> selectAccount() {
        // The id > 0 filter matches every stored plan. Full objects are loaded because their
        // nested entries are edited and saved back.
        DynamicObject[] objs = accountService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", ">", 0)});
        List<DynamicObject> rets;
        // A null result becomes an empty list, so the loop in upgradeAccount simply does nothing.
        if (objs == null) {
            rets = new ArrayList<>();
        } else {
            rets = Arrays.asList(objs);
        }

        LOG.info("selectAccount rets.size: {}", rets.size());
        return rets;
    }

    /**
     * 从核算方案的步骤分录中移除废弃的核算步骤
     */
    private void upgradeAccount() {
        List<DynamicObject> account = selectAccount();
        int counter = 0;
        for (DynamicObject obj : account) {
            boolean deleted = false;
            DynamicObjectCollection subDys = obj.getDynamicObjectCollection("entryentity");
            for (DynamicObject subDy : subDys) {
                DynamicObjectCollection stepDys = subDy.getDynamicObjectCollection("subentryentity");
                // Steps sit two levels down, under entryentity and then subentryentity. The |=
                // keeps deleted true once any inner collection has lost a row, so a removal in the
                // second of three entries still marks the plan.
                deleted |= stepDys.removeIf(d -> PreDataAccountSteps.PD_AT_1020_S == d.getLong("stepid.id"));
            }
            // Plans without a matching step are not saved, and counter reports how many plans were
            // saved.
            if (deleted) {
                counter++;
                accountService.updateOne(obj);
            }
        }
        LOG.info("upgradeAccount counter: {}", counter);
    }

    /**
     * 生成升级任务的唯一标识
     *
     * @return 唯一标识
     */
    @Override
    public String uniqueTag() {
        return "kd_1.5.211_wtp_accountplan_update.task";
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
                upgradeAccount();
                return true;
            } catch (Exception ex) {
                txHandle.markRollback();
                LOG.error("AccountPlanUpgrade error", ex);
                throw new KDBizException(ex, new ErrorCode("", "wtp_accountplan upgrade exception, " + ex.getMessage()));
            }
        }
    }

}
