// Stand-in of the platform class: a base-data field; its complex type is the type of the referenced entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp implements IDataEntityProperty {
    private final String name;
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        this.name = name;
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getComplexType() {
        return new DynamicObjectType(baseEntityId);
    }
}
