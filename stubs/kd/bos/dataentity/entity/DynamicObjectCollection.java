// Stand-in for the platform: a list of records, such as an entry or a query's rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    public DynamicObjectCollection() {
    }

    DynamicObjectCollection(List<Map<String, Object>> rows) {
        rows.forEach(row -> add(new DynamicObject(row)));
    }
}
