/*
 * Reads and writes detail lines of the wtp_qtlinedetail entity and their label/value sign rows in
 * wtp_qtdetailsign. Loaders build a QFilter from an attfilebo id, qttype ids, date ranges or
 * DetailLogicKey objects and query through shared static HRBaseServiceHelper instances. The
 * copyAttr overloads then turn each DynamicObject or dataset Row into a QTLineDetail. Savers run
 * the reverse copyAttr and write the stored ids back into the entities. Updates load the stored
 * object first and copy the entity onto it, and deletes first copy rows into the
 * wtp_qtlinedetailhis history entity. The only shared state is the static helpers and the field
 * list, which every caller uses.
 */
package kd.wtc.wtp.business.cumulate.trading;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowUtil;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtp.business.cumulate.calculate.model.result.QTPool;
import kd.wtc.wtp.business.cumulate.trading.model.DetailLogicKey;
import kd.wtc.wtp.business.cumulate.trading.model.QTLineDetail;
import kd.wtc.wtp.business.cumulate.trading.model.QTLineDetailSign;

/**
 * 明细数据库存取服务类
 *
 */
public class QTLineDetailDBService {

	private static final Log LOG = LogFactory.getLog(QTLineDetailDBService.class);

	/**
	 * Shared helper for the live detail entity; every query, save, update and delete on
	 * wtp_qtlinedetail in this class goes through it.
	 */
	public final static HRBaseServiceHelper lineDetailDao = new HRBaseServiceHelper(
			"wtp_qtlinedetail");

	/**
	 * 明细标签
	 */
	private static final HRBaseServiceHelper signHelper = HRBaseServiceHelper.create("wtp_qtdetailsign");


	// 历史明细.
	public final static HRBaseServiceHelper lineDetailDaoHis = new HRBaseServiceHelper(
			"wtp_qtlinedetailhis");

	/**
	 * Field list joined with commas by loadPool, loadLineBatch and loadPoolBatch, so the
	 * DynamicObjects they parse carry these properties; parseFromDyn reads values through
	 * copyAttr, so a property added there must also be listed here for these loaders.
	 */
	public static List<String> SELECT = Arrays.asList("id", "org.id", "attfilebo.id", "attfileid.id", "qttype.id",
			"periodcircleid.id", "periodnum", "genstartdate", "genenddate", "usestartdate", "useenddate", "source",
			"busstatus", "initstatus", "balance", "balanceid.id", "nousegenvalue", "nousegenvalueid.id", "genvalue",
			"genvalueid.id", "genvalueid.attitemvid.id", "genvalueid.sourceattitemid", "genvalueid.crossstartdate",
			"genvalueid.crossenddate", "genvalueid.usestartdate", "genvalueid.useenddate", "ownvalue", "ownvalueid.id", "ownvalueid.attitemvid.id",
			"ownvalueid.sourceattitemid", "usablevalue", "usablevalueid.id", "usablevalueid.attitemvid.id",
			"usablevalueid.sourceattitemid", "freezevalue", "freezevalueid.id", "usedvalue", "usedvalueid.id",
			"invalidvalue", "invalidvalueId.id", "ownodvalue", "ownodvalueid.id", "canbeodvalue", "canbeodvalueid.id",
			"frozenodvalue", "useodvalue", "useodvalueid.id", "invalidodvalue", "pastvalue", "pastvalueid.id",
			"cdedvalue", "cdedvalueid", "cdedvalueid.id","cdedvalueid.vesttype", "cdedvalueid.usestartdate", "cdedvalueid.useenddate", "departvalue",
			"departvalueid.id", "cdcanbeodvalue", "blsuseodvalue", "settlementvalue", "slementvalueid.id", "qtdetailaddid.id", "detailsourceid.id",
			"invalidodvalueid.id", "detailsourceid.id", "fmcdinvalidvalue", "fmcdinvalidvalueid", "gencondition", "modifytime", "creator.id", "createtime",
			"isdpconvert", "issettlement");

	/** 使用期间与结转日期有交集 */
	public final static int USE_RANGE_LIMIT = 0;
	/** 生成期间与结转日期有交集 */
	public final static int GEN_RANGE_LIMIT = 1;
	/** 使用期间与生成期间都和结转期间有交集 */
	public final static int USE_AND_GEN_RANGE_LIMIT = 2;
	/** 使用期间与生成期间有一个和结转期间有交集 */
	public final static int USE_OR_GEN_RANGE_LIMIT = 3;

	/**
	 * 是否是状态生效的的条件
	 *
	 * @return 条件
	 */
	public static QFilter newCanUseBusStatusLineFilter() {
		return new QFilter("busstatus", QCP.equals, "0");
	}


	/**
	 * 是否是有效行的条件
	 *
	 * @return 条件
	 */
	public static QFilter newCanUseInitStatusLineFilter() {
		return new QFilter("initstatus", QCP.equals, "2");
	}

    /**
     * 获取有效的有效性标记过滤条件
     * @return 有效的有效性标记过滤条件
     */
    public static QFilter newQueryEffectLineFilter(){
		// Combines the busstatus and initstatus filters with AND, so a line must match both values
		// to pass.
		return newCanUseBusStatusLineFilter().and(newCanUseInitStatusLineFilter());
	}


