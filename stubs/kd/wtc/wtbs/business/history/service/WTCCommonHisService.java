// Stand-in of the platform class: saves time-history data. Each given object becomes the first version of a
// business object: a history row (its own id, iscurrentversion 0, hisversion V0001) and the current row
// (id = boid, iscurrentversion 1, sourcevid = the history row), as the upgrade code builds them itself. Rows left
// without them get the platform's defaults: usable (usablestatus 0) and in effect (datastatus 1).
package kd.wtc.wtbs.business.history.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WTCCommonHisService {
    /** The event id and the flag are not used here. */
    public static HisResponse<VersionChangeRespData> saveTimeHisModelData(DynamicObject[] data, String entityNumber,
        long eventId, Boolean flag) {
        List<DynamicObject> rows = new ArrayList<>(data.length * 2);
        for (DynamicObject version : data) {
            long vid = version.getLong("id") == 0L ? DB.genGlobalLongId() : version.getLong("id");
            long boid = version.getLong("boid") == 0L ? DB.genGlobalLongId() : version.getLong("boid");
            version.set("id", vid);
            version.set("masterid", vid);
            version.set("boid", boid);
            version.set("iscurrentversion", "0");
            version.set("sourcevid", 0L);
            version.set("hisversion", "V0001");
            version.set("usablestatus", version.get("usablestatus") == null ? "0" : version.get("usablestatus"));
            version.set("datastatus", version.get("datastatus") == null ? "1" : version.get("datastatus"));
            DynamicObject current = version.copy();
            current.set("id", boid);
            current.set("masterid", boid);
            current.set("iscurrentversion", "1");
            current.set("sourcevid", vid);
            rows.add(current);
            rows.add(version);
        }
        new HRBaseServiceHelper(entityNumber).save(rows.toArray(new DynamicObject[0]));
        return new HisResponse<>("200");
    }

    /** Saves rows of a history entity without dates (each as given, as current rows); the second argument and the
     * event id are not used here. */
    public static void saveNotTimeHisModelData(List<DynamicObject> data, Object oldData, String entityNumber, long eventId) {
        new HRBaseServiceHelper(entityNumber).save(data.toArray(new DynamicObject[0]));
    }
}
