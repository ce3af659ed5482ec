/*
 * Loads formula configuration rows and the items and functions they depend on, turning them into
 * AttFormula, AttResultItem, AttCalItem and AttFunction objects keyed for later calculation.
 * initFormulaCommon runs first: it builds formulas from one of two formula-set entities, chosen by
 * scene, and writes the result-item ids, calc-item codes and function codes it gathered into a map
 * supplied by the caller. Those sets are then meant for initResultItem, initCalItem and
 * initFunction, and each of these does batched "in" queries. Numeric length and scale come from
 * app parameters, read again on every call, with fallbacks 19 and 6.
 */
package kd.wtc.wtp.business.formula.adapt;

import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbd.common.constants.retrieval.WTCDataTypeEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.CollectionUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtp.business.formula.FormulaCalcUtils;
import kd.wtc.wtp.common.formula.AttCalItem;
import kd.wtc.wtp.common.formula.AttFormula;
import kd.wtc.wtp.common.formula.AttFunction;
import kd.wtc.wtp.common.formula.AttResultItem;
import kd.wtc.wtp.constants.formula.FormulaConstants;

/**
 * Stateless helper: every member is static, and the HRBaseServiceHelper fields are shared query
 * handles, one per entity.
 */
public class FormulaInitHelper {


    /**
     * Scene keys; only SCENE_QT is tested for, so any other value, SCENE_TIE included, takes the
     * default path.
     */
    public static final String SCENE_TIE = "SCENE_TIE";
    public static final String SCENE_QT = "SCENE_QT";

    /**
     * Formula sets read in the default scene; QTFORMULASET_HELPER is used instead when scene is
     * SCENE_QT.
     */
    private static final HRBaseServiceHelper FORMULASET_HELPER = new HRBaseServiceHelper("wtp_formulaset");

    private static final HRBaseServiceHelper QTFORMULASET_HELPER = new HRBaseServiceHelper("wtp_qtformulaset");

    /**
     * Scene field configuration, matched by uniquecode rather than by id in initCalItem.
     */
    private static final HRBaseServiceHelper ITEM_HELPER = new HRBaseServiceHelper("wtbd_scenefieldcfg");
    private static final HRBaseServiceHelper ATTITEM_HELPER = new HRBaseServiceHelper("wtbd_attitem");
    private static final HRBaseServiceHelper CONSTPARAM_HELPER = new HRBaseServiceHelper("wtbd_constparam");
    private static final HRBaseServiceHelper HRCSFUNCTION_HELPER = new HRBaseServiceHelper("hrcs_function");

    /**
     * 初始化结果项
     *
     * @param resultItemUnicodeSet
     * @return
     */
    public static Map<Long, AttResultItem> initResultItem(Set<Long> resultItemUnicodeSet) {
        // Defaults to SCENE_TIE, so every item gets NUM typing with length, scale and rounding.
        return initResultItem(resultItemUnicodeSet, SCENE_TIE);
    }

