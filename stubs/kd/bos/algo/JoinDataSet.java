// Stand-in for the platform: joins two data sets on equal keys.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A left join keeps unmatched left rows with nulls; several matches give several rows. */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final boolean keepLeft;
    private final List<String[]> keys = new ArrayList<>();
    private final Map<String, Expr> leftColumns = new LinkedHashMap<>();
    private final Map<String, Expr> rightColumns = new LinkedHashMap<>();
    private Map<String, Expr> columns;

    JoinDataSet(DataSet left, DataSet right, boolean keepLeft) {
        this.left = left;
        this.right = right;
        this.keepLeft = keepLeft;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        leftColumns.putAll(Expr.select(leftFields));
        rightColumns.putAll(Expr.select(rightFields));
        return this;
    }

    /** Each name is looked up on the left first, then on the right. */
    public JoinDataSet select(String[] fields) {
        columns = Expr.select(fields);
        return this;
    }

    public DataSet finish() {
        List<String> names = new ArrayList<>(columns != null ? columns.keySet() : leftColumns.keySet());
        if (columns == null) {
            names.addAll(rightColumns.keySet());
        }
        Row noMatch = new Row(right.getRowMeta(), new Object[right.getRowMeta().getFieldNames().length]);
        List<Object[]> result = new ArrayList<>();
        for (Row l : left) {
            List<Row> matches = new ArrayList<>();
            for (Row r : right) {
                if (keys.stream().allMatch(k -> Objects.equals(Expr.cmp(l.get(k[0]), r.get(k[1])), 0))) {
                    matches.add(r);
                }
            }
            if (matches.isEmpty() && keepLeft) {
                matches.add(noMatch);
            }
            for (Row r : matches) {
                List<Object> values = new ArrayList<>();
                if (columns != null) {
                    Expr.Scope both = name -> left.getRowMeta().indexOf(name) >= 0 ? l.get(name) : r.get(name);
                    columns.values().forEach(e -> values.add(e.eval(both)));
                } else {
                    leftColumns.values().forEach(e -> values.add(e.eval(l)));
                    rightColumns.values().forEach(e -> values.add(e.eval(r)));
                }
                result.add(values.toArray());
            }
        }
        return new DataSet(new RowMeta(names.toArray(new String[0])), result);
    }
}
