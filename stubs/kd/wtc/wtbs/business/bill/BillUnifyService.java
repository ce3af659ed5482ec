// Stand-in of the platform class: the current user of a bill page.
package kd.wtc.wtbs.business.bill;

import kd.bos.context.RequestContext;

public class BillUnifyService {
    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
