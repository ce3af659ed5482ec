/*
 * Sets up one onboarding rollback check by passing 60, "wtam_validcard" and a label to the base
 * class. The label is loaded from the wtc-wtp-business resources under key
 * ValidCardRollBackValidateImpl_0.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

import kd.bos.dataentity.resource.ResManager;

/**
 * 入职回滚校验：考勤人员存在有效卡时不能回滚
 */
public class ValidCardRollBackValidateImpl extends AbstractRollBackValidateImpl {

    public ValidCardRollBackValidateImpl() {
        super(60, "wtam_validcard", ResManager.loadKDString("有效卡", "ValidCardRollBackValidateImpl_0", "wtc-wtp-business", new Object[0]));
    }
}
