// Stand-in of the platform's form model: holds the data object of a form. Fields of entries and
// base-data fields are declared with entryField/basedataField (the form metadata); a base-data
// field set by id resolves the object from the store, else from the entity's DataEntityCacheManager.
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class DataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final Map<String, String> fieldEntries = new HashMap<>();
    private final Map<String, IDataEntityProperty> properties = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** Declares fields that belong to an entry. */
    public DataModel entryField(String entryKey, String... fields) {
        for (String field : fields) {
            fieldEntries.put(field.toLowerCase(), entryKey);
        }
        return this;
    }

    /** Declares a base-data field referencing the given entity. */
    public DataModel basedataField(String field, String baseEntityId) {
        properties.put(field.toLowerCase(), new BasedataProp(field, baseEntityId));
        return this;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored, so the same object comes back either way, whereas in the
     * platform model the flag decides whether entry rows are loaded into it.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return properties.get(name.toLowerCase());
    }

    /**
     * No property-change events reach form plugins here, unlike the platform model, which raises
     * them for a setValue made outside beginInit/endInit.
     */
    @Override
    public void setValue(String name, Object value) {
        dataEntity.set(name, resolve(name, value));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entryKey = fieldEntries.get(name.toLowerCase());
        if (entryKey == null) {
            throw new IllegalArgumentException("field " + name + " is not declared in an entry");
        }
        getEntryEntity(entryKey).get(row).set(name, resolve(name, value));
    }

    private Object resolve(String name, Object value) {
        IDataEntityProperty property = getProperty(name);
        if (!(property instanceof BasedataProp) || value == null || value instanceof DynamicObject) {
            return value;
        }
        if (DynamicObject.toLong(value) == 0L) {
            return null;
        }
        BasedataProp basedataProp = (BasedataProp) property;
        return DataStore.load(basedataProp.getBaseEntityId(), new QFilter[] {new QFilter("id", QCP.equals, value)}, null)
            .stream().findFirst()
            .orElseGet(() -> new DataEntityCacheManager(basedataProp.getComplexType()).get(value));
    }

    @Override
    public void beginInit() {
        // no change events in the stand-in
    }

    @Override
    public void endInit() {
        // no change events in the stand-in
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    /**
     * Rows are only appended, and no new-entry-row events are raised for them as the platform
     * model does.
     */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = rows.size();
            rows.addNew();
        }
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }
}
