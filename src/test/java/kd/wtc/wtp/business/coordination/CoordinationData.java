/*
 * Static fixtures for the coordination tests. setUp stores the orgs with their strategies, the
 * normal tag, and four subscribers; the entry and transfer subscribers get one config per org. It
 * also stores a policy with a default period and one admin-org rule. person, position and file
 * build the HR and attendance rows of one person from fixed id offsets. transferLog and resignLog
 * build change records and coordination logs through log, and prepare runs the steps before a task
 * is run. The static logNo numbers the logs, and setUp resets it to 0.
 */
package kd.wtc.wtp.business.coordination;

import java.util.Collections;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.business.coordination.helper.CoordinationHelper;
import kd.wtc.wtp.business.coordination.wrapper.TranChangeWrapper;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtp.common.model.coordination.CoordinationTaskResponse;
import kd.wtc.wtp.enums.coordination.CoordinationConfTypeEnums;

/**
 * Change logs and the HR, rule and attendance data around them, as the coordination tests need them. Ids are
 * large like the platform's, so they stay Long through the JSON of the log's context.
 */
public final class CoordinationData {
    /**
     * Every id is an offset from this large base, so ids from different helpers do not collide.
     */
    public static final long BASE = 1800000000000000000L;
    public static final long ADMIN1 = BASE + 1;
    public static final long ADMIN2 = BASE + 2;
    /** An admin org without an employee management strategy. */
    public static final long ADMIN3 = BASE + 3;
    public static final long ORG1 = BASE + 11;
    public static final long ORG2 = BASE + 12;
    public static final long PERIOD_RULE = BASE + 21;
    public static final long PERIOD_DEFAULT = BASE + 22;
    public static final long POLICY = BASE + 31;
    public static final long NORMAL_TAG = 1010L;
    public static final long ENTRY = 101010L;
    public static final long TRANSFER = 101050L;
    public static final long RESIGN = 101020L;
    public static final long QUIT_ROLLBACK = 1050L;
    public static final long ONBRD_ROLLBACK = 1060L;
    /**
     * Incremented by each log call; it numbers the log and derives its action and message center
     * ids.
     */
    private static long logNo;

    private CoordinationData() {
    }

    public static Date day(String day) {
        return new Date(java.sql.Date.valueOf(day).getTime());
    }

    /**
     * An empty object of the entity with only the id set, used as a reference value in other rows.
     */
    public static DynamicObject ref(String entity, long id) {
        DynamicObject dy = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        dy.set("id", id);
        return dy;
    }

    public static DynamicObject add(String entity, Object... fieldValues) {
        DynamicObject dy = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        set(dy, fieldValues);
        new HRBaseServiceHelper(entity).saveOne(dy);
        return dy;
    }

    /**
     * Reads name/value pairs; an odd count throws ArrayIndexOutOfBoundsException on the last name.
     */
    private static void set(DynamicObject dy, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
    }

