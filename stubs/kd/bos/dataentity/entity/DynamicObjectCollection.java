// Stand-in for the platform: a list of records, such as an entry or a query's rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    public DynamicObjectCollection() {
    }

    DynamicObjectCollection(List<Map<String, Object>> rows) {
        rows.forEach(row -> add(new DynamicObject(row)));
    }

    /** The rows of a data set, each keyed by the field names. */
    public static DynamicObjectCollection of(DataSet dataSet) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        String[] names = dataSet.getRowMeta().getFieldNames();
        dataSet.forEach(row -> {
            DynamicObject obj = new DynamicObject();
            for (String name : names) {
                obj.set(name, row.get(name));
            }
            result.add(obj);
        });
        return result;
    }
}
