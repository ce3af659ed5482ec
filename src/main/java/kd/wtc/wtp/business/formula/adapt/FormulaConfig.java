/*
 * The calculation settings a FormulaService runs with. Only the default settings exist so far.
 */
package kd.wtc.wtp.business.formula.adapt;

/**
 * description: 公式计算配置
 */
public class FormulaConfig {

    public static FormulaConfig defaultConfig() {
        return new FormulaConfig();
    }
}
