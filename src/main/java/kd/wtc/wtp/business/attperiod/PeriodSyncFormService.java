/*
 * Clears the distributed-cache markers that flag an attendance file's period sync as in progress,
 * one key per file boid in the wtp region.
 */
package kd.wtc.wtp.business.attperiod;

import java.util.List;

import kd.bos.cache.DistributeCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;

/**
 * 人员考勤期间同步：正在同步的考勤档案在缓存中有标记（键 wtp_periodsync_fileboid_档案boid）
 */
public class PeriodSyncFormService {

    private static final Log LOG = LogFactory.getLog(PeriodSyncFormService.class);

    private static final String CACHE_REGION = "wtp";

    /**
     * For example, file boid 1001 gives the key wtp_periodsync_fileboid_1001.
     */
    private static final String FILE_BO_ID_KEY_PREFIX = "wtp_periodsync_fileboid_";

    public static PeriodSyncFormService getInstance() {
        return WTCAppContextHelper.getBean(PeriodSyncFormService.class);
    }

    /**
     * 释放考勤档案的同步标记
     * @param fileBoIds 考勤档案boid
     */
    public void removeFileBoIdInRedis(List<Long> fileBoIds) {
        // All keys are built first so the whole list is cleared in one remove call. An empty list
        // passes an empty key array.
        String[] keys = fileBoIds.stream().map(fileBoId -> FILE_BO_ID_KEY_PREFIX + fileBoId).toArray(String[]::new);
        DistributeCache.getCache(CACHE_REGION).remove(keys);
        if (LOG.isInfoEnabled()) {
            LOG.info("PeriodSyncFormService.removeFileBoIdInRedis fileBoIds:{}", fileBoIds);
        }
    }
}
