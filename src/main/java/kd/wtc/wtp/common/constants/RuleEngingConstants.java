package kd.wtc.wtp.common.constants;

/**
 * 规则引擎常量
 */
public interface RuleEngingConstants {
}
