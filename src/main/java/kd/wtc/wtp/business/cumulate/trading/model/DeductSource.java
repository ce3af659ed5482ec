package kd.wtc.wtp.business.cumulate.trading.model;

/**
 * 扣减来源，以 name() 存入处理记录明细的 deductsource
 */
public enum DeductSource {
    /** 从明细可用/可透支扣减 */
    pool,
    /** 消尽时从明细转为失效 */
    pool_ivd,
    /** 从父单据冻结的担保值扣减 */
    parent,
    /** 0 值日期 */
    empty;

    /**
     * @return 是否来自明细池（退还时需还回明细）
     */
    public static boolean fromPool(String deductSource) {
        return pool.name().equals(deductSource) || pool_ivd.name().equals(deductSource);
    }
}
