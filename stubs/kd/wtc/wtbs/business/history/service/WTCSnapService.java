// Stand-in of the platform class: history snapshots of saved rows.
package kd.wtc.wtbs.business.history.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WTCSnapService {
    /** Stores one history row per saved row: its values, a new id, and boid = the saved row's id. */
    public static void snapHisSave(MainEntityType hisEntityType, HRBaseServiceHelper hisHelper,
        DynamicObjectCollection dys) {
        DynamicObject[] hisDys = new DynamicObject[dys.size()];
        for (int i = 0; i < hisDys.length; i++) {
            DynamicObject hisDy = new DynamicObject(hisEntityType);
            for (String name : dys.get(i).propertyNames()) {
                hisDy.set(name, dys.get(i).get(name));
            }
            hisDy.set("boid", dys.get(i).getPkValue());
            hisDy.set("id", 0L);
            hisDys[i] = hisDy;
        }
        hisHelper.save(hisDys);
    }
}
