// Stand-in for the platform: an unchangeable data set held in memory; every operation returns a new one.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataSet implements Iterable<Row> {

    private final RowMeta meta;
    private final List<Object[]> rows;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = Collections.unmodifiableList(rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * Here copy gives back this same set, and any set can be read again and again, unlike the
     * platform's data sets, which can be read only once, so copy there gives a second set to read.
     */
    public DataSet copy() {
        return this;
    }

    @Override
    public Iterator<Row> iterator() {
        // Each call here starts again from the first row and leaves the rows in place; on the
        // platform, iterating uses the set up.
        return rows.stream().map(v -> new Row(meta, v)).iterator();
    }

    public DataSet filter(String expr) {
        Expr e = Expr.parse(expr);
        List<Object[]> kept = new ArrayList<>();
        for (Row row : this) {
            if (e.test(row)) {
                kept.add(row.values);
            }
        }
        return new DataSet(meta, kept);
    }

    public DataSet select(String fields) {
        return select(new String[]{fields});
    }

    public DataSet select(String[] fields) {
        return project(Expr.select(fields));
    }

    public DataSet addField(String expr, String name) {
        return addFields(new String[]{expr}, new String[]{name});
    }

    public DataSet addFields(String[] exprs, String[] names) {
        Map<String, Expr> columns = columns(meta.getFieldNames());
        for (int i = 0; i < names.length; i++) {
            columns.put(names[i], Expr.parse(exprs[i]));
        }
        return project(columns);
    }

    public DataSet updateField(String name, String expr) {
        return updateFields(new String[]{name}, new String[]{expr});
    }

    /** Every new value is computed from the old row. */
    public DataSet updateFields(String[] names, String[] exprs) {
        return addFields(exprs, names);
    }

    public DataSet removeFields(String[] names) {
        Map<String, Expr> columns = columns(meta.getFieldNames());
        columns.keySet().removeAll(Arrays.asList(names));
        return project(columns);
    }

    /** The rows of both, matched by position, under this data set's field names. */
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows);
        all.addAll(other.rows);
        return new DataSet(meta, all);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        rows.forEach(v -> seen.add(Arrays.asList(v)));
        List<Object[]> kept = new ArrayList<>();
        seen.forEach(v -> kept.add(v.toArray()));
        return new DataSet(meta, kept);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, false);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }

    public DataSet map(MapFunction function) {
        List<Object[]> mapped = new ArrayList<>();
        for (Row row : this) {
            mapped.add(function.map(row));
        }
        return new DataSet(function.getResultRowMeta(), mapped);
    }

    /** One data set a filter, in order, then the rows that match none when includeOther is true. */
    public DataSet[] splitByFilter(String[] filters, boolean includeOther) {
        List<DataSet> parts = new ArrayList<>();
        StringBuilder none = new StringBuilder("1=1");
        for (String filter : filters) {
            parts.add(filter(filter));
            none.append(" AND NOT (").append(filter).append(')');
        }
        if (includeOther) {
            parts.add(filter(none.toString()));
        }
        return parts.toArray(new DataSet[0]);
    }

    static Map<String, Expr> columns(String[] names) {
        Map<String, Expr> columns = new LinkedHashMap<>();
        for (String name : names) {
            columns.put(name, Expr.field(name));
        }
        return columns;
    }

    private DataSet project(Map<String, Expr> columns) {
        List<Object[]> result = new ArrayList<>();
        for (Row row : this) {
            result.add(columns.values().stream().map(e -> e.eval(row)).toArray());
        }
        return new DataSet(new RowMeta(columns.keySet().toArray(new String[0])), result);
    }
}
