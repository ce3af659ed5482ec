// Stand-in of the remote service hpfs/IHPFSPersonChgService: a person change record (hpfs_chgrecord: effectdate
// and entry rows entity, chgmode, idbefore, idafter) as {data: {data: [change rows], effectTime: epoch ms}}.
package kd.bos.stub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PersonChgService {
    public Map<String, Map<String, Object>> getChgInfoDetailByRecordId(Long recordId) {
        DynamicObject record = new HRBaseServiceHelper("hpfs_chgrecord").loadSingle(recordId);
        Map<String, Object> data = new HashMap<>();
        data.put("effectTime", record.getDate("effectdate").getTime());
        List<Map<String, Object>> rows = record.getDynamicObjectCollection("entryentity").stream().map(entry -> {
            Map<String, Object> row = new HashMap<>();
            row.put("entity", entry.getString("entity"));
            row.put("chgmode", entry.getString("chgmode"));
            row.put("idbefore", entry.get("idbefore") == null ? null : entry.getLong("idbefore"));
            row.put("idafter", entry.get("idafter") == null ? null : entry.getLong("idafter"));
            return row;
        }).collect(Collectors.toList());
        data.put("data", rows);
        Map<String, Map<String, Object>> result = new HashMap<>();
        result.put("data", data);
        return result;
    }
}
