/*
 * Makes sure the mobile leave-and-attendance rule scene carries the org and adminorg dynamic
 * properties on its attfilebase input parameter, appending either one only when it is missing. It
 * loads the scene record with number wtc_scene_mobilescheme, walks its input-parameter entries and
 * edits each matching entry's JSON array in place. It saves the whole scene once at the end, and
 * only if something was added, so a second run finds both names and writes nothing.
 */
package kd.wtc.wtp.business.upgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 首页-移动端假勤场景规则集升级任务
 *
 */
public class WTSSHomeRuleEngineUpgradeService {
	private static final Log  LOG = LogFactory.getLog(WTSSHomeRuleEngineUpgradeService.class);
	public static final String NAME ="Name";
	public static final String ADMIN_ORG="adminorg";
	public static final String ORG="org";
	/**
	 * 增量升级场景规则集任务
	 */
	public void startUpgradeTask() {
		LOG.info("RuleEngineUpgradeTask, start");

		HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_scene");
		DynamicObject dynamicObject = helper.loadDynamicObject(new QFilter[] {
				new QFilter("number", "=", "wtc_scene_mobilescheme")
		});
		// An id of 0 is treated the same as no record, so nothing is read or saved.
		if (dynamicObject == null || dynamicObject.getLong("id") == 0) {
			LOG.info("RuleEngineUpgradeTask, scene not found");
			return;
		}
		boolean updateRule = false;
		DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("sceneinputparams");

		for (DynamicObject entry : entries) {
			String number = entry.getString("inputnumber");
			if (!StringUtils.equals("attfilebase", number)) {
				continue;
			}
			String propsText = entry.getString("inputdynprop");
			JSONArray props = JSONArray.parseArray(propsText);
			// When parsing yields null, an empty array stands in, so both properties get appended.
			if (props == null) {
				props = new JSONArray();
			}
			boolean hasOrg = false;
			boolean hasAdminOrg = false;
			for (Object prop : props) {
				// Each element is read as a Map, because fastjson objects implement Map, and
				// matching is done on the "Name" key alone.
				Map propMap = (Map)prop;
				Object name = propMap.get(NAME);
				if(name !=null){
					if(ORG.equals(name)) {
						hasOrg = true;
					}
					if(ADMIN_ORG.equals(name)) {
						hasAdminOrg = true;
					}
				}
			}
			if(!hasOrg){
				JSONObject orgObj = JSONObject.parseObject(
						"{\"fDName\":\"考勤管理组织\",\"fName\":\"考勤管理组织\",\"Name\":\"org\"}");
				props.add(orgObj);
				updateRule = true;
			}
			if(!hasAdminOrg){
				JSONObject adminOrgObj = JSONObject.parseObject(
						"{\"fDName\":\"行政组织\",\"fName\":\"行政组织\",\"Name\":\"adminorg\"}");
				props.add(adminOrgObj);
				updateRule = true;
			}
			if(updateRule){
				propsText = props.toJSONString();
				entry.set("inputdynprop", propsText);
			}

		}
		// The scene is saved in one call after all entries are processed.
		if(updateRule){
			helper.updateOne(dynamicObject);
		}
	}



}
