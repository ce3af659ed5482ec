/*
 * Keeps one attendance state row per employee file in wtp_attstateinfo, keyed by fileboid, and
 * matching config rows in wtp_attinfoconf with history copies. Each public update method queries
 * the rows for the file ids it is given. It then writes the caller's dates into those rows and
 * saves through updateAttStateInfoData, which commits the state rows and any config rows together
 * in one transaction. Lock and unlock also call AttPeriodService after the state rows are saved.
 * The query methods read the same rows and map them to FrozenBO or AttStateInfoBO.
 */
package kd.wtc.wtp.business.attstateinfo;

import static kd.wtc.wtbs.business.util.WTCDynamicObjectUtils.getBaseDataId;
import static kd.wtc.wtbs.common.util.WTCStringUtils.joinOnComma;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.wtc.wtbs.business.history.service.WTCSnapService;
import kd.wtc.wtbs.common.bean.annotations.SingletonBean;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtp.business.attperiod.AttPeriodService;
import kd.wtc.wtp.common.enums.AttStateInfoOpEnum;
import kd.wtc.wtp.common.model.attstateinfo.AttStateInfoBO;
import kd.wtc.wtp.common.model.attstateinfo.AttStateInfoInitModel;
import kd.wtc.wtp.common.model.attstateinfo.FrozenBO;

/**
 * Singleton bean; callers reach it through INSTANCE, which is looked up from the application
 * context when the class loads.
 */
@SingletonBean
public class AttStateInfoService {
	private static final Log LOG = LogFactory.getLog(AttStateInfoService.class);
	/**
	 * Helper for the state entity; every update method saves through it.
	 */
	private static final HRBaseServiceHelper ATTSTATEINFOHELPER = new HRBaseServiceHelper(
			"wtp_attstateinfo");
	/**
	 * Helper for the config entity; it is written only by initAttStateInfo and
	 * updateAllowReAccount, which pass a non-empty config collection.
	 */
	private static final HRBaseServiceHelper ATTINFOCONFIGHELPER = new HRBaseServiceHelper(
			"wtp_attinfoconf");

	public static final AttStateInfoService INSTANCE = WTCAppContextHelper
			.getBean(AttStateInfoService.class);

	/**
	 * Deprecated accessor that returns the same INSTANCE.
	 */
	@SdkDeprecated
	public static AttStateInfoService getInstance() {
		return INSTANCE;
	}

	/**
	 * 初始化人事考勤信息状态
	 *
	 * @param infoInitModelList 人事考勤信息状态初始化模型
	 */
	public void initAttStateInfo(List<AttStateInfoInitModel> infoInitModelList) {
		// A null or empty list returns early and writes nothing.
		if (CollectionUtils.isEmpty(infoInitModelList)) {
			LOG.info("AttStateInfoService.initAttStateInfo infoInitModelList is empty ");
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("AttStateInfoService.initAttStateInfo map={}",
					infoInitModelList.size() > 50 ? infoInitModelList.size()
							: JSON.toJSONString(infoInitModelList));
		}
		// One global id is generated per model. The counter i pairs the model at position i with
		// attInfoConfigIds[i], so three models give three config ids.
		long[] attInfoConfigIds = DB.genGlobalLongIds(infoInitModelList.size());
		long currUserId = RequestContext.get().getCurrUserId();
		Date now = new Date();
		DynamicObjectCollection attStateInfoCollection = new DynamicObjectCollection();
		DynamicObjectCollection attInfoConfigCollection = new DynamicObjectCollection();
		int i = 0;
		for (AttStateInfoInitModel model : infoInitModelList) {
			Long fileBoId = model.getFileBoId();
			Long personId = model.getPersonId();
			Date allowReAccountTime = model.getAllowReAccountTime();
			DynamicObject attStateInfoDy = ATTSTATEINFOHELPER.generateEmptyDynamicObject();
			// The state row takes its id from the model, so the caller chooses it; only the config
			// row gets a generated id.
			attStateInfoDy.set("id", model.getId());
			attStateInfoDy.set("fileboid", fileBoId);
			attStateInfoDy.set("personid", personId);
			attStateInfoDy.set("allowreaccounttime", allowReAccountTime);
			attStateInfoDy.set("creator", currUserId);
			attStateInfoDy.set("createtime", now);
			attStateInfoCollection.add(attStateInfoDy);
			DynamicObject attInfoConfigDy = ATTINFOCONFIGHELPER.generateEmptyDynamicObject();
			attInfoConfigDy.set("id", attInfoConfigIds[i]);
			attInfoConfigDy.set("fileboid", fileBoId);
			attInfoConfigDy.set("allowreaccounttime", allowReAccountTime);
			attInfoConfigDy.set("createtime", now);
			attInfoConfigDy.set("creator", currUserId);
			// Every new config row gets the fixed status "C" and enable "1"; the update paths
			// never change these two fields.
			attInfoConfigDy.set("status", "C");
			attInfoConfigDy.set("enable", "1");
			attInfoConfigCollection.add(attInfoConfigDy);
			i++;
		}
		// State rows and config rows are saved in one transaction. Because the config collection
		// is non-empty, history snapshots are written too.
		updateAttStateInfoData(attStateInfoCollection.toArray(new DynamicObject[] {}),
				attInfoConfigCollection);
	}

