/*
 * Ids of preset records the formula editor and the formula services rely on: the two preset
 * retrieval rules (wtbd_scenerulecfg) of the attendance and quota scenes, the fixed element
 * categories (wtbd_scenefieldcfg rows) of the item tree, and the preset quota result item
 * (wtbd_attitem), whose unique code is FM$A$A$3101_S.
 */
package kd.wtc.wtp.constants.formula;

/**
 * description: 计算公式常量
 */
public interface FormulaConstants {

    /**
     * 考勤核算场景预置检索规则
     */
    long PRESET_RETRIEVALRULE_AE_1070_S = 1070L;

    /**
     * 定额场景预置检索规则
     */
    long PRESET_RETRIEVALRULE_QE_1080_S = 1080L;

    /**
     * 属性结果集分类
     */
    long CALELEMENT_OF_ATTRESULT = 1010L;

    /**
     * 原始字段项目分类
     */
    long CALELEMENT_CATEGORY_OF_ORIGINAL_ITEM = 1020L;

    /**
     * 预置字段项目分类
     */
    long CALELEMENT_CATEGORY_OF_PRESET_ITEM = 1030L;

    /**
     * 自定义字段项目分类
     */
    long CALELEMENT_CATEGORY_OF_CUSTOM_ITEM = 1040L;

    /**
     * 常量设置分类
     */
    long CALELEMENT_CATEGORY_OF_CONSTPARAM = 1050L;

    /**
     * 定额预置结果项目
     */
    long PRESET_QT_RESULTITEM_ID = 3101L;
}
