/*
 * Upgrade task that makes sure every mobile rule in workspace "A" has "K" in its comma-separated
 * selectedbill value. process runs startProcess inside a transaction, rolls back on any exception
 * and rethrows it as KDBizException. startProcess edits the loaded objects in memory and then
 * writes selectedbill back with one batched SQL update.
 */
package kd.wtc.wtp.business.upgrade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.task.upgrade.AbstractWtcTaskUpgrade;
import kd.wtc.wtbs.common.util.third.collect.Lists;

/**
 * 自助端规则升级
 */
public class SelfServiceRuleUpgrade extends AbstractWtcTaskUpgrade {
    private static final Log LOG = LogFactory.getLog(SelfServiceRuleUpgrade.class);

    private final DBRoute wtcRoute = new DBRoute("wtc");
    private static final String UPDATE_SELECTDBILL_SQL = "update t_wtp_mobileconf set fselectedbill = ? where fid=?;";


    @Override
    protected String getJobId() {
        // Fixed job and schedule identifiers returned to the base upgrade class.
        return "4ITIS1VQN0O+";
    }

    @Override
    protected String getScheduleId() {
        return "4ITIU7710Y1F";
    }

    @Override
    protected boolean process() {
        LOG.info("SelfServiceRuleUpgrade start process...");
        // The batch update in startProcess runs inside this transaction, so any failure rolls back
        // every row.
        TXHandle txHandle = TX.required();
        try {
            LOG.info("SelfServiceRuleUpgrade start upgrade");
            startProcess();
        } catch (Exception ex) {
            txHandle.markRollback();
            LOG.warn("process  error ...", ex);
            throw new KDBizException(ex,new ErrorCode("",ex.getMessage()));
        } finally {
            txHandle.close();
        }
        LOG.info("SelfServiceRuleUpgrade end process...");
        return true;
    }

    /**
     * An empty value becomes ",K,". Otherwise a trailing comma is added and "K," is appended if
     * ",K," is absent; e.g. ",A,B" becomes ",A,B," and then ",A,B,K,".
     */
    public void startProcess(){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtp_mobilerule");
        QFilter qFilter = new QFilter("workspace", "=", "A");
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        //打标志
        boolean changeData = false;
        for (DynamicObject dynamicObject : dynamicObjects) {
            String selectBill = dynamicObject.getString("selectedbill");
            boolean upgradeK = false;
            //为空直接设置K
            if (HRStringUtils.isEmpty(selectBill)) {
                selectBill = ",K,";
                upgradeK = true;
            } else {
                // The trailing comma gives the ",K," check and the appended "K," a separator to
                // sit against.
                if (!selectBill.endsWith(",")) {
                    selectBill += ",";
                }
                if (!selectBill.contains(",K,")) {
                    selectBill = selectBill + "K" + ",";
                    upgradeK = true;
                }
            }
            if (upgradeK) {
                dynamicObject.set("selectedbill", selectBill);
                changeData = true;
            }
        }
        // Nothing is written unless some rule changed; when one did, every loaded rule is written
        // back, unchanged ones included.
        if (changeData) {
            //批量更新
            List<Object[]> paramsList = Lists.newArrayListWithExpectedSize(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                Object[] param = new Object[2];
                param[0] = dynamicObject.getString("selectedbill");
                param[1] =  dynamicObject.getLong("id");
                paramsList.add(param);
            }
            // Writes directly to t_wtp_mobileconf with SQL instead of saving the entities.
            HRDBUtil.executeBatch(wtcRoute, UPDATE_SELECTDBILL_SQL, paramsList);
        }
    }
}
