// Stand-in of the platform extension point: customer values of the rule-scene inputs of a coordination.
package kd.sdk.wtc.wtp.business.coordination;

import java.util.List;
import java.util.Map;

public interface CoordinationExpandService {
    List<Map<String, Object>> genCoordinationSceneExpand(CoordinationExpandParam param);
}
