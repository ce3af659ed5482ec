/*
 * The attendance item a formula writes its result to.
 */
package kd.wtc.wtp.common.formula;

/**
 * description: 公式结果项
 */
public class AttResultItem extends AttItem {
}
