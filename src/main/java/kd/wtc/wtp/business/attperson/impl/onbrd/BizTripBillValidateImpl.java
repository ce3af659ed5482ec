/*
 * Sets up one onboarding rollback check by passing 30, "wtam_biztripbill" and a label to the base
 * class. The label is loaded from the wtc-wtp-business resources under key
 * BizTripBillValidateImpl_0.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

import kd.bos.dataentity.resource.ResManager;

/**
 * 入职回滚校验：考勤人员存在出差单时不能回滚
 */
public class BizTripBillValidateImpl extends AbstractRollBackValidateImpl {

    public BizTripBillValidateImpl() {
        super(30, "wtam_biztripbill", ResManager.loadKDString("出差单", "BizTripBillValidateImpl_0", "wtc-wtp-business", new Object[0]));
    }
}
