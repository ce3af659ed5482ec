// Stand-in of the platform class: the object factory of a task category.
package kd.wtc.wtbs.business.helper;

import kd.wtc.wtbs.business.task.WTCTaskObjectFactory;

public class WTCTaskInstanceHelper {
    public static WTCTaskObjectFactory getObjectFactory(String category) {
        return new WTCTaskObjectFactory(category);
    }
}
