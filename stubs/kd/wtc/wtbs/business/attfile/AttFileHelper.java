// Stand-in of the platform class: attendance file helpers of the shared layer.
package kd.wtc.wtbs.business.attfile;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.attfile.FileEmpPosOrgRelDto;

public class AttFileHelper {
    /** The position relation (adminorg) of each given file version, by version id. */
    public static Map<Long, FileEmpPosOrgRelDto> getAttFileEmpPosOrgRels(Set<Long> attFileVids) {
        return Arrays.stream(new HRBaseServiceHelper("wtp_attfilebase")
                .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", attFileVids)}))
            .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> new FileEmpPosOrgRelDto(dy.getLong("adminorg.id"))));
    }
}
