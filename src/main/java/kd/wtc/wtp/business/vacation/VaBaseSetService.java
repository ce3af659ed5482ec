/*
 * Turns one fixed wtbd_scenerulecfg record into a lookup from field id to a display label. Each
 * entry gives a group name, and each of its sub-entries gives a field plus an optional display
 * name. Each field is labelled "group-name".
 */
package kd.wtc.wtp.business.vacation;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCSerializationUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Maps;

/**
 * 基础设置接口服务
 */
public class VaBaseSetService {

    private static final Log LOG = LogFactory.getLog(VaBaseSetService.class);

    private final static HRBaseServiceHelper WTBD_SCENERULECFG_HELPER = new HRBaseServiceHelper("wtbd_scenerulecfg");

    /**
     * Returns an empty map when the record is missing, so callers never get null.
     */
    public Map<String, LocaleString> parseVaSceneRule() {
        // 数据源、格式转换
        Map<String, LocaleString> resMap = Maps.newHashMapWithExpectedSize(16);

        // 员工信息
        DynamicObject vaSceneRule = WTBD_SCENERULECFG_HELPER.loadSingle(1807898543386553344L);
        if (vaSceneRule == null) {
            return resMap;
        }
        DynamicObjectCollection entryList = vaSceneRule.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryDyn : entryList) {
            String inputGroupName = entryDyn.getString("inputname");

            DynamicObjectCollection subEntryEntity = entryDyn.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subEntry : subEntryEntity) {
                LocaleString displayLocaleString = new LocaleString();
                ILocaleString displayName = subEntry.getLocaleString("fielddisplayname");
                DynamicObject retrievalItem = subEntry.getDynamicObject("fieldid");

                if (LOG.isDebugEnabled()) {
                    LOG.debug("解析员工信息校验字段：displayName:{}, retrievalItem:{}", displayName, WTCSerializationUtils.toJsonString(retrievalItem));
                }

                // Falls back to the field's own name when the configured display name is null,
                // empty or has a blank value in the current locale.
                if (retrievalItem != null && (displayName == null || displayName.isEmpty() || WTCStringUtils.isEmpty(displayName.getLocaleValue()))) {
                    displayName = retrievalItem.getLocaleString("name");
                }

                // Rows still lacking a name or a field are skipped rather than stored with a
                // partial label.
                if (displayName == null || retrievalItem == null) {
                    continue;
                }

                // Only the current-locale value is set. For example, group "A" with field name "B"
                // gives the label "A-B".
                displayLocaleString.setLocaleValue(inputGroupName + "-" + displayName.getLocaleValue());

                String retrievalItemId = retrievalItem.getString("id");
                // If two sub-entries point at the same field id, the later one overwrites the
                // earlier label.
                resMap.put(retrievalItemId, displayLocaleString);
            }
        }
        return resMap;
    }


}
