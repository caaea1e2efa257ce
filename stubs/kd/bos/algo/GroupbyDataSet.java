// Stand-in for the platform: aggregates a data set by its group fields.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/** Result columns are the group fields, then the aggregates in call order; nulls are skipped. */
public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    private final List<String> names = new ArrayList<>();
    private final List<Function<List<Row>, Object>> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    /** A group whose values are all null sums to null. */
    public GroupbyDataSet sum(String field, String alias) {
        return aggregate(alias, rows -> values(rows, field).stream().map(Expr::toBig).reduce(BigDecimal::add).orElse(null));
    }

    public GroupbyDataSet count(String alias) {
        return aggregate(alias, rows -> (long) rows.size());
    }

    public GroupbyDataSet avg(String field, String alias) {
        return aggregate(alias, rows -> {
            List<Object> values = values(rows, field);
            return values.isEmpty() ? null : values.stream().map(Expr::toBig).reduce(BigDecimal::add).get()
                    .divide(BigDecimal.valueOf(values.size()), 10, RoundingMode.HALF_UP);
        });
    }

    public GroupbyDataSet max(String field) {
        return aggregate(field, rows -> values(rows, field).stream().max(Expr::cmp).orElse(null));
    }

    public DataSet finish() {
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        for (Row row : source) {
            List<Object> key = Arrays.stream(groupFields).map(row::get).toList();
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<String> fields = new ArrayList<>(Arrays.asList(groupFields));
        fields.addAll(names);
        List<Object[]> result = new ArrayList<>();
        groups.forEach((key, rows) -> {
            List<Object> values = new ArrayList<>(key);
            aggregates.forEach(a -> values.add(a.apply(rows)));
            result.add(values.toArray());
        });
        return new DataSet(new RowMeta(fields.toArray(new String[0])), result);
    }

    private GroupbyDataSet aggregate(String name, Function<List<Row>, Object> aggregate) {
        names.add(name);
        aggregates.add(aggregate);
        return this;
    }

    private static List<Object> values(List<Row> rows, String field) {
        return rows.stream().map(r -> r.get(field)).filter(Objects::nonNull).toList();
    }
}