	/**
	 * Returns an empty list without querying when attFileBoId is zero or negative; otherwise the
	 * list wraps the queried array and is fixed-size, so callers can't add or remove rows.
	 */
	public static List<DynamicObject> loadLineDetailDyn(String selectField,
	                                                    long attFileBoId,
	                                                    List<Long> qtTypeIdList,
	                                                    DateRange range,
	                                                    int rangeQueryType,
	                                                    QFilter customFilter){
		if (attFileBoId <= 0){
			return new ArrayList<>(16);
		}
		QFilter filter = new QFilter("attfilebo", QCP.equals, attFileBoId);

		QFilter rangeFilter = null;
		// Each mode asks range for an intersection filter on the use dates, the gen dates, both
		// joined with AND, or either joined with OR; range must be non-null once attFileBoId is
		// positive.
		if (rangeQueryType == USE_RANGE_LIMIT){
			rangeFilter = range.getFilterIntersectionLCRC("usestartdate", "useenddate");
		} else if (rangeQueryType == GEN_RANGE_LIMIT){
			rangeFilter = range.getFilterIntersectionLCRC("genstartdate", "genenddate");
		} else if (rangeQueryType == USE_AND_GEN_RANGE_LIMIT){
			rangeFilter = range.getFilterIntersectionLCRC("usestartdate", "useenddate")
					.and(range.getFilterIntersectionLCRC("genstartdate", "genenddate"));
		} else if (rangeQueryType == USE_OR_GEN_RANGE_LIMIT){
			rangeFilter = range.getFilterIntersectionLCRC("usestartdate", "useenddate")
					.or(range.getFilterIntersectionLCRC("genstartdate", "genenddate"));
		} else {
			throw new IllegalArgumentException("rangeQueryType can't be " + rangeQueryType);
		}
		filter.and(rangeFilter);
		if (qtTypeIdList != null && !qtTypeIdList.isEmpty()){
			// A single qttype id is matched with equals instead of an in-list; a null or empty
			// list adds no qttype condition, so every qttype of the attfilebo is returned.
			if (qtTypeIdList.size() == 1){
				filter.and("qttype.id", QCP.equals, qtTypeIdList.get(0));
			} else {
				filter.and("qttype.id", QCP.in, qtTypeIdList);
			}
		}

		if (customFilter != null){
			filter.and(customFilter);
		}
		DynamicObject[] dynamicObjectArray;
		// An empty selectField loads full objects with every property; otherwise only the named
		// fields are queried.
		if (WTCStringUtils.isEmpty(selectField)){
			dynamicObjectArray = lineDetailDao.loadDynamicObjectArray(filter.toArray());
		}else{
			dynamicObjectArray = lineDetailDao.query(selectField, filter.toArray());
		}
		return Arrays.asList(dynamicObjectArray);
	}

	/**
	 * 加载单据范围内的数据
	 *
	 * @param keyList KEY
	 *
	 * @return 列表
	 */
	public static List<QTLineDetail> loadDetailByLK(Collection<DetailLogicKey> keyList) {
		// ORs the filters of all keys into the first key's filter; with an empty collection filter
		// stays null and an empty list is returned without a query.
		QFilter filter = null;
		for (DetailLogicKey key : keyList) {
			if (filter == null){
				filter = key.toQFilter();
				continue;
			}
			filter.or(key.toQFilter());
		}
		if (filter != null) {
			DynamicObject[] arr = lineDetailDao.loadDynamicObjectArray(filter.toArray());
			// The single-argument parseFromDyn is used, so the lines carry no sign rows.
			return Arrays.stream(arr).map(QTLineDetailDBService::parseFromDyn).collect(Collectors.toList());
		}
		return new ArrayList<>(16);
	}


	/**
	 * 根据QTKey获取PooL
	 * @param key key
	 * @return qtPool
	 */
	public static QTPool loadPool(DetailLogicKey key){
		// Queries only the SELECT fields for one logic key and tags the pool with the key's
		// attFileBoId and qtTypeId, even when no line matches.
		DynamicObject[] arr = lineDetailDao.query(String.join(",", SELECT),key.toQFilter().toArray());
		List<QTLineDetail> collect = Arrays.stream(arr).map(QTLineDetailDBService::parseFromDyn).collect(Collectors.toList());
		QTPool qtPool = new QTPool();
		qtPool.setLineDetailList(collect);
		qtPool.setAttFileBoId(key.getAttFileBoId());
		qtPool.setQtTypeId(key.getQtTypeId());
		return qtPool;
	}


	/**
	 * 批量查询池
	 *
	 * @param attFileBoId 人员ID
	 * @param qtTypeIdList 假种
	 * @param condition 条件
	 * @return 明细行
	 */
	public static List<QTLineDetail> loadLineBatch(Collection<Long> attFileBoId, Collection<Long> qtTypeIdList, QFilter condition) {
		// Both collections go into in-conditions without null checks, so callers must pass
		// collections; the lines are parsed without their sign rows.
		QFilter filter = new QFilter("attfilebo", QCP.in, attFileBoId).and("qttype", QCP.in, qtTypeIdList);
		if (condition != null) {
			filter.and(condition);
		}
		DynamicObject[] query = lineDetailDao.query(String.join(",", SELECT),filter.toArray());
		return Arrays.stream(query).map(QTLineDetailDBService::parseFromDyn).collect(Collectors.toList());
	}

	public static List<QTLineDetail> loadLineBatch(Collection<Long> attFileBoId, Collection<Long> qtTypeIdList, QFilter andCondition, QFilter orCondition){
		// Same as the overload above, but orCondition is attached to the built filter with or()
		// after the optional andCondition.
		QFilter filter = new QFilter("attfilebo", QCP.in, attFileBoId).and("qttype", QCP.in, qtTypeIdList);
		if (andCondition != null) {
			filter.and(andCondition);
		}
		if (orCondition != null) {
			filter.or(orCondition);
		}
		DynamicObject[] query = lineDetailDao.query(String.join(",", SELECT),filter.toArray());
		return Arrays.stream(query).map(QTLineDetailDBService::parseFromDyn).collect(Collectors.toList());
	}