	/**
	 * 冻结
	 */

	public void frozen(List<FrozenBO> frozenBOList) {
		frozenOrUnfrozen(frozenBOList, AttStateInfoOpEnum.OP_FROZEN);
	}

	/**
	 * 解冻
	 */
	public void unfrozen(List<FrozenBO> unfrozenBOList) {
		frozenOrUnfrozen(unfrozenBOList, AttStateInfoOpEnum.OP_UNFROZEN);
	}

	/**
	 * 冻结和解冻公共
	 */
	private void frozenOrUnfrozen(List<FrozenBO> list, AttStateInfoOpEnum opEnum) {
		if (CollectionUtils.isEmpty(list)) {
			LOG.info("AttStateInfoService.{} list is empty", opEnum.getOpType());
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("AttStateInfoService.{}...start, list={}", opEnum.getOpType(),
					JSON.toJSONString(list));
		}
		// 档案集合
		List<Long> attFileBoIdList = list.stream().map(FrozenBO::getFileBoid).distinct()
				.collect(Collectors.toList());
		// Duplicate fileboids keep the first FrozenBO. For example, two entries for file 7 with
		// different ranges freeze file 7 with the first range.
		Map<Long, FrozenBO> frozenBOMap = list.stream().collect(
				Collectors.toMap(FrozenBO::getFileBoid, dy -> dy, (o1, o2) -> o1));
		// Only files that already have a state row are updated. A fileboid with no row is skipped
		// and no row is created.
		DynamicObject[] dyArr = ATTSTATEINFOHELPER.query(
				"id,fileboid,frozenstartdate,frozenenddate",
				new QFilter[] { new QFilter("fileboid", QCP.in, attFileBoIdList) });
		// Unfreezing ignores the start and end in the input and clears both frozen dates.
		if (opEnum == AttStateInfoOpEnum.OP_UNFROZEN) {
			// 解冻
			for (DynamicObject dy : dyArr) {
				dy.set("frozenstartdate", null);
				dy.set("frozenenddate", null);
			}
		}
		else {
			// 冻结
			for (DynamicObject dy : dyArr) {
				// The row was found by a fileboid from this list, so its FrozenBO is in the map.
				FrozenBO frozenBO = frozenBOMap.get(getBaseDataId(dy, "fileboid"));
				dy.set("frozenstartdate", frozenBO.getStart());
				dy.set("frozenenddate", frozenBO.getEnd());
			}
		}
		// Only state rows are saved here; no config or history rows are written.
		updateAttStateInfoData(dyArr, null);
	}

	/**
	 * 锁定至
	 */
	public void lockTo(Map<Long, Date> lockToMap) {
		lockOrUnlock(lockToMap, AttStateInfoOpEnum.OP_LOCK_TO);
	}

	/**
	 * 解锁
	 */
	public void unlockTo(Map<Long, Date> unlockToMap) {
		lockOrUnlock(unlockToMap, AttStateInfoOpEnum.OP_UNLOCK_TO);
	}

