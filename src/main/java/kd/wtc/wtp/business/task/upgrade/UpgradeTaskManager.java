/*
 * Runs every upgrade task class listed in UpgradeTaskRegister.TASKS, in list order, as one pass.
 * First it creates an instance of every class and checks their uniqueTag values for duplicates.
 * Only then does any task run, so a bad registration stops the pass before any data is touched. A
 * task whose tag the inherited isDeploy already reports is skipped. The others run through
 * upgrade(), and only a true result records the tag with addDeploy, which is what makes a later
 * pass skip that task.
 */
package kd.wtc.wtp.business.task.upgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbs.business.task.upgrade.UpgradeTask;
import kd.wtc.wtbs.business.upgrade.WTCUpgradeService;

/**
 * @Description:  任务执行入口
 * <p>
 * 1.实例化UpgradeTaskRegister中登记的升级任务并依次执行;
 * 2.已发布的升级任务会被跳过，执行成功的任务会记录为已发布;
 */
public class UpgradeTaskManager extends WTCUpgradeService {

    private static final Log LOG = LogFactory.getLog(UpgradeTask.class);

    @Override
    public void runTask() {
        // 把升级任务放到集合中
        List<UpgradeTask> upgradeTasks = new ArrayList<>(UpgradeTaskRegister.TASKS.size());
        LOG.info("UpgradeTaskManager.runTask total task size: {}", UpgradeTaskRegister.TASKS.size());
        for (Class<? extends UpgradeTask> task : UpgradeTaskRegister.TASKS) {
            try {
                // newInstance needs an accessible no-argument constructor. Any failure here stops
                // the whole pass, and the thrown exception carries only the class name, not the
                // cause.
                UpgradeTask upgradeTask = task.newInstance();
                upgradeTasks.add(upgradeTask);
                LOG.info("UpgradeTaskManager.runTask task : {}, {}", task.getName(), upgradeTask.uniqueTag());
            } catch (Exception e) {
                throw new KDBizException("wtp runTask " + task.getName() + " newInstance error");
            }
        }

        // 检查唯一标识不能重复
        Set<String> tags = new HashSet<>(upgradeTasks.size());
        for (UpgradeTask upgradeTask : upgradeTasks) {
            // Tags that were already deployed are checked too, so two classes sharing a tag fail
            // even when that tag ran in an earlier pass.
            if (tags.contains(upgradeTask.uniqueTag())) {
                throw new KDBizException(upgradeTask.getClass().getName() + " duplicate uniqueTag: " + upgradeTask.uniqueTag());
            }

            tags.add(upgradeTask.uniqueTag());
        }

        for (UpgradeTask upgradeTask : upgradeTasks) {
            // 已发布过的升级任务，就跳过
            if (isDeploy(upgradeTask.uniqueTag())) {
                LOG.info("UpgradeTaskManager.runTask {} deployed, skip...", upgradeTask.uniqueTag());
                continue;
            }

            // 执行升级任务
            LOG.info("UpgradeTaskManager.runTask {} start...", upgradeTask.uniqueTag());
            // A task that throws instead of returning false also leaves its tag unrecorded, and
            // the exception ends the loop in the same way.
            boolean success = upgradeTask.upgrade();
            LOG.info("UpgradeTaskManager.runTask {} end, result: {}", upgradeTask.uniqueTag(), success);
            if (success) {
                // 记录升级任务已发布
                addDeploy(upgradeTask.uniqueTag());
            } else {
                // 如果其中一个升级任务失败，停止执行后续所有升级任务，抛出异常返回
                throw new KDBizException("UpgradeTaskManager runTask interrupt, task: " + upgradeTask.uniqueTag());
            }
        }
    }

    @Override
    public void upgradeAction(String ver, String iteration, String dbKey, String sqlFileName) {
    }
}
