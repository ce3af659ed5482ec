// Stand-in of the platform class: row helpers.
package kd.bos.algo;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.dataset.AbstractRow;

public class RowUtil {
    /** The row's values by field name. */
    public static Map<String, Object> toMap(Row row) {
        Map<String, Object> map = new LinkedHashMap<>();
        AbstractRow abstractRow = (AbstractRow) row;
        for (Field field : abstractRow.getRowMeta().getFields()) {
            map.put(field.getName(), abstractRow.get(field.getName()));
        }
        return map;
    }
}
