package kd.wtc.wtp.business.cumulate.trading.model;

/**
 * 处理记录的操作类型，以 name() 存入 dealoperate
 */
public enum DealOperate {
    deduct, amend, frozen, lock, unlock
}
