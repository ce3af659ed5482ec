// Stand-in of the platform class: a multi-select base-data property; its rows link one base-data object each.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    public MulBasedataProp(String name) {
        super(name);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return new DynamicObjectType(getName());
    }
}
