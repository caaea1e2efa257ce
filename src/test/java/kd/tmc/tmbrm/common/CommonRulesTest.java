/*
 * Checks two shared rules outside any form: how FinanceCostTermEnum buckets term texts by months,
 * and how TmbrmAmountHelper converts amounts using exchange rates from the data file named by
 * kd.data.
 */
package kd.tmc.tmbrm.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.tmbrm.common.enums.FinanceCostTermEnum;
import kd.tmc.tmbrm.common.helper.TmbrmAmountHelper;

class CommonRulesTest {

    @Test
    void termsUpToOneYearFallIntoTheFirstTwoBuckets() {
        assertEquals(1, FinanceCostTermEnum.matchExp("6m").getIndex());
        // 180 days are 180/30 = 6.0000 months, equal to the first bucket's limit, so the term
        // stays in bucket 1; 181d gives 6.0333 and moves to bucket 2.
        assertEquals(1, FinanceCostTermEnum.matchExp("180d").getIndex());
        assertEquals(2, FinanceCostTermEnum.matchExp("181d").getIndex());
        assertEquals(2, FinanceCostTermEnum.matchExp("1y").getIndex());
        assertEquals(3, FinanceCostTermEnum.matchExp("2y6m").getIndex());
        // Six years are 72 months, above the 60 of bucket 4, so only OVER_FIVE_YEARS, with its
        // Integer.MAX_VALUE limit, holds it.
        assertEquals(5, FinanceCostTermEnum.matchExp("6y").getIndex());
        assertNull(FinanceCostTermEnum.matchExp("long"));
    }

    @Test
    void amountsWithoutARateKeepTheirValue() {
        // Must be set before dealAmountConvert runs, since that method queries bd_exrate from this
        // file.
        System.setProperty("kd.data", "src/test/resources/data.json");
        List<Object[]> rows = List.of(new Object[]{1L, 100L}, new Object[]{2L, 10L}, new Object[]{3L, 5L}, new Object[]{2L, null});
        DataSet ds = Algo.create("test").createDataSet(new Input[]{new CollectionInput(
                RowMetaFactory.createRowMeta(new String[]{"currency", "amount"}, new DataType[]{DataType.LongType, DataType.LongType}), rows)});
        DynamicObject cny = new DynamicObject(Map.of("id", 1L));
        List<BigDecimal> converted = new ArrayList<>();
        for (Row row : TmbrmAmountHelper.dealAmountConvert(ds, Map.of("filter_statcurrency", cny), List.of("amount"), "currency", new Date())) {
            converted.add(row.getBigDecimal("amount"));
        }
        assertEquals(0, new BigDecimal("100").compareTo(converted.get(0)));
        // Currency 2 converts into currency 1 at 7.2, so 10 * 7.2 = 72. Currency 1 equals the
        // statistics currency and keeps 100, currency 3 has no rate and keeps 5 at rate 1, and a
        // null amount stays null.
        assertEquals(0, new BigDecimal("72").compareTo(converted.get(1)));
        assertEquals(0, new BigDecimal("5").compareTo(converted.get(2)));
        assertNull(converted.get(3));
    }
}
