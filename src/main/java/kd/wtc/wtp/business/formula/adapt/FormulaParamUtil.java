/*
 * Turns the formula structures a FormulaService holds into what the calculation service takes:
 * formula, function and item VOs, and per parameter id the values of the items the formulas read.
 * A value comes from the item's data provider, else from the retrieved data of the file-day
 * dimension, else from the context map; it is converted to the item's type. It also answers which
 * attendance items the formulas read and which result items they write. Null formulas (ids never
 * initialised) are skipped.
 */
package kd.wtc.wtp.business.formula.adapt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.sdk.wtc.wtp.business.formula.FormulaDataProvideExtPlugin;
import kd.wtc.wtbd.business.retrieval.service.RetrievalAttFileDateDimension;
import kd.wtc.wtbd.common.constants.retrieval.WTCDataTypeEnum;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtp.business.formula.FormulaCalcUtils;
import kd.wtc.wtp.business.formula.adapt.provider.DataProvider;
import kd.wtc.wtp.common.formula.AttCalItem;
import kd.wtc.wtp.common.formula.AttFormula;
import kd.wtc.wtp.common.formula.AttFunction;
import kd.wtc.wtp.common.formula.AttItem;
import kd.wtc.wtp.common.formula.AttResultItem;

/**
 * description: 公式参数工具类
 */
public class FormulaParamUtil {

    private FormulaParamUtil() {
    }

    /**
     * Drops null entries into a new list; the list argument itself must not be null, since calling
     * stream() on it would throw, and every public method here passes its formula list through
     * this first.
     */
    private static List<AttFormula> nonNull(List<AttFormula> formulaList) {
        return formulaList.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 公式id与其读取的考勤项目id
     */
    public static Map<Long, Set<Long>> getUsedAttItemId(List<AttFormula> formulaList, Map<String, AttCalItem> calItemMap) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (AttFormula formula : nonNull(formulaList)) {
            // Keeps only codes that carry the attendance-item prefix and that calItemMap also
            // holds, and maps each to that item's id; a formula reading none still gets an empty
            // set, and two formulas with the same id keep the later one's set.
            Set<Long> attItemIds = formula.getDependedCalItemUnicodeSet().stream()
                .filter(code -> FormulaCalcUtils.isAttItemCode(code) && calItemMap.containsKey(code))
                .map(code -> calItemMap.get(code).getId()).collect(Collectors.toSet());
            result.put(formula.getId(), attItemIds);
        }
        return result;
    }

    /**
     * 结果项id与写入它的公式id
     */
    public static Map<Long, Long> getResultAttItemId2FormulaIdMap(List<AttFormula> formulaList, Map<Long, AttResultItem> resultItemMap) {
        Map<Long, Long> result = new HashMap<>(16);
        for (AttFormula formula : nonNull(formulaList)) {
            // A result item written by several formulas ends up with the last such formula in list
            // order: item 7 written by formulas 1 then 2 maps to 2. Ids missing from resultItemMap
            // are left out.
            formula.getDependedResultItemIdSet().stream().filter(resultItemMap::containsKey)
                .forEach(resultItemId -> result.put(resultItemId, formula.getId()));
        }
        return result;
    }

    /**
     * 公式写入的结果项id
     */
    public static Set<Long> getUsedResultItemId(List<AttFormula> formulaList) {
        // Unlike getResultAttItemId2FormulaIdMap, no result-item map filters these ids, so ids
        // without an AttResultItem are included.
        return nonNull(formulaList).stream().flatMap(formula -> formula.getDependedResultItemIdSet().stream())
            .collect(Collectors.toSet());
    }

