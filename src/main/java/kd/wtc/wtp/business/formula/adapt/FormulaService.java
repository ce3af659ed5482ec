/*
 * Loads formula definitions by id, together with the calculation items, functions and result items
 * they reference, and keeps them in per-instance maps that grow with each call. Callers register
 * attendance-file date dimensions, add formula ids, and optionally set data providers.
 * invokeFormula then builds a CalAllParamVO from those maps and the context data, and runs it
 * through a parser pair from DefaultHRMPCalcService that is cached per formula-id list. The
 * library results are wrapped into WTCCalResultDetailVO keyed as the library returns them.
 * Dimensions must be registered before the formulas that need them are added, because retrieval
 * runs only while new formula ids are being initialised.
 */
package kd.wtc.wtp.business.formula.adapt;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.formula.cal.service.DefaultHRMPCalcService;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.sdk.wtc.wtp.business.formula.FormulaDataProvideExtPlugin;
import kd.wtc.wtbd.business.retrieval.service.RetrievalAttFileDateDimension;
import kd.wtc.wtbd.business.retrieval.service.RetrievalService;
import kd.wtc.wtbd.common.constants.retrieval.WTCDataTypeEnum;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.Tuples;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtp.business.formula.adapt.provider.DataProvider;
import kd.wtc.wtp.business.formula.adapt.result.WTCCalResultDetailVO;
import kd.wtc.wtp.common.formula.AttCalItem;
import kd.wtc.wtp.common.formula.AttFormula;
import kd.wtc.wtp.common.formula.AttFunction;
import kd.wtc.wtp.common.formula.AttResultItem;

/**
 * <p>
 * 使用方式：使用处持有该实例完成变量集的获取与公式执行
 * </p>
 * 公式服务。核心执行逻辑为{@link FormulaService#invokeFormula(List, Map, List, LocalDate)
 * FormulaService#invokeFormula}
 */
public class FormulaService {
    private static final Log LOG = LogFactory.getLog(FormulaService.class);
    /**
     * 公式数据结构分析结果。key为公式id
     */
    private Map<Long, AttFormula> formulaInitMap = new HashMap<>(16);
    /**
     * 解析后的计算项数据map，key为计算项Unicode
     */
    private Map<String, AttCalItem> calItemInitMap = new HashMap<>(16);
    /**
     * 解析后的函数数据集，key为函数Unicode
     */
    private Map<String, AttFunction> functionInitMap = new HashMap<>(16);
    /**
     * 结果项数据集合
     */
    private Map<Long, AttResultItem> resultItemInitMap = new HashMap<>(16);
    /**
     * 公式解析器缓存。key为公式列表
     */
    private Map<String, Tuples.Tuple2<FormulaParse,FormulaParse>> formulaParser = new HashMap<>();
    /**
     * 公式id和其使用的计算项的计算项Id的映射
     */
    private Map<Long,Set<Long>> formulaId2UsedAttItemIdMap = new HashMap<>(16);
    /**
     * 公式计算配置
     */
    private FormulaConfig formulaConfig;

    /**
     * 数据提供器
     */
    private Map<String, DataProvider> dataProviderMap;


    /**
     * Passed to FormulaParamUtil when parameter maps are built; both constructors assign it.
     */
    private WTCPluginProxy<FormulaDataProvideExtPlugin> extPlugin;

    /**
     * Starts with empty caches and the default config; formulas are loaded later through
     * addFormulaIds.
     */
    public FormulaService() {
        this.formulaConfig = FormulaConfig.defaultConfig();
        this.extPlugin = WTCPluginProxyFactory.create(FormulaDataProvideExtPlugin.class, "kd.sdk.wtc.wtp.business.formula.FormulaDataProvideExtPlugin");
    }

