/*
 * Counts and sums bank transaction details for the report. The constructor reads bei_transdetail
 * once into orginalDs, limited to the selected companies, financial organizations and
 * business-date range, and tags each row as domestic or overseas. The two public methods group
 * that set and, given a source set, left-join the result onto it by bankid, plus orgid unless
 * onlyFinOrg is set.
 */
package kd.tmc.tmbrm.report.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tmbrm.common.helper.TmbrmAmountHelper;

public class SettleQueryDataAction extends AbstractAnalysisQueryDataAction {

    public static final String ACTION_KEY = "settle";

    public static final String SETTLEAMOUNT = "settleamount";
    public static final String SETTLECNT = "settlecnt";

    private DataSet orginalDs;

    public SettleQueryDataAction(Map<String, Object> paramMap, List<Long> orgIds) {
        super(paramMap, orgIds);
        orginalDs = queryData();
    }

    @Override
    protected QFilter getQFilter() {
        // For bank type, finOrgIds are bank category ids, so the filter matches the bank's
        // category instead of the bank.
        QFilter qFilter = new QFilter("company.id", "in", allOrgIds);
        if (FinOrgTypeEnum.BANK.getNumber().equals(finTypeNum)) {
            qFilter.and("bank.bank_cate.id", "in", finOrgIds);
        } else {
            qFilter.and("bank.id", "in", finOrgIds);
        }
        // Both bizdate bounds are inclusive.
        qFilter.and("bizdate", ">=", DateUtils.getDataFormat(queryDateStart, true));
        qFilter.and("bizdate", "<=", DateUtils.getDataFormat(queryDateEnd, false));

        return qFilter;
    }

    @Override
    public final DataSet queryData() {
        // areas is 'domestic' when the bank's country has code CN or CHN, is 0, or has both codes
        // empty or null; anything else is 'overseas'. For the FI-014 type, bankid and finorgname
        // switch to the bank category.
        String selectFields = "id, " +
                "company.id orgid, " +
                "company.name as orgname," +
                "case when bank.country.twocountrycode = 'CN' OR bank.country.threecountrycode = 'CHN' OR bank.country = 0 OR ((bank.country.twocountrycode = NULL OR TRIM(bank.country.twocountrycode) = '') AND (bank.country.threecountrycode = NULL OR TRIM(bank.country.threecountrycode) = '')) then 'domestic' else 'overseas' end as areas," +
                "debitamount , creditamount, " +
                "currency," +
                "case when bank.finorgtype.number = 'FI-014' then bank.bank_cate.id else bank.id end as bankid," +
                "case when bank.finorgtype.number = 'FI-014' then bank.bank_cate.name else bank.name end as finorgname";

        DataSet ds = QueryServiceHelper.queryDataSet("kd.tmc.tmbrm.report.handle.SettleQueryDataHandle.queryData", "bei_transdetail",
                selectFields, getQFilter().toArray(), null);
        // Region is applied after the query, on the computed areas column, so only 'domestic' or
        // 'overseas' can match rows; 'all' skips the filter.
        if (!"all".equals(dataRange)){
            ds = ds.filter("areas='" + dataRange +"'");
        }
        return ds;

    }

    public DataSet querySettleCntDs(DataSet source) {
        // Counts rows per group; with no source the bare counts are returned, otherwise each
        // source row gets its count, or null where no group matches.
        DataSet settleCntDs = orginalDs.copy().groupBy(getGroupFields())
                .count(SETTLECNT)
                .finish();
        if (source != null) {
            String[] fieldNames = source.getRowMeta().getFieldNames();
            if (onlyFinOrg) {
                settleCntDs = source.copy().leftJoin(settleCntDs).on("bankid", "bankid")
                        .select(fieldNames, new String[]{SETTLECNT}).finish();
            } else {
                settleCntDs = source.copy().leftJoin(settleCntDs).on("bankid", "bankid").on("orgid", "orgid")
                        .select(fieldNames, new String[]{SETTLECNT}).finish();
            }
        }
        return settleCntDs;
    }

    public DataSet querySettleAmtDs(DataSet source) {
        // Unlike querySettleCntDs, this replaces orginalDs with converted amounts; counts do not
        // depend on them, so either method may be called first.
        orginalDs = TmbrmAmountHelper.dealAmountConvert(orginalDs, paramMap, Arrays.asList("debitamount", "creditamount"), "currency", new Date());
        DataSet amountDs = orginalDs.copy().groupBy(getGroupFields())
                .sum("debitamount")
                .sum("creditamount")
                .finish();

        // Placeholder so the row meta includes settleamount before the map fills it in.
        amountDs = amountDs.addField("0.0", SETTLEAMOUNT);

        RowMeta rowMetas = amountDs.getRowMeta();
        // settleamount is the group's debit sum plus its credit sum; sums of 100 and 40 give 140.
        amountDs = amountDs.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<Object>(64);
                for (String fieldName : rowMetas.getFieldNames()) {
                    if (SETTLEAMOUNT.equals(fieldName)) {
                        BigDecimal amount = row.getBigDecimal("debitamount").add(row.getBigDecimal("creditamount"));
                        rowInfo.add(amount);
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMetas;
            }
        });

        // Only settleamount is joined onto source; the separate debit and credit sums are left
        // out.
        if (source != null) {
            String[] fieldNames = source.getRowMeta().getFieldNames();
            if (onlyFinOrg) {
                amountDs = source.copy().leftJoin(amountDs).on("bankid", "bankid")
                        .select(fieldNames, new String[]{SETTLEAMOUNT}).finish();
            } else {
                amountDs = source.copy().leftJoin(amountDs).on("bankid", "bankid").on("orgid", "orgid")
                        .select(fieldNames, new String[]{SETTLEAMOUNT}).finish();
            }
        }
        return amountDs;

    }
}