	/**
	 * 批量查询池
	 *
	 * @param attFileBoId 人员ID
	 * @param qtTypeIdList 假种
	 * @param condition 条件
	 * @return 明细POOL
	 */
	public static List<QTPool> loadPoolBatch(Collection<Long> attFileBoId, Collection<Long> qtTypeIdList, QFilter condition, QFilter orFilter) {
		QFilter filter = new QFilter("attfilebo", QCP.in, attFileBoId).and("qttype", QCP.in, qtTypeIdList);
		if (condition != null) {
			filter.and(condition);
		}
		if (orFilter != null){
			filter.or(orFilter);
		}
		// First query the lines, then load their sign rows in one query keyed by the line ids, so
		// each line can be parsed with its labels.
		DynamicObject[] query = lineDetailDao.query(String.join(",", SELECT),filter.toArray());
		List<Long> detailIds = Arrays.stream(query).map(dy->dy.getLong("id")).collect(Collectors.toList());
		HRBaseServiceHelper signHelper = HRBaseServiceHelper.create("wtp_qtdetailsign");
		DynamicObject[] signDys = signHelper.query("id,detailid,label,value", new QFilter[]{
				new QFilter("detailid", QCP.in, detailIds)
		},"id");
		// Groups the sign rows by detail id; a line without sign rows gets null from this map, and
		// parseFromDyn then leaves its sign list as it is.
		Map<Long, List<DynamicObject>> signDyMap = Arrays.stream(signDys)
				.collect(Collectors.groupingBy(dy -> dy.getLong("detailid.id")));

		// Pools are keyed by attfilebo id only, so one pool holds the lines of every requested
		// qttype for that person; the map is sized to twice the number of ids asked for.
		int size = attFileBoId.size() * 2;
		Map<Long, QTPool> map = Maps.newHashMapWithExpectedSize(size);
		for (DynamicObject row : query) {
			Long attBoId = row.getLong("attfilebo.id");
			QTPool qtPool = map.get(attBoId);
			QTLineDetail qtLineDetail = parseFromDyn(row,signDyMap.get(row.getLong("id")));
			// The first line seen for a person creates the pool with a small list; later lines are
			// appended, so lines keep the query's row order within a pool.
			if (null == qtPool) {
				qtPool = new QTPool();
				qtPool.setAttFileBoId(attBoId);
				List<QTLineDetail> qtLineDetails = Lists.newArrayListWithExpectedSize(3);
				qtLineDetails.add(qtLineDetail);
				qtPool.setLineDetailList(qtLineDetails);
				map.put(attBoId,qtPool);
			} else {
				qtPool.getLineDetailList().add(qtLineDetail);
			}
		}
		// Persons without any matching line get no pool, so the result can be shorter than
		// attFileBoId.
		return new ArrayList<>(map.values());
	}

	/**
	 * 批量查询池
	 *
	 * @param attFileBoId 人员ID
	 * @param qtTypeIdList 假种
	 * @param condition 条件
	 * @return 明细POOL
	 */
	public static List<QTPool> loadPoolBatch(Collection<Long> attFileBoId, Collection<Long> qtTypeIdList, QFilter condition) {
		// Delegates with no OR filter.
		return loadPoolBatch(attFileBoId,qtTypeIdList,condition,null);
	}


	/**
	 * 根据查询条件获取所有明细
	 *
	 * @param attFileBoId 档案ID
	 * @param qtTypeIdList 假期种类ID
	 * @param startDate 有效开始日期
	 * @param endDate 有效截至日期
	 * @return 明细行
	 */
	public static List<QTLineDetail> loadLineDetail(long attFileBoId, Collection<Long> qtTypeIdList, Date startDate, Date endDate){

		// A null select key makes queryLineDetail load full objects, so every property is
		// available to copyAttr.
		List<DynamicObject> dynamicObjects = queryLineDetail(null, attFileBoId, qtTypeIdList, startDate, endDate);
		return dynamicObjects.stream().map(QTLineDetailDBService::parseFromDyn).collect(Collectors.toList());
	}



	/**
	 * 根据查询条件获取所有明细
	 *
	 * @param selectKey 查询字段
	 * @param attFileBoId 档案ID
	 * @param qtTypeIdList 假期种类ID
	 * @param startDate 有效开始日期
	 * @param endDate 有效截至日期
	 * @return 明细行
	 */
	public static List<DynamicObject> queryLineDetail(String selectKey, long attFileBoId, Collection<Long> qtTypeIdList, Date startDate, Date endDate){
		return queryLineDetail(selectKey,attFileBoId,qtTypeIdList,startDate,endDate,null);
	}

	/**
	 * 根据查询条件获取所有明细
	 * @param selectKey 查询字段
	 * @param attFileBoId 档案ID
	 * @param qtTypeIdList 假期种类ID
	 * @param startDate 有效开始日期
	 * @param endDate 有效截至日期
	 * @param customFilter 自定义过滤器
	 * @return 明细行
	 */
	public static List<DynamicObject> queryLineDetail(String selectKey, long attFileBoId, Collection<Long> qtTypeIdList, Date startDate, Date endDate, QFilter customFilter){
		// Keeps lines whose use period overlaps the request: useenddate on or after the start and
		// usestartdate on or before the end; a null date leaves that side open.
		QFilter qFilter = new QFilter("attfilebo", QCP.equals, attFileBoId).
				and("qttype",QCP.in, qtTypeIdList);
		// 根据申请单开始时间获取明细数据
		if (startDate != null){
			// The start is cut to midnight, so with a start at 15:30 on some day a line whose use
			// period ends that same day still matches; the end date is compared as given.
			qFilter.and("useenddate",QCP.large_equals,WTCDateUtils.getZeroDate(startDate));
		}
		// 根据申请单结束时间获取明细数据
		if (endDate != null){
			qFilter.and("usestartdate",QCP.less_equals,endDate);
		}
		if (customFilter != null){
			qFilter.and(customFilter);
		}
		DynamicObject[] dynArr;
		// Unlike loadLineDetailDyn, only a null selectKey loads full objects; an empty string is
		// passed on to query.
		if (selectKey == null) {
			dynArr = lineDetailDao.loadDynamicObjectArray(qFilter.toArray());
		} else {
			dynArr = lineDetailDao.query(selectKey, qFilter.toArray());
		}
		return Arrays.asList(dynArr);
	}

	//查询单据

