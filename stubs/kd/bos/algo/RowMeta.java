// Stand-in for the platform: the field names of a data set's rows.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames.clone();
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    /** The position of a field, or -1. */
    int indexOf(String name) {
        return Arrays.asList(fieldNames).indexOf(name);
    }
}