    /**
     * 初始化结果项
     *
     * @param resultItemUnicodeSet
     * @param scene
     * @return
     */
    public static Map<Long, AttResultItem> initResultItem(Set<Long> resultItemUnicodeSet, String scene) {
        // A null input set throws NullPointerException here, because the HashSet copy constructor
        // needs a collection.
        Set<Long> resultItemIdSet = new HashSet<>(resultItemUnicodeSet);
        Map<Long, AttResultItem> itemMap = new HashMap<>(16);
        // Ids with no matching row get no entry, so the returned map can be smaller than the input
        // set.
        DynamicObject[] attDys = ATTITEM_HELPER.queryOriginalArray("id,name,number,description", new QFilter[]{new QFilter("id", "in", resultItemIdSet)});
        String prefix = "FM$B$wtbd_attitem$";
        // Both parameters are read on every call, falling back to length 19 and scale 6 when
        // unset.
        int DATA_LENGTH = WTCAppContextHelper.getWTCParamWithProjectCompat().getIntValue("kd.wtc.wtp.business.formula.adapt.formulaDataLength", 19);
        int SCALE = WTCAppContextHelper.getWTCParamWithProjectCompat().getIntValue("kd.wtc.wtp.business.formula.adapt.formulaScale", 6);
        for (DynamicObject dy : attDys) {
            AttResultItem item = new AttResultItem();
            Long id = dy.getLong("id");
            item.setId(id);
            item.setName(dy.getString("name"));
            // In SCENE_QT every item gets the same fixed unique code and ARRAY_OBJECT type, and no
            // length, scale or rounding is set.
            if (SCENE_QT.equals(scene)) {
                item.setUniqueCode("FM$A$A$3101_S");
                item.setDataType(WTCDataTypeEnum.ARRAY_OBJECT);
            } else {
                // For example id 1001 gives "FM$B$wtbd_attitem$1001".
                String uniqueCode = prefix + id;
                item.setUniqueCode(uniqueCode);
                item.setDataType(WTCDataTypeEnum.NUM);
                // 此处先使用一个通用的长度
                item.setDataLength(DATA_LENGTH);
                item.setScale(SCALE);
                item.setRoundingMode(RoundingMode.HALF_UP);
            }
            itemMap.put(id, item);
        }
        return itemMap;
    }

    /**
     * 初始化函数
     *
     * @param functionUnicodeSet
     * @return
     */
    public static Map<String, AttFunction> initFunction(Set<String> functionUnicodeSet) {
        // 函数编码即函数id
        Set<Long> functionIdSet = functionUnicodeSet.stream().map(Long::parseLong).collect(Collectors.toSet());
        Map<String, AttFunction> itemMap = new HashMap<>(16);
        // Map keys come from String.valueOf of the stored id, so a caller's code "007" is parsed
        // to 7 and keyed back as "7". Lookups by the original string then miss, and a non-numeric
        // code has already thrown NumberFormatException in the parse above.
        DynamicObject[] attDys = HRCSFUNCTION_HELPER.query("id,name,funcexp,importentry.importcode", new QFilter[]{new QFilter("id", "in", functionIdSet)});
        for (DynamicObject dy : attDys) {
            AttFunction item = new AttFunction();
            item.setName(dy.getString("name"));
            item.setExecuteCode(dy.getString("funcexp"));
            // Import codes are gathered into a set, so repeated codes collapse into one.
            item.setImportPackages(getImportPackages(dy.getDynamicObjectCollection("importentry")));
            itemMap.put(String.valueOf(dy.getLong("id")), item);
        }
        return itemMap;
    }

