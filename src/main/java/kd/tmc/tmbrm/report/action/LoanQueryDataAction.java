/*
 * Builds the loan figures for the analysis report from loan bills, in two passes. The constructor
 * runs queryData once. It unions ordinary loans with syndicated-loan shares into orginalDs, adds
 * converted amounts and a term in years (yeardiff), and the two loan-amount methods split that set
 * at yeardiff 1 and sum it per group. queryAvgBalance must be called before the average-balance
 * and interest methods, because only it fills avgBalanceDs from the finance-cost view data. Each
 * public query method can left-join its per-group total onto a caller's source set, keyed by
 * bankid alone when onlyFinOrg is set, otherwise by bankid and orgid.
 */
package kd.tmc.tmbrm.report.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.FinanceCostCommonHelper;
import kd.tmc.fbp.common.model.tda.finance.FinCostRequest;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tmbrm.common.enums.FinanceCostTermEnum;
import kd.tmc.tmbrm.common.helper.DecisionCommonHelper;
import kd.tmc.tmbrm.common.helper.TmbrmAmountHelper;

public class LoanQueryDataAction extends AbstractAnalysisQueryDataAction {


    public static final String ACTION_KEY = "loan";
    public static final String LOANAMOUNT_SHORT = "shortloanamount";
    public static final String LOANAMOUNT_LONG = "longloanamount";
    public static final String AVGBALANCE_SHORT = "shortavgbalance";
    public static final String AVGBALANCE_LONG = "longavgbalance";
    public static final String SHORTINTEREST = "t_shortinterest";
    public static final String LONGINTEREST = "t_longinterest";

    /**
     * Loan rows built once in the constructor; the query methods read copies, so the same set can
     * feed both the short and the long totals.
     */
    private final DataSet orginalDs;
    /**
     * Null until queryAvgBalance runs; the interest and average-balance methods read it, so that
     * call must come first.
     */
    private DataSet avgBalanceDs;

    /**
     * Field list applied to both finance-cost view results so their union lines up. For bank
     * creditors, bankid and finorgname take the bank category, otherwise the creditor itself; term
     * later sets the yeardiff bucket.
     */
    private static final String[] AVG_SELECTFEILDS = new String[] {
            "orgid",
            "companyname as orgname",
            "case when creditortype='bank' then bankcate else creditor end as bankid",
            "case when creditortype='bank' then bankcatename else textcreditor end as finorgname",
            "currency",
            "drawamount as loanamount",
            "principle",
            "dayweight",
            "intrate",
            "term"
    };

    /**
     * Divisor for day counts. The quotient keeps four decimals, so every term over 365 days is
     * above 1. For example, 365 days give 1 (short term) and 400/365 gives 1.0959 (long term).
     */
    private static final BigDecimal ONE_YEAR = new BigDecimal("365");


    /**
     * Querying happens at construction: orginalDs is filled here, while avgBalanceDs waits for
     * queryAvgBalance.
     */
    public LoanQueryDataAction(Map<String, Object> paramMap, List<Long> orgIds) {
        super(paramMap, orgIds);
        orginalDs = queryData();
    }

    @Override
    protected QFilter getQFilter() {
        // Shared by every loan query: it limits rows to the report's organizations, the chosen
        // region group and audited bills.
        QFilter filter = new QFilter("org.id", "in", allOrgIds);
        if (!"all".equals(dataRange)) {
            // dataRange 'domestic' keeps region R1; any other value except 'all' keeps R2 or R3.
            if ("domestic".equals(dataRange)) {
                filter.and("region", "=", "R1");
            } else {
                filter.and("region", "in", Arrays.asList("R2", "R3"));
            }
        }
        filter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        return filter;
    }

