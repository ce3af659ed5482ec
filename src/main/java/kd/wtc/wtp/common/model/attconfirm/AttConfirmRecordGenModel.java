/*
 * Carries the inputs for generating confirmation records: person ids, the ids of the files the
 * user may access, and the boids of those persons' files. In the helper test,
 * initAttConfirmRecordGenModelFileIdSet fills all three sets. The permitted set holds row ids,
 * while the boid set covers every file of the persons, whether permitted or not.
 */
package kd.wtc.wtp.common.model.attconfirm;

import java.util.Set;

/**
 * 考勤确认记录生成参数
 */
public class AttConfirmRecordGenModel {

    /**
     * 考勤人员
     */
    private Set<Long> personIdSet;

    /**
     * 有权限的考勤档案id
     */
    private Set<Long> fileAuthIdSet;

    /**
     * 考勤档案boid
     */
    private Set<Long> fileBoIdSet;

    /**
     * The sets are stored and returned as given, with no copy.
     */
    public Set<Long> getPersonIdSet() {
        return personIdSet;
    }

    public void setPersonIdSet(Set<Long> personIdSet) {
        this.personIdSet = personIdSet;
    }

    public Set<Long> getFileAuthIdSet() {
        return fileAuthIdSet;
    }

    public void setFileAuthIdSet(Set<Long> fileAuthIdSet) {
        this.fileAuthIdSet = fileAuthIdSet;
    }

    public Set<Long> getFileBoIdSet() {
        return fileBoIdSet;
    }

    public void setFileBoIdSet(Set<Long> fileBoIdSet) {
        this.fileBoIdSet = fileBoIdSet;
    }
}