	/**
	 * 锁定和解锁公共
	 */
	private void lockOrUnlock(Map<Long, Date> map, AttStateInfoOpEnum opEnum) {
		// A null or empty map returns before any query or period call.
		if (CollectionUtils.isEmpty(map)) {
			LOG.info("AttStateInfoService.{}...start, map is empty", opEnum.getOpType());
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("AttStateInfoService.{}...start, map={}", opEnum.getOpType(),
					JSON.toJSONString(map));
		}
		DynamicObject[] dyArr = ATTSTATEINFOHELPER.query("id,fileboid,lockto",
				new QFilter[] { new QFilter("fileboid", QCP.in, map.keySet()) });
		for (DynamicObject dy : dyArr) {
			// Lock and unlock both write the map value into lockto, and a null value clears it.
			// The two operations differ only in which AttPeriodService method runs afterwards.
			dy.set("lockto", map.get(getBaseDataId(dy, "fileboid")));
		}
		// The state rows are saved inside updateAttStateInfoData's transaction handle before the
		// period service is called. A failure in the period call therefore comes after that save.
		updateAttStateInfoData(dyArr, null);
		if (AttStateInfoOpEnum.OP_LOCK_TO == opEnum) {
			// 锁定
			AttPeriodService attPeriodService = new AttPeriodService();
			// The whole map of fileboid to date is handed on to lock the periods; a new
			// AttPeriodService is created on every call.
			attPeriodService.lockAttPeriod(map);
		}
		else if (AttStateInfoOpEnum.OP_UNLOCK_TO == opEnum) {
			// 解锁
			AttPeriodService attPeriodService = new AttPeriodService();
			attPeriodService.unLockAttPeriod(map);
		}

	}


	/**
	 * 入账
	 */
	public void storageTo(Map<Long, Date> map) {
		if (CollectionUtils.isEmpty(map)) {
			LOG.info("AttStateInfoService.storageTo...start, storageToMap is empty}");
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("AttStateInfoService.storageTo...start, storageToMap={}",
					JSON.toJSONString(map));
		}
		DynamicObject[] dyArr = ATTSTATEINFOHELPER.query(
				"id,fileboid,storageto,frozenstartdate,frozenenddate,lockto,allowreaccounttime",
				new QFilter[] { new QFilter("fileboid", QCP.in, map.keySet()) });

		for (DynamicObject dy : dyArr) {
			long fileBoId = getBaseDataId(dy, "fileboid");
			// A fileboid whose map value is null gets storageto set to null, and the frozen and
			// lock adjustments below are skipped.
			Date storageTo = map.get(fileBoId);
			dy.set("storageto", storageTo);
			// 入账日期不为空时，清除冻结范围，并将早于入账日期的锁定日期推至入账日期
			if (storageTo != null) {
				// A non-null storage date removes any frozen range, even when only one of the two
				// frozen dates is set.
				if (dy.getDate("frozenstartdate") != null
						|| dy.getDate("frozenenddate") != null) {
					// 设置冻结日期为空，表示取消冻结
					dy.set("frozenstartdate", null);
					dy.set("frozenenddate", null);
				}
				// Lockto moves forward to storageTo when it is earlier. Example: lockto on day 10
				// and storageTo on day 20 makes lockto day 20; lockto on day 25 stays; a null
				// lockto stays null.
				if (dy.getDate("lockto") != null && dy.getDate("lockto").before(storageTo)) {
					dy.set("lockto", storageTo);
				}
			}
		}
		updateAttStateInfoData(dyArr, null);
	}

