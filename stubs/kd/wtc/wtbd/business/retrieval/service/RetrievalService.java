// Stand-in of the platform class: retrieves scene-field items for attendance-file day dimensions. A
// unique code of a wtbd_scenefieldcfg row is a field whose "number" is a property of the attendance
// file (wtp_attfilebase) version valid on the day; its type comes from the row's "type". Codes that
// are not scene fields are left to the caller. Dimensions and codes accumulate on the bean.
package kd.wtc.wtbd.business.retrieval.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.wtc.wtbd.common.constants.retrieval.WTCDataTypeEnum;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;

public class RetrievalService<T> {
    private final List<T> dimensions = new ArrayList<>();
    private final Set<String> unicodes = new HashSet<>();
    private final Map<String, WTCDataTypeEnum> unicodeTypes = new HashMap<>();

    public void addRetrievalDimension(List<T> dims) {
        dimensions.addAll(dims);
    }

    public void addRetrievalUnicode(Set<String> codes) {
        unicodes.addAll(codes);
    }

    public void retrievalData() {
        if (unicodes.isEmpty()) {
            return;
        }
        List<DynamicObject> fields = DataStore.load("wtbd_scenefieldcfg",
            new QFilter[] {new QFilter("uniquecode", "in", new ArrayList<>(unicodes))}, null);
        for (DynamicObject field : fields) {
            unicodeTypes.put(field.getString("uniquecode"), WTCDataTypeEnum.ofItemType(field.getString("type")));
        }
        for (T dim : dimensions) {
            if (!(dim instanceof RetrievalAttFileDateDimension)) {
                continue;
            }
            RetrievalAttFileDateDimension fileDay = (RetrievalAttFileDateDimension) dim;
            DynamicObject file = DataStore.load("wtp_attfilebase", new QFilter[] {
                new QFilter("boid", "=", fileDay.getAttFileBoId()),
                WTCHisServiceHelper.getDateQFilter(fileDay.getOwnDate(), fileDay.getOwnDate(), "bsed", "bsled")}, null)
                .stream().findFirst().orElse(null);
            if (file == null) {
                continue;
            }
            for (DynamicObject field : fields) {
                Object value = file.get(field.getString("number"));
                fileDay.getRetrievalData().put(field.getString("uniquecode"),
                    value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
    }

    public Map<String, WTCDataTypeEnum> getUnicodeTypes() {
        return unicodeTypes;
    }
}
