// Stand-in for the platform: the declared type of a data set field.
package kd.bos.algo;

public enum DataType {
    LongType, StringType, BigDecimalType
}
