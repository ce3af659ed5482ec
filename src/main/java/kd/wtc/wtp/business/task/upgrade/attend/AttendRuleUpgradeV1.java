/*
 * Splits attendance rules whose entries each carry their own attendance config, time and day
 * references into rules that hold one such triple at the header level. All rule rows whose three
 * header fields are still 0 are loaded and grouped by boid, and the current version of each group
 * is found. Entries are grouped by their triple: the group of the lowest-seq entry stays on the
 * original rule, and each other group becomes a new rule with a current and a history row. The
 * order is `selectUpgradeRuleWrapper`, then `prepareAttendRule` per wrapper to fill `iuRules`,
 * then `insertOrUpdateAttendRule`, all inside one transaction in `upgrade`.
 */
package kd.wtc.wtp.business.task.upgrade.attend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.wtc.wtbs.business.task.upgrade.UpgradeTask;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCResManager;
import kd.wtc.wtbs.common.util.third.util.CollectionUtils;

public class AttendRuleUpgradeV1 implements UpgradeTask {
    private static final Log LOG = LogFactory.getLog(AttendRuleUpgradeV1.class);
    /**
     * Properties skipped when a rule is copied into a new one, so the entry collection and the
     * identity fields are not carried over and can be assigned fresh in newRuleObject.
     */
    private static final Set<String> ignores = new HashSet<>();

    private final String NEWRULE_NAME_SUFFIX =
        ResManager.loadKDString("{0}_出勤{1}", "AttendRuleUpgrade_1", "wtc-wtp-business");
    private final String NEWRULE_DESC =
        ResManager.loadKDString("由出勤规则“{0}”({1})数据升级产生。", "AttendRuleUpgrade_0", "wtc-wtp-business");
    private final HRBaseServiceHelper ruleService = new HRBaseServiceHelper("wtp_attendrule");
    /**
     * Source of the ATUP_ number for each new current-version rule; it starts at 1001 and is
     * incremented once per new rule, so the first one gets ATUP_1001, and it runs on across all
     * rules in one run.
     */
    private int numberCounter = 1001;

    private String insertUSql = "INSERT INTO t_wtp_attendrule_u (fdataid, fuseorgid) VALUES(?, ?);";
    private String selectUSql = "SELECT fuseorgid FROM t_wtp_attendrule_u where fdataid = ?";

    /**
     * Filled by prepareAttendRule and drained by insertOrUpdateAttendRule; each wrapper's isNew
     * flag decides between save and update.
     */
    private final List<RuleHisWrapper> iuRules = new ArrayList<>();

    static {
        ignores.add("attendruleentity");
        ignores.add("id");
        ignores.add("masterid");
        ignores.add("sourcevid");
    }

    /**
     * Only rows whose three header rule fields are still 0 are picked, so rows already filled by
     * an earlier run are not selected again; a null result becomes an empty list.
     */
    private List<DynamicObject> selectRule() {
        QFilter[] filters = new QFilter[3];
        filters[0] = new QFilter("attendconfigrule", "=", 0);
        filters[1] = new QFilter("attendancetimerule", "=", 0);
        filters[2] = new QFilter("attendancedayrule", "=", 0);
        List<DynamicObject> rets;
        DynamicObject[] data = ruleService.loadDynamicObjectArray(filters);
        if (data != null) {
            rets = Arrays.asList(data);
        } else {
            rets = new ArrayList<>();
        }
        LOG.info("selectRule rets.size: {}", rets.size());
        return rets;
    }

