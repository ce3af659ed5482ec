/*
 * Converts between the quota trading models and outer types. Deduction rule units become bill
 * entry units, and quota line details, given as either a queried DynamicObject or a pool wrapper,
 * become usable-quota info objects. The list helpers build one-element lists that, unlike
 * Collections.singletonList, accept later adds and removes.
 */
package kd.wtc.wtp.business.cumulate.trading;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.common.deduction.usable.AffluentUsableQuotaInfo;
import kd.wtc.wtbs.common.deduction.usable.UsableQuotaInfo;
import kd.wtc.wtp.business.cumulate.trading.model.AffluentQTLineDetail;
import kd.wtc.wtp.business.cumulate.trading.model.QTLineDetail;

/**
 * 外部参数（单据申请、可用额度查询）与内部模型之间的转换工具
 */
public class QTOuterParamUtils {

    /** 单据分录单位：天 */
    private static final String OUTER_UNIT_DAY = "day";
    /** 单据分录单位：小时 */
    private static final String OUTER_UNIT_HOUR = "hour";

    public static <T> List<T> modifiableSingletonList(T element) {
        List<T> res = new ArrayList<>(1);
        res.add(element);
        return res;
    }

    public static <T> List<T> modifiableSingletonLinkedList(T element) {
        List<T> res = new LinkedList<>();
        res.add(element);
        return res;
    }

    /**
     * 扣减规则单位（D：天，其余为小时）转为单据分录单位
     */
    public static String convert2OuterBillUnit(String innerUnit) {
        // Only the exact string D maps to day; null, a lowercase d or any other code maps to hour.
        return "D".equals(innerUnit) ? OUTER_UNIT_DAY : OUTER_UNIT_HOUR;
    }

    /**
     * @param lineDetailDyn 按 QTLineDetailDBService.SELECT 查询的定额明细
     * @param unit 扣减规则单位
     */
    public static UsableQuotaInfo parse2UsableQuotaInfo(DynamicObject lineDetailDyn, String unit) {
        // Values are copied as read, so a null usablevalue or canbeodvalue stays null in the
        // result.
        UsableQuotaInfo info = new UsableQuotaInfo();
        info.setDetailId(lineDetailDyn.getLong("id"));
        info.setQtTypeId(lineDetailDyn.getLong("qttype.id"));
        info.setUnit(convert2OuterBillUnit(unit));
        info.setUsableValue(lineDetailDyn.getBigDecimal("usablevalue"));
        info.setCanBeOdValue(lineDetailDyn.getBigDecimal("canbeodvalue"));
        return info;
    }

    /**
     * @param detailWrapper 明细池中的明细，担保值取实际可用的部分
     * @param unit 扣减规则单位
     */
    public static AffluentUsableQuotaInfo parse2AffluentUsableQuotaInfo(AffluentQTLineDetail detailWrapper, String unit) {
        QTLineDetail detail = detailWrapper.getSrc();
        AffluentUsableQuotaInfo info = new AffluentUsableQuotaInfo();
        info.setDetailId(detail.getId());
        info.setQtTypeId(detail.getQtTypeId());
        info.setUnit(convert2OuterBillUnit(unit));
        info.setUsableValue(detail.getUsableValue());
        info.setCanBeOdValue(detail.getCanBeOdValue());
        // The extra value is reduced by any negative usable value, while the usable and overdraft
        // values are copied unadjusted. For example, usable -2 and extra 5 give 3.
        info.setExtraValue(detailWrapper.getActualCanBeUseExtraValue());
        return info;
    }
}
