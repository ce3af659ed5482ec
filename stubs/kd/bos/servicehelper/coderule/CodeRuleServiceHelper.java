// Stand-in of the platform class: the code rule service, numbering objects of an entity with a running
// sequence per entity.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, Long> SEQUENCES = new HashMap<>();

    public static String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        return getBatchNumber(entityNumber, dataObject, orgId, 1)[0];
    }

    public static synchronized String[] getBatchNumber(String entityNumber, DynamicObject dataObject, String orgId,
        int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            long seq = SEQUENCES.merge(entityNumber, 1L, Long::sum);
            numbers[i] = entityNumber.toUpperCase() + String.format("%08d", seq);
        }
        return numbers;
    }
}
