// Stand-in of the platform class: loggers of the attendance services.
package kd.wtc.wtbs.common.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WTCLogFactory {
    public static Log getLog(Class<?> type) {
        return LogFactory.getLog(type);
    }
}
