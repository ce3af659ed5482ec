/*
 * Sets up one onboarding rollback check by passing 50, "wtam_vabill" and a label to the base
 * class. The label is loaded from the wtc-wtp-business resources under key
 * VaBillRollBackValidateImpl_0.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

import kd.bos.dataentity.resource.ResManager;

/**
 * 入职回滚校验：考勤人员存在休假单时不能回滚
 */
public class VaBillRollBackValidateImpl extends AbstractRollBackValidateImpl {

    public VaBillRollBackValidateImpl() {
        super(50, "wtam_vabill", ResManager.loadKDString("休假单", "VaBillRollBackValidateImpl_0", "wtc-wtp-business", new Object[0]));
    }
}
