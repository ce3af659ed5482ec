/*
 * Immutable pair of an effective position relationship row and its person, used when saving an
 * attendance file. getAdminOrgId reads the admin org from the relationship row.
 */
package kd.wtc.wtp.common.model.file;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;

/**
 * 保存考勤档案所用的人事数据：生效的任职经历及其人员
 */
public class FileSaveDto {
    private final DynamicObject empPosOrgRel;
    private final DynamicObject person;

    public FileSaveDto(DynamicObject empPosOrgRel, DynamicObject person) {
        this.empPosOrgRel = empPosOrgRel;
        this.person = person;
    }

    public DynamicObject getEmpPosOrgRel() {
        return empPosOrgRel;
    }

    public DynamicObject getPerson() {
        return person;
    }

    /**
     * 任职经历的行政组织
     */
    public Long getAdminOrgId() {
        // Reads the base-data id of the relationship row's "adminorg" field through
        // WTCDynamicObjectUtils.
        return WTCDynamicObjectUtils.getBaseDataId(empPosOrgRel, "adminorg");
    }
}
