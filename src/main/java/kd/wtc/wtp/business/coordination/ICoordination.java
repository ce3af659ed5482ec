/*
 * Defines one coordination step for a personnel change message. dataMapping builds named lists of
 * records from the message and the change wrapper, beforeExecute receives that map, and
 * coordinationExecute receives it again and returns the operation results. Each implementation
 * shown reads in coordinationExecute the key that its own dataMapping writes.
 */
package kd.wtc.wtp.business.coordination;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.wtc.wtp.business.coordination.wrapper.TranChangeWrapper;

/**
 * 一类人事变动的协作：数据映射、执行前处理、执行
 */
public interface ICoordination {

    Map<String, List<DynamicObject>> dataMapping(DynamicObject messageDy, TranChangeWrapper tranChangeWrapper);

    void beforeExecute(DynamicObject messageDy, TranChangeWrapper tranChangeWrapper, Map<String, List<DynamicObject>> dyMap);

    List<OperationResult> coordinationExecute(DynamicObject messageDy, TranChangeWrapper tranChangeWrapper,
                                              Map<String, List<DynamicObject>> dyMap);
}
