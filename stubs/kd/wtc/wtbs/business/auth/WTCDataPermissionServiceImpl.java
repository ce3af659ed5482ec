// Stand-in of the platform class: data permission; a row matching the filters must lie in an org the
// current user is granted for the app, entity and permission item (PermissionServiceHelper).
package kd.wtc.wtbs.business.auth;

import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WTCDataPermissionServiceImpl {
    private static final WTCDataPermissionServiceImpl INSTANCE = new WTCDataPermissionServiceImpl();

    public static WTCDataPermissionServiceImpl getInstance() {
        return INSTANCE;
    }

    public boolean checkPermissionAndMatchDataRule(String appId, String entityNum, String permItemId, QFilter[] filters,
        Object extParam) {
        long userId = RequestContext.get().getCurrUserId();
        return Arrays.stream(new HRBaseServiceHelper(entityNum).loadDynamicObjectArray(filters)).anyMatch(
            dy -> PermissionServiceHelper.hasPermission(userId, appId, entityNum, permItemId, dy.getLong("org")));
    }
}