    @Override
    public final DataSet queryData() {
        QFilter filter = new QFilter("loantype", "=", "loan");
        DataSet finOrgInfos = null;
        // For bank type, finOrgIds hold bank category ids while creditor points at bd_finorginfo
        // rows, so the category ids are first mapped to the finorginfo ids under them.
        if (FinOrgTypeEnum.BANK.getNumber().equals(finTypeNum)) {
            QFilter qFilter = new QFilter("bank_cate.id", "in", finOrgIds);
            finOrgInfos = QueryServiceHelper.queryDataSet("LoanQueryDataAction.getfinorginfo", "bd_finorginfo",
                    "id,bank_cate.id as bankcateid,bank_cate.name as bankcatename",
                    qFilter.toArray(), null);
            // copy() leaves finOrgInfos unread for the left join further down.
            Set<Long> ids = DecisionCommonHelper.getFieldValues(finOrgInfos.copy(), "id", Long.class);
            filter.and("creditor", "in", ids);
        } else {
            filter.and("creditor", "in", finOrgIds);
        }
        filter.and(getDateFilter());
        // expiredate falls back to the original expiry only when no renewal expiry is set, so
        // renewed loans are measured to their renewed end.
        String selectFeilds = "id,org.id as orgid,org.name as orgname,currency,textcreditor as finorgname, creditor as bankid,drawamount as loanamount,case when renewalexpiredate is not null then renewalexpiredate else expiredate end as expiredate,startintdate";
        DataSet loanDs = queryDataByFilter(selectFeilds, filter);
        // Replaces the creditor's id and name with its bank category's, keeping the field order
        // that the syndicated branch below produces.
        if (FinOrgTypeEnum.BANK.getNumber().equals(finTypeNum)) {
            loanDs = loanDs.leftJoin(finOrgInfos).on("bankid", "id")
                    .select(new String[]{"id", "orgid", "orgname", "currency", "bankcatename as finorgname", "bankcateid as bankid", "loanamount", "expiredate", "startintdate"})
                    .finish();
        }

        // Syndicated loans select entry-level fields, so rows come per syndicate entry, with that
        // entry's share amount as loanamount.
        filter = new QFilter("loantype", "=", "sl");
        if (FinOrgTypeEnum.BANK.getNumber().equals(finTypeNum)) {
            filter.and("banksyndicate_entry.e_bank.bank_cate.id", "in", finOrgIds);
        } else {
            filter.and("banksyndicate_entry.e_bank.id", "in", finOrgIds);
        }
        filter.and(getDateFilter());
        // Same nine fields in the same order as the ordinary-loan branch, which the union relies
        // on; the FI-014 case takes the entry bank's category as bankid and name.
        selectFeilds = "id,org.id as orgid,org.name as orgname,currency,case when banksyndicate_entry.e_bank.finorgtype.number = 'FI-014' then banksyndicate_entry.e_bank.bank_cate.name else banksyndicate_entry.e_bank.name end as finorgname,case when banksyndicate_entry.e_bank.finorgtype.number = 'FI-014' then banksyndicate_entry.e_bank.bank_cate.id else banksyndicate_entry.e_bank.id end as bankid,banksyndicate_entry.e_shareamount as loanamount,case when renewalexpiredate is not null then renewalexpiredate else expiredate end as expiredate,startintdate";
        DataSet lsDs = queryDataByFilter(selectFeilds, filter);

        DataSet unionDs = loanDs.union(lsDs);

        // Passes loanamount and currency to TmbrmAmountHelper with today's date, before any
        // summing.
        unionDs = TmbrmAmountHelper.dealAmountConvert(unionDs, paramMap, Collections.singletonList("loanamount"), "currency", new Date());

        // Placeholder column so the row meta already holds yeardiff; the map below fills in its
        // real value.
        unionDs = unionDs.addField("0", "yeardiff");
        RowMeta rowMetas = unionDs.getRowMeta();
        // Copies every field unchanged except yeardiff, which becomes the days from startintdate
        // to expiredate divided by 365, at four decimals; for example, 180 days gives 0.4932 and
        // 730 days gives 2.0000.
        unionDs = unionDs.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<Object>(64);
                for (String fieldName : rowMetas.getFieldNames()) {
                    if ("yeardiff".equals(fieldName)) {
                        Date startIntDate = row.getDate("startintdate");
                        Date expireDate = row.getDate("expiredate");
                        int diffdays = DateUtils.getDiffDays(startIntDate, expireDate);
                        BigDecimal diffYears = new BigDecimal(String.valueOf(diffdays)).divide(ONE_YEAR, 4, RoundingMode.HALF_UP);
                        rowInfo.add(diffYears);
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }

            @Override
            public RowMeta getResultRowMeta() {
                // Reuses the input meta, since the map only changes yeardiff's value.
                return rowMetas;
            }
        });

