/*
 * Builds the show parameter of a child form: form id, show type, target container (InContainer
 * only), close callback, custom params and status. The caller shows it.
 */
package kd.wtc.wtp.utils;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * description: 弹窗工具类
 */
public class WTCSheetUtil {

    private WTCSheetUtil() {
    }

    public static FormShowParameter showFormParameter(ShowType showType, String targetKey, String formId,
        CloseCallBack closeCallBack, Map<String, Object> customParams, OperationStatus status) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setShowType(showType);
        if (ShowType.InContainer == showType) {
            parameter.setTargetKey(targetKey);
        }
        parameter.setCloseCallBack(closeCallBack);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        parameter.setStatus(status);
        return parameter;
    }
}
