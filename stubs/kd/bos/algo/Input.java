// Stand-in for the platform: a source of rows for a data set.
package kd.bos.algo;

import java.util.List;

public interface Input {

    RowMeta getRowMeta();

    List<Object[]> getRows();
}
