// Stand-in for the platform: one row of a data set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row implements Expr.Scope {

    private final RowMeta meta;
    final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(String name) {
        int index = meta.indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("No field " + name + " in " + String.join(",", meta.getFieldNames()));
        }
        return values[index];
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        return Expr.toBig(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
