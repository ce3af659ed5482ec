/*
 * Constants of attendance confirmation: the fields left out when a confirmation bill is copied
 * into its history.
 */
package kd.wtc.wtp.common.constants.attconfirm;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 考勤确认常量
 */
public class AttConfirmConstants {

    /**
     * 考勤确认单据生成单据历史时不复制的字段
     */
    public static final Set<String> IGNOREFILEDSET = Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("id")));

    /**
     * Only static constants, so no instances.
     */
    private AttConfirmConstants() {
    }
}
