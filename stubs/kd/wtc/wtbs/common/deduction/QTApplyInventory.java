// Stand-in of the platform enum: the kinds of extra data a quota apply result carries in its retData.
package kd.wtc.wtbs.common.deduction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public enum QTApplyInventory {
    involved_line_detail_deduct_info, before_frozen_entry_quota_info, remain_quota_info;

    /** The inventory listed under "QTApplyInventory" in the retData, as a new modifiable list. */
    @SuppressWarnings("unchecked")
    public static List<QTApplyInventory> parseQTApplyInventory(Map<String, Object> retData) {
        Object listed = retData == null ? null : retData.get("QTApplyInventory");
        return listed == null ? new ArrayList<>() : new ArrayList<>((List<QTApplyInventory>) listed);
    }
}