	public static QTLineDetail loadLineDetail(Long pk) {
		QFilter qFilter = new QFilter("id", QCP.equals, pk);
		// The id filter matches at most one row; a null result from the load is returned as null
		// by parseFromDyn.
		DynamicObject dyn = lineDetailDao.loadDynamicObject(qFilter);
		return parseFromDyn(dyn);
	}

	public static DynamicObject loadLineDetailDyn(Long pk) {
		QFilter qFilter = new QFilter("id", QCP.equals, pk);
		return lineDetailDao.loadDynamicObject(qFilter);
	}

	/**
	 * Builds an id-to-line map; ids with no stored row are simply absent, and null array entries
	 * are skipped.
	 */
	public static Map<Long, QTLineDetail> loadLineDetail(Collection<Long> pkList) {
		QFilter qFilter = new QFilter("id", QCP.in, pkList);
		DynamicObject[] arr = lineDetailDao.loadDynamicObjectArray(qFilter.toArray());
		Map<Long, QTLineDetail> res = new HashMap<>(arr.length);
		for (DynamicObject dyn : arr) {
			if (dyn != null) {
				QTLineDetail detail = parseFromDyn(dyn);
				res.put(dyn.getLong("id"), detail);
			}
		}
		return res;
	}

	/**
	 * Takes Collection<Object>, which keeps it apart from the Collection<Long> overload above;
	 * saveOrUpdateLineDetail relies on this to get raw DynamicObjects instead of parsed lines.
	 */
	public static Map<Long, DynamicObject> loadLineDetailDyn(Collection<Object> pkList) {
		QFilter qFilter = new QFilter("id", QCP.in, pkList);
		DynamicObject[] arr = lineDetailDao.loadDynamicObjectArray(qFilter.toArray());
		Map<Long, DynamicObject> res = new HashMap<>(arr.length);
		for (DynamicObject dyn : arr) {
			if (dyn != null) {
				res.put(dyn.getLong("id"), dyn);
			}
		}
		return res;
	}

	//保存明细

	public static void saveLineDetail(QTLineDetail detail) {
		saveLineDetail(Collections.singletonList(detail));
	}

	/**
	 * Every entity is converted with the current user as creator, so on this path the entity's own
	 * creatorId is replaced.
	 */
	public static void saveLineDetail(Collection<QTLineDetail> detailList) {
		DynamicObject[] dyn = detailList.stream().
				map(QTLineDetailDBService::parseFromEntityWithDefaultCreatorId)
				.toArray(DynamicObject[]::new);
		lineDetailDao.save(dyn);
		// Writes the stored ids back in iteration order; this works because the array was built by
		// streaming the same collection, so index i matches the i-th element. The collection must
		// not change between the two passes.
		int i = 0;
		for (QTLineDetail detail :
				detailList) {
			detail.setId(dyn[i].getLong("id"));
			i ++;
		}
	}

	/**
	 * 保存单个明细行
	 *
	 * @param detail 明细行
	 **/
	public static void saveOrUpdateLineDetail(QTLineDetail detail) {
		// An id of 0 marks a new line; a non-zero id whose row no longer exists is saved as new
		// instead of failing the update.
		if (detail.getId() == 0){
			saveLineDetail(detail);
		}else {
			DynamicObject dbDetail = loadLineDetailDyn(Long.valueOf(detail.getId()));
			if (dbDetail == null){
				// ID不存在，放在保存清单
				saveLineDetail(detail);
			}
			else{
				// Copies the entity over the loaded object so updateOne writes to the existing
				// row; copyAttr keeps the stored creator when the entity's creatorId is 0.
				copyAttr(detail,dbDetail);
				lineDetailDao.updateOne(dbDetail);
			}
		}
	}


	/**
	 * 通过主键删除单据行
	 *
	 * @param pkList pk List
	 */
	public static void deleteByPK(Collection<Long> pkList) {
		// Each live row is copied into a fresh history object and saved before the delete runs, so
		// the content is kept in wtp_qtlinedetailhis once it leaves the live table.
		QFilter qFilter = new QFilter("id", QCP.in, pkList);
		DynamicObject[] srcObj = lineDetailDao.loadDynamicObjectArray(qFilter.toArray());
		DynamicObject[] needSaveObj = new DynamicObject[srcObj.length];
		for (int i = 0; i < srcObj.length; i++) {
			needSaveObj[i] = lineDetailDaoHis.generateEmptyDynamicObject();
			HRDynamicObjectUtils.copy(srcObj[i], needSaveObj[i]);
		}
		lineDetailDaoHis.save(needSaveObj);
		lineDetailDao.deleteByFilter(qFilter.toArray());
	}

	/**
	 * 某个明细的数据
	 * @param qFilters 过滤条件
	 * @return 标签数据
	 */
	public static DynamicObject[] loadSignDys(QFilter[] qFilters){
		return signHelper.loadDynamicObjectArray(qFilters);
	}

	/**
	 * 删除明细标签
	 * @param detailIds 明细
	 */
	public static void deleteSignByDetailPK(Collection<Long> detailIds, Collection<Long> saveIds) {
		// Deletes the sign rows of the given details except those whose ids are in saveIds, so
		// rows a caller has just saved or wants to keep survive.
		signHelper.deleteByFilter(new QFilter[]{new QFilter("detailid", QCP.in, detailIds),
				new QFilter("id", QCP.not_in, saveIds)});
	}