    /** Orgs, their strategies, the normal tag, subscribers, the rule configs of entry and transfer, the period rule. */
    public static void setUp() {
        // Restarts log numbering, so the first log of each test is LOG1.
        logNo = 0;
        // Gives the current request user a permission row on the file entity.
        add("perm_userperm", "user", RequestContext.get().getCurrUserId(), "entity", "wtp_attfilebase");
        add("bos_org", "id", ORG1, "number", "ORG1");
        add("bos_org", "id", ORG2, "number", "ORG2");
        // Each strategy links an admin org to its HR business unit; ADMIN3 has none.
        add("hrcs_orgstrategy", "adminorg", ref("haos_adminorghr", ADMIN1), "businesstype", 104010L, "hrbu", ref("bos_org", ORG1));
        add("hrcs_orgstrategy", "adminorg", ref("haos_adminorghr", ADMIN2), "businesstype", 104010L, "hrbu", ref("bos_org", ORG2));
        add("wtbd_attendtag", "id", NORMAL_TAG, "attendstatus", "1");
        // Parallel arrays: subscriber i listens to action type i.
        String[] subscribers = {"wtc_confirmentry", "wtc_transfer", "wtc_resign", "wtc_quitrollback"};
        long[] actionTypes = {ENTRY, TRANSFER, RESIGN, QUIT_ROLLBACK};
        for (int i = 0; i < subscribers.length; i++) {
            DynamicObject subscriber = add("hrcs_msgsubscriber", "number", subscribers[i], "msgactiontype", ref("hbss_actiontype", actionTypes[i]));
            // Only the first two subscribers, entry and transfer, get one config for each of ORG1
            // and ORG2; resign and quit rollback get none.
            for (long org : i < 2 ? new long[] {ORG1, ORG2} : new long[0]) {
                // Each config is enabled and has a single PERIOD entry that points to POLICY, with
                // nomatchrules "A".
                DynamicObject conf = new HRBaseServiceHelper("wtp_coordinationconf").generateEmptyDynamicObject();
                set(conf, "org", ref("bos_org", org), "msgsubscriber", ref("hrcs_msgsubscriber", subscriber.getLong("id")), "enable", "1");
                set(conf.getDynamicObjectCollection("entryentity").addNew(), "type", CoordinationConfTypeEnums.PERIOD.getCode(),
                    "policy", POLICY, "nomatchrules", "A");
                new HRBaseServiceHelper("wtp_coordinationconf").saveOne(conf);
            }
        }
        // If no rule matches, the policy returns PERIOD_DEFAULT. Rule R1 matches persons in ADMIN1
        // and returns PERIOD_RULE, card "A" and the normal tag. The JSON is built by
        // concatenation, so the ids appear as plain numbers.
        DynamicObject policy = new HRBaseServiceHelper("brm_policy_edit").generateEmptyDynamicObject();
        set(policy, "id", POLICY, "retrundefault", true, "defaultresults", "{\"wtp_attperiod\":" + PERIOD_DEFAULT + "}");
        set(policy.getDynamicObjectCollection("entryrulelist").addNew(), "rulenumber", "R1", "ruleorder", 1, "ruleenable", true,
            "filtercondition", "{\"conditionList\":[{\"param\":\"hrpi_empposorgrel.hrpi_empposorgrel.adminorg\","
                + "\"operators\":\"equal\",\"value\":" + ADMIN1 + "}]}",
            "filterresult", "{\"wtp_attperiod\":" + PERIOD_RULE + ",\"card\":\"A\",\"wtbd_attendtag\":" + NORMAL_TAG + "}");
        new HRBaseServiceHelper("brm_policy_edit").saveOne(policy);
    }

    /** Person k: the person (boid p), its employee (p+1) and its primary position relation (p+2) in the admin org. */
    public static long person(int k, String name, long adminOrg, Date entryDate) {
        // For k = 1, p is BASE + 1000: employee p+1, relation p+2, depemp p+3, cmpemp p+4 and
        // person index p+5.
        long p = BASE + 1000L * k;
        add("hrpi_person", "id", p, "boid", p, "iscurrentversion", true, "name", name, "number", "P00" + k, "personindexid", p + 5);
        add("hrpi_employee", "id", p + 1, "boid", p + 1, "iscurrentversion", true, "person", ref("hrpi_person", p), "startdate", entryDate);
        position(p, p + 2, adminOrg, entryDate);
        add("wtp_attendperson", "id", p, "person", ref("hrpi_person", p), "name", name);
        return p;
    }

    /** A current primary position relation of person p from the date on. */
    public static DynamicObject position(long p, long relId, long adminOrg, Date from) {
        // The relation is primary, has status "1", starts on the date and runs to the maximum end
        // date; its position id is relId + 7.
        return add("hrpi_empposorgrel", "id", relId, "boid", relId, "iscurrentversion", true, "businessstatus", "1", "isprimary", true,
            "person", ref("hrpi_person", p), "employee", ref("hrpi_employee", p + 1), "adminorg", ref("haos_adminorghr", adminOrg),
            "depemp", ref("hrpi_depemp", p + 3), "cmpemp", ref("hrpi_cmpemp", p + 4), "position", ref("hbpm_positionhr", relId + 7),
            "bsed", from, "bsled", WTCDateUtils.getMaxEndDate());
    }

    /** The change log of person p moving on the date to a new position relation (p+10) in the admin org. */
    public static DynamicObject transferLog(long p, long adminOrg, Date date) {
        // Ends the old relation on the day before the move, for example on 2024-02-29 for a move
        // on 2024-03-01, so it does not overlap the new one.
        DynamicObject old = load("hrpi_empposorgrel", p + 2);
        old.set("bsled", WTCDateUtils.addDays(date, -1));
        new HRBaseServiceHelper("hrpi_empposorgrel").saveOne(old);
        position(p, p + 10, adminOrg, date);
        // Person and employee are changed rows with the same id before and after; the new relation
        // is a new row with no id before.
        return log(TRANSFER, "wtc_transfer", date, change("hrpi_person", "1", p, p), change("hrpi_employee", "1", p + 1, p + 1),
            change("hrpi_empposorgrel", "0", null, p + 10));
    }