    /**
     * 服务使用方，想用哪些公式在此初始化
     * @param formulaIdList 公式id
     */
    public void addFormulaIds(Set<Long> formulaIdList){
        // Delegates with the fixed scene "SCENE_TIE", the same scene the Set constructor uses.
        this.addFormulaIds(formulaIdList, "SCENE_TIE");
    }

    /**
     * 服务使用方，想用哪些公式在此初始化
     * @param formulaIdList 公式id
     * @param scene 场景
     */
    public void addFormulaIds(Set<Long> formulaIdList,String scene){
        // Both branches rethrow as KDBizException, so callers only ever see that type from here.
        try {
            this.initFormula(formulaIdList,scene);
        } catch(KDBizException e) {
            // Business exceptions are rewrapped with their original cause and error code, and
            // their message is placed into the localized text.
            LOG.warn("initFormula error:",e);
            String message = ResManager.loadKDString("公式初始化异常：{0}", "FormulaService_1", "wtc-wtp-business", e.getMessage());
            throw new KDBizException(e,e.getErrorCode(),message);
        }catch(Exception e1){
            LOG.warn("initFormula error1:",e1);
            String message = ResManager.loadKDString("公式初始化异常：{0}", "FormulaService_1", "wtc-wtp-business", String.valueOf(formulaIdList));
            throw new KDBizException(message);
        }
    }

    /**
     * Returns the live map, or null if setDataProviderMap was never called.
     */
    public Map<String,DataProvider> getDataProviderMap() {
        return dataProviderMap;
    }

    /**
     * Read on every genParamVo call, so a replaced map affects later calculations but not formulas
     * already initialised.
     */
    public void setDataProviderMap(Map<String, DataProvider> dataProviderMap) {
        this.dataProviderMap = dataProviderMap;
    }


    /**
     * 初始化公式。服务使用方，如想用哪些公式，在此初始化，后续调用{@link kd.hr.hbp.business.service.formula.cal.service.DefaultHRMPCalcService}公式计算
     *
     * @param formulaIdList 公式id
     */
    public FormulaService(Set<Long> formulaIdList) {
        this.formulaConfig = FormulaConfig.defaultConfig();
        this.extPlugin = WTCPluginProxyFactory.create(FormulaDataProvideExtPlugin.class, "kd.sdk.wtc.wtp.business.formula.FormulaDataProvideExtPlugin");
        // Instance field initializers run before this body, so the dimension list and
        // unicodeDataType are already usable here even though they are declared further down.
        this.initFormula(formulaIdList, "SCENE_TIE");
    }

