// Stand-in of the remote service brm/IBRMSceneParamService: the input parameters of a rule scene, from the
// brm_scene row's "inputparams" entry (number, inputobject: the entity object or null, inputdynprop rows: number).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BRMSceneParamService {
    public List<Map<String, Object>> getSceneInputParams(Long sceneId) {
        DynamicObject scene = new HRBaseServiceHelper("brm_scene").loadSingle(sceneId);
        if (scene == null) {
            return new ArrayList<>();
        }
        return scene.getDynamicObjectCollection("inputparams").stream().map(param -> {
            Map<String, Object> row = new HashMap<>();
            row.put("number", param.getString("number"));
            row.put("inputobject", param.get("inputobject"));
            row.put("inputdynprop", param.getDynamicObjectCollection("inputdynprop").stream()
                .map(prop -> {
                    Map<String, String> propRow = new HashMap<>();
                    propRow.put("number", prop.getString("number"));
                    return propRow;
                }).collect(Collectors.toList()));
            return row;
        }).collect(Collectors.toList());
    }
}
