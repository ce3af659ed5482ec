// Stand-in of the platform class: runs an operation on the store ("delete" deletes, "discard" saves the objects
// discarded (usablestatus -1), any other op saves). Of a time-history entity, a new object (id 0) is saved as a new
// business object through the history save (current row, id = boid, and its first version); an existing one is
// modified: the current row takes its values, the version in force on its bsed ends the day before (or is replaced
// when it starts on that day) and a new version runs from its bsed to its bsled. The success pk ids are the boids.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.wtc.wtbs.business.history.service.WTCCommonHisService;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class OperationServiceHelper {
    /** The time-history entities that the code saves through operations. */
    private static final Set<String> TIME_HIS_ENTITIES = Collections.singleton("wtp_attfilebase");

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        boolean timeHis = TIME_HIS_ENTITIES.contains(entityNumber.toLowerCase());
        if ("delete".equals(operationKey)) {
            DataStore.delete(entityNumber, new QFilter[] {new QFilter("id", "in",
                Arrays.stream(dataEntities).map(DynamicObject::getPkValue).collect(Collectors.toList()))});
        } else if ("discard".equals(operationKey) || !timeHis) {
            if ("discard".equals(operationKey)) {
                Arrays.stream(dataEntities).forEach(dy -> dy.set("usablestatus", "-1"));
            }
            DataStore.save(entityNumber, dataEntities);
        } else {
            for (DynamicObject dy : dataEntities) {
                if (dy.getLong("id") == 0L) {
                    // a new object is a new business object, whatever boid a copy of another file left on it; the
                    // object given becomes its current row
                    DynamicObject version = dy.copy();
                    version.set("boid", 0L);
                    WTCCommonHisService.saveTimeHisModelData(new DynamicObject[] {version}, entityNumber, 0L, Boolean.FALSE);
                    dy.set("id", version.get("boid"));
                    dy.set("boid", version.get("boid"));
                    dy.set("iscurrentversion", "1");
                } else {
                    modifyTimeHis(entityNumber, dy);
                }
            }
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.setSuccessPkIds(Arrays.stream(dataEntities).map(dy -> timeHis ? dy.get("boid") : dy.getPkValue()).collect(Collectors.toList()));
        return result;
    }

    /** The current row takes the object's values; among the versions, the one in force on its bsed ends the day
     * before (or is replaced when it starts on that day), and a new version runs from its bsed to its bsled. */
    private static void modifyTimeHis(String entityNumber, DynamicObject dy) {
        long boId = dy.getLong("boid") == 0L ? dy.getLong("id") : dy.getLong("boid");
        Date bsed = dy.getDate("bsed");
        DynamicObject version = dy.copy();
        version.set("id", DB.genGlobalLongId());
        for (DynamicObject old : DataStore.load(entityNumber, new QFilter[] {new QFilter("boid", "=", boId),
            WTCHisServiceHelper.isCurrentVersion(false)}, null)) {
            if (old.getDate("bsed").after(bsed) || old.getDate("bsled").before(bsed)) {
                continue;
            }
            if (old.getDate("bsed").equals(bsed)) {
                version.set("id", old.get("id"));
            } else {
                old.set("bsled", WTCDateUtils.addDays(bsed, -1));
                DataStore.save(entityNumber, new DynamicObject[] {old});
            }
        }
        version.set("boid", boId);
        version.set("iscurrentversion", "0");
        DynamicObject current = dy.copy();
        current.set("id", boId);
        current.set("boid", boId);
        current.set("iscurrentversion", "1");
        current.set("sourcevid", version.get("id"));
        DataStore.save(entityNumber, new DynamicObject[] {current, version});
    }
}
