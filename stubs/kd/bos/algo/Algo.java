// Stand-in for the platform: creates in-memory data sets from inputs.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {

    public static Algo create(String name) {
        return new Algo();
    }

    /** The rows of all inputs, under the first input's field names. */
    public DataSet createDataSet(Input[] inputs) {
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            rows.addAll(input.getRows());
        }
        return new DataSet(inputs[0].getRowMeta(), rows);
    }
}