	/**
	 * 更新允许补录日期
	 * 
	 * @param allowReAccountMap 档案bo和允许补录日期
	 */
	public void updateAllowReAccount(Map<Long, Date> allowReAccountMap) {
		if (CollectionUtils.isEmpty(allowReAccountMap)) {
			LOG.info(
					"AttStateInfoService.updateAllowReAccount...start, allowReAccountMap is empty}");
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("AttStateInfoService.updateAllowReAccount...start, allowReAccountMap={}",
					JSON.toJSONString(allowReAccountMap));
		}
		// More columns are read than are changed; only allowreaccounttime is written, and a null
		// map value clears it on the state row.
		DynamicObject[] dyArr = ATTSTATEINFOHELPER.query(
				"id,fileboid,storageto,frozenstartdate,frozenenddate,lockto,allowreaccounttime",
				new QFilter[] { new QFilter("fileboid", QCP.in, allowReAccountMap.keySet()) });

		for (DynamicObject dy : dyArr) {
			long fileBoId = getBaseDataId(dy, "fileboid");
			Date allowReAccount = allowReAccountMap.get(fileBoId);
			dy.set("allowreaccounttime", allowReAccount);
		}
		DynamicObjectCollection attInfoConfigCollection = new DynamicObjectCollection();
		// Config rows are read for the same files. Unlike the state rows, a null date here leaves
		// the config row's existing value unchanged.
		DynamicObject[] query = ATTINFOCONFIGHELPER.query(
				joinOnComma(new String[] { "id", "fileboid", "allowreaccounttime" }),
				new QFilter[] { new QFilter("fileboid", QCP.in, allowReAccountMap.keySet()) });
		Date fileBoIdDate;
		for (DynamicObject dynamicObject : query) {
			fileBoIdDate = allowReAccountMap
					.get(getBaseDataId(dynamicObject, "fileboid"));
			if (fileBoIdDate != null) {
				dynamicObject.set("allowreaccounttime", fileBoIdDate);
			}
			// Every queried config row is added, even when unchanged, so each one is saved and
			// gets a history snapshot.
			attInfoConfigCollection.add(dynamicObject);
		}
		updateAttStateInfoData(dyArr, attInfoConfigCollection);
	}

	/**
	 * 取消入账
	 */
	public void unstorageTo(Map<Long, Date> map) {
		// An empty map returns early.
		if (CollectionUtils.isEmpty(map)) {
			LOG.info("AttStateInfoService.unstorageTo...start, map is empty}");
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("AttStateInfoService.unstorageTo...start, map={}", JSON.toJSONString(map));
		}
		DynamicObject[] dyArr = ATTSTATEINFOHELPER.query(
				"id,fileboid,storageto,frozenstartdate,frozenenddate,lockto,allowreaccounttime",
				new QFilter[] { new QFilter("fileboid", QCP.in, map.keySet()) });

		for (DynamicObject dy : dyArr) {
			long fileBoId = getBaseDataId(dy, "fileboid");
			Date unstorageTo = map.get(fileBoId);
			// Only storageto is overwritten with the map value. The frozen range and lockto
			// changes made by storageTo are not reversed.
			dy.set("storageto", unstorageTo);
		}
		updateAttStateInfoData(dyArr, null);
	}

	/**
	 * 关账
	 */
	public void accountTo(Map<Long, Date> map) {
		if (CollectionUtils.isEmpty(map)) {
			LOG.info("AttStateInfoService.accountTo...start, map is empty");
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("AttStateInfoService.accountTo...start, map={}", JSON.toJSONString(map));
		}
		// Accountto is set from the map, and a null value clears it.
		DynamicObject[] dyArr = ATTSTATEINFOHELPER.query("id,fileboid,accountto",
				new QFilter[] { new QFilter("fileboid", QCP.in, map.keySet()) });

		DynamicObjectCollection attStateInfoCollection = new DynamicObjectCollection();
		for (DynamicObject dy : dyArr) {
			long fileBoId = getBaseDataId(dy, "fileboid");
			Date accountTo = map.get(fileBoId);
			dy.set("accountto", accountTo);
			attStateInfoCollection.add(dy);
		}
		// The collection holds exactly the queried rows, so this saves the same set as dyArr.
		updateAttStateInfoData(attStateInfoCollection.toArray(new DynamicObject[] {}), null);
	}

	/**
	 * There is no empty check. Every file in fileBoIds that has a state row needs an entry in
	 * attStateInfoMap. A key missing from the inner map writes null to that field.
	 */
	public void updateExcInfo(Map<Long, Map<String, Object>> attStateInfoMap,
			List<Long> fileBoIds) {
		DynamicObject[] dyArr = ATTSTATEINFOHELPER.query(
				"id,fileboid,isinfoexc,excstartdate,excenddate",
				new QFilter[] { new QFilter("fileboid", QCP.in, fileBoIds) });

		Arrays.stream(dyArr).forEach(dy -> {
			Map<String, Object> attMap = attStateInfoMap.get(getBaseDataId(dy, "fileboid"));
			dy.set("isinfoexc", attMap.get("isinfoexc"));
			dy.set("excstartdate", attMap.get("excstartdate"));
			dy.set("excenddate", attMap.get("excenddate"));
		});
		updateAttStateInfoData(dyArr, null);
	}

