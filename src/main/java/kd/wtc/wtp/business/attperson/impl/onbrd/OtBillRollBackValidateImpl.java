/*
 * Sets up one onboarding rollback check by passing 40, "wtam_otbill" and a label to the base
 * class. The label is loaded from the wtc-wtp-business resources under key
 * OtBillRollBackValidateImpl_0.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

import kd.bos.dataentity.resource.ResManager;

/**
 * 入职回滚校验：考勤人员存在加班单时不能回滚
 */
public class OtBillRollBackValidateImpl extends AbstractRollBackValidateImpl {

    public OtBillRollBackValidateImpl() {
        super(40, "wtam_otbill", ResManager.loadKDString("加班单", "OtBillRollBackValidateImpl_0", "wtc-wtp-business", new Object[0]));
    }
}
