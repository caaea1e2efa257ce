// Stand-in for the treasury base: the investment view of deposits and financial products, computed from the bills in the data.
package kd.tmc.fbp.common.helper;

import kd.bos.algo.DataSet;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.model.tda.invest.InvestRequest;

public class InvestCommonHelper {

    /** %1$s the investment type, %2$s the field the holding starts on. */
    private static final String BILL_FIELDS = "org company, org.name companyname, "
            + "case when finorginfo.finorgtype.number = 'FI-014' then '0' else '1' end finorgtype, "
            + "finorginfo.bank_cate bankcateid, finorginfo.bank_cate.name bankcatename, finorginfo bank, finorginfo.name bankname, "
            + "%1$s investtype, currency, case when finorginfo.country.twocountrycode = 'CN' OR finorginfo.country.threecountrycode = 'CHN' "
            + "OR finorginfo.country = 0 OR ((finorginfo.country.twocountrycode = NULL OR TRIM(finorginfo.country.twocountrycode) = '') "
            + "AND (finorginfo.country.threecountrycode = NULL OR TRIM(finorginfo.country.threecountrycode) = '')) then '1' else '0' end isdomestic, "
            + "amount, expectrate, %2$s startdate, cleardate enddate";

    /**
     * One row a bill and period, from the financial subscription bills that match the request's
     * first filter (type finance) and the deposit bills that match its second: avgprinciple is the
     * amount times the share of the period's days the bill was held, expectrate its rate in percent.
     */
    public static DataSet getAllViewData(InvestRequest request) {
        DataSet finance = QueryServiceHelper.queryDataSet(InvestCommonHelper.class.getName(), "cim_finsubscribe",
                String.format(BILL_FIELDS, "'finance'", "valuedate"), request.getFinSubscribeFilter().toArray(), null);
        DataSet deposits = QueryServiceHelper.queryDataSet(InvestCommonHelper.class.getName(), "cim_deposit",
                String.format(BILL_FIELDS, "investvarieties.investtype", "intdate"), request.getDepositFilter().toArray(), null);
        return FinanceCostCommonHelper.perPeriod(finance.union(deposits), request.getDateList(), "amount", "avgprinciple");
    }
}
