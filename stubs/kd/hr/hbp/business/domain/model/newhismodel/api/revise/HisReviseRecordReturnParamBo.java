// Stand-in of the platform class: one revise record of a history-model version.
package kd.hr.hbp.business.domain.model.newhismodel.api.revise;

public class HisReviseRecordReturnParamBo implements java.io.Serializable {
    private Long boId;
    private Long versionId;

    public HisReviseRecordReturnParamBo(Long boId, Long versionId) {
        this.boId = boId;
        this.versionId = versionId;
    }

    public Long getBoId() {
        return boId;
    }

    public Long getVersionId() {
        return versionId;
    }
}
