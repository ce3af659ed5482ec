/*
 * Keeps attperson records in step with incoming data and deletes persons across many data stores.
 * The constructor fills two lists: validators sorted by validate index, and delete operations
 * sorted by execution index and then split into runs that share a DB route key.
 * handleDeletePersons first builds one WTCPersonContext holding files and person objects, then
 * runs every validator on it. Only if all validations pass does it run each operation group in its
 * own new transaction, and a fully successful delete then releases license control for the
 * persons.
 */
package kd.wtc.wtp.business.attperson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.license.CertControlType;
import kd.wtc.wtbs.business.license.CertService;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.attendperson.AttendPersonServiceImpl;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtp.business.attperson.impl.onbrd.AttCalDataRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.AttCalDetailRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.AttCalSumRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.AttDataRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.AttDataRollBackValidateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.AttFileRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.AttPersonRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.AttRecordCountMsgRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.AttRecordRollBackValidateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.AttRecordTrimRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.BizTripBillRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.BizTripBillValidateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.CardLackRecordRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.CardMatchTaskRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.ExRecordRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.OtBillRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.OtBillRollBackValidateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.PersonPeriodRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.PersonPeriodTaskRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.QuotaRecordRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.QuotaTaskRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.RosterRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.SettleRecordRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.SettleTaskRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.SignCardApplyRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.SignCardRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.SupSignRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.VaBillRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.VaBillRollBackValidateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.ValidCardRollBackOperateImpl;
import kd.wtc.wtp.business.attperson.impl.onbrd.ValidCardRollBackValidateImpl;
import kd.wtc.wtp.common.model.attperson.WTCPersonContext;
import kd.wtc.wtp.common.model.attperson.WTCPersonOperationResult;
import kd.wtc.wtp.common.model.attperson.WTCPersonValidateResult;

/**
 * attperson base operation service
 * synchronizes attperson data and validates and executes the deletion of persons
 */
public class AttPersonOpService {

    /**
     * Used for warnings, errors and per-operation debug tracing in the delete path.
     */
    private static final Log LOG = LogFactory.getLog(AttPersonOpService.class);

    // operation service to validate person
    private List<AttPersonValidateService> deleteValidateServices = new ArrayList<>();

    // delete operate services, grouped by consecutive DB route key
    private List<List<AttPersonOperate>> deleteOperateServiceGroups = new ArrayList<>();


    public static AttPersonOpService getInstance() {
        // Callers should use the bean from the application context so that the lists built in the
        // constructor exist once.
        return WTCAppContextHelper.getBean(AttPersonOpService.class);
    }


    public AttPersonOpService() {
        deleteValidateServices.add(new AttDataRollBackValidateImpl());
        deleteValidateServices.add(new AttRecordRollBackValidateImpl());
        deleteValidateServices.add(new BizTripBillValidateImpl());
        deleteValidateServices.add(new OtBillRollBackValidateImpl());
        deleteValidateServices.add(new VaBillRollBackValidateImpl());
        deleteValidateServices.add(new ValidCardRollBackValidateImpl());
        // Validators run in ascending getValidateIndex order, whatever order they are added in.
        deleteValidateServices.sort(Comparator.comparing(AttPersonValidateService::getValidateIndex));

        // The expected size matches the 25 operations added below.
        List<AttPersonOperate> deleteOperateServices = Lists.newArrayListWithExpectedSize(25);
        deleteOperateServices.add(new AttCalDataRollBackOperateImpl());
        deleteOperateServices.add(new AttCalDetailRollBackOperateImpl());
        deleteOperateServices.add(new AttCalSumRollBackOperateImpl());
        deleteOperateServices.add(new AttDataRollBackOperateImpl());
        deleteOperateServices.add(new AttFileRollBackOperateImpl());
        deleteOperateServices.add(new AttPersonRollBackOperateImpl());
        deleteOperateServices.add(new AttRecordCountMsgRollBackOperateImpl());
        deleteOperateServices.add(new AttRecordTrimRollBackOperateImpl());
        deleteOperateServices.add(new BizTripBillRollBackOperateImpl());
        deleteOperateServices.add(new CardLackRecordRollBackOperateImpl());
        deleteOperateServices.add(new CardMatchTaskRollBackOperateImpl());
        deleteOperateServices.add(new ExRecordRollBackOperateImpl());
        deleteOperateServices.add(new OtBillRollBackOperateImpl());
        deleteOperateServices.add(new PersonPeriodRollBackOperateImpl());
        deleteOperateServices.add(new PersonPeriodTaskRollBackOperateImpl());
        deleteOperateServices.add(new QuotaRecordRollBackOperateImpl());
        deleteOperateServices.add(new QuotaTaskRollBackOperateImpl());
        deleteOperateServices.add(new RosterRollBackOperateImpl());
        deleteOperateServices.add(new SettleRecordRollBackOperateImpl());
        deleteOperateServices.add(new SettleTaskRollBackOperateImpl());
        deleteOperateServices.add(new SignCardApplyRollBackOperateImpl());
        deleteOperateServices.add(new SignCardRollBackOperateImpl());
        deleteOperateServices.add(new SupSignRollBackOperateImpl());
        deleteOperateServices.add(new VaBillRollBackOperateImpl());
        deleteOperateServices.add(new ValidCardRollBackOperateImpl());
        // List.sort is stable, so operations with equal getExeIndex keep the order in which they
        // were added.
        deleteOperateServices.sort(Comparator.comparing(AttPersonOperate::getExeIndex));

        // Only neighbouring operations with equal route keys are merged. Worked example: keys A,
        // A, B, A in execution order give three groups, [A, A], [B] and [A].
        if (!deleteOperateServices.isEmpty()) {
            deleteOperateServiceGroups.add(Lists.newArrayList(deleteOperateServices.get(0)));
            for (int i = 1; i < deleteOperateServices.size(); ++i) {
                if (HRStringUtils.equals(deleteOperateServices.get(i).getDBRouteKey(),
                    deleteOperateServices.get(i - 1).getDBRouteKey())) {
                    deleteOperateServiceGroups.get(deleteOperateServiceGroups.size() - 1)
                        .add(deleteOperateServices.get(i));
                } else {
                    deleteOperateServiceGroups
                        .add(Lists.newArrayList(deleteOperateServices.get(i)));
                }
            }
        }
    }


