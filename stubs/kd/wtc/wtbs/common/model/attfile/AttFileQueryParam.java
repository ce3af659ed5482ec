// Stand-in of the platform class: the conditions of an attendance file (wtp_attfilebase) query.
package kd.wtc.wtbs.common.model.attfile;

import java.util.Set;

public class AttFileQueryParam {
    /** Whether the objects are loaded for saving afterwards (the query service gives whole objects whenever no
     * properties are named). */
    private boolean load;
    /** With the permission check (the default), only files in the current user's permitted orgs. */
    private Boolean authCheck = Boolean.TRUE;
    /** TRUE: only the current versions; FALSE: only the history versions; null (the default): every row. */
    private Boolean beCurrent;
    private Set<Long> setBoIds;
    private Set<Long> attPersonSetIds;
    private Set<Long> personSetIds;
    private Set<Long> empPersonSetIds;
    private String properties;

    public AttFileQueryParam() {
    }

    public AttFileQueryParam(boolean load) {
        this.load = load;
    }

    public Boolean getAuthCheck() {
        return authCheck;
    }

    public void setAuthCheck(Boolean authCheck) {
        this.authCheck = authCheck;
    }

    public Boolean getBeCurrent() {
        return beCurrent;
    }

    public void setBeCurrent(Boolean beCurrent) {
        this.beCurrent = beCurrent;
    }

    public Set<Long> getSetBoIds() {
        return setBoIds;
    }

    public void setSetBoIds(Set<Long> setBoIds) {
        this.setBoIds = setBoIds;
    }

    public Set<Long> getAttPersonSetIds() {
        return attPersonSetIds;
    }

    public void setAttPersonSetIds(Set<Long> attPersonSetIds) {
        this.attPersonSetIds = attPersonSetIds;
    }

    public Set<Long> getPersonSetIds() {
        return personSetIds;
    }

    public void setPersonSetIds(Set<Long> personSetIds) {
        this.personSetIds = personSetIds;
    }

    public Set<Long> getEmpPersonSetIds() {
        return empPersonSetIds;
    }

    public void setEmpPersonSetIds(Set<Long> empPersonSetIds) {
        this.empPersonSetIds = empPersonSetIds;
    }

    /** Only files whose attendance tag has this status; null: any status. */
    private kd.wtc.wtbs.common.enums.file.AttStatusEnum attStatus;

    public kd.wtc.wtbs.common.enums.file.AttStatusEnum getAttStatus() {
        return attStatus;
    }

    public void setAttStatus(kd.wtc.wtbs.common.enums.file.AttStatusEnum attStatus) {
        this.attStatus = attStatus;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    /** The base properties of a file version. */
    public static String baseProperties = "id,boid,number,name,person,attperson,employee,org,atttag,card,mode,type,bsed,bsled,"
        + "startdate,enddate,firstbsed,iscurrentversion,datastatus,usablestatus";
    /** Further conditions: files not of these boids, of these numbers, usable statuses, data statuses, a filter. */
    private Set<Long> boDelSetIds;
    private Set<String> setFileNumber;
    private Set<String> usableStatus;
    private Set<String> hisStatus;
    private kd.bos.orm.query.QFilter qFilter;
    private Long boId;
    private Long attPersonId;

    public Set<Long> getBoDelSetIds() {
        return boDelSetIds;
    }

    public void setBoDelSetIds(Set<Long> boDelSetIds) {
        this.boDelSetIds = boDelSetIds;
    }

    public Set<String> getSetFileNumber() {
        return setFileNumber;
    }

    public void setSetFileNumber(Set<String> setFileNumber) {
        this.setFileNumber = setFileNumber;
    }

    public Set<String> getUsableStatus() {
        return usableStatus;
    }

    public void setUsableStatus(Set<String> usableStatus) {
        this.usableStatus = usableStatus;
    }

    public Set<String> getHisStatus() {
        return hisStatus;
    }

    public void setHisStatus(Set<String> hisStatus) {
        this.hisStatus = hisStatus;
    }

    public kd.bos.orm.query.QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(kd.bos.orm.query.QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public Long getAttPersonId() {
        return attPersonId;
    }

    public void setAttPersonId(Long attPersonId) {
        this.attPersonId = attPersonId;
    }

    /** Versions whose bsed..bsled overlaps [startDate, endDate], when both are given. */
    private java.util.Date startDate;
    private java.util.Date endDate;
    /** One property, optionally followed by "desc". */
    private String orderBy;

    public java.util.Date getStartDate() {
        return startDate;
    }

    public void setStartDate(java.util.Date startDate) {
        this.startDate = startDate;
    }

    public java.util.Date getEndDate() {
        return endDate;
    }

    public void setEndDate(java.util.Date endDate) {
        this.endDate = endDate;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
