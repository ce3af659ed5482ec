// Stand-in of the platform class: permission helpers for the current user (HRAuthService, PermissionServiceHelper).
package kd.wtc.wtbs.business.util;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.wtc.wtbs.business.auth.HRAuthService;

public class WTCPermUtils {
    public static QFilter getDataRule(long userId, String appId, String entity, String permItemId, Map<String, Object> param) {
        return HRAuthService.getInstance().getDataRule(userId, appId, entity, permItemId, param);
    }

    /** The orgs the current user is granted on the entity in the app given by its number. */
    public static HasPermOrgResult getAllPermOrgs(String appNumber, String entity) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
            AppMetadataCache.getAppInfo(appNumber).getId(), entity, null);
    }
}