	/**
	 * 设置明细的动态对象数据
	 * @param signDy 明细个性化字段
	 * @param lineDetailSign 明细个性化字段
	 * @param lineDetail 明细
	 */
	public static void setSignDy(DynamicObject  signDy, QTLineDetailSign lineDetailSign, QTLineDetail lineDetail){
		// Always writes detail id, label and value; the person, period and qttype columns are
		// filled only when a line is given, and are otherwise left as they were on signDy.
		signDy.set("detailid",lineDetailSign.getDetailId());
		signDy.set("label",lineDetailSign.getLabel());
		signDy.set("value",lineDetailSign.getValue());

		if (lineDetail != null){
			signDy.set("attfilebo",lineDetail.getAttFileBoId());
			signDy.set("periodcircleid",lineDetail.getpCycleId());
			signDy.set("periodnum",lineDetail.getPeriodNum());
			signDy.set("qttype",lineDetail.getQtTypeId());
		}

	}
    /**
     * 生成明细的动态对象数据
     * @param lineDetailSign 明细个性化字段
	 * @param lineDetail 明细
     * @return 个性化字段Dy
     */
    public static DynamicObject genSignDy(QTLineDetailSign lineDetailSign, QTLineDetail lineDetail){
        // Copies the sign's id onto the new object, so a sign that already has an id is saved
        // against that row.
        DynamicObject signDy = signHelper.generateEmptyDynamicObject();
        signDy.set("id", lineDetailSign.getId());
        setSignDy(signDy, lineDetailSign, lineDetail);
        return signDy;
    }

	/**
	 * 保存单据个性化字段DYY
	 * @param signDys 个性化字段DY
	 */
	public static void saveDetailDy(DynamicObject[] signDys) {
		// A null or empty array skips the save call entirely.
		if (signDys != null && signDys.length > 0){
			signHelper.save(signDys);
		}
	}

    /**
     * 保存或者更新明细
     *
     * @param detailList 明细
     */
    public static void saveOrUpdateLineDetail(Collection<QTLineDetail> detailList) {
        // Splits the input by id: 0 means insert, anything else is looked up in the database
        // first.
        List<QTLineDetail> shouldSaveDetailList = detailList.stream().filter(ele -> ele.getId() == 0).collect(Collectors.toList());
        List<QTLineDetail> wantUpdateDetailList = detailList.stream().filter(ele -> ele.getId() != 0).collect(Collectors.toList());
        // The ids are collected as List<Object> so that the Collection<Object> overload of
        // loadLineDetailDyn is picked and returns the raw stored objects.
        List<Object> wantUpdateDetailIDList = wantUpdateDetailList.stream().map(QTLineDetail::getId).collect(Collectors.toList());
        Map<Long, DynamicObject> dbDetailMap = loadLineDetailDyn(wantUpdateDetailIDList);
        List<DynamicObject> shouldUpdateDetailList = new ArrayList<>(16);
        for (Iterator<QTLineDetail> option = wantUpdateDetailList.iterator(); option.hasNext();) {
            QTLineDetail detail = option.next();
            DynamicObject dbDetail = dbDetailMap.get(detail.getId());
            // Ids with no stored row move to the insert list and are removed from the update list,
            // so each line is written exactly once.
            if (dbDetail == null) {
                // ID不存在，放在保存清单
                shouldSaveDetailList.add(detail);
                option.remove();
            }else{
                copyAttr(detail, dbDetail);
                shouldUpdateDetailList.add(dbDetail);
            }
        }
        // Inserts run before the batch update; the inserted entities get their new ids set by
        // saveLineDetail.
        saveLineDetail(shouldSaveDetailList);
        lineDetailDao.update(shouldUpdateDetailList.toArray(new DynamicObject[0]));

    }

	/**
	 * 通过DynamicObject创建QTLineDetail
	 *
	 * @param dyn DynamicObject
	 *
	 * @return QTLineDetail
	 */
	private static QTLineDetail parseFromDyn(DynamicObject dyn, List<DynamicObject> lineSignDys) {
		// Returns null for a null row, so callers mapping arrays keep nulls in position.
		if (dyn == null) {
			return null;
		}
		QTLineDetail detail = new QTLineDetail();
		copyAttr(dyn, detail);
		//增加处理个性化字段
		if (lineSignDys != null && !lineSignDys.isEmpty()) {
			// Each sign takes its detail id from the line row, not from the sign row, and is
			// appended to the list the new detail already holds.
			for (DynamicObject lineSignDy : lineSignDys) {
				QTLineDetailSign sign = new QTLineDetailSign();
				sign.setId(lineSignDy.getLong("id"));
				sign.setDetailId(dyn.getLong("id"));
				sign.setLabel(lineSignDy.getString("label"));
				sign.setValue(lineSignDy.getString("value"));
				detail.getQtLineDetailSignList().add(sign);
            }
        }
		return detail;
	}

	/**
	 * 通过DynamicObject创建QTLineDetail
	 *
	 * @param dyn DynamicObject
	 *
	 * @return QTLineDetail
	 */
	public static QTLineDetail parseFromDyn(DynamicObject dyn) {
		if (dyn == null) {
			return null;
		}
		QTLineDetail detail = new QTLineDetail();
		copyAttr(dyn, detail);
		return detail;
	}

	/**
	 * 通过Row创建QTLineDetail
	 *
	 * @param dyn Row
	 *
	 * @return QTLineDetail
	 */
	public static QTLineDetail parseFromDateSet(Row dyn) {
		// On any failure while copying, the row's field metadata and its values as a map are
		// logged before the exception is rethrown, so a missing or mistyped column can be found
		// from the log.
		if (dyn == null) {
			return null;
		}
		QTLineDetail detail = new QTLineDetail();
		try {
			copyAttr(dyn, detail);
		} catch (Exception e) {
			Field[] fields = ((AbstractRow) dyn).getRowMeta().getFields();
			LOG.info("parseFromDateSet_error_fields_{}_rowMap_{} ", fields, RowUtil.toMap(dyn));
			LOG.warn(e.getMessage(), e);
			throw e;
		}
		return detail;
	}

	/**
	 * 由QTLineDetail构建DynamicObject
	 *
	 * @param entity QTLineDetail
	 *
	 * @return DynamicObject
	 */
	public static DynamicObject parseFromEntity(QTLineDetail entity) {
		if (entity == null) {
			return null;
		}
		// Builds an empty object of the wtp_qtlinedetail type from metadata and fills it from the
		// entity; a null entity gives null.
		DynamicObject res = new DynamicObject(MetadataServiceHelper.getDataEntityType("wtp_qtlinedetail"));
		copyAttr(entity, res);
		return res;
	}

