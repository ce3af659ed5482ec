// Stand-in of the platform class: the data of a version-change answer (not read by the callers).
package kd.hr.hbp.business.domain.model.newhismodel;

public class VersionChangeRespData {
}