        return unionDs;
    }

    /**
     * Inclusive range on the interest start date, shared by both loan branches and by the
     * finance-cost filters.
     */
    private QFilter getDateFilter() {
        QFilter filter = new QFilter("startintdate", ">=", queryDateStart);
        filter.and("startintdate", "<=", queryDateEnd);
        return filter;
    }

    /**
     * Both filters in the array must hold, so every query also carries the organization, region
     * and audit limits.
     */
    private DataSet queryDataByFilter(String selectFields, QFilter filter) {
        return QueryServiceHelper.queryDataSet("kd.tmc.tmbrm.report.action.LoanQueryDataAction.queryData", "cfm_loanbill",
                selectFields, new QFilter[]{getQFilter(), filter}, null);
    }

    /**
     * Fills avgBalanceDs for the interest and average-balance methods. Ordinary and syndicated
     * loans go through the finance-cost view with the same filters as queryData, for the single
     * period from getDateList.
     */
    public void queryAvgBalance() {
        FinCostRequest request = new FinCostRequest(LoanQueryDataAction.class.getName(), queryDate, 0L, 0L, getDateList(), getLoanQFilter());
        DataSet loanDs = FinanceCostCommonHelper.getAllViewData(request).select(AVG_SELECTFEILDS);

        FinCostRequest slRequest = new FinCostRequest(LoanQueryDataAction.class.getName(), queryDate, 0L, 0L, getDateList(), getSlQFilter());
        DataSet lsDs = FinanceCostCommonHelper.getAllViewData(slRequest).select(AVG_SELECTFEILDS);

        DataSet unionDs = loanDs.union(lsDs);

        // principle is passed too, since avgbalance and interest are derived from it.
        unionDs = TmbrmAmountHelper.dealAmountConvert(unionDs, paramMap, Arrays.asList("loanamount", "principle"), "currency", new Date());

        // Per row, avgbalance = principle × dayweight and interest = avgbalance × intrate; for
        // example, principle 1000, dayweight 0.5 and intrate 4 give 500 and 2000. yeardiff starts
        // as a placeholder.
        unionDs = unionDs.addFields(new String[]{"principle * dayweight", "principle * dayweight * intrate", "0"}, new String[]{"avgbalance","interest","yeardiff"});

        RowMeta rowMetas = unionDs.getRowMeta();
        // Here yeardiff is bucketed from term rather than from dates: 1 when FinanceCostTermEnum
        // matches index 1 or 2, else 2, so only those two indexes land in the short (<=1) totals.
        unionDs = unionDs.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<Object>(64);
                for (String fieldName : rowMetas.getFieldNames()) {
                    if ("yeardiff".equals(fieldName)) {
                        String term = row.getString("term");
                        int diffYears = 1;
                        FinanceCostTermEnum financeCostTermEnum = FinanceCostTermEnum.matchExp(term);
                        if (!(1 == financeCostTermEnum.getIndex() || 2 == financeCostTermEnum.getIndex())){
                            diffYears = 2;
                        }
                        rowInfo.add(diffYears);
                    }else {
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

        this.avgBalanceDs = unionDs;

    }

    /**
     * Single-QFilter form of queryData's ordinary-loan filter, for FinCostRequest; the finorginfo
     * set is read only once here, so no copy is taken.
     */
    private QFilter getLoanQFilter(){
        QFilter filter = new QFilter("loantype", "=", "loan");
        if (FinOrgTypeEnum.BANK.getNumber().equals(finTypeNum)) {
            QFilter qFilter = new QFilter("bank_cate.id", "in", finOrgIds);
            DataSet finOrgInfos = QueryServiceHelper.queryDataSet("LoanQueryDataAction.getfinorginfo", "bd_finorginfo",
                    "id,bank_cate.id as bankcateid,bank_cate.name as bankcatename",
                    qFilter.toArray(), null);
            Set<Long> ids = DecisionCommonHelper.getFieldValues(finOrgInfos, "id", Long.class);
            filter.and("creditor", "in", ids);
        } else {
            filter.and("creditor", "in", finOrgIds);
        }
        return filter.and(getQFilter()).and(getDateFilter());
    }

    /**
     * Single-QFilter form of the syndicated-loan filter, matching on the entry bank or its
     * category.
     */
    private QFilter getSlQFilter(){
        QFilter filter = new QFilter("loantype", "=", "sl");
        if (FinOrgTypeEnum.BANK.getNumber().equals(finTypeNum)) {
            filter.and("banksyndicate_entry.e_bank.bank_cate.id", "in", finOrgIds);
        } else {
            filter.and("banksyndicate_entry.e_bank.id", "in", finOrgIds);
        }
        return filter.and(getQFilter()).and(getDateFilter());
    }

    /**
     * One period covering the whole query range, flagged 'Y'.
     */
    private List<Object[]> getDateList(){
        List<Object[]> resList = new ArrayList<Object[]>(10);
        resList.add(new Object[]{queryDateStart, queryDateEnd, "Y"});
        return resList;
    }

    /**
     * 查询短期负债借款发生额合计
     *
     * @param source
     * @return
     */
    public DataSet queryShortTermLoanAmt(DataSet source) {
        // Works on a copy so orginalDs stays readable for the long-term call; a yeardiff of
        // exactly 1 (365 days) counts as short.
        DataSet shortTermDs = orginalDs.copy().filter("yeardiff<=1");
        DataSet shortTermAmtDs = shortTermDs.groupBy(getGroupFields())
                .sum("loanamount", LOANAMOUNT_SHORT)
                .finish();
        // With no source, the bare grouped sums are returned; otherwise every source row is kept
        // and gets its sum, or null where no group matches.
        if (source != null) {
            String[] fieldNames = source.getRowMeta().getFieldNames();
            if (onlyFinOrg) {
                shortTermAmtDs = source.copy().leftJoin(shortTermAmtDs).on("bankid", "bankid")
                        .select(fieldNames, new String[]{LOANAMOUNT_SHORT}).finish();
            } else {
                shortTermAmtDs = source.copy().leftJoin(shortTermAmtDs).on("bankid", "bankid").on("orgid", "orgid")
                        .select(fieldNames, new String[]{LOANAMOUNT_SHORT}).finish();
            }
        }
        return shortTermAmtDs;
    }

    /**
     * 查询长期负债借款发生额合计
     *
     * @param source
     * @return
     */
    public DataSet queryLongTermLoanAmt(DataSet source) {
        // Complement of the short split: yeardiff above 1, which is 366 days or more after
        // rounding (366/365 = 1.0027).
        DataSet longTermDs = orginalDs.copy().filter("yeardiff>1");
        DataSet longTermAmtDs = longTermDs.groupBy(getGroupFields())
                .sum("loanamount", LOANAMOUNT_LONG)
                .finish();
        if (source != null) {
            String[] fieldNames = source.getRowMeta().getFieldNames();
            if (onlyFinOrg) {
                longTermAmtDs = source.copy().leftJoin(longTermAmtDs).on("bankid", "bankid")
                        .select(fieldNames, new String[]{LOANAMOUNT_LONG}).finish();
            } else {
                longTermAmtDs = source.copy().leftJoin(longTermAmtDs).on("bankid", "bankid").on("orgid", "orgid")
                        .select(fieldNames, new String[]{LOANAMOUNT_LONG}).finish();
            }
        }
        return longTermAmtDs;
    }

    /**
     * 查询一年以内融资年化成本
     *
     * @param source
     * @return
     */
    public DataSet queryShortInterest(DataSet source) {
        // Needs queryAvgBalance first, and source must already hold shortavgbalance, as
        // queryShortAvgBalance adds it, because the ratio below reads that field from the joined
        // row.
        DataSet shortTermDs = avgBalanceDs.copy().filter("yeardiff<=1");
        DataSet shortTermAmtDs = shortTermDs.groupBy(getGroupFields())
                .sum("interest", "shortrest")
                .finish();
        String[] fieldNames = source.getRowMeta().getFieldNames();
        if (onlyFinOrg) {
            shortTermAmtDs = source.copy().leftJoin(shortTermAmtDs).on("bankid", "bankid")
                    .select(fieldNames, new String[]{"shortrest"}).finish();
        } else {
            shortTermAmtDs = source.copy().leftJoin(shortTermAmtDs).on("bankid", "bankid").on("orgid", "orgid")
                    .select(fieldNames, new String[]{"shortrest"}).finish();
        }

        // Interest sum over average-balance sum gives a balance-weighted rate; rows with
        // avgbalance 500 and interest 2000, and 500 and 3000, yield 5000/1000 = 5.
        shortTermAmtDs = shortTermAmtDs.addField("shortrest/shortavgbalance", SHORTINTEREST);
        // The raw interest sum is dropped, so only the rate is added to source.
        shortTermAmtDs = shortTermAmtDs.removeFields(new String[]{"shortrest"});
        return shortTermAmtDs;
    }

    /**
     * 查询一年以上融资年化成本
     *
     * @param source
     * @return
     */
    public DataSet queryLongInterest(DataSet source) {
        // Same as queryShortInterest but for yeardiff above 1; source must already hold
        // longavgbalance.
        DataSet longTermDs = avgBalanceDs.copy().filter("yeardiff>1");
        DataSet longTermAmtDs = longTermDs.groupBy(getGroupFields())
                .sum("interest", "longrest")
                .finish();
        String[] fieldNames = source.getRowMeta().getFieldNames();
        if (onlyFinOrg) {
            longTermAmtDs = source.copy().leftJoin(longTermAmtDs).on("bankid", "bankid")
                    .select(fieldNames, new String[]{"longrest"}).finish();
        } else {
            longTermAmtDs = source.copy().leftJoin(longTermAmtDs).on("bankid", "bankid").on("orgid", "orgid")
                    .select(fieldNames, new String[]{"longrest"}).finish();
        }
        longTermAmtDs = longTermAmtDs.addField("longrest/longavgbalance", LONGINTEREST);
        longTermAmtDs = longTermAmtDs.removeFields(new String[]{"longrest"});
        return longTermAmtDs;
    }

    /**
     * 查询一年以内负债日均余额
     * @param source
     * @return
     */
    public DataSet queryShortAvgBalance(DataSet source) {
        // Sums avgbalance over rows whose term bucket is 1; the result is the shortavgbalance
        // column that queryShortInterest expects in source.
        DataSet shortTermDs = avgBalanceDs.copy().filter("yeardiff<=1");
        DataSet shortTermAmtDs = shortTermDs.groupBy(getGroupFields())
                .sum("avgbalance", "shortavgbalance")
                .finish();
        if (source != null) {
            String[] fieldNames = source.getRowMeta().getFieldNames();
            if (onlyFinOrg) {
                shortTermAmtDs = source.copy().leftJoin(shortTermAmtDs).on("bankid", "bankid")
                        .select(fieldNames, new String[]{"shortavgbalance"}).finish();
            } else {
                shortTermAmtDs = source.copy().leftJoin(shortTermAmtDs).on("bankid", "bankid").on("orgid", "orgid")
                        .select(fieldNames, new String[]{"shortavgbalance"}).finish();
            }
        }
        return shortTermAmtDs;
    }

    /**
     * 查询一年以上负债日均余额
     * @param source
     * @return
     */
    public DataSet queryLongAvgBalance(DataSet source) {
        // Long-bucket counterpart, producing the longavgbalance column that queryLongInterest
        // divides by.
        DataSet longTermDs = avgBalanceDs.copy().filter("yeardiff>1");
        DataSet longTermAmtDs = longTermDs.groupBy(getGroupFields())
                .sum("avgbalance", "longavgbalance")
                .finish();
        if (source != null) {
            String[] fieldNames = source.getRowMeta().getFieldNames();
            if (onlyFinOrg) {
                longTermAmtDs = source.copy().leftJoin(longTermAmtDs).on("bankid", "bankid")
                        .select(fieldNames, new String[]{"longavgbalance"}).finish();
            } else {
                longTermAmtDs = source.copy().leftJoin(longTermAmtDs).on("bankid", "bankid").on("orgid", "orgid")
                        .select(fieldNames, new String[]{"longavgbalance"}).finish();
            }
        }
        return longTermAmtDs;
    }

}
