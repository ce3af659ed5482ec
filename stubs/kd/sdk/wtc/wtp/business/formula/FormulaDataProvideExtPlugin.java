// Stand-in of the platform extension interface: a customer plugin that may add or change the item
// values of a formula calculation (parameter id -> unique code -> value).
package kd.sdk.wtc.wtp.business.formula;

import java.util.Map;

public interface FormulaDataProvideExtPlugin {
    void provideData(Map<String, Map<String, Object>> paramIdToParamMap);
}
