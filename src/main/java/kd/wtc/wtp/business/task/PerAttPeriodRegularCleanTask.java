/*
 * A scheduled clean-up job for personal attendance periods. It queries period ids with business
 * status "0", removes duplicates, and passes them to
 * PeriodServiceHelper.checkPerAttPeriodReferences. The ids that call returns are deleted from
 * wtp_perattperiod. The job returns early when either the query or the reference check yields
 * nothing.
 */
package kd.wtc.wtp.business.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.web.attperiod.PerAttPeriodQueryServiceImpl;
import kd.wtc.wtbs.common.model.period.PerAttPeriodQueryParam;
import kd.wtc.wtp.business.attperiod.PeriodServiceHelper;

/**
 * @Description 人员考勤期间清理  清理无效且未被引用的期间数据
 */
public class PerAttPeriodRegularCleanTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(PerAttPeriodRegularCleanTask.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("PerAttPeriodRegularCleanTask start");
        }
        // 查询出可以清理的数据
        PerAttPeriodQueryParam queryParam = new PerAttPeriodQueryParam();
        // 1. 按照业务状态 为无效
        queryParam.setBusiStatus("0");
        // Only the id property is loaded, because the ids are all that the reference check and the
        // delete need.
        queryParam.setProperties("id");
        List<DynamicObject> perAttPeriodList = PerAttPeriodQueryServiceImpl.getInstance().queryPerAttPeriodDy(queryParam);
        if (CollectionUtils.isEmpty(perAttPeriodList)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("PerAttPeriodRegularCleanTask.invalidPerAttPeriodId is empty.");
            }
            return;
        }
        // distinct stops an id that appears in several rows from being checked or deleted more
        // than once.
        Object[] array = perAttPeriodList.stream().map(dy -> dy.get("id")).distinct().toArray();
        if (LOG.isDebugEnabled()) {
            LOG.debug("PerAttPeriodRegularCleanTask.invalidPerAttPeriodId :{} ", Arrays.toString(array));
        }
        // The list this call returns is the exact set passed to delete, so which periods get
        // removed depends on it. Ids missing from the list are left untouched.
        List<Object> deleteList = PeriodServiceHelper.getInstance().checkPerAttPeriodReferences(array, false);
        if (CollectionUtils.isEmpty(deleteList)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("PerAttPeriodRegularCleanTask.deleteList is empty.");
            }
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("PerAttPeriodRegularCleanTask.deleteList : {} ", deleteList);
        }
        // 执行删除任务
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_perattperiod");
        // Deletes by primary key in one call on the wtp_perattperiod entity.
        helper.delete(deleteList.toArray());
        if (LOG.isDebugEnabled()) {
            LOG.debug("PerAttPeriodRegularCleanTask end");
        }
    }

}
