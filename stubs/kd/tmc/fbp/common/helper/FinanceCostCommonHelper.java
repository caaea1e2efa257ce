// Stand-in for the treasury base: the finance-cost view of loans, computed from the loan bills in the data.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.model.tda.finance.FinCostRequest;
import kd.tmc.fbp.common.util.DateUtils;

public class FinanceCostCommonHelper {

    /** %1$s the creditor, %2$s its text, %3$s the amount: a loan's own fields, or a syndicate entry's. */
    private static final String LOAN_FIELDS = "org orgid, org.name companyname, "
            + "case when %1$s.finorgtype.number = 'FI-014' then 'bank' else 'finorg' end creditortype, "
            + "%1$s.bank_cate bankcate, %1$s.bank_cate.name bankcatename, %1$s creditor, %2$s textcreditor, currency, "
            + "%3$s drawamount, %3$s principle, interestrate intrate, term, startintdate startdate, "
            + "case when renewalexpiredate is not null then renewalexpiredate else expiredate end enddate";

    /**
     * One row a loan, or a syndicate entry of a loan of type sl, and period, with dayweight the
     * share of the period's days the loan ran and intrate its rate in percent.
     */
    public static DataSet getAllViewData(FinCostRequest request) {
        DataSet loans = QueryServiceHelper.queryDataSet(FinanceCostCommonHelper.class.getName(), "cfm_loanbill",
                String.format(LOAN_FIELDS, "creditor", "textcreditor", "drawamount"),
                new QFilter[]{request.getFilter(), new QFilter("loantype", "=", "loan")}, null);
        DataSet syndicates = QueryServiceHelper.queryDataSet(FinanceCostCommonHelper.class.getName(), "cfm_loanbill",
                String.format(LOAN_FIELDS, "banksyndicate_entry.e_bank", "banksyndicate_entry.e_bank.name", "banksyndicate_entry.e_shareamount"),
                new QFilter[]{request.getFilter(), new QFilter("loantype", "=", "sl")}, null);
        return perPeriod(loans.union(syndicates), request.getDateList(), null, "dayweight");
    }

    /**
     * One row a bill and period: the bill's fields but startdate and enddate, then the amount field
     * (1 when none is named) times the share of the period's days the bill was held, from its start
     * day up to the day before its end.
     */
    static DataSet perPeriod(DataSet bills, List<Object[]> periods, String amountField, String resultField) {
        List<String> fields = new ArrayList<>(Arrays.asList(bills.getRowMeta().getFieldNames()));
        fields.removeAll(List.of("startdate", "enddate"));
        List<Object[]> rows = new ArrayList<>();
        for (Object[] period : periods) {
            Date periodStart = (Date) period[0];
            Date periodEnd = (Date) period[1];
            for (Row bill : bills) {
                Date start = bill.getDate("startdate");
                Date from = start == null || start.before(periodStart) ? periodStart : start;
                int held = DateUtils.getDiffDays(from, periodEnd) + 1;
                if (bill.getDate("enddate") != null) {
                    held = Math.min(held, DateUtils.getDiffDays(from, bill.getDate("enddate")));
                }
                BigDecimal amount = amountField == null ? BigDecimal.ONE : Expr.toBig(bill.get(amountField));
                List<Object> values = new ArrayList<>();
                fields.forEach(f -> values.add(bill.get(f)));
                values.add(amount == null ? null : amount.multiply(BigDecimal.valueOf(Math.max(held, 0)))
                        .divide(BigDecimal.valueOf(DateUtils.getDiffDays(periodStart, periodEnd) + 1L), 10, RoundingMode.HALF_UP));
                rows.add(values.toArray());
            }
        }
        fields.add(resultField);
        return new DataSet(new RowMeta(fields.toArray(new String[0])), rows);
    }
}
