/*
 * Constants of the operation validators: ids of preset validate-step records (wtp_validatestep).
 */
package kd.wtc.wtp.constants.attfile;

/**
 * 操作校验常量
 */
public interface ValidateConst {

    /**
     * 校验步骤：停止考勤日期之后存在业务单据
     */
    Long BILL_VALIDATETYPE_ID = 2077718105785608192L;
}
