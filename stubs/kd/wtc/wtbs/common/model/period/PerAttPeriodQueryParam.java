// Stand-in of the platform class: the conditions of a per-person attendance period query.
package kd.wtc.wtbs.common.model.period;

import java.util.Set;

import kd.bos.orm.query.QFilter;

public class PerAttPeriodQueryParam {
    private QFilter extendQFilter;
    private String properties;
    private Set<Long> attFileBoIdSet;
    private String busiStatus;

    public QFilter getExtendQFilter() {
        return extendQFilter;
    }

    public void setExtendQFilter(QFilter extendQFilter) {
        this.extendQFilter = extendQFilter;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public Set<Long> getAttFileBoIdSet() {
        return attFileBoIdSet;
    }

    public void setAttFileBoIdSet(Set<Long> attFileBoIdSet) {
        this.attFileBoIdSet = attFileBoIdSet;
    }

    public String getBusiStatus() {
        return busiStatus;
    }

    public void setBusiStatus(String busiStatus) {
        this.busiStatus = busiStatus;
    }
}
