// Stand-in for the treasury base: reads a report's query parameters.
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;

public class SnapDataHelper {

    /** The filter items as a map of key to value. */
    public static Map<String, Object> transQueryParam(ReportQueryParam queryParam) {
        Map<String, Object> params = new HashMap<>();
        queryParam.getFilter().getFilterItems().forEach(item -> params.put(item.getPropName(), item.getValue()));
        return params;
    }
}
