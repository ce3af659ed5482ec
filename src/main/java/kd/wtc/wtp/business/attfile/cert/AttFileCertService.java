/*
 * Selects the changed attendance files that need licence handling and returns their boids under a
 * single key.
 */
package kd.wtc.wtp.business.attfile.cert;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;

/**
 * 考勤档案许可
 */
public class AttFileCertService {

    /**
     * 档案变更时需处理许可的档案
     *
     * @param attFiles 变更的档案
     * @return key 为 add 的档案需重新占用许可（当前为停止考勤的档案）
     */
    public static Map<String, List<Long>> getUpdateCertDealId(List<DynamicObject> attFiles) {
        // Only files whose atttag.attendstatus equals the stop code are collected. With none, an
        // empty list is still returned under "add".
        List<Long> addIds = attFiles.stream()
                .filter(attFile -> AttStatusEnum.ATT_STOP.getCode().equals(attFile.getString("atttag.attendstatus")))
                .map(attFile -> attFile.getLong("boid")).collect(Collectors.toList());
        // singletonMap is immutable, so callers cannot add further keys to it.
        return Collections.singletonMap("add", addIds);
    }
}
