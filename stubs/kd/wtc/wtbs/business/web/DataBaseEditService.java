// Stand-in of the platform class: fills the system fields of a new data object.
package kd.wtc.wtbs.business.web;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class DataBaseEditService {
    /** Creator and modifier are the current user, both times the given date. */
    public static void setSysField(DynamicObject dy, Date date) {
        long userId = RequestContext.get().getCurrUserId();
        dy.set("creator", userId);
        dy.set("createtime", date);
        dy.set("modifier", userId);
        dy.set("modifytime", date);
    }
}
