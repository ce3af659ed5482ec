// The host's start: plays the platform's part for each area, in order, printing what each did.
package example;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class Main {
    public static void main(String[] args) {
        PeriodRun.run();
        CoordinationRun.run();
        ValidatorRun.run();
        UpgradeRun.run();
    }

    /** The object with the given field/value pairs set. */
    static DynamicObject set(DynamicObject dy, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return dy;
    }

    /** An unsaved row with the given field/value pairs. */
    static DynamicObject row(Object... fieldValues) {
        return set(new DynamicObject(), fieldValues);
    }

    /** One stored row of the entity with the given field/value pairs. */
    static DynamicObject save(String entity, Object... fieldValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject dy = set(helper.generateEmptyDynamicObject(), fieldValues);
        helper.saveOne(dy);
        return dy;
    }

    /** The day (day 0 is the last day of the month before). */
    static Date day(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }
}