	/**
	 * Same as updateExcInfo, but accountto is also taken from each inner map.
	 */
	public void updateExcInfoAndAccountTo(Map<Long, Map<String, Object>> attStateInfoMap,
			List<Long> fileBoIds) {
		DynamicObject[] dyArr = ATTSTATEINFOHELPER.query(
				"id,fileboid,isinfoexc,excstartdate,excenddate,accountto",
				new QFilter[] { new QFilter("fileboid", QCP.in, fileBoIds) });
		Arrays.stream(dyArr).forEach(dy -> {
			Map<String, Object> attMap = attStateInfoMap.get(getBaseDataId(dy, "fileboid"));
			dy.set("isinfoexc", attMap.get("isinfoexc"));
			dy.set("excstartdate", attMap.get("excstartdate"));
			dy.set("excenddate", attMap.get("excenddate"));
			dy.set("accountto", attMap.get("accountto"));
		});
		updateAttStateInfoData(dyArr, null);
	}

	/**
	 * 获取冻结时间 key: fileboid , value: 冻结时间范围
	 *
	 * @param boids 人事档案boid
	 */
	public Map<Long, FrozenBO> queryFrozenRange(List<Long> boids) {
		// A null or empty input gives an empty mutable map, not null.
		Map<Long, FrozenBO> map = new HashMap<>(16);
		if (CollectionUtils.isEmpty(boids)) {
			LOG.info("AttStateInfoService.queryFrozenRange...start, boids is empty");

			return map;
		}
		// Rows are read without change tracking and put into the map by fileboid. If two rows
		// share a fileboid, the later one wins.
		DynamicObjectCollection dyCollection = ATTSTATEINFOHELPER.queryOriginalCollection(
				"id,fileboid,frozenstartdate,frozenenddate",
				new QFilter[] { new QFilter("fileboid", QCP.in, boids) });

		dyCollection.forEach(dy -> {
			FrozenBO frozenBO = new FrozenBO();
			long fileBoID = getBaseDataId(dy, "fileboid");
			frozenBO.setFileBoid(getBaseDataId(dy, "fileboid"));
			frozenBO.setStart(dy.getDate("frozenstartdate"));
			frozenBO.setEnd(dy.getDate("frozenenddate"));
			map.put(fileBoID, frozenBO);
		});
		return map;
	}

	/**
	 * Returns all matching rows with the listed columns as a new list. A null or empty set returns
	 * an immutable empty list.
	 */
	public List<DynamicObject> queryAttStateInfo(Set<Long> boIds) {
		if (CollectionUtils.isEmpty(boIds)) {
			LOG.info("AttStateInfoService.queryAttstateinfo...start, boids is empty");
			return Collections.emptyList();
		}
		DynamicObjectCollection dyCollection = ATTSTATEINFOHELPER.queryOriginalCollection(
				"id,fileboid,personid,accountto,lockto,frozenstartdate,frozenenddate,storageto,isinfoexc,"
						+ "excstartdate,excenddate,allowreaccounttime",
				new QFilter[] { new QFilter("fileboid", QCP.in, boIds) });

		List<DynamicObject> dys = new ArrayList<>(16);
		for (int i = 0, dyCollectionSize = dyCollection.size(); i < dyCollectionSize; i++) {
			DynamicObject dy = dyCollection.get(i);
			dys.add(dy);
		}
		return dys;
	}

	/**
	 * 根据主键id查询相关信息
	 */
	public List<AttStateInfoBO> queryAttStateInfoById(List<Long> idList) {
		// A null or empty id list returns a new empty mutable list without querying.
		if (CollectionUtils.isEmpty(idList)) {
			LOG.info("AttStateInfoService.queryAttStateInfoById...start, idList is empty");
			return Lists.newArrayList();
		}
		DynamicObject[] dyArr = ATTSTATEINFOHELPER.queryOriginalArray(
				"id,fileboid,personid,accountto,lockto,frozenstartdate,frozenenddate,storageto,isinfoexc,"
						+ "excstartdate,excenddate,allowreaccounttime",
				new QFilter[] { new QFilter("id", QCP.in, idList) });
		return getAttStateInfo(dyArr);
	}

