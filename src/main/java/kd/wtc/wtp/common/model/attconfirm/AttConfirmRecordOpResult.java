/*
 * Serializable operation result passed to the result page. Having no fields, it reaches that page
 * as the JSON "{}" in the helper test.
 */
package kd.wtc.wtp.common.model.attconfirm;

import java.io.Serializable;

/**
 * 考勤确认记录操作结果，传给结果展示页面
 */
public class AttConfirmRecordOpResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