    /**
     * Synchronize updated or added attPerson data
     * @param dataEntities for attPerson
     * @param entityName name
     */
    public void synOpAttPersonData(DynamicObject[] dataEntities, String entityName) {
        // A null or empty array is a no-op, and nothing is loaded or saved.
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }
        HRBaseServiceHelper attPersonHelper = new HRBaseServiceHelper(entityName);
        // An id of 0 means a new record, so it is left out of the lookup. Such entities always go
        // to the insert list.
        Set<Long> pendingIdSet = Arrays.stream(dataEntities).filter(d -> d.getLong("id") != 0L)
            .map(d -> d.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] existDys = attPersonHelper.loadDynamicObjectArray(
            new QFilter[] {new QFilter("id", "in", pendingIdSet)});
        // If the load returns duplicate ids, the first row wins rather than toMap throwing.
        Map<Long, DynamicObject> existMap = Arrays.stream(existDys)
            .collect(Collectors.toMap(ex -> ex.getLong("id"), Function.identity(), (a, b) -> a));
        List<DynamicObject> insertDyData = Lists.newArrayListWithExpectedSize(dataEntities.length);
        List<DynamicObject> updateDyData = Lists.newArrayListWithExpectedSize(dataEntities.length);
        // These fields are never copied onto an existing row, so the stored id and the earliest
        // and latest attend dates survive an update.
        Set<String> ignoreProperties = Sets.newHashSetWithExpectedSize(16);
        ignoreProperties.add("id");
        ignoreProperties.add("earliestattenddate");
        ignoreProperties.add("latestattenddate");
        for (DynamicObject dataEntity : dataEntities) {
            long id = dataEntity.getLong("id");
            // An existing row is updated from the incoming values. An unknown id, including 0, is
            // saved as a new record exactly as passed.
            if (existMap.get(id) != null) {
                DynamicObject dynamicObject = existMap.get(id);
                HRDynamicObjectUtils.copy(dataEntity, dynamicObject, ignoreProperties);
                updateDyData.add(dynamicObject);
            } else {
                insertDyData.add(dataEntity);
            }
        }
        // Inserts run before updates, and each runs only when its list is non-empty.
        if (!CollectionUtils.isEmpty(insertDyData)) {
            attPersonHelper.save(insertDyData.toArray(new DynamicObject[0]));
        }
        if (!CollectionUtils.isEmpty(updateDyData)) {
            attPersonHelper.update(updateDyData.toArray(new DynamicObject[0]));
        }
    }


    /**
     * delete person data in different data source
     * @param personIds to delete
     * @return operation result
     */
    public WTCPersonOperationResult deletePersons(List<Long> personIds) {
        try {
            // Any exception, including one rethrown from a transaction group, becomes a failed
            // result with its message. Groups committed before the failure stay committed.
            return handleDeletePersons(personIds);
        } catch (Exception ex) {
            LOG.warn("deletePersons.error", ex);
            return WTCPersonOperationResult.fail(ex.getMessage());
        }
    }

    // internal method to delete persons
    private WTCPersonOperationResult handleDeletePersons(List<Long> personIds) {
        // construct context
        WTCPersonContext wtcPersonContext = getWTCPersonContext(personIds);

        // execute delete validators
        WTCPersonValidateResult deleteValidateResult = new WTCPersonValidateResult();
        for (AttPersonValidateService deleteValidateService : deleteValidateServices) {
            // Every validator runs and all results are merged. A failing validator does not stop
            // the ones after it, so all problems are reported together.
            deleteValidateResult.merge(deleteValidateService.validate(wtcPersonContext));
        }

        // Nothing is deleted unless every validator succeeded.
        if (deleteValidateResult.isSuccess()) {
            WTCPersonOperationResult wtcPersonOperationResult = WTCPersonOperationResult.success();

            // execute delete operate services in data group
            for (List<AttPersonOperate> group : deleteOperateServiceGroups) {
                if (WTCCollections.isNotEmpty(group)) {
                    // requiresNew gives each route-key group its own transaction. A failure rolls
                    // back only the current group, and earlier groups stay committed.
                    TXHandle txHandle = TX.requiresNew();
                    try {
                        for (AttPersonOperate deleteOperateService : group) {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("handleDeletePersons.{}.start", deleteOperateService.getClass().getSimpleName());
                            }
                            // A failed result from an operation is merged but does not stop the
                            // loop. Only a thrown exception aborts the group and the groups after
                            // it.
                            wtcPersonOperationResult.merge(deleteOperateService.execute(wtcPersonContext));
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("handleDeletePersons.{}.end", deleteOperateService.getClass().getSimpleName());
                            }
                        }
                    } catch (Exception ex) {
                        LOG.error("handleDeletePersons.error", ex);
                        // The rollback is marked before the rethrow, so close() below ends the
                        // transaction without committing this group.
                        txHandle.markRollback();
                        throw ex;
                    } finally {
                        // Closing in finally ends the transaction on both the commit and rollback
                        // paths.
                        txHandle.close();
                    }
                }
            }

            // License control is released only when all merged operation results succeeded. A
            // partial failure keeps the persons under control.
            if (wtcPersonOperationResult.isSuccess()) {
                CertService.certControl("wtp","wtp_attfilebase",
                    wtcPersonContext.getAttPersonIdList(),
                    CertControlType.VALIDATORANDRELEASE);
            }
            return wtcPersonOperationResult;
        } else {
            // The merged validation result is returned so the caller sees every validation
            // failure.
            return WTCPersonOperationResult.fail(deleteValidateResult);
        }
    }

    private WTCPersonContext getWTCPersonContext(List<Long> personIds) {
        // The set removes duplicates for the queries, while the context keeps the caller's list
        // unchanged.
        HashSet<Long> personIdSet = new HashSet<>(personIds);
        WTCPersonContext wtcPersonContext = new WTCPersonContext();
        wtcPersonContext.setAttPersonIdList(personIds);

        AttFileQueryParam fileQueryParam = new AttFileQueryParam();
        fileQueryParam.setAttPersonSetIds(personIdSet);
        // No status filter and no permission check are applied, so every current file of these
        // persons is found.
        fileQueryParam.setAttStatus(null);
        fileQueryParam.setAuthCheck(Boolean.FALSE);
        fileQueryParam.setBeCurrent(Boolean.TRUE);

        List<DynamicObject> attFileDys = AttFileQueryServiceImpl.getInstance()
            .queryAttFiles(fileQueryParam);
        // Each file BO id maps to its attperson id. If a BO id repeats, the first row wins.
        Map<Long, Long> fileBoIdPersonIdMap = attFileDys.stream()
            .collect(Collectors.toMap(dy -> dy.getLong("boid"),
                dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attperson"), (o1, o2) -> o1));
        wtcPersonContext.setFileBoIdPersonIdMap(fileBoIdPersonIdMap);
        // Files are also grouped by person, so one person can map to several files.
        wtcPersonContext.setAttFileDyMap(attFileDys.stream()
            .collect(Collectors.groupingBy(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attperson"))));

        DynamicObject[] personDys = AttendPersonServiceImpl.getInstance()
            .batchQueryAttendPersonByPersonIds(personIdSet, null);

        // Person objects are keyed by id, and the first wins on duplicates. Persons not found are
        // simply absent from the map.
        wtcPersonContext.setAttPersonDyMap(Arrays.stream(personDys)
            .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (o1, o2) -> o1)));

        fileQueryParam.setBeCurrent(Boolean.FALSE);
        return wtcPersonContext;
    }

}
