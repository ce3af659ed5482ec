// Stand-in of the platform class: one revise record of a history-model version (only counted by the
// callers here, so its ids are not kept).
package kd.hr.hbp.business.domain.model.newhismodel.api.revise;

public class HisReviseRecordReturnParamBo implements java.io.Serializable {
    public HisReviseRecordReturnParamBo(Long boId, Long versionId) {
    }
}
