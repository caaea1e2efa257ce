// Stand-in for the platform: builds row metadata; rows keep their values as given, so the types are not kept.
package kd.bos.algo;

public class RowMetaFactory {

    public static RowMeta createRowMeta(String[] fieldNames, DataType[] dataTypes) {
        return new RowMeta(fieldNames);
    }
}
