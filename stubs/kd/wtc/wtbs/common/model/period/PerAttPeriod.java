// Stand-in of the platform class: one per-person attendance period (a wtp_perattperiod row).
package kd.wtc.wtbs.common.model.period;

import java.io.Serializable;

public class PerAttPeriod implements Serializable {
    /** The wtp_perattperiod row id. */
    private Long primaryId;
    /** The id of the attendance period (entry) the row belongs to. */
    private String id;

    public Long getPrimaryId() {
        return primaryId;
    }

    public void setPrimaryId(Long primaryId) {
        this.primaryId = primaryId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** First and last day of the person's period. */
    private java.util.Date perAttBeginDate;
    private java.util.Date perAttEndDate;

    public java.util.Date getPerAttBeginDate() {
        return perAttBeginDate;
    }

    public void setPerAttBeginDate(java.util.Date perAttBeginDate) {
        this.perAttBeginDate = perAttBeginDate;
    }

    public java.util.Date getPerAttEndDate() {
        return perAttEndDate;
    }

    public void setPerAttEndDate(java.util.Date perAttEndDate) {
        this.perAttEndDate = perAttEndDate;
    }
}