	public static DynamicObject parseFromEntityWithDefaultCreatorId(QTLineDetail entity){
		DynamicObject res = parseFromEntity(entity);
		if (res == null){
			return null;
		}
		// Sets creator after copyAttr, so the current request user always wins over the entity's
		// creatorId here.
		res.set("creator",RequestContext.get().getCurrUserId());
		return res;
	}

	/**
	 * 拷贝属性
	 *
	 * @param from 源
	 * @param to 目标
	 */
	private static void copyAttr(DynamicObject from, QTLineDetail to) {
		// Reads nested ids through dotted paths such as org.id, so the source object must carry
		// those properties, which the loaders above ensure by loading full objects or using
		// SELECT.
		to.setId(from.getLong("id"));
		to.setOrgId(from.getLong("org.id"));
		to.setAttFileBoId(from.getLong("attfilebo.id"));
		to.setAttFileVid(from.getLong("attfileid.id"));
		to.setQtTypeId(from.getLong("qttype.id"));
		to.setpCycleId(from.getLong("periodcircleid.id"));
		// periodnum is read as a primitive int here, while the Row variant reads it through
		// getInteger.
		to.setPeriodNum(from.getInt("periodnum"));
		to.setGenStartDate(from.getDate("genstartdate"));
		to.setGenEndDate(from.getDate("genenddate"));
		to.setUseStartDate(from.getDate("usestartdate"));
		to.setUseEndDate(from.getDate("useenddate"));
		to.setSource(from.getString("source"));
		to.setGenValue(from.getBigDecimal("genvalue"));
		to.setOwnValue(from.getBigDecimal("ownvalue"));
		to.setOwnOdValue(from.getBigDecimal("ownodvalue"));
		to.setNoUseGenValue(from.getBigDecimal("nousegenvalue"));
		to.setPastValue(from.getBigDecimal("pastvalue"));
		to.setBalance(from.getBigDecimal("balance"));
		to.setCarryDownedValue(from.getBigDecimal("cdedvalue"));
		to.setCdCanBeOdValue(from.getBigDecimal("cdcanbeodvalue"));
		to.setUsableValue(from.getBigDecimal("usablevalue"));
		to.setFreezeValue(from.getBigDecimal("freezevalue"));
		to.setUsedValue(from.getBigDecimal("usedvalue"));
		to.setInvalidValue(from.getBigDecimal("invalidvalue"));
		to.setFmCdInvalidValue(from.getBigDecimal("fmcdinvalidvalue"));
		to.setCanBeOdValue(from.getBigDecimal("canbeodvalue"));
		to.setFrozenOdValue(from.getBigDecimal("frozenodvalue"));
		to.setUseOdValue(from.getBigDecimal("useodvalue"));
		to.setInvalidOdValue(from.getBigDecimal("invalidodvalue"));
		to.setGenValueId(from.getLong("genvalueid.id"));
		// These two dates come from the referenced gen value record through a dotted path.
		to.setOrignUseStartDate(from.getDate("genvalueid.usestartdate"));
		to.setOrignEndStartDate(from.getDate("genvalueid.useenddate"));
		to.setOwnValueId(from.getLong("ownvalueid.id"));
		to.setOwnOdValueId(from.getLong("ownodvalueid.id"));
		to.setNoUseGenValueId(from.getLong("nousegenvalueid.id"));
		to.setPastValueId(from.getLong("pastvalueid.id"));
		to.setBalanceId(from.getLong("balanceid.id"));
		to.setCarryDownedValueId(from.getLong("cdedvalueid.id"));
		to.setVestType(from.getString("cdedvalueid.vesttype"));
		to.setUsableValueId(from.getLong("usablevalueid.id"));
		to.setFreezeValueId(from.getLong("freezevalueid.id"));
		to.setUsedValueId(from.getLong("usedvalueid.id"));
		to.setInvalidValueId(from.getLong("invalidvalueId.id"));
		to.setFmCdInvalidValueId(from.getLong("fmcdinvalidvalueid.id"));
		to.setCanBeOdValueId(from.getLong("canbeodvalueid.id"));
		to.setUseOdValueId(from.getLong("useodvalueid.id"));

		to.setGenItemBid(from.getLong("genvalueid.sourceattitemid"));
		to.setOwnValueItemBid(from.getLong("ownvalueid.sourceattitemid"));
		to.setCrossStartdate(from.getDate("genvalueid.crossstartdate"));
		to.setCrossEnddate(from.getDate("genvalueid.crossenddate"));
		to.setUsableValueAttItemVid(from.getLong("usablevalueid.attitemvid.id"));
		to.setUsablevalueItemBid(from.getLong("usablevalueid.sourceattitemid"));

		//结转失效开始日和结束日
		to.setCarryDownedStart(from.getDate("cdedvalueid.usestartdate"));
		to.setCarryDownedend(from.getDate("cdedvalueid.useenddate"));

		to.setDepartValue(from.getBigDecimal("departvalue"));
		to.setDepartValueItemId(from.getLong("departvalueid.id"));
		to.setQtDetailAddId(from.getLong("qtdetailaddid.id"));
		to.setBusstatus(from.getString("busstatus"));
		to.setInitstatus(from.getString("initstatus"));
		Date modifyTime = from.getDate("modifytime");
		to.setModifyTime(modifyTime);
		to.setCreateTime(from.getDate("createtime"));
		to.setCreatorId(from.getLong("creator.id"));
		to.setDetailSourceId(from.getLong("detailsourceid.id"));

		//兑付相关
		to.setSettlementValue(from.getBigDecimal("settlementvalue"));
		to.setSettlementValueId(from.getLong("slementvalueid.id"));
		to.setBalanceUseOdValue(from.getBigDecimal("blsuseodvalue"));
		to.setDpConvert(from.getBoolean("isdpconvert"));
		to.setSettlement(from.getBoolean("issettlement"));

		to.setGenConditionStr(from.getString("gencondition"));
	}