    /**
     * 每个参数id下公式读取的计算项取值，key为计算项Unicode
     */
    public static Map<String, Map<String, Object>> getParamIdToParamMap(Map<String, Object> contextMap,
        List<AttFormula> formulaList, RetrievalAttFileDateDimension dimension, Map<String, WTCDataTypeEnum> unicodeDataType,
        List<String> paramIdList, Map<String, AttCalItem> calItemMap, Map<String, DataProvider> dataProviderMap,
        WTCPluginProxy<FormulaDataProvideExtPlugin> extPlugin) {
        // Union of the codes read by all formulas, so every param id gets a value for every code,
        // even one that only some formulas read.
        Set<String> codes = nonNull(formulaList).stream()
            .flatMap(formula -> formula.getDependedCalItemUnicodeSet().stream()).collect(Collectors.toSet());
        // LinkedHashMap keeps the order of paramIdList; a duplicate param id is computed twice,
        // and the second map replaces the first.
        Map<String, Map<String, Object>> paramIdToParamMap = new LinkedHashMap<>(paramIdList.size());
        for (String paramId : paramIdList) {
            Map<String, Object> paramMap = new HashMap<>(codes.size());
            for (String code : codes) {
                Object value;
                // Sources are tried in a fixed order: provider, then retrieved dimension data,
                // then the context map. A code found both in dataProviderMap and in the retrieval
                // data takes the provider's value. Only the provider receives paramId, so only it
                // can give different values per param id.
                if (dataProviderMap != null && dataProviderMap.containsKey(code)) {
                    value = dataProviderMap.get(code).provide(paramId, contextMap);
                } else if (dimension != null && dimension.getRetrievalData().containsKey(code)) {
                    value = dimension.getRetrievalData().get(code);
                } else {
                    // A code found in no source, or a null contextMap, gives null, which convert
                    // keeps as null.
                    value = contextMap == null ? null : contextMap.get(code);
                }
                AttCalItem calItem = calItemMap.get(code);
                // The type comes from the cal item when calItemMap has the code and from
                // unicodeDataType otherwise; unicodeDataType is read only in that second case.
                paramMap.put(code, convert(value, calItem != null ? calItem.getDataType() : unicodeDataType.get(code)));
            }
            paramIdToParamMap.put(paramId, paramMap);
        }
        if (extPlugin != null) {
            // Runs once after every param map is built and receives the whole map, so a plugin can
            // overwrite any converted value; its changes are not converted again.
            extPlugin.invokeReplace(plugin -> plugin.provideData(paramIdToParamMap));
        }
        return paramIdToParamMap;
    }

    private static Object convert(Object value, WTCDataTypeEnum dataType) {
        if (value == null) {
            return null;
        }
        if (dataType == WTCDataTypeEnum.NUM) {
            // Values that are not already BigDecimal go through toString and trim: Integer 5
            // becomes 5, " 3.50 " becomes 3.50 with scale 2, and non-numeric text throws
            // NumberFormatException.
            return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
        }
        if (dataType == WTCDataTypeEnum.TEXT) {
            return String.valueOf(value);
        }
        // Any other type, or a null dataType, returns the value as it came.
        return value;
    }

    public static List<FormulaVO> genFormulaVOList(List<AttFormula> formulaList) {
        return nonNull(formulaList).stream()
            .map(formula -> new FormulaVO(String.valueOf(formula.getId()), formula.getName(), formula.getExecuteCode()))
            .collect(Collectors.toList());
    }

    public static List<FunctionVO> genFunctionVOList(Map<String, AttFunction> functionMap, List<AttFormula> formulaList) {
        Set<String> codes = nonNull(formulaList).stream()
            .flatMap(formula -> formula.getDependedFuncUnicodeSet().stream()).collect(Collectors.toSet());
        List<FunctionVO> functionVOList = new ArrayList<>(codes.size());
        // Function codes missing from functionMap are skipped without error, so the list can be
        // shorter than the set of codes read.
        for (String code : codes) {
            AttFunction function = functionMap.get(code);
            if (function != null) {
                functionVOList.add(new FunctionVO(code, function.getName(), function.getExecuteCode(), function.getImportPackages()));
            }
        }
        return functionVOList;
    }

    /**
     * 公式读取的计算项与写入的结果项，key为Unicode
     */
    public static Map<String, CalItemVO> genUniqueCodeCalItemMap(Map<String, AttCalItem> calItemMap,
        Map<Long, AttResultItem> resultItemMap, List<AttFormula> formulaList) {
        Map<String, CalItemVO> result = new HashMap<>(16);
        // The set merges items read or written by several formulas into one entry each, as decided
        // by AttItem's equals and hashCode.
        Set<AttItem> items = new HashSet<>();
        for (AttFormula formula : nonNull(formulaList)) {
            formula.getDependedCalItemUnicodeSet().stream().map(calItemMap::get).filter(Objects::nonNull).forEach(items::add);
            formula.getDependedResultItemIdSet().stream().map(resultItemMap::get).filter(Objects::nonNull).forEach(items::add);
        }
        for (AttItem item : items) {
            // Matched by enum name through DataTypeEnum.getDataType; an item with no data type
            // gets null here instead of a lookup.
            DataTypeEnum dataType = item.getDataType() == null ? null : DataTypeEnum.getDataType(item.getDataType().name());
            // Keyed by unique code; if two items share a code, the one the set yields last
            // replaces the other.
            result.put(item.getUniqueCode(), new CalItemVO(item.getUniqueCode(), item.getName(), dataType,
                item.getDataLength(), item.getScale(), item.getRoundingMode()));
        }
        return result;
    }
}
