// Stand-in of the platform class: the type of a main entity.
package kd.bos.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, Collection<String> propertyNames) {
        super(name, propertyNames);
    }

    public String getMainOrg() {
        return getProperties().containsKey("org") ? "org" : null;
    }
}