    /** The resignation log of person p on the date. */
    public static DynamicObject resignLog(long p, Date date) {
        return log(RESIGN, "wtc_resign", date, change("hrpi_person", "1", p, p), change("hrpi_employee", "1", p + 1, p + 1));
    }

    /** A current attendance file of person p in the org, in force from the date, saved by the save operation. */
    public static DynamicObject file(long p, long org, long adminOrg, Date from) {
        DynamicObject person = ref("hrpi_person", p);
        // The reference only carries the id, so the name is loaded from the stored person.
        person.set("name", new HRBaseServiceHelper("hrpi_person").loadSingle(p).getString("name"));
        DynamicObject tag = ref("wtbd_attendtag", NORMAL_TAG);
        tag.set("attendstatus", "1");
        DynamicObject file = new HRBaseServiceHelper("wtp_attfilebase").generateEmptyDynamicObject();
        set(file, "number", "F" + p, "name",
            person.getString("name"), "person", person, "attperson", ref("wtp_attendperson", p), "employee", ref("hrpi_employee", p + 1),
            "org", ref("bos_org", org), "adminorg", ref("haos_adminorghr", adminOrg), "empposorgrel", ref("hrpi_empposorgrel", p + 2),
            "depemp", ref("hrpi_depemp", p + 3), "startdate", from, "enddate", WTCDateUtils.getMaxEndDate(), "bsed", from,
            "bsled", WTCDateUtils.getMaxEndDate(), "atttag", tag, "period", ref("wtp_attperiod", PERIOD_DEFAULT));
        OperationServiceHelper.executeOperate("save", "wtp_attfilebase", new DynamicObject[] {file}, OperateOption.create());
        return file;
    }

    /** A change row: entity, chgmode ("0" new, "1" changed), id before, id after. */
    public static Object[] change(String entity, String chgMode, Long idBefore, Long idAfter) {
        // The order of the array is the order log reads it: entity, chgmode, id before, id after.
        return new Object[] {entity, chgMode, idBefore, idAfter};
    }

    /** The coordination log of a change record made of the rows, effective on the date. */
    public static DynamicObject log(long actionType, String msgSubNo, Date effect, Object[]... changes) {
        // The change record is saved first so that its id can go into the log's message content.
        DynamicObject record = new HRBaseServiceHelper("hpfs_chgrecord").generateEmptyDynamicObject();
        record.set("effectdate", effect);
        DynamicObjectCollection rows = record.getDynamicObjectCollection("entryentity");
        for (Object[] change : changes) {
            set(rows.addNew(), "entity", change[0], "chgmode", change[1], "idbefore", change[2], "idafter", change[3]);
        }
        new HRBaseServiceHelper("hpfs_chgrecord").saveOne(record);
        // Incremented before use, so the first log is numbered 1.
        logNo++;
        // Each log gets a distinct action id, BASE + 500 + logNo, and message center id, BASE +
        // 600 + logNo.
        DynamicObject action = ref("hbss_action", BASE + 500 + logNo);
        action.set("name", "action " + actionType);
        action.set("actiontype", ref("hbss_actiontype", actionType));
        // The message content is a Base64-serialized HashMap that holds only recordId;
        // taskcreatestatus starts at "0".
        return add("wtis_coordinationlog", "number", "LOG" + logNo, "name", new LocaleString("log " + logNo), "msgcenterbo",
            ref("hrcs_msgcenter", BASE + 600 + logNo), "msgsubno", msgSubNo, "msgactiontype", ref("hbss_actiontype", actionType),
            "msgaction", action, "msgcontent", SerializationUtils.serializeToBase64(new java.util.HashMap<>(
                Collections.singletonMap("recordId", record.getLong("id")))), "taskcreatestatus", "0");
    }

    /** What createExecute does before it runs the task: checks, context, log saved, task created (executing). */
    public static CoordinationTaskResponse prepare(DynamicObject log) {
        // The steps run in this order: build the wrapper from the log, run the pre-create check
        // and the create check, then store the wrapper as JSON in contextobject. After that the
        // log is saved with "success" and the task is created with false.
        CoordinationHelper helper = CoordinationHelper.getInstance();
        TranChangeWrapper wrapper = helper.initTranChangeWrapper(log);
        helper.coordinationPreCreateTaskCheck(log, wrapper);
        helper.createCheck(log, wrapper);
        log.set("contextobject", SerializationUtils.toJsonString(wrapper));
        helper.saveLog(log, "success");
        return CoordinationTask.getInstance().createTask(log, false);
    }

    public static DynamicObject load(String entity, Object id) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }
}
