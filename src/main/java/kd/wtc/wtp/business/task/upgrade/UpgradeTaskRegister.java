/*
 * Registers the upgrade task classes in the order they are to be run: account steps, then account
 * plans, then attendance rules, then attendance configs.
 */
package kd.wtc.wtp.business.task.upgrade;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.wtc.wtbs.business.task.upgrade.UpgradeTask;
import kd.wtc.wtp.business.task.upgrade.account.AccountPlanUpgradeV1;
import kd.wtc.wtp.business.task.upgrade.account.AccountStepUpgradeV1;
import kd.wtc.wtp.business.task.upgrade.attend.AttendConfigUpgradeV1;
import kd.wtc.wtp.business.task.upgrade.attend.AttendRuleUpgradeV1;

/**
 * 升级任务登记：UpgradeTaskManager按登记顺序执行
 */
public class UpgradeTaskRegister {
    /**
     * The list is unmodifiable, so a task is added, or the order changed, only by editing this
     * list.
     */
    public static final List<Class<? extends UpgradeTask>> TASKS = Collections.unmodifiableList(
        Arrays.<Class<? extends UpgradeTask>>asList(AccountStepUpgradeV1.class, AccountPlanUpgradeV1.class,
            AttendRuleUpgradeV1.class, AttendConfigUpgradeV1.class));
}
