// Stand-in of the platform class: the base of an upgrade service; the tags of deployed upgrade tasks are
// kept in the store (entity wtbs_upgradedeploy, field tag).
package kd.wtc.wtbs.business.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public abstract class WTCUpgradeService {
    private final HRBaseServiceHelper deployService = new HRBaseServiceHelper("wtbs_upgradedeploy");

    public abstract void upgradeAction(String ver, String iteration, String dbKey, String sqlFileName);

    public abstract void runTask();

    protected boolean isDeploy(String tag) {
        return deployService.isExists(new QFilter[] {new QFilter("tag", "=", tag)});
    }

    protected void addDeploy(String tag) {
        DynamicObject deploy = deployService.generateEmptyDynamicObject();
        deploy.set("tag", tag);
        deployService.saveOne(deploy);
    }
}
