// Stand-in of the platform class: the formula calculation service. It parses the formulas of a
// CalAllParamVO and evaluates them for each parameter id over that id's item values. A formula whose
// input is the result of another formula waits for it; a pass that computes nothing more, or more
// passes than the loop limit, ends the calculation and the formulas left get an error. Results are
// rounded to the scale and rounding mode of their item.
package kd.hr.hbp.business.service.formula.cal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;

public class DefaultHRMPCalcService {
    private static final DefaultHRMPCalcService INSTANCE = new DefaultHRMPCalcService();

    public static DefaultHRMPCalcService getInstance() {
        return INSTANCE;
    }

    public FormulaParse createBizClassImpl(Object bizParam, CalAllParamVO paramVO) throws Exception {
        return new FormulaParse(paramVO.getFormulaVOList());
    }

    /** The proportion (subsection) program of the same formulas; the stand-in calculates no subsections. */
    public FormulaParse createBizProportionClassImpl(Object bizParam, CalAllParamVO paramVO) throws Exception {
        return new FormulaParse(paramVO.getFormulaVOList());
    }

    public Map<String, CalResultDetailVO> calc(FormulaParse bizParse, FormulaParse proportionParse,
        CalAllParamVO paramVO, List<String> paramIdList) throws Exception {
        Map<String, CalResultDetailVO> result = new LinkedHashMap<>();
        for (String paramId : paramIdList) {
            Map<String, Object> params = paramVO.getParamIdToParamMap() == null ? null
                : paramVO.getParamIdToParamMap().get(paramId);
            result.put(paramId, calcOne(bizParse, paramVO, params == null ? new HashMap<>() : params));
        }
        return result;
    }

    private CalResultDetailVO calcOne(FormulaParse parse, CalAllParamVO paramVO, Map<String, Object> params) {
        CalResultDetailVO detail = new CalResultDetailVO();
        Map<String, BigDecimal> values = new HashMap<>();
        List<FormulaParse.Parsed> pending = new ArrayList<>(parse.getFormulas());
        int loop = 0;
        boolean progress = true;
        while (!pending.isEmpty() && progress && loop++ < paramVO.getLoopLimit()) {
            progress = false;
            Set<String> pendingTargets = pending.stream().flatMap(p -> p.getTargets().stream()).collect(Collectors.toSet());
            for (FormulaParse.Parsed formula : new ArrayList<>(pending)) {
                List<String> inputs = new ArrayList<>();
                formula.getExpressions().forEach(e -> e.variables(inputs));
                if (inputs.stream().anyMatch(v -> pendingTargets.contains(v) && !formula.getTargets().contains(v))) {
                    continue;
                }
                pending.remove(formula);
                progress = true;
                try {
                    for (int i = 0; i < formula.getTargets().size(); i++) {
                        String target = formula.getTargets().get(i);
                        BigDecimal value = round(formula.getExpressions().get(i)
                            .evaluate(code -> values.containsKey(code) ? values.get(code) : number(code, params.get(code))),
                            paramVO.getUniqueCodeCalItemMap() == null ? null : paramVO.getUniqueCodeCalItemMap().get(target));
                        values.put(target, value);
                        detail.getResultMap().put(target, value);
                    }
                } catch (RuntimeException e) {
                    detail.getErrorMap().put(formula.getFormula().getId(), e.getMessage());
                }
            }
        }
        pending.forEach(p -> detail.getErrorMap().put(p.getFormula().getId(), "not calculated within the loop limit"));
        return detail;
    }

    private static BigDecimal number(String code, Object value) {
        if (value == null) {
            throw new IllegalArgumentException("no value for " + code);
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    private static BigDecimal round(BigDecimal value, CalItemVO item) {
        return item == null || item.getRoundingMode() == null ? value : value.setScale(item.getScale(), item.getRoundingMode());
    }
}
