// Stand-in of the platform class: the answer of a history-model service; code "200" means success.
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {
    private final String code;

    public HisResponse(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
