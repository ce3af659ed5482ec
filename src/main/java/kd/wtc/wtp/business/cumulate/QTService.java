/*
 * Loads deduction rules by version id. Each wtp_deductionrule record becomes a QTDeductRule with
 * its id, unit, lower limit, and a list of quota types built from the deductorder entries in
 * iteration order.
 */
package kd.wtc.wtp.business.cumulate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.business.cumulate.calculate.model.QTDeductRule;
import kd.wtc.wtp.business.cumulate.calculate.model.QTType;

/**
 * 定额服务
 */
public class QTService {

    /**
     * One helper bound to wtp_deductionrule, shared by every call of this class.
     */
    private static final HRBaseServiceHelper deductRuleDao = new HRBaseServiceHelper("wtp_deductionrule");

    /**
     * 按扣减规则版本 ID 加载扣减规则
     *
     * @param vidList 扣减规则版本 ID
     * @return 版本 ID -> 扣减规则
     */
    public static Map<Long, QTDeductRule> loadDeductRuleWithVId(Collection<Long> vidList) {
        Map<Long, QTDeductRule> res = new HashMap<>(16);
        // Null or empty input returns the empty map without running a query.
        if (vidList == null || vidList.isEmpty()) {
            return res;
        }
        DynamicObject[] dys = deductRuleDao.loadDynamicObjectArray(new QFilter("id", QCP.in, vidList).toArray());
        for (DynamicObject dy : dys) {
            QTDeductRule rule = new QTDeductRule();
            rule.setId(dy.getLong("id"));
            rule.setUnit(dy.getString("unit"));
            rule.setLowerLimit(dy.getBigDecimal("lowerlimit"));
            List<QTType> deductOrder = new ArrayList<>(4);
            // Each entry adds one QTType in the order the collection is iterated, so the list
            // keeps the stored deduction order.
            for (DynamicObject entry : dy.getDynamicObjectCollection("deductorder")) {
                deductOrder.add(new QTType(entry.getLong("qttype.id")));
            }
            rule.setDeductOrder(deductOrder);
            // Keyed by each loaded record's id. Requested ids with no matching record are simply
            // missing from the map.
            res.put(rule.getId(), rule);
        }
        return res;
    }
}
