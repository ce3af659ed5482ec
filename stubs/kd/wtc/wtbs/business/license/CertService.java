// Stand-in of the platform class: the licence server. It always refuses: every control call answers
// infoType FORBIDDEN.
package kd.wtc.wtbs.business.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertService {
    public static Map<String, Object> certControl(String appId, String entity, List<Long> ids, CertControlType type) {
        Map<String, String> msg = new HashMap<>();
        msg.put("infoType", "FORBIDDEN");
        msg.put("message", "licence server unavailable: " + type + " refused");
        Map<String, Object> result = new HashMap<>();
        result.put("msg", msg);
        return result;
    }
}
