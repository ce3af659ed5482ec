// Stand-in of the platform class: function permissions, granted by rows of perm_userperm
// (user, app, entity, permitem, org; an empty app/permitem/org grants all of them).
package kd.bos.servicehelper.permission;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return hasPermission(userId, appId, entityNum, permItemId, 0L);
    }

    /** Whether a grant of the user covers the app, entity, permission item and org (null or 0: any). */
    public static boolean hasPermission(long userId, String appId, String entityNum, String permItemId, long orgId) {
        return grants(userId, appId, entityNum, permItemId).stream()
            .anyMatch(grant -> grant.getLong("org") == 0L || orgId == 0L || grant.getLong("org") == orgId);
    }

    /** The user's grants on the entity that cover the app and the permission item. */
    private static List<DynamicObject> grants(long userId, String appId, String entityNum, String permItemId) {
        DynamicObject[] grants = new HRBaseServiceHelper("perm_userperm")
            .loadDynamicObjectArray(new QFilter[] {new QFilter("user", "=", userId), new QFilter("entity", "=", entityNum)});
        return Arrays.stream(grants)
            .filter(grant -> covers(grant.getString("app"), appId) && covers(grant.getString("permitem"), permItemId))
            .collect(Collectors.toList());
    }

    private static boolean covers(String granted, String asked) {
        return granted == null || granted.isEmpty() || asked == null || granted.equals(asked);
    }

    /** The orgs of the user's grants on the form (a grant without org: all orgs). */
    public static kd.bos.permission.api.HasPermOrgResult getAllPermOrgs(long userId, String appId, String formId,
        String permItemId) {
        List<Long> orgs = new java.util.ArrayList<>();
        for (DynamicObject grant : grants(userId, appId, formId, permItemId)) {
            if (grant.getLong("org") == 0L) {
                return new kd.bos.permission.api.HasPermOrgResult(true, new java.util.ArrayList<>());
            }
            orgs.add(grant.getLong("org"));
        }
        return new kd.bos.permission.api.HasPermOrgResult(false, orgs);
    }
}