    /**
     * 初始化公式相关内容。
     * 先移除已经初始化过的公式id，求出未加载的formulaIdList
     * 依次加载数据库公式，计算项，函数，结果项，最后更新该类的成员变量
     * @param formulaIdList 公式id
     * @param scene 场景
     */
    private void initFormula(Set<Long> formulaIdList,String scene) {
        // Filled by initFormulaCommon under the keys calItemUnicodeSet, functionUnicodeSet and
        // resultItemUnicodeSet; it is read back with unchecked casts below.
        Map<String, Object> needInitMap = Maps.newHashMapWithExpectedSize(3);
        // Ids already present in formulaInitMap are skipped, so repeated calls with overlapping
        // sets only parse new formulas. For example, loaded {1,2} plus request {2,3} parses only
        // {3}.
        Set<Long> notInitFormulaIds =
            formulaIdList.stream().filter(e -> !formulaInitMap.containsKey(e)).collect(Collectors.toSet());
        if (LOG.isDebugEnabled()) {
            LOG.debug("initFormula formulaIdList={},notInitFormulaIds={},formulaInitMap={}",
                formulaIdList, notInitFormulaIds, formulaInitMap);
        }
        // 公式数据结构分析
        formulaInitMap.putAll(FormulaInitHelper.initFormulaCommon(notInitFormulaIds,needInitMap, scene));
        // 计算项信息 函数信息 结果项信息
        Set<String> calItemUnicodeSet = (Set<String>)needInitMap.get("calItemUnicodeSet");
        // These sets come from the newly parsed formulas only, so the item, function and result
        // lookups below cover just what those formulas reference.
        Set<String> functionUnicodeSet = (Set<String>)needInitMap.get("functionUnicodeSet");
        Set<Long> resultItemUnicodeSet = (Set<Long>)needInitMap.get("resultItemUnicodeSet");
        // Retrieval runs only when there is something new. It uses every dimension registered so
        // far, and it adds the resolved data types into the shared unicodeDataType map that
        // initCalItem and genParamVo read.
        if (WTCCollections.isNotEmpty(notInitFormulaIds)) {
            // 更新日期维度的数据
            RetrievalService<RetrievalAttFileDateDimension> rs = WTCAppContextHelper.getBean(RetrievalService.class);
            rs.addRetrievalDimension(attfileDateDimensions);
            // Passes a copy, so the retrieval service never holds the set that came out of
            // needInitMap.
            rs.addRetrievalUnicode(new HashSet<>(calItemUnicodeSet));
            rs.retrievalData();
            unicodeDataType.putAll(rs.getUnicodeTypes());
        }
        // Each putAll adds entries to the caches and overwrites any entries with the same key.
        // Nothing is ever removed from the caches.
        calItemInitMap.putAll(FormulaInitHelper.initCalItem(unicodeDataType, calItemUnicodeSet));
        functionInitMap.putAll(FormulaInitHelper.initFunction(functionUnicodeSet));
        resultItemInitMap.putAll(FormulaInitHelper.initResultItem(resultItemUnicodeSet, scene));
        if (LOG.isDebugEnabled()) {
            LOG.debug(
                "initFormula result: formulaInitMap={},calItemInitMap={},functionInitMap={},resultItemInitMap={}",
                formulaInitMap, calItemInitMap, functionInitMap, resultItemInitMap);
        }

    }

    /**
     * Returns the cached pair (business class, proportion class) for this exact id sequence. The
     * paramVO is used only when the pair is first created; later calls with the same ids reuse
     * that pair whatever paramVO they pass.
     */
    protected Tuples.Tuple2<FormulaParse, FormulaParse> getFormulaParser(List<Long> formulaIdList, CalAllParamVO paramVO) throws Exception {
        List<String> strList = formulaIdList.stream().map(String::valueOf).collect(Collectors.toList());
        // The key depends on order. For example, [3, 7] gives "3-7" and [7, 3] gives "7-3", so the
        // two get separate parsers.
        String key = String.join("-",strList);
        Tuples.Tuple2<FormulaParse,FormulaParse> tuple = formulaParser.get(key);
        if(tuple == null){
            DefaultHRMPCalcService instance = DefaultHRMPCalcService.getInstance();
            FormulaParse parse1 = instance.createBizClassImpl(null, paramVO);
            FormulaParse parse2 = instance.createBizProportionClassImpl(null, paramVO);
            tuple = new Tuples.Tuple2<>(parse1,parse2);
            formulaParser.put(key, tuple);
        }
        return tuple;

    }

