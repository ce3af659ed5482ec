// The host's part for coordination: the scheduler's CoordinationTaskExecuteTask over the coordination tasks still
// executing, here those of two change logs: Ann resigns, Bob's name changes.
package example;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtp.business.coordination.CoordinationTask;
import kd.wtc.wtp.business.coordination.helper.CoordinationHelper;
import kd.wtc.wtp.business.coordination.wrapper.TranChangeWrapper;
import kd.wtc.wtp.business.task.CoordinationTaskExecuteTask;

public class CoordinationRun {
    /**
     * Base of the fixed ids. Person k owns the block from BASE + 1000*k: person 1's ids start at
     * 1900000000000001000, and the offsets +1, +5 and +60 fall inside that block. The admin org
     * and the business unit take BASE + 1 and BASE + 2.
     */
    private static final long BASE = 1900000000000000000L;

    public static void run() {
        // Gives the current user a user-permission row for the wtp_attfilebase entity before any
        // file is saved.
        save("perm_userperm", "user", RequestContext.get().getCurrUserId(), "entity", "wtp_attfilebase");
        // Org strategy row for admin org BASE + 1 and hrbu BASE + 2, the same two ids that
        // person() puts in each file's adminorg and org.
        save("hrcs_orgstrategy", "adminorg", ref("haos_adminorghr", BASE + 1), "businesstype", 104010L, "hrbu", ref("bos_org", BASE + 2));
        // Ann's block is BASE + 1000 and Bob's is BASE + 2000; each call returns the person id,
        // which is also its boid.
        long ann = person(1, "Ann");
        long bob = person(2, "Bob");
        // Bob's person row is renamed only after his file was saved as "Bob", so the person's name
        // and the file's name differ when the tasks run.
        DynamicObject bobPerson = new HRBaseServiceHelper("hrpi_person").loadSingle(bob);
        bobPerson.set("name", "Bob Lee");
        new HRBaseServiceHelper("hrpi_person").saveOne(bobPerson);
        // what the change message consumer leaves when the run of a task is cut off: the tasks still executing
        createTask(ann, 101020L, "wtc_resign");
        // Each person gets its own action type and message sub number: Ann gets 101020 with
        // wtc_resign, and Bob gets 101240 with wtc_personinfo.
        createTask(bob, 101240L, "wtc_personinfo");

        // The scheduler task runs with an empty parameter map, over the two tasks created just
        // above.
        new CoordinationTaskExecuteTask().execute(RequestContext.get(), new HashMap<>());

        for (DynamicObject task : new HRBaseServiceHelper("wtp_coordinationtask").loadDynamicObjectArray(null, "number")) {
            System.out.println("task " + task.getString("name") + ": status " + task.getString("executionstatus") + ", message "
                + task.getString("taskrunmsg"));
        }
        // Only current versions of the files numbered F00… are printed, with the attendance status
        // read through atttag and the bsed start date.
        for (DynamicObject file : new HRBaseServiceHelper("wtp_attfilebase").loadDynamicObjectArray(
            new QFilter[] {new QFilter("number", "like", "F00%"), new QFilter("iscurrentversion", "=", true)}, "number")) {
            System.out.println("file " + file.getString("number") + ": name " + file.getString("name") + ", attendance status "
                + file.getString("atttag.attendstatus") + ", from " + file.getDate("bsed"));
        }
    }

