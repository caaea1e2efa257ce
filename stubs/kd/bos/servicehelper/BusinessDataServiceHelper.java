// Stand-in for the platform: loads whole records from the JSON data file.
package kd.bos.servicehelper;

import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The first matching record with its references and entries, or null; every field is loaded. */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<QueryServiceHelper.Record> records = QueryServiceHelper.find(entity, filters, new HashSet<>());
        return records.isEmpty() ? null : new DynamicObject(records.get(0).fields);
    }
}
