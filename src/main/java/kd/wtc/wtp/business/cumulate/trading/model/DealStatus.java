/*
 * Maps deal status codes to four states and moves each state between the locked and unlocked forms
 * of the used and frozen families.
 */
package kd.wtc.wtp.business.cumulate.trading.model;

/**
 * 处理记录状态，code 存入 dealstate
 */
public enum DealStatus {
    USED("used"), USED_LOCK("used_lock"), FROZEN("frozen"), FROZEN_LOCK("frozen_lock");

    public final String code;

    DealStatus(String code) {
        this.code = code;
    }

    public static DealStatus get(String code) {
        for (DealStatus status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        // An unknown or null code gives null, which isLock and isFrozen both treat as false.
        return null;
    }

    public static boolean isLock(String code) {
        DealStatus status = get(code);
        return status == USED_LOCK || status == FROZEN_LOCK;
    }

    public static boolean isFrozen(String code) {
        DealStatus status = get(code);
        return status == FROZEN || status == FROZEN_LOCK;
    }

    /**
     * @return 锁定后的状态，已锁定的保持不变
     */
    public DealStatus toLock() {
        // Any state outside the used family, such as FROZEN, becomes FROZEN_LOCK.
        return this == USED || this == USED_LOCK ? USED_LOCK : FROZEN_LOCK;
    }

    /**
     * @return 解锁后的状态，未锁定的保持不变
     */
    public DealStatus unLock() {
        return this == USED || this == USED_LOCK ? USED : FROZEN;
    }
}
