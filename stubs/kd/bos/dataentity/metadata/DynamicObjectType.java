// Stand-in for the platform: the type of a record, its properties.
package kd.bos.dataentity.metadata;

import java.util.List;

public class DynamicObjectType {

    private final List<IDataEntityProperty> properties;

    public DynamicObjectType(List<IDataEntityProperty> properties) {
        this.properties = properties;
    }

    public List<IDataEntityProperty> getProperties() {
        return properties;
    }
}
