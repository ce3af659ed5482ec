// Stand-in of the platform class: an upgrade run by the scheduler as the preset job getJobId() of the
// schedule getScheduleId(); the job runs process().
package kd.wtc.wtbs.business.task.upgrade;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.executor.AbstractTask;

public abstract class AbstractWtcTaskUpgrade extends AbstractTask {
    protected abstract String getJobId();

    protected abstract String getScheduleId();

    protected abstract boolean process();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        if (!process()) {
            throw new KDBizException("upgrade job " + getJobId() + " of schedule " + getScheduleId() + " failed");
        }
    }
}
