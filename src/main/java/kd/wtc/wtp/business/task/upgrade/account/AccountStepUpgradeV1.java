/*
 * Disables the retired accounting step PreDataAccountSteps.PD_AT_1020_S in wtp_accountsteps and
 * marks its name with the DISCARD_NAME format. The work runs inside one transaction, which is
 * rolled back and rethrown on any error, so upgrade() never returns false.
 */
package kd.wtc.wtp.business.task.upgrade.account;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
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
import kd.wtc.wtbs.common.util.WTCResManager;

/**
 * 核算步骤升级 - 禁用并标记废弃
 *
 */
public class AccountStepUpgradeV1 implements UpgradeTask {
    private static final Log LOG = LogFactory.getLog(AccountStepUpgradeV1.class);

    /**
     * 废弃步骤的名称格式
     */
    private final String DISCARD_NAME = ResManager.loadKDString("{0}(废弃)", "AttAccountUpgrade_0", "wtc-wtp-business", new Object[0]);

    private final HRBaseServiceHelper accountStepService = new HRBaseServiceHelper("wtp_accountsteps");

    /**
     * 禁用废弃的核算步骤，并在名称后追加废弃标记
     */
    private void upgradeAccountStep() {
        // Loads every row whose boid equals the retired step's constant, and handles them together
        // in one update.
        DynamicObject[] steps = accountStepService.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "=", PreDataAccountSteps.PD_AT_1020_S)});
        int counter = 0;
        for (DynamicObject step : steps) {
            // A name that already contains "(" is treated as already marked and left alone. This
            // keeps a rerun from adding the marker twice, but such a step is also not disabled.
            if (!step.getString("name").contains("(")) {
                step.set("enable", "0");
                ILocaleString localeName = step.getLocaleString("name");
                // The existing locale name is passed both as the object to fill and as the
                // argument for the format.
                WTCResManager.setLocaleString(localeName, DISCARD_NAME, "AttAccountUpgrade_0", "wtc-wtp-business", localeName);
                step.set("name", localeName.getLocaleValue());
                step.set("name", localeName);
                counter++;
            }
        }
        // Every loaded row is written back, including rows skipped above. counter counts only the
        // renamed ones.
        accountStepService.update(steps);
        LOG.info("upgradeAccountStep counter: {}", counter);
    }

    /**
     * 生成升级任务的唯一标识
     *
     * @return 唯一标识
     */
    @Override
    public String uniqueTag() {
        return "kd_1.5.211_wtp_accountsteps_update.task";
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
                upgradeAccountStep();
                return true;
            } catch (Exception ex) {
                txHandle.markRollback();
                LOG.error("AccountStepUpgrade error", ex);
                throw new KDBizException(ex, new ErrorCode("", "wtp_accountsteps upgrade exception, " + ex.getMessage()));
            }
        }
    }

}
