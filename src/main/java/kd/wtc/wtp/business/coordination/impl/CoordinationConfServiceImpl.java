package kd.wtc.wtp.business.coordination.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;

/**
 * 协作配置
 */
public class CoordinationConfServiceImpl {

    /**
     * Returns the bean that WTCAppContextHelper.getBean resolves for this class instead of
     * creating a new instance.
     */
    public static CoordinationConfServiceImpl getInstance() {
        return WTCAppContextHelper.getBean(CoordinationConfServiceImpl.class);
    }

    /**
     * 查询考勤管理组织下订阅该业务事件的启用的协作配置
     *
     * @param msgSubNo 消息订阅者编码
     * @param orgId    考勤管理组织
     * @return 协作配置，无则返回null
     */
    public DynamicObject queryCoordinationConfByMsgSubNoAndOrg(String msgSubNo, long orgId) {
        // Looks up the coordination configuration in two queries: first the subscriber id by its
        // number, then the configuration by that id.
        DynamicObject subscriber = new HRBaseServiceHelper("hrcs_msgsubscriber").queryOne("id",
                new QFilter[]{new QFilter("number", "=", msgSubNo)});
        // An unknown subscriber number stops the lookup early, so the second query never runs.
        if (subscriber == null) {
            return null;
        }
        QFilter qFilter = new QFilter("msgsubscriber", "=", subscriber.getLong("id"));
        qFilter.and(new QFilter("org", "=", orgId));
        qFilter.and(new QFilter("enable", "=", "1"));
        // All three conditions must hold, and enable is compared to the string "1".
        return new HRBaseServiceHelper("wtp_coordinationconf").loadDynamicObject(qFilter);
    }
}
