/*
 * View helpers shared by the attendance-file pages: opening related lists from a page. The list is
 * opened through the caller's view, and the jump parameters travel as custom params for the list's
 * own plug-in to read.
 */
package kd.wtc.wtp.business.utils;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.wtc.wtp.common.constants.AttFileConstants;

/**
 * 页面跳转工具
 */
public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * 打开原始卡记录列表
     *
     * @param param 跳转参数（attFileBoIdList、startdate、enddate）
     * @param view 当前页面
     * @param showType 打开方式
     */
    public static void jumpSignCardListView(Map<String, Object> param, IFormView view, ShowType showType) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId(AttFileConstants.SIGN_CARD_ENTITY);
        listShowParameter.getOpenStyle().setShowType(showType);
        listShowParameter.setCustomParams(param);
        view.showForm(listShowParameter);
    }
}
