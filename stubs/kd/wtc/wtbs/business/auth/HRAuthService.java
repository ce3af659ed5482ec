// Stand-in of the platform class: data permission rules, from rows of perm_datarule (user, app, entity,
// property, cp, value); the rules of a user on a form are joined with "and", none gives null.
package kd.wtc.wtbs.business.auth;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRAuthService {
    private static final HRAuthService INSTANCE = new HRAuthService();

    public static HRAuthService getInstance() {
        return INSTANCE;
    }

    public QFilter getDataRule(long userId, String appId, String formId, String permItemId, Map<String, Object> param) {
        QFilter rule = null;
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", formId);
        for (DynamicObject row : new HRBaseServiceHelper("perm_datarule").loadDynamicObjectArray(new QFilter[] {filter})) {
            QFilter one = new QFilter(row.getString("property"), row.getString("cp"), row.get("value"));
            rule = rule == null ? one : rule.and(one);
        }
        return rule;
    }
}
