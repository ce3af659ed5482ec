// Stand-in of the platform class: employment files of the HR personnel app (hspm_ermanfile rows) as maps;
// a base-data property gives its id, also as name_id (the maps of HRPIMServiceImpl).
package kd.wtc.wtbs.business.web.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class HSPMServiceImpl {
    private static final HSPMServiceImpl INSTANCE = new HSPMServiceImpl();

    public static HSPMServiceImpl getInstance() {
        return INSTANCE;
    }

    public List<Map<String, Object>> queryErManFileDetail(long personId, long depEmpId) {
        return HRPIMServiceImpl.rows("hspm_ermanfile", new QFilter("person", "=", personId).and("depemp", "=", depEmpId));
    }
}
