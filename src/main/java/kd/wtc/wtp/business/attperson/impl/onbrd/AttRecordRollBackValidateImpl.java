/*
 * Sets up one onboarding rollback check by passing 20, "wtte_attrecord" and a label to the base
 * class. The label is loaded from the wtc-wtp-business resources under key
 * AttRecordRollBackValidateImpl_0.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

import kd.bos.dataentity.resource.ResManager;

/**
 * 入职回滚校验：考勤人员存在考勤记录时不能回滚
 */
public class AttRecordRollBackValidateImpl extends AbstractRollBackValidateImpl {

    public AttRecordRollBackValidateImpl() {
        super(20, "wtte_attrecord", ResManager.loadKDString("考勤记录", "AttRecordRollBackValidateImpl_0", "wtc-wtp-business", new Object[0]));
    }
}
