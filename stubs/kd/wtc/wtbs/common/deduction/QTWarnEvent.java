// Stand-in of the platform enum: warnings a quota apply result may carry.
package kd.wtc.wtbs.common.deduction;

public enum QTWarnEvent {
    disposableExtraFreeze
}
