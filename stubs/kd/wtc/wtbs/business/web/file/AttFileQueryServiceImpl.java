// Stand-in of the platform class: attendance file (wtp_attfilebase) queries on the store. A row is one file
// version: id, boid, iscurrentversion, attperson, employee, org, startdate, enddate...; beCurrent TRUE gives the
// current rows, FALSE the history versions, null every row; the permission check keeps files whose org the current
// user is granted (PermissionServiceHelper).
package kd.wtc.wtbs.business.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.common.model.Page;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;

public class AttFileQueryServiceImpl {
    private static final String ENTITY = "wtp_attfilebase";
    private static final AttFileQueryServiceImpl INSTANCE = new AttFileQueryServiceImpl();

    public static AttFileQueryServiceImpl getInstance() {
        return INSTANCE;
    }

    public List<DynamicObject> queryAttFiles(AttFileQueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        if (param.getBeCurrent() != null) {
            filters.add(WTCHisServiceHelper.isCurrentVersion(param.getBeCurrent()));
        }
        addIn(filters, "boid", param.getSetBoIds());
        addIn(filters, "attperson", param.getAttPersonSetIds());
        addIn(filters, "attperson", param.getPersonSetIds());
        addIn(filters, "employee", param.getEmpPersonSetIds());
        if (param.getBoDelSetIds() != null) {
            filters.add(new QFilter("boid", "not in", param.getBoDelSetIds()));
        }
        if (param.getBoId() != null) {
            filters.add(new QFilter("boid", "=", param.getBoId()));
        }
        if (param.getAttPersonId() != null) {
            filters.add(new QFilter("attperson", "=", param.getAttPersonId()));
        }
        if (param.getAttStatus() != null) {
            filters.add(new QFilter("atttag.attendstatus", "=", param.getAttStatus().getCode()));
        }
        addIn(filters, "number", param.getSetFileNumber());
        addIn(filters, "usablestatus", param.getUsableStatus());
        addIn(filters, "datastatus", param.getHisStatus());
        if (param.getqFilter() != null) {
            filters.add(param.getqFilter());
        }
        if (param.getStartDate() != null && param.getEndDate() != null) {
            filters.add(WTCHisServiceHelper.getDateQFilter(param.getStartDate(), param.getEndDate(), "bsed", "bsled"));
        }
        return query(param.getProperties(), filters, Boolean.TRUE.equals(param.getAuthCheck()) ? ENTITY : null, null,
            param.getOrderBy());
    }

    /** The current version of a file, with the given properties. */
    public DynamicObject queryOneAttFile(String properties, Long boId) {
        List<DynamicObject> rows = query(properties, new ArrayList<>(Arrays.asList(new QFilter("boid", "=", boId),
            WTCHisServiceHelper.isCurrentVersion(true))), null, null, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The current versions of the files that the current user may pick on the form's permission field. */
    public Page<DynamicObject> queryAttFileF7WithPerm(AttFileF7QueryParam param, int pageIndex, int pageSize) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(WTCHisServiceHelper.isCurrentVersion(true));
        addIn(filters, "boid", param.getSetBoIds());
        List<DynamicObject> rows = query(param.getProperties(), filters, param.getFormId(), param.getAppId(), null);
        return new Page<>(rows.stream().skip((long) pageIndex * pageSize).limit(pageSize).collect(Collectors.toList()));
    }

    private static void addIn(List<QFilter> filters, String property, Collection<?> values) {
        if (values != null) {
            filters.add(new QFilter(property, "in", values));
        }
    }

    /** The rows with the properties (all when null), in the order given ("f1 desc, f2"; null: stored order). */
    private static List<DynamicObject> query(String properties, List<QFilter> filters, String permEntity, String appId,
        String orderBy) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        if (permEntity != null) {
            long userId = RequestContext.get().getCurrUserId();
            Set<Object> permitted = Arrays.stream(helper.loadDynamicObjectArray(filters.toArray(new QFilter[0])))
                .filter(dy -> PermissionServiceHelper.hasPermission(userId, appId, permEntity, null, dy.getLong("org")))
                .map(DynamicObject::getPkValue).collect(Collectors.toSet());
            filters.add(new QFilter("id", "in", permitted));
        }
        QFilter[] array = filters.toArray(new QFilter[0]);
        return Arrays.asList(properties == null ? helper.loadDynamicObjectArray(array, orderBy)
            : helper.queryOriginalArray(properties, array, orderBy));
    }

    /** The first file version the conditions give, or null. */
    public DynamicObject queryOneAttFiles(AttFileQueryParam param) {
        List<DynamicObject> rows = queryAttFiles(param);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