    /**
     * 根据formulaIdList，contextMap,chainDate计算公式列表 并返回计算结果
     * @param formulaIdList 公式
     * @param contextMap 上下文信息
     * @param attfileBoid 考勤档案
     * @param chainDate 链日期（求那天的结果）
     * @return 计算结果
     */
    public Map<String, WTCCalResultDetailVO> invokeFormula(List<Long> formulaIdList, Map<String, Object> contextMap,
        long attfileBoid, LocalDate chainDate) throws Exception {
        // The attendance-file id becomes the single parameter id, so the result map is built for
        // that one file.
        List<String> paramIdList = new ArrayList<>();
        paramIdList.add(String.valueOf(attfileBoid));
        Date date = WTCDateUtils.toDate(chainDate);
        // Looks up the dimension for this file and day. The Date key must equal a registered
        // getOwnDate exactly. If the file or day was never registered, dimension is null.
        RetrievalAttFileDateDimension dimension = attfileDateDimensionMap.getOrDefault(attfileBoid, new HashMap<>()).get(date);

        if (LOG.isDebugEnabled()) {
            LOG.debug("invokeFormula formulaIdList={},paramIdList={},chainDate={}",
                formulaIdList, paramIdList, chainDate);
        }
        // Parameter generation needs every formula id to be initialised already, since unknown ids
        // map to null formulas.
        CalAllParamVO calAllParamVO = genParamVo(formulaIdList, contextMap, dimension, paramIdList, chainDate);
        if (LOG.isDebugEnabled()) {
            LOG.debug("invokeFormula calAllParamVO={},chainDate={}",
                JSON.toJSONString(calAllParamVO),
                chainDate);
        }
        Map<String, CalResultDetailVO> result = _invokeFormula(formulaIdList, calAllParamVO, paramIdList);
        if (LOG.isDebugEnabled()) {
            LOG.debug("invokeFormula result={},chainDate={}", JSON.toJSONString(result), chainDate);
        }
        // Wraps each library result one to one and keeps the keys the calculation service
        // returned.
        Map<String, WTCCalResultDetailVO> wtcResultMap = new HashMap<>(result.size());
        for (Map.Entry<String, CalResultDetailVO> entry : result.entrySet()) {
            wtcResultMap.put(entry.getKey(), WTCCalResultDetailVO.of(entry.getValue()));
        }
        return wtcResultMap;
    }

    /**
     * 根据formulaIdList，contextMap,chainDate计算公式列表 并返回计算结果
     * @param formulaIdList 公式
     * @param contextMap 上下文信息
     * @param paramIdList 参数。通常参数为考勤档案id
     * @param chainDate 链日期（求那天的结果）
     * @return 计算结果
     */
    @Deprecated
    public Map<String, WTCCalResultDetailVO> invokeFormula(List<Long> formulaIdList,Map<String, Object> contextMap,
        List<String> paramIdList, LocalDate chainDate) throws Exception {
        if (LOG.isDebugEnabled()) {
            LOG.debug("invokeFormula formulaIdList={},paramIdList={},chainDate={}",
                formulaIdList, paramIdList, chainDate);
        }
        // Goes through the overload without a dimension, so no attendance-file date dimension
        // feeds the parameters here.
        CalAllParamVO calAllParamVO = genParamVo(formulaIdList, contextMap, paramIdList, chainDate);
        if (LOG.isDebugEnabled()) {
            LOG.debug("invokeFormula calAllParamVO={},chainDate={}",
                JSON.toJSONString(calAllParamVO),
                chainDate);
        }
        Map<String, CalResultDetailVO> result = _invokeFormula(formulaIdList, calAllParamVO, paramIdList);
        if (LOG.isDebugEnabled()) {
            LOG.debug("invokeFormula result={},chainDate={}", JSON.toJSONString(result), chainDate);
        }
        Map<String, WTCCalResultDetailVO> wtcResultMap = new HashMap<>(result.size());
        for (Map.Entry<String, CalResultDetailVO> entry : result.entrySet()) {
            wtcResultMap.put(entry.getKey(), WTCCalResultDetailVO.of(entry.getValue()));
        }
        return wtcResultMap;
    }

    /**
     * Accumulated through addRetrievalDimension and read by initFormula whenever new formula ids
     * arrive.
     */
    private final List<RetrievalAttFileDateDimension> attfileDateDimensions = new ArrayList<>();
    /**
     * The index is attendance-file id, then date, then dimension. invokeFormula uses it to find
     * the dimension for one file on one day.
     */
    private final Map<Long, Map<Date, RetrievalAttFileDateDimension>> attfileDateDimensionMap = new HashMap<>();
    /**
     * 数据的数据类型
     */
    private final Map<String,WTCDataTypeEnum> unicodeDataType = new HashMap<>();