    /**
     * 初始化具体字段
     *
     * @param unicodeDataType
     * @param calItemUnicodeSet
     * @return
     */
    public static Map<String, AttCalItem> initCalItem(Map<String, WTCDataTypeEnum> unicodeDataType, Set<String> calItemUnicodeSet) {

        Map<String, AttCalItem> itemMap = new HashMap<>(16);
        // 1.0首先匹配考勤项目bo id
        Map<Long, String> attId2UnicodeMap = new HashMap<>(16);
        // Codes recognised as attendance-item codes are turned into bo ids. The map keeps id to
        // code so rows later read from wtbd_attitem can get back the caller's code; if two codes
        // give the same id, the last one put wins.
        Set<Long> attItemIds = calItemUnicodeSet.stream().filter(FormulaCalcUtils::isAttItemCode)
                .map(unicode -> {
                    Long id = FormulaCalcUtils.getAttItemBoIdByCode(unicode);
                    attId2UnicodeMap.put(id, unicode);
                    return id;
                })
                .collect(Collectors.toSet());

        // 2.0匹配常量bo id
        Map<Long, String> constParamId2UnicodeMap = new HashMap<>(16);
        // Same split for constant-parameter codes, whose map is used later to restore the code of
        // each constant row.
        Set<Long> constParamIds = calItemUnicodeSet.stream().filter(FormulaCalcUtils::isConstParamCode)
                .map(unicode -> {
                    Long id = FormulaCalcUtils.getConstParamBoIdByCode(unicode);
                    constParamId2UnicodeMap.put(id, unicode);
                    return id;
                })
                .collect(Collectors.toSet());


        // 3.0 考勤字段bo id
        DynamicObject[] attDys = ITEM_HELPER.query("id,name,number,uniquecode,type,scale,tailprocessing", new QFilter[]{new QFilter("uniquecode", "in", calItemUnicodeSet)});
        int DATA_LENGTH = WTCAppContextHelper.getWTCParamWithProjectCompat().getIntValue("kd.wtc.wtp.business.formula.adapt.formulaDataLength", 19);
        int SCALE = WTCAppContextHelper.getWTCParamWithProjectCompat().getIntValue("kd.wtc.wtp.business.formula.adapt.formulaScale", 6);
        // Every code, including those matched as item or constant codes above, is tried against
        // the scene field config. Entries written here can be overwritten by the item and constant
        // loops that follow under the same code.
        for (DynamicObject dy : attDys) {
            AttCalItem item = new AttCalItem();
            Long id = dy.getLong("id");
            item.setId(id);
            item.setName(dy.getString("name"));
            String unicode = dy.getString("uniquecode");
            item.setUniqueCode(unicode);
            // A dynamicObject field is treated as a number that uses the default length, scale and
            // HALF_UP.
            if ("dynamicObject".equals(dy.getString("type"))) {
                item.setDataType(WTCDataTypeEnum.NUM);
                item.setDataLength(DATA_LENGTH);
                item.setScale(SCALE);
                item.setRoundingMode(RoundingMode.HALF_UP);
            } else {
                WTCDataTypeEnum wtcDataTypeEnum = WTCDataTypeEnum.ofItemType(dy.getString("type"));
                if (wtcDataTypeEnum == WTCDataTypeEnum.NUM) {
                    item.setDataType(wtcDataTypeEnum);
                    // 此处先使用一个通用的长度
                    item.setDataLength(DATA_LENGTH);
                    // An empty scale column falls back to SCALE; a non-numeric value throws
                    // NumberFormatException.
                    String scaleStr = dy.getString("scale");
                    if (WTCStringUtils.isEmpty(scaleStr)) {
                        item.setScale(SCALE);
                    } else {
                        item.setScale(Integer.parseInt(scaleStr));
                    }
                    String roundModeStr = dy.getString("tailprocessing");
                    // tailprocessing "2" gives DOWN and "3" gives UP; any other value, empty or
                    // null included, gives HALF_UP.
                    if (WTCStringUtils.equals("2", roundModeStr)) {
                        item.setRoundingMode(RoundingMode.DOWN);
                    } else if (WTCStringUtils.equals("3", roundModeStr)) {
                        item.setRoundingMode(RoundingMode.UP);
                    } else {
                        item.setRoundingMode(RoundingMode.HALF_UP);

                    }
                } else if (wtcDataTypeEnum == WTCDataTypeEnum.BOOLEAN){
                    //BOOLEAN 类型 特殊处理， 最终结果用字符串表示
                    item.setDataType(WTCDataTypeEnum.TEXT);
                } else {
                    // Other types still get the default length, scale and rounding even when they
                    // are not numeric.
                    item.setDataType(wtcDataTypeEnum);
                    // 此处先使用一个通用的长度
                    item.setDataLength(DATA_LENGTH);
                    item.setScale(SCALE);
                    item.setRoundingMode(RoundingMode.HALF_UP);
                }
            }
            // Keyed by uniquecode; two rows with the same code leave only the later one.
            itemMap.put(unicode, item);
        }
        // The query is skipped when no attendance-item codes were found; these entries are written
        // after the field-config loop, so they replace it on a shared code.
        if (attItemIds.size() > 0) {
            DynamicObject[] attItemDys = ATTITEM_HELPER.queryOriginalArray("id,name", new QFilter[]{new QFilter("id", "in", attItemIds)});
            for (DynamicObject dy : attItemDys) {
                AttCalItem item = new AttCalItem();
                Long id = dy.getLong("id");
                // The code comes from the id map built above, not from the row, since wtbd_attitem
                // is read only for id and name.
                String unicode = attId2UnicodeMap.get(id);
                item.setId(id);
                item.setName(dy.getString("name"));
                item.setUniqueCode(unicode);
                item.setDataType(WTCDataTypeEnum.NUM);
                // 此处先使用一个通用的长度
                item.setDataLength(DATA_LENGTH);
                item.setScale(SCALE);
                item.setRoundingMode(RoundingMode.HALF_UP);
                itemMap.put(unicode, item);
            }
        }
        // Constant entries are written last, so they win over both earlier sources on a shared
        // code.
        if (constParamId2UnicodeMap.size() > 0) {
            DynamicObject[] constParamDys = CONSTPARAM_HELPER.queryOriginalArray("id,name,type", new QFilter[]{new QFilter("id", "in", constParamIds)});
            for (DynamicObject dy : constParamDys) {
                AttCalItem item = new AttCalItem();
                Long id = dy.getLong("id");
                String unicode = constParamId2UnicodeMap.get(id);
                item.setId(id);
                item.setName(dy.getString("name"));
                item.setUniqueCode(unicode);
                String type = dy.getString("type");
                // The stored type string passes through DataTypeEnum into WTCDataTypeEnum; only
                // "NUM", in any letter case, also gets length, scale and HALF_UP.
                item.setDataType(WTCDataTypeEnum.of(DataTypeEnum.getDataType(type)));
                if ("NUM".equalsIgnoreCase(type)) {
                    // 此处先使用一个通用的长度
                    item.setDataLength(DATA_LENGTH);
                    item.setScale(SCALE);
                    item.setRoundingMode(RoundingMode.HALF_UP);
                }
                itemMap.put(unicode, item);
            }
        }
        return itemMap;
    }