	/**
	 * Deprecated. It works like queryAttStateInfoById but filters on fileboid, so it returns every
	 * row for those files.
	 */
	@SdkDeprecated
	public List<AttStateInfoBO> queryAttStateInfoByBoid(List<Long> fileBoidList) {
		if (CollectionUtils.isEmpty(fileBoidList)) {
			LOG.info("AttStateInfoService.queryAttStateInfoByBoid...start, fileBoidList is empty");
			return Lists.newArrayList();
		}
		DynamicObject[] dyArr = ATTSTATEINFOHELPER.queryOriginalArray(
				"id,fileboid,personid,accountto,lockto,frozenstartdate,frozenenddate,storageto,isinfoexc,"
						+ "excstartdate,excenddate,allowreaccounttime",
				new QFilter[] { new QFilter("fileboid", QCP.in, fileBoidList) });
		return getAttStateInfo(dyArr);
	}

	/**
	 * Copies each row's columns into an AttStateInfoBO, keeping the query order. A null or empty
	 * array gives an empty list.
	 */
	private List<AttStateInfoBO> getAttStateInfo(DynamicObject[] dyArr) {
		if (dyArr == null || dyArr.length == 0) {
			return Lists.newArrayList();
		}
		List<AttStateInfoBO> list = new ArrayList<>(dyArr.length);
		for (DynamicObject dy : dyArr) {
			AttStateInfoBO attStateInfoBO = new AttStateInfoBO();
			attStateInfoBO.setId(dy.getLong("id"));
			attStateInfoBO.setFileBoid(getBaseDataId(dy, "fileboid"));
			attStateInfoBO.setPersonId(getBaseDataId(dy, "personid"));
			attStateInfoBO.setAccountTo(dy.getDate("accountto"));
			attStateInfoBO.setLockTo(dy.getDate("lockto"));
			attStateInfoBO.setStorageTo(dy.getDate("storageto"));
			attStateInfoBO.setAllowReaccountTime(dy.getDate("allowreaccounttime"));
			attStateInfoBO.setFrozenStartDate(dy.getDate("frozenstartdate"));
			attStateInfoBO.setFronzenEnDate(dy.getDate("frozenenddate"));
			// Read with getBoolean, so the flag is true or false in the BO.
			attStateInfoBO.setInfoExc(dy.getBoolean("isinfoexc"));
			attStateInfoBO.setExcStartDate(dy.getDate("excstartdate"));
			attStateInfoBO.setExcEndDate(dy.getDate("excenddate"));

			list.add(attStateInfoBO);
		}

		return list;
	}

	/**
	 * Runs under TX.required. The state rows are saved first; then, only for a non-empty config
	 * collection, the config rows are saved and snapshotted into wtp_attinfoconfhis.
	 */
	private void updateAttStateInfoData(DynamicObject[] attStateInfoDyArr,
			DynamicObjectCollection attInfoConfigCollection) {
		TXHandle txHandle = TX.required();
		try {
			ATTSTATEINFOHELPER.save(attStateInfoDyArr);
			if (!CollectionUtils.isEmpty(attInfoConfigCollection)) {
				ATTINFOCONFIGHELPER.save(attInfoConfigCollection);
				MainEntityType hisEntityType = MetadataServiceHelper
						.getDataEntityType("wtp_attinfoconfhis");
				HRBaseServiceHelper hisHelper = new HRBaseServiceHelper("wtp_attinfoconfhis");
				// The snapshot uses the collection just saved, so the history matches the stored
				// config rows.
				WTCSnapService.snapHisSave(hisEntityType, hisHelper, attInfoConfigCollection);
			}

		}
		catch (Exception ex) {
			LOG.error("AttStateInfoService.saveAttStateInfoData error", ex);
			// On any failure the transaction is marked for rollback. The error is rethrown as
			// KDBizException with an empty code and the original message.
			txHandle.markRollback();
			throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
		}
		finally {
			// The handle is closed on both the success path and the failure path.
			txHandle.close();
		}
	}


	public boolean hasAnyOneFrozen() {

		// Only frozenenddate is checked, so a row with just a start date does not count as frozen.
		QFilter filter = new QFilter("frozenenddate", "is not null", null);
		int count = ATTSTATEINFOHELPER.count("wtp_attstateinfo", new QFilter[] { filter });
		// Returns true when at least one state row in the entity has a frozen end date.
		return count != 0;
	}

}