	/**
	 * 拷贝属性
	 *
	 * @param from 源
	 * @param to 目标
	 */
	private static void copyAttr(Row from, QTLineDetail to) {
		// Mirrors the DynamicObject copy for dataset rows; the row must contain every column named
		// here, otherwise parseFromDateSet logs the row and rethrows.
		to.setId(from.getLong("id"));
		to.setOrgId(from.getLong("org.id"));
		to.setAttFileBoId(from.getLong("attfilebo.id"));
		to.setAttFileVid(from.getLong("attfileid.id"));
		to.setQtTypeId(from.getLong("qttype.id"));
		to.setpCycleId(from.getLong("periodcircleid.id"));
		to.setPeriodNum(from.getInteger("periodnum"));
		to.setGenStartDate(from.getDate("genstartdate"));
		to.setGenEndDate(from.getDate("genenddate"));
		to.setUseStartDate(from.getDate("usestartdate"));
		to.setUseEndDate(from.getDate("useenddate"));
		to.setSource(from.getString("source"));
		to.setGenValue(from.getBigDecimal("genvalue"));
		to.setOwnValue(from.getBigDecimal("ownvalue"));
		to.setOwnOdValue(from.getBigDecimal("ownodvalue"));
		to.setNoUseGenValue(from.getBigDecimal("nousegenvalue"));
		to.setPastValue(from.getBigDecimal("pastvalue"));
		to.setBalance(from.getBigDecimal("balance"));
		to.setCarryDownedValue(from.getBigDecimal("cdedvalue"));
		to.setCdCanBeOdValue(from.getBigDecimal("cdcanbeodvalue"));
		to.setVestType(from.getString("cdedvalueid.vesttype"));
		to.setUsableValue(from.getBigDecimal("usablevalue"));
		to.setFreezeValue(from.getBigDecimal("freezevalue"));
		to.setUsedValue(from.getBigDecimal("usedvalue"));
		to.setInvalidValue(from.getBigDecimal("invalidvalue"));
		to.setCanBeOdValue(from.getBigDecimal("canbeodvalue"));
		to.setFrozenOdValue(from.getBigDecimal("frozenodvalue"));
		to.setUseOdValue(from.getBigDecimal("useodvalue"));
		to.setInvalidOdValue(from.getBigDecimal("invalidodvalue"));
		to.setGenValueId(from.getLong("genvalueid.id"));
		to.setOrignUseStartDate(from.getDate("genvalueid.usestartdate"));
		to.setOrignEndStartDate(from.getDate("genvalueid.useenddate"));
		to.setOwnValueId(from.getLong("ownvalueid.id"));
		to.setOwnOdValueId(from.getLong("ownodvalueid.id"));
		to.setNoUseGenValueId(from.getLong("nousegenvalueid.id"));
		to.setPastValueId(from.getLong("pastvalueid.id"));
		to.setBalanceId(from.getLong("balanceid.id"));
		// The carried-down item id is read only when the cdedvalueid column is non-zero; otherwise
		// 0 is stored without reading cdedvalueid.id.
		to.setCarryDownedValueId(from.getLong("cdedvalueid")==0 ? 0 :from.getLong("cdedvalueid.id"));
		to.setUsableValueId(from.getLong("usablevalueid.id"));
		to.setFreezeValueId(from.getLong("freezevalueid.id"));
		to.setUsedValueId(from.getLong("usedvalueid.id"));
		to.setInvalidValueId(from.getLong("invalidvalueId.id"));
		to.setCanBeOdValueId(from.getLong("canbeodvalueid.id"));
		to.setUseOdValueId(from.getLong("useodvalueid.id"));

		to.setGenItemBid(from.getLong("genvalueid.sourceattitemid"));
		to.setOwnValueItemBid(from.getLong("ownvalueid.sourceattitemid"));
		to.setUsableValueAttItemVid(from.getLong("usablevalueid.attitemvid.id"));
		to.setUsablevalueItemBid(from.getLong("usablevalueid.sourceattitemid"));
		//结转天数跨期信息
		to.setCrossStartdate(from.getDate("genvalueid.crossstartdate"));
		to.setCrossEnddate(from.getDate("genvalueid.crossenddate"));

		//结转失效开始日和结束日
		to.setCarryDownedStart(from.getDate("cdedvalueid.usestartdate"));
		to.setCarryDownedend(from.getDate("cdedvalueid.useenddate"));

		to.setDepartValue(from.getBigDecimal("departvalue"));
		to.setDepartValueItemId(from.getLong("departvalueid.id"));
		to.setQtDetailAddId(from.getLong("qtdetailaddid.id"));
		to.setBusstatus(from.getString("busstatus"));
		to.setInitstatus(from.getString("initstatus"));
		Date modifyTime = from.getDate("modifytime");
		to.setModifyTime(modifyTime);
		to.setCreateTime(from.getDate("createtime"));
		to.setCreatorId(from.getLong("creator.id"));
		to.setDetailSourceId(from.getLong("detailsourceid.id"));
		//兑付相关
		to.setSettlementValue(from.getBigDecimal("settlementvalue"));
		to.setSettlementValueId(from.getLong("slementvalueid.id"));
		to.setDpConvert(from.getBoolean("isdpconvert"));
		to.setSettlement(from.getBoolean("issettlement"));

		to.setGenConditionStr(from.getString("gencondition"));

	}



