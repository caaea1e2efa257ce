package kd.tmc.tmbrm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 金额折算
 */
public class TmbrmAmountHelper {

    /**
     * Converts each amount field from the row's currency into the statistics currency
     * (filter_statcurrency) at the latest rate of bd_exrate in force on the date; the opposite
     * pair's rate is inverted when only that exists. The same currency, and a currency with no rate
     * either way, keeps its amount (rate 1). Other fields stay as they are.
     */
    public static DataSet dealAmountConvert(DataSet dataSet, Map<String, Object> paramMap, List<String> amountFields,
                                            String currencyField, Date date) {
        Object statCurrency = ((DynamicObject) paramMap.get("filter_statcurrency")).getPkValue();
        Map<String, BigDecimal> rates = new HashMap<>();
        QFilter inForce = new QFilter("effectdate", "<=", date);
        for (DynamicObject exRate : QueryServiceHelper.query("bd_exrate", "cur, orgcur, excval", inForce.toArray(), "effectdate desc")) {
            String cur = exRate.getString("cur");
            String orgCur = exRate.getString("orgcur");
            if (statCurrency.toString().equals(orgCur)) {
                rates.putIfAbsent(cur, exRate.getBigDecimal("excval"));
            } else if (statCurrency.toString().equals(cur) && exRate.getBigDecimal("excval").signum() != 0) {
                rates.putIfAbsent("1/" + orgCur, BigDecimal.ONE.divide(exRate.getBigDecimal("excval"), 10, RoundingMode.HALF_UP));
            }
        }
        RowMeta rowMeta = dataSet.getRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();
        return dataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                String currency = row.getString(currencyField);
                BigDecimal rate = statCurrency.toString().equals(currency) ? BigDecimal.ONE
                        : rates.getOrDefault(currency, rates.getOrDefault("1/" + currency, BigDecimal.ONE));
                Object[] values = new Object[fieldNames.length];
                for (int i = 0; i < fieldNames.length; i++) {
                    Object value = row.get(fieldNames[i]);
                    if (amountFields.contains(fieldNames[i])) {
                        value = value == null ? null : row.getBigDecimal(fieldNames[i]).multiply(rate);
                    }
                    values[i] = value;
                }
                return values;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }
}
