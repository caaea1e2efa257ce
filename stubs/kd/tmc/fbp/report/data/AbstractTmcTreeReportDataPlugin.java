// Stand-in for the treasury base: the frame of a treasury tree report's list data.
package kd.tmc.fbp.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.context.RequestContext;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Runs queryDataSet, divides the amounts by the currency unit, adds statcurrency, sumlevel (0),
 * rowid (the group fields joined by _), pid ('0') and level (1), then the sub rows, the
 * organisation rows when asked (sumlevel 1, their rows under them at level 2) and one total row
 * (sumlevel 2), and hands the result to reDealResultDataSet.
 */
public abstract class AbstractTmcTreeReportDataPlugin extends AbstractReportListDataPlugin {

    public abstract DataSet queryDataSet(ReportQueryParam queryParam);

    public abstract List<String> groupFields();

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        DataSet ds = queryDataSet(queryParam);
        List<String> amounts = orinalAmountField();
        if (isNeedCurrencyUnit()) {
            String unit = new BigDecimal(String.valueOf(paramMap.get("filter_currencyunit"))).toPlainString();
            ds = ds.updateFields(amounts.toArray(new String[0]), amounts.stream().map(f -> f + "/" + unit).toArray(String[]::new));
        }
        String currency = String.valueOf(((DynamicObject) paramMap.get("filter_statcurrency")).getLong("id"));
        ds = ds.addFields(new String[]{currency, "0", "concat(" + String.join(",'_',", groupFields()) + ")", "'0'", "1"},
                new String[]{"statcurrency", "sumlevel", "rowid", "pid", "level"});
        ds = addSubRowDataSet(ds, paramMap);
        DataSet details = ds;
        if (isNeedOrgTree()) {
            String org = getBizAndReportOrgProp().getLeft();
            DataSet orgRows = summary(details, new String[]{org, getBizAndReportOrgProp().getRight()},
                    Map.of("sumlevel", "1", "rowid", "concat(" + org + ")", "pid", "'0'", "level", "1", "statcurrency", currency));
            ds = orgRows.union(details.updateFields(new String[]{"pid", "level"}, new String[]{"concat(" + org + ")", "2"}));
        }
        ds = ds.union(summary(details, new String[0],
                Map.of(sumNameField(), "'合计'", "sumlevel", "2", "pid", "'0'", "level", "1", "statcurrency", currency)));
        return reDealResultDataSet(ds, queryParam);
    }

    /** Rows that sum sumAmountFields() by the keys, laid out as the detail rows, with the given expressions and nulls elsewhere. */
    private DataSet summary(DataSet details, String[] keys, Map<String, String> fixed) {
        List<String> sums = sumAmountFields();
        GroupbyDataSet group = details.groupBy(keys);
        sums.forEach(group::sum);
        List<String> exprs = new ArrayList<>();
        for (String field : details.getRowMeta().getFieldNames()) {
            boolean kept = Arrays.asList(keys).contains(field) || sums.contains(field);
            exprs.add(fixed.getOrDefault(field, kept ? field : "null") + " as " + field);
        }
        return group.finish().select(exprs.toArray(new String[0]));
    }

    protected DataSet addSubRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        return bizDs;
    }

    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        return dataSet;
    }

    protected List<Long> getQueryOrgIds(ReportQueryParam queryParam) {
        return TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), TmcAppEnum.TMBRM.getValue(), null, null);
    }

    public Map<String, Object> transQueryParam(ReportQueryParam queryParam) {
        return SnapDataHelper.transQueryParam(queryParam);
    }

    protected boolean isNeedCurrencyUnit() {
        return false;
    }

    protected List<String> orinalAmountField() {
        return List.of();
    }

    protected boolean isNeedOrgTree() {
        return false;
    }

    protected boolean isNeedDimCurrency() {
        return false;
    }

    public Pair<String, String> getBizAndReportOrgProp() {
        return null;
    }

    public Pair<String, String> treeGroupField() {
        return null;
    }

    public String sumNameField() {
        return null;
    }

    public List<String> amountFields() {
        return List.of();
    }

    public List<String> sumAmountFields() {
        return List.of();
    }
}
