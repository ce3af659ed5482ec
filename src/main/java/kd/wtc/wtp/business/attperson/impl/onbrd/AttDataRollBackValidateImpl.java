/*
 * Sets up one onboarding rollback check by passing 10, "wtte_attdata" and a label to the base
 * class. The label is loaded from the wtc-wtp-business resources under key
 * AttDataRollBackValidateImpl_0.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

import kd.bos.dataentity.resource.ResManager;

/**
 * 入职回滚校验：考勤人员存在考勤数据时不能回滚
 */
public class AttDataRollBackValidateImpl extends AbstractRollBackValidateImpl {

    public AttDataRollBackValidateImpl() {
        super(10, "wtte_attdata", ResManager.loadKDString("考勤数据", "AttDataRollBackValidateImpl_0", "wtc-wtp-business", new Object[0]));
    }
}
