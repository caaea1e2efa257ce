// Stand-in for the platform: queries over the JSON data file named by the system property kd.data.
package kd.bos.servicehelper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * The data file is an object of entity name to rows. A reference is a nested object with its own
 * id, an entry an array of such objects. A path that ends on a reference or an entry element gives
 * its id, and a query that names fields of an entry gives one row per entry element.
 */
public class QueryServiceHelper {

    private static String loadedFile;
    private static Map<String, List<Map<String, Object>>> data;

    /**
     * The key is not used here, and rows come from the JSON file named by kd.data; the platform
     * runs the same call as a query on its database.
     */
    public static DataSet queryDataSet(String key, String entity, String fields, QFilter[] filters, String orderBy) {
        Map<String, Expr> columns = Expr.select(fields);
        Set<String> names = new LinkedHashSet<>();
        columns.values().forEach(e -> names.addAll(e.names()));
        List<String[]> order = new ArrayList<>();
        if (orderBy != null && !orderBy.isBlank()) {
            for (String item : orderBy.split(",")) {
                order.add(item.trim().split("\\s+"));
                names.add(order.get(order.size() - 1)[0]);
            }
        }
        List<Record> records = find(entity, filters, names);
        Comparator<Record> byOrder = (a, b) -> 0;
        for (String[] item : order) {
            Expr e = columns.getOrDefault(item[0], Expr.field(item[0]));
            Comparator<Record> next = Comparator.comparing(r -> e.eval(r), Comparator.nullsLast(Expr::cmp));
            byOrder = byOrder.thenComparing(item.length > 1 && item[1].equalsIgnoreCase("desc") ? next.reversed() : next);
        }
        records.sort(byOrder);
        List<Object[]> rows = new ArrayList<>();
        records.forEach(r -> rows.add(columns.values().stream().map(e -> e.eval(r)).toArray()));
        return new DataSet(new RowMeta(columns.keySet().toArray(new String[0])), rows);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return DynamicObjectCollection.of(queryDataSet(QueryServiceHelper.class.getName(), entity, fields, filters, orderBy));
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The rows of the entity, one per element of each entry that the names reach, that pass every filter. */
    static List<Record> find(String entity, QFilter[] filters, Set<String> names) {
        List<Expr> conditions = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                conditions.add(filter.getExpr());
                names.addAll(filter.getExpr().names());
            }
        }
        List<Record> result = new ArrayList<>();
        for (Map<String, Object> record : data().getOrDefault(entity, List.of())) {
            for (Record r : expand(record, names)) {
                if (conditions.stream().allMatch(c -> c.test(r))) {
                    result.add(r);
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<Record> expand(Map<String, Object> record, Collection<String> names) {
        List<Map<String, Object>> bindings = new ArrayList<>();
        bindings.add(new HashMap<>());
        for (String name : names) {
            Object cur = record;
            String prefix = null;
            for (String segment : name.split("\\.")) {
                if (!(cur instanceof Map)) {
                    break;
                }
                cur = ((Map<String, Object>) cur).get(segment);
                prefix = prefix == null ? segment : prefix + "." + segment;
                // Names under the same entry share one choice of element. For example, e_bank and
                // e_shareamount of a syndicate entry with three elements give three rows, not
                // nine.
                if (cur instanceof List && !bindings.get(0).containsKey(prefix)) {
                    List<Object> elements = new ArrayList<>((List<Object>) cur);
                    // An empty entry still yields one row, with the element null, so the record
                    // itself is not dropped.
                    if (elements.isEmpty()) {
                        elements.add(null);
                    }
                    List<Map<String, Object>> next = new ArrayList<>();
                    for (Map<String, Object> binding : bindings) {
                        for (Object element : elements) {
                            Map<String, Object> b = new HashMap<>(binding);
                            b.put(prefix, element);
                            next.add(b);
                        }
                    }
                    bindings = next;
                    // Only the first entry along a path is expanded, so an entry nested inside
                    // another entry element is read from that element, not split into more rows.
                    break;
                }
            }
        }
        return bindings.stream().map(b -> new Record(record, b)).toList();
    }

    /** One record of the data file, with the entry elements chosen for this row. */
    static final class Record implements Expr.Scope {
        final Map<String, Object> fields;
        private final Map<String, Object> entries;

        Record(Map<String, Object> fields, Map<String, Object> entries) {
            this.fields = fields;
            this.entries = entries;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object get(String path) {
            Object cur = fields;
            String prefix = null;
            for (String segment : path.split("\\.")) {
                if (!(cur instanceof Map)) {
                    return null;
                }
                cur = ((Map<String, Object>) cur).get(segment);
                prefix = prefix == null ? segment : prefix + "." + segment;
                if (cur instanceof List) {
                    cur = entries.get(prefix);
                }
            }
            // A reference is read as its id, as the platform gives the id of a base-data field
            // queried by its bare name.
            return cur instanceof Map ? ((Map<String, Object>) cur).get("id") : cur;
        }
    }

    private static synchronized Map<String, List<Map<String, Object>>> data() {
        String file = System.getProperty("kd.data");
        // The file is read again whenever the kd.data property names another file, and not at all
        // while it stays the same.
        if (!Objects.equals(file, loadedFile)) {
            if (file == null) {
                throw new IllegalStateException("Name the data file with -Dkd.data=<file>");
            }
            ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS,
                    DeserializationFeature.USE_LONG_FOR_INTS);
            try {
                Map<String, List<Map<String, Object>>> read = mapper.readValue(new File(file), new TypeReference<>() { });
                // Date-shaped text becomes a Date parsed in the default time zone, where the
                // platform reads typed date columns.
                read.values().forEach(rows -> rows.forEach(QueryServiceHelper::readDates));
                data = read;
                loadedFile = file;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return data;
    }

    /** Text of the form yyyy-MM-dd, optionally with HH:mm:ss, is a date. */
    @SuppressWarnings("unchecked")
    private static Object readDates(Object value) {
        if (value instanceof Map) {
            ((Map<String, Object>) value).replaceAll((k, v) -> readDates(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(QueryServiceHelper::readDates);
        } else if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            String text = (String) value;
            try {
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException(text, e);
            }
        }
        return value;
    }
}