    private List<RuleHisWrapper> selectUpgradeRuleWrapper() {
        List<DynamicObject> allRules = selectRule();
        if (WTCCollections.isEmpty(allRules)) {
            return Collections.emptyList();
        }
        List<RuleHisWrapper> ruleHisList = new ArrayList<>(allRules.size());
        List<String> ruleNames = new ArrayList<>();
        // Grouping by boid gathers every version row of one business object into one wrapper.
        Map<Long, List<DynamicObject>> partRules = allRules.stream().collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
        for (Map.Entry<Long, List<DynamicObject>> rulesEntry : partRules.entrySet()) {
            long boid = rulesEntry.getKey();
            List<DynamicObject> rules = rulesEntry.getValue();
            RuleHisWrapper ruleHis = new RuleHisWrapper(false);
            ruleHis.boid = boid;
            ruleHis.rules = rules;
            // Only the first row flagged as current version becomes boRule; if none is flagged,
            // boRule stays null and prepareAttendRule skips the wrapper with a warning.
            for (DynamicObject dy : ruleHis.rules){
                boolean fiscurrentversion = dy.getBoolean("iscurrentversion");
                if (fiscurrentversion){
                    ruleHis.boRule = dy;
                    ruleNames.add(dy.getString("name"));
                    break;
                }
            }
            ruleHisList.add(ruleHis);
        }
        LOG.info("selectUpgradeRuleWrapper ruleNames.size: {}, ruleNames: {}", ruleNames.size(), ruleNames);
        LOG.info("selectUpgradeRuleWrapper ruleHisList.size: {}", ruleHisList.size());
        return ruleHisList;
    }

    /**
     * Joins the three reference ids with dashes, for example 11-22-33, so entries that point at
     * the same config, time and day fall into the same group.
     */
    private String concatEntryKey(DynamicObject entry) {
        return entry.getLong("attendconfig.id") + "-" + entry.getLong("attendancetime.id") + "-" + entry.getLong("attendanceday.id");
    }

