// Stand-in of the remote service wtis/ICoordinationService: the coordination logs (wtis_coordinationlog)
// of the change messages, loaded and saved on the store.
package kd.bos.stub;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CoordinationLogService {
    private final HRBaseServiceHelper logHelper = new HRBaseServiceHelper("wtis_coordinationlog");

    public DynamicObject[] load(List<Long> logIds) {
        return logHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", logIds)});
    }

    public void update(List<DynamicObject> logs) {
        logHelper.save(logs.toArray(new DynamicObject[0]));
    }

    public void saveLog(DynamicObject log) {
        logHelper.saveOne(log);
    }
}
