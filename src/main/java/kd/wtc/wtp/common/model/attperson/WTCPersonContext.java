/*
 * Carries the batch data of an attendance person operation: the person ids plus three maps that
 * link file boids, persons and their current files. The setters fill it before the operation reads
 * it. The maps are stored as given.
 */
package kd.wtc.wtp.common.model.attperson;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 考勤人员操作上下文：人员、其当前档案和人员对象
 */
public class WTCPersonContext {

    /**
     * Person ids in the caller's order.
     */
    private List<Long> attPersonIdList;

    // 档案bo -> 考勤人员id
    private Map<Long, Long> fileBoIdPersonIdMap;

    // 考勤人员id -> 当前档案
    private Map<Long, List<DynamicObject>> attFileDyMap;

    // 考勤人员id -> 考勤人员
    private Map<Long, DynamicObject> attPersonDyMap;

    public List<Long> getAttPersonIdList() {
        return attPersonIdList;
    }

    public void setAttPersonIdList(List<Long> attPersonIdList) {
        this.attPersonIdList = attPersonIdList;
    }

    /**
     * Maps each file boid to its person id. Several boids can map to the same person, for example
     * a person with two files.
     */
    public Map<Long, Long> getFileBoIdPersonIdMap() {
        return fileBoIdPersonIdMap;
    }

    public void setFileBoIdPersonIdMap(Map<Long, Long> fileBoIdPersonIdMap) {
        this.fileBoIdPersonIdMap = fileBoIdPersonIdMap;
    }

    /**
     * The values are lists because a person can have more than one current file.
     */
    public void setAttFileDyMap(Map<Long, List<DynamicObject>> attFileDyMap) {
        this.attFileDyMap = attFileDyMap;
    }

    /**
     * Holds one person object for each person id.
     */
    public Map<Long, DynamicObject> getAttPersonDyMap() {
        return attPersonDyMap;
    }

    public void setAttPersonDyMap(Map<Long, DynamicObject> attPersonDyMap) {
        this.attPersonDyMap = attPersonDyMap;
    }
}