	/**
	 * 从内部实体拷贝到数据中心实体
	 *
	 * @param from 内部实体
	 * @param to 数据中心实体
	 */
	public static void copyAttr(QTLineDetail from,DynamicObject to){
		// Writes every value back under the entity's own property names, with reference ids set as
		// plain ids.
		to.set("id",from.getId());
		to.set("org",from.getOrgId());
		to.set("attfilebo",from.getAttFileBoId());
		to.set("attfileid",from.getAttFileVid());
		to.set("qttype",from.getQtTypeId());
		to.set("periodcircleid",from.getpCycleId());
		to.set("periodnum",from.getPeriodNum());
		to.set("genstartdate",from.getGenStartDate());
		to.set("genenddate",from.getGenEndDate());
		to.set("usestartdate",from.getUseStartDate());
		to.set("useenddate",from.getUseEndDate());
		to.set("source",from.getSource());
		to.set("genvalue",from.getGenValue());
		to.set("ownvalue",from.getOwnValue());
		to.set("ownodvalue",from.getOwnOdValue());
		to.set("nousegenvalue",from.getNoUseGenValue());
		to.set("pastvalue",from.getPastValue());
		to.set("balance",from.getBalance());
		to.set("cdedvalue",from.getCarryDownedValue());
		to.set("cdcanbeodvalue",from.getCdCanBeOdValue());
		to.set("usablevalue",from.getUsableValue());
		to.set("freezevalue",from.getFreezeValue());
		to.set("usedvalue",from.getUsedValue());
		to.set("invalidvalue",from.getInvalidValue());
		to.set("canbeodvalue",from.getCanBeOdValue());
		to.set("frozenodvalue",from.getFrozenOdValue());
		to.set("useodvalue",from.getUseOdValue());
		to.set("invalidodvalue",from.getInvalidOdValue());

		to.set("genvalueid", from.getGenValueId());
		to.set("ownvalueid", from.getOwnValueId());
		to.set("ownodvalueid", from.getOwnOdValueId());
		to.set("nousegenvalueid", from.getNoUseGenValueId());
		to.set("pastvalueid", from.getPastValueId());
		to.set("balanceid", from.getBalanceId());
		to.set("cdedvalueid", from.getCarryDownedValueId());

		to.set("usablevalueid", from.getUsableValueId());
		to.set("freezevalueid", from.getFreezeValueId());
		to.set("usedvalueid", from.getUsedValueId());
		to.set("invalidvalueid", from.getInvalidValueId());

		to.set("canbeodvalueid", from.getCanBeOdValueId());
		to.set("useodvalueid", from.getUseOdValueId());

		//离职转入的假期
		to.set("departvalue",from.getDepartValue());
		to.set("departvalueid",from.getDepartValueItemId());
		to.set("qtdetailaddid",from.getQtDetailAddId());

		to.set("busstatus",from.getBusstatus());
		to.set("initstatus",from.getInitstatus());
		to.set("detailsourceid",from.getDetailSourceId());

		//代休兑付
		to.set("settlementvalue",from.getSettlementValue());
		to.set("slementvalueid",from.getSettlementValueId());
		to.set("blsuseodvalue",from.getBalanceUseOdValue());
		to.set("isdpconvert",from.isDpConvert());
		to.set("issettlement",from.isSettlement());

		to.set("gencondition",from.getGenConditionStr());

		// Reads getCanBeodInvlidvalue for the canbeodinvlidvalue property, which the loaders never
		// read back into a QTLineDetail.
		to.set("canbeodinvlidvalue",from.getCanBeodInvlidvalue());
		// 加班失效
		to.set("invalidodvalueid",from.getInvalidOdvalueId());

		to.set("fmcdinvalidvalue",from.getFmCdInvalidValue());
		to.set("fmcdinvalidvalueid",from.getFmCdInvalidValueId());
		// A creatorId of 0 leaves the target's creator as it was, so updating a loaded object
		// keeps the stored creator.
		if (from.getCreatorId() != 0){
			to.set("creator",from.getCreatorId());
		}

		// The period cycle, usable value and own value ids are written a second time under the _id
		// property names.
		to.set("periodcircleid_id",from.getpCycleId());
		to.set("usablevalueid_id",from.getUsableValueId());
		to.set("ownvalueid_id",from.getOwnValueId());
	}



	/**
	 * First finds the rows of these persons whose source is the fixed code, and collects the
	 * detail ids their detailsourceid points to.
	 */
	public static void deleteAllDealByFileBoId(Collection<Long> fileBoIds) {

		//批量删除流量件对应所有结算数据
		QFilter qFilter = new QFilter("attfilebo", QCP.in, fileBoIds);
		qFilter.and(new QFilter("source", QCP.equals, "DT-005"));
		DynamicObject[] dys = lineDetailDao.query("detailsourceid", qFilter.toArray());

		//获取关联明细
		Set<Long> detailIds = new HashSet<>(dys.length);
		for (DynamicObject dy : dys) {
			detailIds.add(dy.getLong("detailsourceid.id"));
		}

		//按照关联资源获取关联的流量件id，并设置当前未兑付
		QFilter slementQFilter = new QFilter("id", QCP.in, detailIds);
		// Loads the linked detail rows, collects their persons, and resets every line of those
		// persons that has issettlement "1" back to "0".
		DynamicObject[] slementDys = lineDetailDao.query("attfilebo", slementQFilter.toArray());
		Set<Long> preAttFileBoidIds = new HashSet<>(slementDys.length);
		for (DynamicObject dy : slementDys) {
			preAttFileBoidIds.add(dy.getLong("attfilebo.boid"));
		}
		QFilter preSlementQFilter = new QFilter("attfilebo", QCP.in, preAttFileBoidIds);
		preSlementQFilter.and(new QFilter("issettlement", QCP.equals, "1"));
		DynamicObject[] preSlementDys = lineDetailDao.query("issettlement",preSlementQFilter.toArray());
		for (DynamicObject dy : preSlementDys) {
			dy.set("issettlement","0");
		}
		lineDetailDao.update(preSlementDys);

		// Runs last, after the reset, and deletes every live and history line of the given
		// persons.
		lineDetailDao.deleteByFilter(new QFilter("attfilebo", QCP.in, fileBoIds).toArray());
		lineDetailDaoHis.deleteByFilter(new QFilter("attfilebo", QCP.in, fileBoIds).toArray());
	}

}