    /** Person k with employee (p+1) and position relation (p+2) since 2023, and an attendance file saved by the operation. */
    private static long person(int k, String name) {
        // p is both the person id and its boid. The employee takes p + 1, personindexid takes p +
        // 5, and createTask uses p + 60 for the message center.
        long p = BASE + 1000L * k;
        Date from = java.sql.Date.valueOf("2023-01-01");
        save("hrpi_person", "id", p, "boid", p, "iscurrentversion", true, "name", name, "number", "P00" + k, "personindexid", p + 5);
        save("hrpi_employee", "id", p + 1, "boid", p + 1, "iscurrentversion", true, "person", ref("hrpi_person", p));
        // The attendance person shares id p with the person row, so the file's person and
        // attperson references carry the same id.
        save("wtp_attendperson", "id", p, "name", name);
        // The tag is only a reference object with id 1010; its attendstatus "1" is set on that
        // object, not on a stored tag row.
        DynamicObject tag = ref("wtbd_attendtag", 1010L);
        tag.set("attendstatus", "1");
        DynamicObject file = row("wtp_attfilebase", "number", "F00" + k, "name", name, "person", ref("hrpi_person", p),
            "attperson", ref("wtp_attendperson", p), "employee", ref("hrpi_employee", p + 1), "org", ref("bos_org", BASE + 2),
            "adminorg", ref("haos_adminorghr", BASE + 1), "startdate", from, "enddate", WTCDateUtils.getMaxEndDate(), "bsed", from,
            "bsled", WTCDateUtils.getMaxEndDate(), "atttag", tag);
        // Unlike the rows above, the file goes through the platform's "save" operation instead of
        // saveOne.
        OperationServiceHelper.executeOperate("save", "wtp_attfilebase", new DynamicObject[] {file}, OperateOption.create());
        return p;
    }

    /** The log of a change of person p on 2024-05-01, checked and given its task as the consumer does. */
    private static void createTask(long p, long actionType, String msgSubNo) {
        // One change record dated 2024-05-01 with two entry rows, one for the person and one for
        // the employee. Each row has mode "1", and its before and after ids are equal.
        DynamicObject record = new HRBaseServiceHelper("hpfs_chgrecord").generateEmptyDynamicObject();
        record.set("effectdate", java.sql.Date.valueOf("2024-05-01"));
        DynamicObjectCollection rows = record.getDynamicObjectCollection("entryentity");
        for (String entity : new String[] {"hrpi_person", "hrpi_employee"}) {
            DynamicObject row = rows.addNew();
            row.set("entity", entity);
            row.set("chgmode", "1");
            // For Ann the person row gets 1900000000000001000 and the employee row gets
            // 1900000000000001001.
            row.set("idbefore", "hrpi_person".equals(entity) ? p : p + 1);
            row.set("idafter", "hrpi_person".equals(entity) ? p : p + 1);
        }
        // The record is saved before the log is built, so record.getLong("id") in the message
        // content reads the stored record's id.
        new HRBaseServiceHelper("hpfs_chgrecord").saveOne(record);
        DynamicObject log = save("wtis_coordinationlog", "number", "LOG" + p, "name", "change " + msgSubNo, "msgsubno", msgSubNo,
            "msgcenterbo", ref("hrcs_msgcenter", p + 60), "msgactiontype", ref("hbss_actiontype", actionType),
            "msgcontent", SerializationUtils.serializeToBase64(new HashMap<>(Collections.singletonMap("recordId", record.getLong("id")))));
        // Order kept from the consumer: the wrapper is built from the log, the pre-create check
        // and the create check run on it, and it is set on the log as JSON before saveLog. Only
        // then is the task created from the log.
        CoordinationHelper helper = CoordinationHelper.getInstance();
        TranChangeWrapper wrapper = helper.initTranChangeWrapper(log);
        helper.coordinationPreCreateTaskCheck(log, wrapper);
        helper.createCheck(log, wrapper);
        log.set("contextobject", SerializationUtils.toJsonString(wrapper));
        helper.saveLog(log, "success");
        CoordinationTask.getInstance().createTask(log, false);
    }

    /**
     * Unsaved empty object of the entity with only its id set, used as the value of a reference
     * field.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject dy = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        dy.set("id", id);
        return dy;
    }

    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject dy = row(entity, fieldValues);
        new HRBaseServiceHelper(entity).saveOne(dy);
        return dy;
    }

    /**
     * fieldValues alternates name and value, so an odd count fails at fieldValues[i + 1] with an
     * ArrayIndexOutOfBoundsException, and a name that is not a String fails with a
     * ClassCastException.
     */
    private static DynamicObject row(String entity, Object... fieldValues) {
        DynamicObject dy = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return dy;
    }
}
