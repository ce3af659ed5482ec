/*
 * Supplies the value of one calculation item for a parameter id (an attendance file). A
 * FormulaService's providers are keyed by the item's unique code and take precedence over retrieved
 * and context values.
 */
package kd.wtc.wtp.business.formula.adapt.provider;

import java.util.Map;

/**
 * description: 数据提供器
 */
public interface DataProvider {

    Object provide(String paramId, Map<String, Object> contextMap);
}
