// Stand-in of the remote service hrcs/IHRCSMsgService: the consume status of a message for a subscriber,
// kept in hrcs_msgconsume rows (msgcenterid, msgsubno, handlestatus).
package kd.bos.stub;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MsgService {
    public void updateConsumeMsgInfo(Map<String, Object> consumeMsg) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgconsume");
        DynamicObject row = helper.loadDynamicObject(new QFilter[] {new QFilter("msgcenterid", "=", consumeMsg.get("msgCenterId")),
            new QFilter("msgsubno", "=", consumeMsg.get("msgSubNo"))});
        if (row == null) {
            row = helper.generateEmptyDynamicObject();
            row.set("msgcenterid", consumeMsg.get("msgCenterId"));
            row.set("msgsubno", consumeMsg.get("msgSubNo"));
        }
        row.set("handlestatus", consumeMsg.get("handleStatus"));
        helper.saveOne(row);
    }
}
