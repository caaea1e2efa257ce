// Stand-in for the platform: a report's filter, its items by key.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterInfo {

    private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();

    /** Replaces an item of the same key. */
    public void addFilterItem(String key, Object value) {
        items.put(key, new FilterItemInfo(key, value));
    }

    public FilterItemInfo getFilterItem(String key) {
        return items.get(key);
    }

    public List<FilterItemInfo> getFilterItems() {
        return new ArrayList<>(items.values());
    }
}
