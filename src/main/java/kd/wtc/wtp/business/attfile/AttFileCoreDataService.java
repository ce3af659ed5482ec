/*
 * Builds attendance-file save data from HR core records and copies it onto an attendance file.
 * getFileSaveDtoMapByEmpIds loads the current, business-status "1" employment-position records
 * with the given boids. It then loads the current versions of the persons those records point to
 * and pairs each record with its person in a FileSaveDto, keyed by the record's boid.
 * initFileByFileSaveDto takes one such DTO and fills the file with the person, the attendance
 * person, the name, every field in EMP_POS_ORG_REL_FIELDS and a reference to the record.
 */
package kd.wtc.wtp.business.attfile;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtp.common.model.file.FileSaveDto;

/**
 * 考勤档案的人事核心数据
 */
public class AttFileCoreDataService {

    /**
     * 档案取自任职经历的字段
     */
    private static final String[] EMP_POS_ORG_REL_FIELDS = {"employee", "depemp", "cmpemp", "adminorg", "position", "job", "company"};

    public static AttFileCoreDataService getInstance() {
        return WTCAppContextHelper.getBean(AttFileCoreDataService.class);
    }

    /**
     * 按任职经历构建档案保存数据，只取当前版本且业务状态生效的任职经历
     *
     * @param empPosOrgRelIds 任职经历boid
     * @return key为任职经历boid，未生效的任职经历不在其中
     */
    public Map<Long, FileSaveDto> getFileSaveDtoMapByEmpIds(List<Long> empPosOrgRelIds) {
        DynamicObject[] empPosOrgRels = new HRBaseServiceHelper("hrpi_empposorgrel").loadDynamicObjectArray(new QFilter[]{
                new QFilter("boid", "in", empPosOrgRelIds), new QFilter("iscurrentversion", "=", true),
                new QFilter("businessstatus", "=", "1")});
        // Yields one person id per loaded record, so several records of one person repeat that id.
        List<Long> personIds = Arrays.stream(empPosOrgRels).map(rel -> WTCDynamicObjectUtils.getBaseDataId(rel, "person"))
                .collect(Collectors.toList());
        // When two current versions share a boid, the merge function keeps the first one, so toMap
        // does not throw on the duplicate key.
        Map<Long, DynamicObject> personMap = Arrays.stream(new HRBaseServiceHelper("hrpi_person").loadDynamicObjectArray(new QFilter[]{
                        new QFilter("boid", "in", personIds), new QFilter("iscurrentversion", "=", true)}))
                .collect(Collectors.toMap(person -> person.getLong("boid"), Function.identity(), (a, b) -> a));
        Map<Long, FileSaveDto> result = Maps.newHashMapWithExpectedSize(empPosOrgRels.length);
        for (DynamicObject empPosOrgRel : empPosOrgRels) {
            DynamicObject person = personMap.get(WTCDynamicObjectUtils.getBaseDataId(empPosOrgRel, "person"));
            // A record whose person has no current version is dropped. For example, asking for 3
            // ids where 1 is not in force and 1 has no person left gives a map of 1 entry.
            if (person != null) {
                result.put(empPosOrgRel.getLong("boid"), new FileSaveDto(empPosOrgRel, person));
            }
        }
        return result;
    }

    /**
     * 用档案保存数据填充档案的人员、考勤人员和任职信息
     *
     * @param fileSaveDto 档案保存数据
     * @param attFile     考勤档案
     * @param attPerson   考勤人员，为空时取人员对应的考勤人员
     */
    public void initFileByFileSaveDto(FileSaveDto fileSaveDto, DynamicObject attFile, DynamicObject attPerson) {
        DynamicObject hrPerson = fileSaveDto.getPerson();
        // The person set on the file is an empty object holding only id, name and number, and its
        // id is the HR person's boid rather than its version id.
        DynamicObject person = new HRBaseServiceHelper("hrpi_person").generateEmptyDynamicObject();
        person.set("id", hrPerson.getLong("boid"));
        person.set("name", hrPerson.get("name"));
        person.set("number", hrPerson.get("number"));
        attFile.set("person", person);
        // With no attendance person given, a reference object is built whose id is the person's
        // boid, so the attendance person is linked by sharing that id.
        if (attPerson == null) {
            attPerson = new HRBaseServiceHelper("wtp_attendperson").generateEmptyDynamicObject();
            attPerson.set("id", person.getLong("id"));
        }
        attFile.set("attperson", attPerson);
        attFile.set("name", hrPerson.get("name"));
        DynamicObject empPosOrgRel = fileSaveDto.getEmpPosOrgRel();
        // Each listed field is copied as-is from the loaded record version.
        for (String field : EMP_POS_ORG_REL_FIELDS) {
            attFile.set(field, empPosOrgRel.get(field));
        }
        // The reference carries the record's boid as its id, the same value used as the map key in
        // getFileSaveDtoMapByEmpIds.
        DynamicObject empPosOrgRelRef = new HRBaseServiceHelper("hrpi_empposorgrel").generateEmptyDynamicObject();
        empPosOrgRelRef.set("id", empPosOrgRel.getLong("boid"));
        attFile.set("empposorgrel", empPosOrgRelRef);
    }
}
