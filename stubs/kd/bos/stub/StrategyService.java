// Stand-in of the remote service hrcs/IHRCSStrategyService: the HR business units (hrbu) that the employee
// management strategy (hrcs_orgstrategy rows: adminorg, businesstype, hrbu) gives an admin org for a business type.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class StrategyService {
    public List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> orgIdToBusinessTypes, Long businessObjectId) {
        List<Map<String, Long>> result = new ArrayList<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_orgstrategy");
        orgIdToBusinessTypes.forEach((adminOrgId, businessTypes) -> {
            for (DynamicObject strategy : helper.loadDynamicObjectArray(new QFilter[] {
                new QFilter("adminorg", "=", adminOrgId), new QFilter("businesstype", "in", businessTypes)})) {
                Map<String, Long> row = new HashMap<>();
                row.put("adminOrgId", adminOrgId);
                row.put("hrBuId", strategy.getLong("hrbu"));
                result.add(row);
            }
        });
        return result;
    }

    /** The extra parameters (region, person and position ids) do not narrow the strategy here. */
    public List<Map<String, Long>> getHrBuByBusinessTypeForExt(Map<Long, Set<Long>> orgIdToBusinessTypes,
        Long businessObjectId, Map<String, Object> extParams) {
        return getHrBuByBusinessType(orgIdToBusinessTypes, businessObjectId);
    }
}
