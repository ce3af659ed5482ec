// Stand-in of the platform class: the message center; a sent message becomes a msg_message row of the store.
package kd.bos.servicehelper.workflow;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static void batchSendMessages(List<MessageInfo> messageInfos) {
        DynamicObject[] rows = messageInfos.stream().map(info -> {
            DynamicObject row = DataStore.newObject("msg_message");
            row.set("id", info.getId());
            row.set("userids", info.getUserIds());
            row.set("senderid", info.getSenderId());
            row.set("type", info.getType());
            row.set("entitynumber", info.getEntityNumber());
            row.set("notifytype", info.getNotifyType());
            row.set("contenturl", info.getContentUrl());
            row.set("title", info.getMessageTitle());
            row.set("tag", info.getMessageTag());
            row.set("templatenumber", info.getTemplateNumber());
            row.set("content", info.getMessageContent());
            row.set("bizdataid", info.getBizDataId());
            return row;
        }).toArray(DynamicObject[]::new);
        DataStore.save("msg_message", rows);
    }
}
