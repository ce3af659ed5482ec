/*
 * Base for rollback checks that refuse persons who still have rows in one entity. validate reads
 * the attperson column of that entity for the context's person ids. It adds one formatted message
 * per person found, naming the person and the subclass's data name. When no row is found, the
 * result carries no messages.
 */
package kd.wtc.wtp.business.attperson.impl.onbrd;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.business.attperson.AttPersonValidateService;
import kd.wtc.wtp.common.model.attperson.WTCPersonContext;
import kd.wtc.wtp.common.model.attperson.WTCPersonValidateResult;

/**
 * 入职回滚校验：考勤人员在该数据存储中仍有数据时不能回滚，每个这样的人员一条提示
 */
public abstract class AbstractRollBackValidateImpl implements AttPersonValidateService {

    private final int validateIndex;

    private final String entityNumber;

    // 提示中的数据名称
    private final String dataName;

    protected AbstractRollBackValidateImpl(int validateIndex, String entityNumber, String dataName) {
        this.validateIndex = validateIndex;
        this.entityNumber = entityNumber;
        this.dataName = dataName;
    }

    @Override
    public int getValidateIndex() {
        return validateIndex;
    }

    @Override
    public WTCPersonValidateResult validate(WTCPersonContext wtcPersonContext) {
        List<Long> attPersonIdList = wtcPersonContext.getAttPersonIdList();
        // Only the person column is read, and the set collapses many rows of one person into a
        // single entry.
        Set<Long> hasDataPersonIds = Arrays.stream(new HRBaseServiceHelper(entityNumber).queryOriginalArray("attperson",
                new QFilter[] {new QFilter("attperson", "in", attPersonIdList)}))
            .map(dy -> dy.getLong("attperson")).collect(Collectors.toSet());
        // The template takes the person label first and the data name second.
        String tips = ResManager.loadKDString("考勤人员“%1$s”存在%2$s，不能回滚。", "AbstractRollBackValidateImpl_0",
            "wtc-wtp-business", new Object[0]);
        WTCPersonValidateResult result = new WTCPersonValidateResult();
        // Refusals follow the caller's person order; a person missing from the person map is named by id.
        attPersonIdList.stream().filter(hasDataPersonIds::contains).distinct().forEach(personId -> {
            // The distinct call above keeps one message per person even when the context list
            // repeats an id.
            DynamicObject personDy = wtcPersonContext.getAttPersonDyMap().get(personId);
            result.addErrorMsg(String.format(tips, personDy == null ? personId : personDy.getString("name"), dataName));
        });
        return result;
    }
}