    /**
     * Dimensions added after a formula was initialised do not trigger retrieval again for that
     * formula. They are still used for later lookups in invokeFormula.
     */
    public void addRetrievalDimension(List<RetrievalAttFileDateDimension> dims) {
        attfileDateDimensions.addAll(dims);
        for(RetrievalAttFileDateDimension dim : dims){
            // Creates the per-file date map the first time a file id appears.
            Map<Date, RetrievalAttFileDateDimension> dateMap = attfileDateDimensionMap.computeIfAbsent(dim.getAttFileBoId(), id -> new HashMap<>());
            RetrievalAttFileDateDimension old = dateMap.get(dim.getOwnDate());
            if(old != null){
                // 相等会导致重复
                attfileDateDimensions.remove(old);
            }
            // The last dimension for the same file and date wins, both in the index and in the
            // list used for retrieval.
            dateMap.put(dim.getOwnDate(), dim);
        }
    }

    /**
     * Delegates to the shared DefaultHRMPCalcService singleton with the cached parser pair.
     * Parsing and evaluation errors propagate unchanged.
     */
    protected  Map<String, CalResultDetailVO> _invokeFormula(List<Long> formulaIdList, CalAllParamVO paramVO, List<String> paramIdList) throws Exception {
        Tuples.Tuple2<FormulaParse,FormulaParse> tuple = getFormulaParser(formulaIdList,paramVO);
        return DefaultHRMPCalcService.getInstance().calc(tuple.item1, tuple.item2, paramVO,
            paramIdList);
    }

    /**
     * 获取公式列表下的所有使用了特殊期间类型的计算项的计算项id
     * @param formulaIdList 公式id
     * @return 公式下的计算项id
     */
    public Map<Long,Set<Long>> getUsedAttItemId(List<Long> formulaIdList) {
        // Only formulas not yet analysed go through FormulaParamUtil, so each formula id is
        // analysed at most once per instance.
        List<Long> noCacheFormulaIdList = formulaIdList.stream().filter(e -> !formulaId2UsedAttItemIdMap.containsKey(e)).collect(Collectors.toList());
        if (!noCacheFormulaIdList.isEmpty()) {
            List<AttFormula> formulaList =
                noCacheFormulaIdList.stream().map(formulaInitMap::get).collect(Collectors.toList());
            // Analysis depends on calItemInitMap, so the ids must have been added through
            // addFormulaIds first.
            formulaId2UsedAttItemIdMap.putAll(FormulaParamUtil.getUsedAttItemId(formulaList, calItemInitMap));
        }
        // Returns the whole cache, which can hold entries for formulas other than the ones
        // requested.
        return formulaId2UsedAttItemIdMap;
    }

    /**
     * 转换结果项id为公式Id
     * @param formulaIdList 公式id列表
     * @return 结果项id与公式id的映射
     */
    public Map<Long,Long> getResultAttItemId2FormulaIdMap(List<Long> formulaIdList) {
        // Not cached. An id that was never initialised becomes a null element in formulaList.
        List<AttFormula> formulaList =
            formulaIdList.stream().map(formulaInitMap::get).collect(Collectors.toList());
        return FormulaParamUtil.getResultAttItemId2FormulaIdMap(formulaList,resultItemInitMap);
    }

    /**
     * 获取公式列表中的使用了结果项的结果项ID列表
     * @param formulaIdList 公式id列表
     * @return 结果项ID
     */
    public Set<Long> getUsedResultItemId(List<Long> formulaIdList) {
        List<AttFormula> formulaList =
            formulaIdList.stream().map(formulaInitMap::get).collect(Collectors.toList());
        // Unlike the other helpers, this one reads only the formula structures and needs none of
        // the item maps.
        return FormulaParamUtil.getUsedResultItemId(formulaList);
    }

