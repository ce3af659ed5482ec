/*
 * The outcome of a formula calculation for one parameter id, as handed to the attendance side:
 * the values written (result unique code to value) and the errors by formula id.
 */
package kd.wtc.wtp.business.formula.adapt.result;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;

/**
 * description: 公式计算结果
 */
public class WTCCalResultDetailVO {

    private final Map<String, Object> resultMap = new LinkedHashMap<>();
    private final Map<String, String> errorMap = new LinkedHashMap<>();

    public static WTCCalResultDetailVO of(CalResultDetailVO detailVO) {
        WTCCalResultDetailVO vo = new WTCCalResultDetailVO();
        vo.resultMap.putAll(detailVO.getResultMap());
        vo.errorMap.putAll(detailVO.getErrorMap());
        return vo;
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    public Map<String, String> getErrorMap() {
        return errorMap;
    }
}
