package kd.tmc.tmbrm.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 决策分析公共方法
 */
public class DecisionCommonHelper {

    /**
     * The distinct non-null values of a field.
     */
    public static <T> Set<T> getFieldValues(DataSet dataSet, String field, Class<T> type) {
        Set<T> values = new HashSet<>();
        for (Row row : dataSet) {
            Object value = row.get(field);
            if (value != null) {
                values.add(type.cast(value));
            }
        }
        return values;
    }

    /**
     * Keeps the rows where any of the fields is neither null nor zero.
     */
    public static DataSet removeNoDataTreeDs(DataSet dataSet, List<String> fields) {
        StringBuilder hasData = new StringBuilder("1=0");
        for (String field : fields) {
            hasData.append(" OR (").append(field).append(" != null AND ").append(field).append(" != 0)");
        }
        return dataSet.filter(hasData.toString());
    }
}
