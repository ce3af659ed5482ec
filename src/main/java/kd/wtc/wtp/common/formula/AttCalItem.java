/*
 * An item a formula reads: a scene field, an attendance item or a constant parameter.
 */
package kd.wtc.wtp.common.formula;

/**
 * description: 公式计算项
 */
public class AttCalItem extends AttItem {
}