    /**
     * needInitMap must be mutable: three sets are put into it under fixed keys for the init
     * methods that follow. The returned map is keyed by formula id, and ids with no row are left
     * out.
     */
    public static Map<Long, AttFormula> initFormulaCommon(Set<Long> formulaIdList, Map<String, Object> needInitMap, String scene) {

        Map<Long, AttFormula> resultMap = new HashMap<>(16);
        Set<Long> resultItemUnicodeSet = new HashSet<>(16);
        Set<String> calItemUnicodeSet = new HashSet<>(16);
        Set<String> functionUnicodeSet = new HashSet<>(16);

        DynamicObject[] configDys;
        // Both entities are read with the same field list, so the loop below does not depend on
        // which one was queried.
        if (SCENE_QT.equals(scene)) {
            configDys = QTFORMULASET_HELPER.queryOriginalArray("id,name,executeexp,attitem.id as attitemid,resultitem.id as resultitemid,dependentcalitem,dependentcustitem,dependentcalitemforfunc,dependentfunc,exportitem",
                    new QFilter[]{new QFilter("id", "in", formulaIdList)});
        } else {
            configDys = FORMULASET_HELPER.queryOriginalArray("id,name,executeexp,attitem.id as attitemid,resultitem.id as resultitemid,dependentcalitem,dependentcustitem,dependentcalitemforfunc,dependentfunc,exportitem",
                    new QFilter[]{new QFilter("id", "in", formulaIdList)});
        }
        for (DynamicObject configDy : configDys) {
            AttFormula formula = new AttFormula();
            long id = configDy.getLong("id");
            Set<String> calItemSet = new HashSet<>();
            Set<String> funcSet = new HashSet<>();
            // The depended result item is the preset QT id in SCENE_QT, otherwise the row's
            // attitem id; the resultitemid field that is selected is not read.
            Long resultItem = (SCENE_QT.equals(scene) ? FormulaConstants.PRESET_QT_RESULTITEM_ID : configDy.getLong("attitemid"));
            // A null or zero item throws, naming the formula, and this aborts the whole batch, not
            // only that formula.
            if (resultItem == null || 0L == resultItem) {
                throw new KDBizException(ResManager.loadKDString("公式配置【{0}】的考勤项目为空，请修改配置保存后重新核算。",
                        "FormulaInitHelper_0",
                        "wtc-wtp-business", configDy.getString("name")));
            }
            String dependentCalItem = configDy.getString("dependentcalitem");
            String dependentCustItem = configDy.getString("dependentcustitem");
            String dependentCalItemForFunc = configDy.getString("dependentcalitemforfunc");
            String dependentFunc = configDy.getString("dependentfunc");
            // The three dependency columns are comma lists merged into one set, so "a,b" and "b,c"
            // give {a,b,c}. split does not trim, so "a, b" keeps " b" with its space.
            if (HRStringUtils.isNotEmpty(dependentCalItem)) {
                calItemSet.addAll(Arrays.asList(dependentCalItem.split(",")));
            }
            if (HRStringUtils.isNotEmpty(dependentCustItem)) {
                calItemSet.addAll(Arrays.asList(dependentCustItem.split(",")));
            }
            if (HRStringUtils.isNotEmpty(dependentCalItemForFunc)) {
                calItemSet.addAll(Arrays.asList(dependentCalItemForFunc.split(",")));
            }

            if (HRStringUtils.isNotEmpty(dependentFunc)) {
                funcSet.addAll(Arrays.asList(dependentFunc.split(",")));
            }
            formula.setName(configDy.getString("name"));
            formula.setId(configDy.getLong("id"));
            formula.setExecuteCode(configDy.getString("executeexp"));
            // A singleton set holding only the result item id.
            formula.setDependedResultItemIdSet(Stream.of(resultItem).collect(Collectors.toSet()));
            formula.setDependedCalItemUnicodeSet(calItemSet);
            formula.setDependedFuncUnicodeSet(funcSet);

            String exportItem = configDy.getString("exportitem");
            if (StringUtils.isNotEmpty(exportItem)) {
                String[] exportItemArr = exportItem.split(",");
                Set<Long> exportItemIdSet = new HashSet<>(exportItemArr.length);
                // Each export code is turned into an attendance-item bo id; the set is assigned
                // only when it is not empty.
                Arrays.stream(exportItemArr).forEach(itemUniqueCode -> {
                    exportItemIdSet.add(FormulaCalcUtils.getAttItemBoIdByCode(itemUniqueCode));
                });
                if(CollectionUtils.isNotEmpty(exportItemIdSet)) {
                    formula.setExportItemIdSet(exportItemIdSet);
                }
            }


            resultMap.put(id, formula);
            // Results from all formulas are merged, so an item or code shared by several formulas
            // is queried only once later.
            resultItemUnicodeSet.add(resultItem);
            calItemUnicodeSet.addAll(calItemSet);
            functionUnicodeSet.addAll(funcSet);
        }
        // The caller reads these exact keys to feed initResultItem, initCalItem and initFunction.
        needInitMap.put("resultItemUnicodeSet", resultItemUnicodeSet);
        needInitMap.put("calItemUnicodeSet", calItemUnicodeSet);
        needInitMap.put("functionUnicodeSet", functionUnicodeSet);
        return resultMap;
    }

    public static Map<Long, AttFormula> initFormula(Set<Long> formulaIdList, Map<String, Object> needInitMap) {
        // Default-scene entry point that reads wtp_formulaset.
        return initFormulaCommon(formulaIdList, needInitMap, SCENE_TIE);
    }


    // ========================tool method

    private static Set<String> getImportPackages(DynamicObjectCollection importentry) {
        // Sized to the entry count; a null importcode is added as is, and duplicates collapse.
        Set<String> importPackages = Sets.newHashSetWithExpectedSize(importentry.size());
        for (DynamicObject dynamicObject : importentry) {
            String importPackage = dynamicObject.getString("importcode");
            importPackages.add(importPackage);
        }
        return importPackages;
    }
}
