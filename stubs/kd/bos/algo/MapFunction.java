// Stand-in for the platform: turns each row of a data set into a new one.
package kd.bos.algo;

public interface MapFunction {

    Object[] map(Row row);

    RowMeta getResultRowMeta();
}