    /**
     * Returns true only when every entry has all three properties; an empty collection would give
     * true, but the caller already returns on empty entries.
     */
    private boolean isOldEntry(DynamicObjectCollection entryDys) {
        for (DynamicObject entry : entryDys) {
            if (!entry.containsProperty("attendconfig") || !entry.containsProperty("attendancetime")
                || !entry.containsProperty("attendanceday")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the first entry's three references onto every version row of the wrapper, history
     * rows included, so all versions share the same header triple.
     */
    private void setRuleObjectNewFieldValue(RuleHisWrapper ruleHis, DynamicObject firstEntry) {
        for (DynamicObject rule : ruleHis.rules) {
            rule.set("attendconfigrule", firstEntry.get("attendconfig"));
            rule.set("attendancetimerule", firstEntry.get("attendancetime"));
            rule.set("attendancedayrule", firstEntry.get("attendanceday"));
        }
    }

    /**
     * The name is formatted from the original name plus a counter only when more than one group
     * remains; with three distinct keys, two remain after the first is removed, giving counters 1
     * and 2, while with two keys the counter is empty.
     */
    private void setNewBoRuleValue(DynamicObject boRule, DynamicObject newBo, boolean moreOne,
        List<DynamicObject> groupEntries, int nameCounter) {
        Date bsed = boRule.getDate("bsed");
        Date blsed = boRule.getDate("bsled");
        ILocaleString newLocaleName = newBo.getLocaleString("name");
        ILocaleString localeName = boRule.getLocaleString("name");
        WTCResManager.setLocaleString(newLocaleName, NEWRULE_NAME_SUFFIX, "AttendRuleUpgrade_1", "wtc-wtp-business", localeName,
                moreOne ? String.valueOf(nameCounter) : "");
        newBo.set("name", newLocaleName.getLocaleValue());
        newBo.set("name", newLocaleName);
        newBo.set("number", "ATUP_" + numberCounter++);
        newBo.set("bsled", blsed);
        newBo.set("bsed", bsed);
        newBo.set("firstbsed", boRule.getDate("firstbsed"));
        newBo.set("bred", boRule.getDate("bred"));
        
        localeName = boRule.getLocaleString("name");
        ILocaleString newLocaleDesription = newBo.getLocaleString("description");
        // The description names the original rule's name and number, so each new rule can be
        // traced back to its source.
        WTCResManager.setLocaleString(newLocaleDesription, NEWRULE_DESC, "AttendRuleUpgrade_0", "wtc-wtp-business", localeName, boRule.getString("number"));
        newBo.set("description", newLocaleDesription.getLocaleValue());
        newBo.set("description", newLocaleDesription);
        newBo.set("enable", "0");
        newBo.set("status", "C");
        newBo.set("datastatus", "1");
        
        // The header triple comes from the group's first entry; all entries in a group share that
        // triple, and an empty group would give null, though newRuleObject skips empty groups.
        newBo.set("attendconfigrule", WTCCollectionIndexUtil.getEleFromList(groupEntries, 0).isPresent()
                                              ? WTCCollectionIndexUtil.getEleFromList(groupEntries, 0).get().get("attendconfig") : null);
        newBo.set("attendancetimerule", WTCCollectionIndexUtil.getEleFromList(groupEntries, 0).isPresent()
                                                ? WTCCollectionIndexUtil.getEleFromList(groupEntries, 0).get().get("attendancetime") : null);
        newBo.set("attendancedayrule", WTCCollectionIndexUtil.getEleFromList(groupEntries, 0).isPresent()
                                               ? WTCCollectionIndexUtil.getEleFromList(groupEntries, 0).get().get("attendanceday") : null);
    }

    private void setNewEntry(DynamicObject oldEntry, DynamicObject newEntry, long entryBoid, int seq) {
        // All fields are copied first, then entryboid and seq are overridden for the new rule.
        HRDynamicObjectUtils.copy(oldEntry, newEntry);
        newEntry.set("entryboid", entryBoid);
        newEntry.set("seq", seq);

        // 复制多选基础资料字段 attcustimes
        MulBasedataProp newProp =
            (MulBasedataProp)newEntry.getDynamicObjectType().getProperty("attcustimes");
        MulBasedataDynamicObjectCollection mulColl = new MulBasedataDynamicObjectCollection();
        DynamicObjectCollection condAttItems = oldEntry.getDynamicObjectCollection("attcustimes");

        // The multi-select attcustimes items are rebuilt as new items of the target property's
        // item type, carrying only the fbasedataid reference and its id; an empty source leaves
        // the target collection untouched.
        for (DynamicObject item : condAttItems) {
            DynamicObject newDy = new DynamicObject(newProp.getDynamicCollectionItemPropertyType());
            newDy.set("fbasedataid", item.get("fbasedataid"));
            newDy.set("fbasedataid_id", item.getLong("fbasedataid.id"));
            mulColl.add(newDy);
        }
        if (!mulColl.isEmpty()) {
            newEntry.set("attcustimes", mulColl);
        }
    }

    /**
     * Returns an empty list for boid 0; a query failure is logged and returns whatever rows were
     * read before it, so it never aborts the upgrade.
     */
    private List<Long> selectUseOrgs(long boid){
        List<Long> results = new ArrayList<>();
        if (boid == 0L){
            return results;
        }

        try {
            HRDBUtil.query(DBRoute.of( "wtc"), selectUSql, new Object[] {boid}, resultSet -> {
                while (resultSet.next()){
                    results.add(resultSet.getLong("fuseorgid"));
                }
                return results;
            });
        } catch (Exception e){
            LOG.error(e.getMessage(), e);
        }
        return results;
    }

    private List<RuleHisWrapper> newRuleObject(DynamicObject boRule,
        Map<String, List<DynamicObject>> entryGroupMap) {
        List<RuleHisWrapper> rules = new ArrayList<>(entryGroupMap.size());
        int nameCounter = 0;
        // nameCounter is incremented before the empty-group check, so each name number follows the
        // group's position in the map's iteration order.
        for (Map.Entry<String, List<DynamicObject>> entriesGroupEntry : entryGroupMap.entrySet()) {
            nameCounter++;
            List<DynamicObject> groupEntries = entriesGroupEntry.getValue();
            if (CollectionUtils.isEmpty(groupEntries) || groupEntries.size() <= 0) {
                continue;
            }

            RuleHisWrapper ruleHis = new RuleHisWrapper(true);
            rules.add(ruleHis);
            DynamicObject newBo = ruleService.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(boRule, newBo, ignores, true);
            setNewBoRuleValue(boRule, newBo, entryGroupMap.size() > 1, groupEntries, nameCounter);
            // The current-version row uses its boid as id and masterid too, and points sourcevid
            // at the history row created below.
            long boid = ID.genLongId();
            newBo.set("boid", boid);
            newBo.set("iscurrentversion", "1");

            long cvId = ID.genLongId();
            newBo.set("id", boid);
            newBo.set("sourcevid", cvId);
            newBo.set("masterid", boid);
            
            // The history row copies the new current row except the ignored fields, so it starts
            // with no entries and gets its own id, a sourcevid of 0 and the first history version
            // label.
            DynamicObject cvRule = ruleService.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(newBo, cvRule, ignores, true);
            cvRule.set("iscurrentversion", "0");
            cvRule.set("sourcevid", 0);
            cvRule.set("id", cvId);
            cvRule.set("masterid", cvId);
            cvRule.set("hisversion", "V0001");

            // Each new rule takes the use organizations of the original rule's boid, read again
            // for every group.
            List<Long> useOrgs = selectUseOrgs(boRule.getLong("boid"));
            DynamicObjectCollection newEntries = newBo.getDynamicObjectCollection("attendruleentity");
            DynamicObjectCollection cvEntries = cvRule.getDynamicObjectCollection("attendruleentity");
            // Both rows receive the same old entries with a shared entryboid and seq running from
            // 1; only the current-version entry gets its id set explicitly.
            for (int i = 0; i < groupEntries.size(); i++) {
                DynamicObject oldEntry = groupEntries.get(i);
                long entryboid = ID.genLongId();
                DynamicObject entry = newEntries.addNew();
                setNewEntry(oldEntry, entry, entryboid, i + 1);
                entry.set("id", entryboid);
                
                DynamicObject cvEntry = cvEntries.addNew();
                setNewEntry(oldEntry, cvEntry, entryboid, i + 1);
            }
            ruleHis.boRule = newBo;
            ruleHis.rules.add(newBo);
            ruleHis.rules.add(cvRule);
            ruleHis.useOrgs = useOrgs;
        }

        return rules;
    }

    /**
     * Keeps only entries matching the first key on the current version and on the history row
     * whose id equals its sourcevid; other version rows are not trimmed. If that history row is
     * missing, the method warns and returns after trimming the current version only.
     */
    private void removeRuleEntry(RuleHisWrapper ruleHis, DynamicObject boRule,
        String firstEntryKey) {
        DynamicObjectCollection entries = boRule.getDynamicObjectCollection("attendruleentity");
        entries.removeIf(entry -> !concatEntryKey(entry).equals(firstEntryKey));

        long sourcevid = boRule.getLong("sourcevid");
        DynamicObject cvRule = null;
        for (DynamicObject rule : ruleHis.rules) {
            if (rule.getLong("id") == sourcevid) {
                cvRule = rule;
                break;
            }
        }
        if (cvRule == null) {
            LOG.warn("bad rule, sourcevid: {}, ruleHis: {}", sourcevid, ruleHis);
            return;
        }

        entries = cvRule.getDynamicObjectCollection("attendruleentity");
        entries.removeIf(entry -> !concatEntryKey(entry).equals(firstEntryKey));
    }

    private void prepareAttendRule(RuleHisWrapper ruleHis) {
        DynamicObject boRule = ruleHis.boRule;
        if (boRule == null) {
            LOG.warn("upgradeAtttendRule no current version, {}", ruleHis);
            return;
        }
        DynamicObjectCollection entryDys = boRule.getDynamicObjectCollection("attendruleentity");
        if (WTCCollections.isEmpty(entryDys)) {
            LOG.warn("upgradeAtttendRule bo no entry, {}", ruleHis);
            return;
        }

        // Rules whose entries lack any of the three properties are left alone and never queued.
        if (!isOldEntry(entryDys)) {
            return;
        }

        // Sorting by seq makes the first entry the lowest seq; for example seq 1 key A, seq 2 key
        // B and seq 3 key A give groups A and B, and A stays on this rule.
        entryDys.sort(Comparator.comparingInt(entry -> entry.getInt("seq")));
        DynamicObject firstEntry = entryDys.get(0);
        String firstEntryKey = concatEntryKey(firstEntry);

        LOG.info("{}, firstEntryKey: {}", boRule.getString("name"), firstEntryKey);

        Map<String, List<DynamicObject>> entryGroup =
            entryDys.stream().collect(Collectors.groupingBy(this::concatEntryKey));
        LOG.info("{}, entryGroup.size: {}", boRule.getString("name"), entryGroup.size());

        // Dropping the first key's group leaves only the groups that need rules of their own.
        entryGroup.remove(firstEntryKey);
        setRuleObjectNewFieldValue(ruleHis, firstEntry);
        if (entryGroup.size() > 0 && "C".equals(boRule.getString("status"))) {
            removeRuleEntry(ruleHis, boRule, firstEntryKey);
        }
        // The original wrapper is queued for update once it gets here, even when it had only one
        // group.
        iuRules.add(ruleHis);
        String status = boRule.getString("status");
        // New rules are made only for status C, and only then are the other groups trimmed above,
        // so a rule of another status keeps all its entries.
        if (entryGroup.size() > 0 && "C".equals(status)) {
            List<RuleHisWrapper> newRuleHisList = newRuleObject(boRule, entryGroup);
            iuRules.addAll(newRuleHisList);
        }
    }

    private void saveUseOrgs(RuleHisWrapper iuRule){
        // Writes one row per rule row and use organization; two rows with three organizations give
        // six inserts. A failure is logged and not rethrown.
        List<Object[]> params = new ArrayList<>(iuRule.rules.size());
        if (WTCCollections.isEmpty(iuRule.useOrgs)){
            return;
        }
        for (DynamicObject rule : iuRule.rules){
            for (Long useOrg : iuRule.useOrgs){
                Object[] org = new Object[2];
                org[0] = rule.getLong("id");
                org[1] = useOrg;
                params.add(org);
            }
        }
        if (params.size() > 0){
            try{
                HRDBUtil.executeBatch(DBRoute.of("wtc"), insertUSql, params);
            } catch (Exception e){
                LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * New wrappers are saved and then get their use organizations; existing ones are updated. The
     * counts are numbers of rows, not wrappers.
     */
    private void insertOrUpdateAttendRule() {
        int insertCount = 0;
        int updateCount = 0;
        for (RuleHisWrapper iuRule : iuRules){
            if (iuRule.isNew){
                ruleService.save(iuRule.rules.toArray(new DynamicObject[0]));
                saveUseOrgs(iuRule);
                insertCount += iuRule.rules.size();
                continue;
            }
            ruleService.update(iuRule.rules.toArray(new DynamicObject[0]));
            updateCount += iuRule.rules.size();
        }
        LOG.info("insertOrUpdateAttendRule done, insertCount: {}, updateCount: {}", insertCount, updateCount);
    }

    @Override
    public String uniqueTag() {
        return "kd_1.5.211_wtp_attendrule_update.task";
    }

    @Override
    public boolean upgrade() {
        try (TXHandle tx = TX.required()) {
            try {
                List<RuleHisWrapper> ruleWrappers = selectUpgradeRuleWrapper();
                if (WTCCollections.isEmpty(ruleWrappers)) {
                    return true;
                }
                for (RuleHisWrapper ruleWrapper : ruleWrappers) {
                    prepareAttendRule(ruleWrapper);
                }
                insertOrUpdateAttendRule();
                return true;
            } catch (Exception ex) {
                tx.markRollback();
                LOG.error("AttendRuleUpgrade error", ex);
                throw new KDBizException(ex, new ErrorCode("",
                    "wtp_attendrule upgrade exception, " + ex.getMessage()));
            }
        }
    }

    /**
     * Holds all version rows of one business object together with its current version; new
     * wrappers start with an empty use-org list, while existing ones keep null and are never
     * passed to saveUseOrgs.
     */
    private static class RuleHisWrapper {
        boolean isNew;
        long boid = 0;
        DynamicObject boRule;
        List<Long> useOrgs;
        List<DynamicObject> rules = new ArrayList<>();

        public RuleHisWrapper(boolean isNew) {
            this.isNew = isNew;
            if (isNew) {
                this.useOrgs = new ArrayList<>();
            }
        }

        @Override
        public String toString() {
            return "RuleHisWrapper{" + "boid=" + boid + ", boRule=" + boRule + ", rules=" + rules
                + '}';
        }
    }
}
