// Stand-in of the platform class: attendance file (wtp_attfilebase) queries on the store. A row is one file
// version: id, boid, iscurrentversion, attperson, employee, org, startdate, enddate...; the permission check
// keeps files whose org the current user is granted (PermissionServiceHelper).
package kd.wtc.wtbs.business.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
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
        if (Boolean.TRUE.equals(param.getBeCurrent())) {
            filters.add(new QFilter("iscurrentversion", "=", true));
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
        if (param.getSetFileNumber() != null) {
            filters.add(new QFilter("number", "in", param.getSetFileNumber()));
        }
        if (param.getUsableStatus() != null) {
            filters.add(new QFilter("usablestatus", "in", param.getUsableStatus()));
        }
        if (param.getHisStatus() != null) {
            filters.add(new QFilter("datastatus", "in", param.getHisStatus()));
        }
        if (param.getqFilter() != null) {
            filters.add(param.getqFilter());
        }
        if (param.getStartDate() != null && param.getEndDate() != null) {
            filters.add(new QFilter("bsed", "<=", param.getEndDate()).and("bsled", ">=", param.getStartDate()));
        }
        List<DynamicObject> files = query(param.getProperties(), filters, Boolean.TRUE.equals(param.getAuthCheck()) ? ENTITY : null, null);
        if (param.getOrderBy() != null) {
            String[] words = param.getOrderBy().trim().split("\\s+");
            java.util.Comparator<DynamicObject> order = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
            files.sort(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? order.reversed() : order);
        }
        return files;
    }

    /** The current version of a file, with the given properties. */
    public DynamicObject queryOneAttFile(String properties, Long boId) {
        List<DynamicObject> rows = query(properties, new ArrayList<>(Arrays.asList(new QFilter("boid", "=", boId),
            new QFilter("iscurrentversion", "=", true))), null, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The current versions of the files that the current user may pick on the form's permission field. */
    public Page<DynamicObject> queryAttFileF7WithPerm(AttFileF7QueryParam param, int pageIndex, int pageSize) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("iscurrentversion", "=", true));
        addIn(filters, "boid", param.getSetBoIds());
        List<DynamicObject> rows = query(param.getProperties(), filters, param.getFormId(), param.getAppId());
        return new Page<>(rows.stream().skip((long) pageIndex * pageSize).limit(pageSize).collect(Collectors.toList()));
    }

    private static void addIn(List<QFilter> filters, String property, Set<Long> ids) {
        if (ids != null) {
            filters.add(new QFilter(property, "in", ids));
        }
    }

    private static List<DynamicObject> query(String properties, List<QFilter> filters, String permEntity, String appId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        if (permEntity != null) {
            long userId = RequestContext.get().getCurrUserId();
            Set<Object> permitted = Arrays.stream(helper.loadDynamicObjectArray(filters.toArray(new QFilter[0])))
                .filter(dy -> PermissionServiceHelper.hasPermission(userId, appId, permEntity, null, dy.getLong("org")))
                .map(DynamicObject::getPkValue).collect(Collectors.toSet());
            filters.add(new QFilter("id", "in", permitted));
        }
        QFilter[] array = filters.toArray(new QFilter[0]);
        return Arrays.asList(properties == null ? helper.loadDynamicObjectArray(array)
            : helper.queryOriginalArray(properties, array));
    }

    /** The first file version the conditions give, or null. */
    public DynamicObject queryOneAttFiles(AttFileQueryParam param) {
        List<DynamicObject> rows = queryAttFiles(param);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