    /**
     * 生成参数VO。主要是针对提供的数据，将数据转为公式计算所需的中间数据结构
     * @param formulaIdList 公式id列表
     * @param contextMap 上下文信息
     * @param paramIdList 参数
     * @param chainDate 链日期
     * @return 参数VO
     */
    public CalAllParamVO genParamVo(List<Long> formulaIdList, Map<String, Object> contextMap, List<String> paramIdList, LocalDate chainDate) {
        // The null dimension means no attendance-file date dimension takes part in building the
        // parameters.
        return genParamVo(formulaIdList, contextMap, null, paramIdList, chainDate);
    }
    /**
     * 生成参数VO。主要是针对提供的数据，将数据转为公式计算所需的中间数据结构
     * @param formulaIdList 公式id列表
     * @param contextMap 上下文信息
     * @param dimension 考勤档案日期维度
     * @param paramIdList 参数
     * @param chainDate 链日期
     * @return 参数VO
     */
    public CalAllParamVO genParamVo(List<Long> formulaIdList, Map<String, Object> contextMap, RetrievalAttFileDateDimension dimension, List<String> paramIdList, LocalDate chainDate) {
        CalAllParamVO paramVO = new CalAllParamVO();
        // The loop limit comes from the project parameter
        // kd.wtc.wtp.business.formula.adapt.loopLimit and falls back to 100 when it is not set.
        paramVO.setLoopLimit(WTCAppContextHelper.getProjectParams().getIntValue("kd.wtc.wtp.business.formula.adapt.loopLimit", 100));
        // The formula order follows formulaIdList, and the same list later drives the formula,
        // function and item VO lists.
        List<AttFormula> formulaList =
            formulaIdList.stream().map(formulaInitMap::get).collect(Collectors.toList());
        // Builds one value map per parameter id. It combines the context, the date dimension, the
        // resolved data types, the data providers and the extension plugin.
        Map<String, Map<String, Object>> paramIdToParamMap =
            FormulaParamUtil.getParamIdToParamMap(contextMap, formulaList, dimension,
                unicodeDataType, paramIdList, calItemInitMap, dataProviderMap, extPlugin);
        paramVO.setParamIdToParamMap(paramIdToParamMap);
        if (LOG.isDebugEnabled()) {
            LOG.debug("invokeFormula paramMap={},chainDate={}",
                JSON.toJSONString(paramIdToParamMap), chainDate);
        }
        paramVO.setFormulaVOList(FormulaParamUtil.genFormulaVOList(formulaList));
        // Functions and items are taken from the shared caches but limited to what formulaList
        // uses.
        paramVO.setFunctionVOList(FormulaParamUtil.genFunctionVOList(functionInitMap, formulaList));
        paramVO.setUniqueCodeCalItemMap(FormulaParamUtil.genUniqueCodeCalItemMap(calItemInitMap, resultItemInitMap, formulaList));
        return paramVO;
    }

    /**
     * The getters expose the live cache maps, so changes made through them affect later
     * calculations.
     */
    public Map<Long, AttFormula> getFormulaInitMap() {
        return formulaInitMap;
    }

    public Map<String, AttCalItem> getCalItemInitMap() {
        return calItemInitMap;
    }

    public Map<String, AttFunction> getFunctionInitMap() {
        return functionInitMap;
    }

    public Map<Long, AttResultItem> getResultItemInitMap() {
        return resultItemInitMap;
    }

    public FormulaConfig getFormulaConfig() {
        return formulaConfig;
    }

    @Override
    public String toString() {
        // The parser cache, the dimensions and the data providers are left out of this text.
        return "FormulaService{" + "formulaInitMap=" + formulaInitMap + ", calItemInitMap=" + calItemInitMap
            + ", functionInitMap=" + functionInitMap + ", resultItemInitMap=" + resultItemInitMap + ", formulaConfig="
            + formulaConfig + '}';
    }
}
