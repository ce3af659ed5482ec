// Stand-in of the platform class: an entity type named by its entity, with the properties its
// objects hold.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this(name, Collections.emptyList());
    }

    public DynamicObjectType(String name, Collection<String> propertyNames) {
        this.name = name;
        propertyNames.forEach(p -> properties.add(new DynamicProperty(p)));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public String getDBRouteKey() {
        return name != null && name.contains("_") ? name.substring(0, name.indexOf('_')) : name;
    }
}
