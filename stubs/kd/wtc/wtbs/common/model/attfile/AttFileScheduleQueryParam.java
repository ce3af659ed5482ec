// Stand-in of the platform class: the conditions of a file schedule query.
package kd.wtc.wtbs.common.model.attfile;

import java.util.Date;

import java.util.Set;

import kd.bos.orm.query.QFilter;

public class AttFileScheduleQueryParam {
    /** Whether the objects are loaded for saving afterwards (all properties). */
    private boolean load;
    private QFilter qFilter;
    private Set<Long> fileBoIdSet;
    /** Without it a time-history page gives its versions and another page its current rows. */
    private boolean ignoreIsCurrentVersion;
    private String properties;
    /** Rows whose date range overlaps [startDate, endDate]. */
    private Date startDate;
    private Date endDate;

    public boolean isLoad() {
        return load;
    }

    public void setLoad(boolean load) {
        this.load = load;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public Set<Long> getFileBoIdSet() {
        return fileBoIdSet;
    }

    public void setFileBoIdSet(Set<Long> fileBoIdSet) {
        this.fileBoIdSet = fileBoIdSet;
    }

    public boolean isIgnoreIsCurrentVersion() {
        return ignoreIsCurrentVersion;
    }

    public void setIgnoreIsCurrentVersion(boolean ignoreIsCurrentVersion) {
        this.ignoreIsCurrentVersion = ignoreIsCurrentVersion;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
