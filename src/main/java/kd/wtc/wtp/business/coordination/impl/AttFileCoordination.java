/*
 * Serves as the base for attendance-file coordinations. Subclasses supply dataMapping and
 * coordinationExecute and store file records under ATT_FILE. The helpers pass the file list, the
 * message and the wrapper unchanged to the shared CoordinationOperateExecutor and return its
 * single OperationResult as is.
 */
package kd.wtc.wtp.business.coordination.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.wtc.wtp.business.coordination.ICoordination;
import kd.wtc.wtp.business.coordination.execute.CoordinationOperateExecutor;
import kd.wtc.wtp.business.coordination.helper.CoordinationHelper;
import kd.wtc.wtp.business.coordination.wrapper.TranChangeWrapper;

/**
 * 考勤档案协作：新建或更新考勤档案
 */
public abstract class AttFileCoordination implements ICoordination {

    /**
     * 数据映射结果中考勤档案的key
     */
    public static final String ATT_FILE = "attFile";

    /**
     * Left empty so that file coordinations need no pre-execution step; a subclass overrides it
     * only if it must adjust the mapped records first.
     */
    @Override
    public void beforeExecute(DynamicObject messageDy, TranChangeWrapper tranChangeWrapper, Map<String, List<DynamicObject>> dyMap) {
    }

    /**
     * 人员变动生效日的考勤档案，无则返回null
     */
    protected DynamicObject initCurrentFile(TranChangeWrapper tranChangeWrapper) {
        return CoordinationHelper.getInstance().initCurrentAttFile(tranChangeWrapper);
    }

    /**
     * Creates the given file records through the executor's addAttFile and returns that call's
     * result without checking it.
     */
    protected OperationResult newAttFile(List<DynamicObject> attFileDyList, DynamicObject messageDy, TranChangeWrapper tranChangeWrapper) {
        return CoordinationOperateExecutor.getInstance().addAttFile(attFileDyList, messageDy, tranChangeWrapper);
    }

    /**
     * Delegates to the executor's updateAttFileAndSch. QuitRollbackCoordination calls it to save
     * the restored file version.
     */
    protected OperationResult updateAttFile(List<DynamicObject> attFileDyList, DynamicObject messageDy, TranChangeWrapper tranChangeWrapper) {
        return CoordinationOperateExecutor.getInstance().updateAttFileAndSch(attFileDyList, messageDy, tranChangeWrapper);
    }
}
