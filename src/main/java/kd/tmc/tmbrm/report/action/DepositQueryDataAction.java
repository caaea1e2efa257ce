/*
 * Builds the deposit columns of an analysis report by financial institution, with organisation too
 * unless onlyFinOrg is set. queryDemandDepositData sums each account's latest demand balance in
 * the month up to queryDate. queryInvestData works out average principal and weighted expected
 * rate for each deposit type over queryDateStart to queryDateEnd, adds the average daily demand
 * balance, a total and an overall rate. Each result is left-joined onto a caller-supplied source
 * dataset on bankid, plus orgid, so the source rows are kept. Inherited state (org ids,
 * institution ids, finTypeNum, dates, dataRange, paramMap) drives every filter.
 */
package kd.tmc.tmbrm.report.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.InvestCommonHelper;
import kd.tmc.fbp.common.model.tda.invest.InvestRequest;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tmbrm.common.helper.DecisionCommonHelper;
import kd.tmc.tmbrm.common.helper.TmbrmAmountHelper;

/**
 * 存款查询数据
 */
public class DepositQueryDataAction extends AbstractAnalysisQueryDataAction {

    public static final String ACTION_KEY = "deposit";

    /**
     * 活期
     */
    public static final String DEMANDAMT = "demandamt";

    /**
     * 活期存款平均余额
     */
    public static final String DEMANDAVGBALANCE = "demandavgbalance";

    /**
     * 本金(通知)
     */
    public static final String NOTICE_AVGPRINCIPLE = "notice_avgprinciple";

    /**
     * 利率(通知)
     */
    public static final String NOTICE_AVGEXPECTRATE = "t_notice_avgexpectrate";

    /**
     * 本金(定期)
     */
    public static final String FIXED_AVGPRINCIPLE = "fixed_avgprinciple";

    /**
     * 利率(定期)
     */
    public static final String FIXED_AVGEXPECTRATE = "t_fixed_avgexpectrate";

    /**
     * 本金(结构化)
     */
    public static final String STRUCTURE_AVGPRINCIPLE = "structure_avgprinciple";

    /**
     * 利率(结构化)
     */
    public static final String STRUCTURE_AVGEXPECTRATE = "t_structure_avgexpectrate";

    /**
     * 本金(大额存单)
     */
    public static final String HUGE_AVGPRINCIPLE = "huge_avgprinciple";

    /**
     * 利率(大额存单)
     */
    public static final String HUGE_AVGEXPECTRATE = "t_huge_avgexpectrate";

    /**
     * 本金(理财存款)
     */
    public static final String FINANCE_AVGPRINCIPLE = "finance_avgprinciple";

    /**
     * 利率(理财存款)
     */
    public static final String FINANCE_AVGEXPECTRATE = "t_finance_avgexpectrate";

    /**
     * 总存款平均余额
     */
    public static final String TOTAL_AVGPRINCIPLE = "total_avgprinciple";

    /**
     * 平均存款利率
     */
    public static final String DEPOSITAVGRATE = "t_depositavgrate";

    /**
     * 月数间隔
     */
    private static final int MONTH_INTERVAL = 1;

    /**
     * Lists four investment types; finance is not among them. Only getDepositFilter uses this
     * list.
     */
    private static final List<String> INVESTTYPELIST = Arrays.asList(InvestTypeEnum.notice.getValue(),
            InvestTypeEnum.fixed.getValue(), InvestTypeEnum.structure.getValue(), InvestTypeEnum.huge.getValue());

    public DepositQueryDataAction(Map<String, Object> paramMap, List<Long> orgIds) {
        super(paramMap, orgIds);
    }

    @Override
    protected QFilter getQFilter() {
        // Shared by both bei_bankbalance queries. When finTypeNum is the bank type's number,
        // finOrgIds are matched against the bank category; otherwise they are matched against the
        // bank itself.
        QFilter qFilter = new QFilter("company.id", "in", allOrgIds);
        if (FinOrgTypeEnum.BANK.getNumber().equals(finTypeNum)) {
            qFilter.and("bank.bank_cate", "in", finOrgIds);
        } else {
            qFilter.and("bank.id", "in", finOrgIds);
        }
        return qFilter;
    }

    @Override
    public final DataSet queryData() {
        // Returns no dataset. The deposit data comes from queryDemandDepositData and
        // queryInvestData instead.
        return null;
    }

    /**
     * 查询活期相关数据
     */
    public DataSet queryDemandDepositData(DataSet source) {
        //查询活期存款相关数据
        QFilter dateFilter = new QFilter("bizdate", "<=", DateUtils.getDataFormat(queryDate, false));
        //取查询日期前一个月起
        dateFilter.and("bizdate", ">=", DateUtils.getDataFormat(DateUtils.getLastMonth(queryDate, MONTH_INTERVAL), true));
        // areas is 'domestic' when the bank's country code is CN/CHN, the country is 0, or both
        // codes are null or blank; otherwise it is 'overseas'. Institutions of type 'FI-014' are
        // reported under their bank category's id and name, and all others under the bank's own.
        String selectFields = "id,company.id orgid, company.name as orgname,case when bank.country.twocountrycode = 'CN' OR bank.country.threecountrycode = 'CHN' OR bank.country = 0 OR ((bank.country.twocountrycode = NULL OR TRIM(bank.country.twocountrycode) = '') AND (bank.country.threecountrycode = NULL OR TRIM(bank.country.threecountrycode) = '')) then 'domestic' else 'overseas' end as areas,case when bank.finorgtype.number = 'FI-014' then bank.bank_cate.id else bank.id end as bankid,case when bank.finorgtype.number = 'FI-014' then bank.bank_cate.name else bank.name end as finorgname,accountbank.id as accountbankid,amount,currency,bizdate";
        DataSet ds = QueryServiceHelper.queryDataSet("kd.tmc.tmbrm.report.handle.DepositQueryDataHandle.queryDemandDepositData", "bei_bankbalance", selectFields, new QFilter[]{getQFilter(), dateFilter}, null);
        // Any value other than "all" is compared directly with the areas label, so only 'domestic'
        // or 'overseas' match rows.
        if (!"all".equals(dataRange)) {
            ds = ds.filter("areas='" + dataRange + "'");
        }
        //查每个账户最近一日余额
        String maxBizDateFields = "accountbank.id accountbankid,currency, bizdate";
        // Reads the ids from a copy so that ds itself is still available for the join below.
        Set<Long> accountIds = DecisionCommonHelper.getFieldValues(ds.copy(), "accountbankid", Long.class);
        // Changes dateFilter in place: the second query uses the same one-month window, limited to
        // the accounts found above.
        dateFilter.and(new QFilter("accountbank.id", "in", accountIds));
        DataSet maxBizDateDs = QueryServiceHelper.queryDataSet("kd.tmc.tmbrm.report.handle.DepositQueryDataHandle.queryDemandDepositData2", "bei_bankbalance", maxBizDateFields, new QFilter[]{getQFilter(), dateFilter}, null);
        // Finds each account and currency's latest balance date in the window.
        maxBizDateDs = maxBizDateDs.groupBy(new String[]{"accountbankid", "currency"}).max("bizdate").finish();
        //按最大时间关联金额找到对应账户每个币别最近日期的金额
        String[] fieldName = ds.getRowMeta().getFieldNames();
        // The inner join keeps only the rows dated on that latest day. For example, an account
        // with CNY rows on the 3rd and the 10th keeps only the 10th. Two rows for one account,
        // currency and day would both survive.
        DataSet demandDs = ds.join(maxBizDateDs).on("accountbankid", "accountbankid").on("currency", "currency").on("bizdate", "bizdate").select(fieldName).finish();
        //汇率转换
        demandDs = TmbrmAmountHelper.dealAmountConvert(demandDs, paramMap, Collections.singletonList("amount"), "currency", new Date());
        demandDs = demandDs.groupBy(this.getGroupFields()).sum("amount", DEMANDAMT).finish();
        // Without a source the grouped totals are returned as they are. With one, source rows that
        // have no balance get a null demandamt.
        if (source != null) {
            String[] fieldNames = source.getRowMeta().getFieldNames();
            if (this.onlyFinOrg) {
                demandDs = source.copy().leftJoin(demandDs).on("bankid", "bankid").select(fieldNames, new String[]{"demandamt"}).finish();
            } else {
                demandDs = source.copy().leftJoin(demandDs).on("bankid", "bankid").on("orgid", "orgid").select(fieldNames, new String[]{"demandamt"}).finish();
            }
        }
        return demandDs;
    }

    private DataSet queryAvgDemandDepositBalance() {
        QFilter dateFilter = getDateRangeFilter();
        String selectFields = "id,company.id orgid, company.name as orgname,case when bank.country.twocountrycode = 'CN' OR bank.country.threecountrycode = 'CHN' OR bank.country = 0 OR ((bank.country.twocountrycode = NULL OR TRIM(bank.country.twocountrycode) = '') AND (bank.country.threecountrycode = NULL OR TRIM(bank.country.threecountrycode) = '')) then 'domestic' else 'overseas' end as areas,case when bank.finorgtype.number = 'FI-014' then bank.bank_cate.id else bank.id end as bankid,case when bank.finorgtype.number = 'FI-014' then bank.bank_cate.name else bank.name end as finorgname,accountbank.id accountbank,amount,currency,bizdate";
        DataSet ds = QueryServiceHelper.queryDataSet("kd.tmc.tmbrm.report.handle.DepositQueryDataHandle.queryAvgDemandDepositBalance", "bei_bankbalance", selectFields, new QFilter[]{getQFilter(), dateFilter}, null);
        if (!"all".equals(dataRange)) {
            ds = ds.filter("areas='" + dataRange + "'");
        }
        //汇率转换
        ds = TmbrmAmountHelper.dealAmountConvert(ds, paramMap, Collections.singletonList("amount"), "currency", new Date());
        // Sums the converted amounts of the group's accounts per day, then averages those daily
        // totals. For example, two accounts of 100 and 300 on one day give 400.
        String[] dayFields = Arrays.copyOf(this.getGroupFields(), this.getGroupFields().length + 1);
        dayFields[dayFields.length - 1] = "bizdate";
        ds = ds.groupBy(dayFields).sum("amount").finish();
        // Only days that have balance rows are averaged. For example, daily totals of 400 and 600
        // give 500, whatever the length of the range.
        return ds.groupBy(this.getGroupFields()).avg("amount", DEMANDAVGBALANCE).finish();

    }

    /**
     * 查询理财存款相关数据
     */
    public DataSet queryInvestData(DataSet source) {
        //存款理财数据--存量时间区间数据
        InvestRequest request = new InvestRequest(DepositQueryDataAction.class.getName(), queryDate, 0L, 0L, getDateList(), getFinSubscribeFilter(), getDepositFilter());
        // finorgtype '0' rows are reported under the bank category, matching the bankid rule of
        // the balance queries.
        DataSet investDataSet = InvestCommonHelper.getAllViewData(request).select(new String[]{"company as orgid", "companyname as orgname", "case when finorgtype='0' then bankcateid else bank end as bankid", "case when finorgtype='0' then bankcatename else bankname end as finorgname", "investtype", "currency", "isdomestic", "avgprinciple", "expectrate"});
        //汇率转换
        investDataSet = TmbrmAmountHelper.dealAmountConvert(investDataSet, paramMap, Collections.singletonList("avgprinciple"), "currency", new Date());
        // Principal times rate, so that summing it and dividing by summed principal later gives a
        // principal-weighted rate.
        investDataSet = investDataSet.addField("avgprinciple*expectrate", "avgrate");
        // dataRange maps to the isdomestic flag here: "domestic" keeps '1', and any other value
        // except "all" keeps '0'.
        if (!"all".equals(dataRange)) {
            if ("domestic".equals(dataRange)) {
                investDataSet = investDataSet.filter("isdomestic='1'");
            } else {
                investDataSet = investDataSet.filter("isdomestic='0'");
            }
        }
        DataSet investDs;
        DataSet avgDepositDs;
        if (this.onlyFinOrg) {
            // Works on a copy so investDataSet can still be grouped again on the next line.
            investDs = investDataSet.copy().groupBy(new String[]{"bankid", "finorgname", "investtype"}).sum("avgprinciple", "sumavgprinciple").sum("avgrate", "sumavgrate").finish();
            avgDepositDs = investDataSet.groupBy(new String[]{"bankid", "finorgname"}).sum("avgprinciple", "sumavgprinciple").sum("avgrate", "sumavgrate").finish();
        } else {
            investDs = investDataSet.copy().groupBy(new String[]{"orgid", "orgname", "bankid", "finorgname", "investtype"}).sum("avgprinciple", "sumavgprinciple").sum("avgrate", "sumavgrate").finish();
            avgDepositDs = investDataSet.groupBy(new String[]{"orgid", "orgname", "bankid", "finorgname"}).sum("avgprinciple", "sumavgprinciple").sum("avgrate", "sumavgrate").finish();
        }

        // Example: 100 at 2 and 300 at 4 give (200+1200)/400 = 3.5.
        investDs = investDs.addField("sumavgrate/sumavgprinciple", "avgexpectrate");
        // The output array follows the filter order, so indexes 0 to 4 are notice, fixed,
        // structure, huge and finance.
        DataSet[] depositSets = investDs.splitByFilter(new String[]{
                "investtype='notice'", "investtype='fixed'",
                "investtype='structure'", "investtype='huge'",
                "investtype='finance'"
        }, false);
        // Each type is left-joined onto the previous result, so the rows stay those of source. The
        // plain sumavgprinciple selected here is carried along until it is removed at the end.
        DataSet noticeDs = joinDepositDs(depositSets[0], source, new String[]{"sumavgprinciple", "sumavgprinciple as notice_avgprinciple", "avgexpectrate as t_notice_avgexpectrate"});
        DataSet fixedDs = joinDepositDs(depositSets[1], noticeDs, new String[]{"sumavgprinciple as fixed_avgprinciple", "avgexpectrate as t_fixed_avgexpectrate"});
        DataSet structureDs = joinDepositDs(depositSets[2], fixedDs, new String[]{"sumavgprinciple as structure_avgprinciple", "avgexpectrate as t_structure_avgexpectrate"});
        DataSet hugeDs = joinDepositDs(depositSets[3], structureDs, new String[]{"sumavgprinciple as huge_avgprinciple", "avgexpectrate as t_huge_avgexpectrate"});
        DataSet finaceDs = joinDepositDs(depositSets[4], hugeDs, new String[]{"sumavgprinciple as finance_avgprinciple", "avgexpectrate as t_finance_avgexpectrate"});

        //查询平均活期余额
        DataSet avgDemandDs = queryAvgDemandDepositBalance();
        DataSet allDs = joinDepositDs(avgDemandDs, finaceDs, new String[]{"demandavgbalance"});
        //计算总存款平均余额
        allDs = allDs.addField("demandavgbalance+notice_avgprinciple+fixed_avgprinciple+structure_avgprinciple+huge_avgprinciple+finance_avgprinciple", TOTAL_AVGPRINCIPLE);
        //计算平均存款利率
        avgDepositDs = avgDepositDs.addField("sumavgrate/sumavgprinciple", DEPOSITAVGRATE);
        allDs = joinDepositDs(avgDepositDs, allDs, new String[]{DEPOSITAVGRATE});
        // Drops the plain sumavgprinciple column carried from the notice join.
        allDs = allDs.removeFields(new String[]{"sumavgprinciple"});
        return allDs;
    }

    /**
     * Keeps every row of a copy of source and adds otherFeilds from depositSet. The join key is
     * bankid alone under onlyFinOrg, and bankid plus orgid otherwise.
     */
    private DataSet joinDepositDs(DataSet depositSet, DataSet source, String[] otherFeilds) {
        String[] fieldNames = source.getRowMeta().getFieldNames();
        if (this.onlyFinOrg) {
            return source.copy().leftJoin(depositSet).on("bankid", "bankid").select(fieldNames, otherFeilds).finish();
        }
        return source.copy().leftJoin(depositSet).on("bankid", "bankid").on("orgid", "orgid").select(fieldNames, otherFeilds).finish();
    }

    private List<Object[]> getDateList() {
        List<Object[]> resList = new ArrayList<>(10);
        // A single period row: start date, end date and the flag "Y".
        resList.add(new Object[]{queryDateStart, queryDateEnd, "Y"});
        return resList;
    }

    //过滤出-生效金融定投单
    private QFilter getFinSubscribeFilter() {
        // Audited bills whose service status is not subscribe_ing, that pass the trade-channel
        // rule, that overlap the query period by valuedate, and that belong to the selected orgs
        // and institutions.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        filter.and("finservicestatus", "!=", "subscribe_ing");
        appendTradechannelFilter(filter);
        filter.and(getDateFilter(queryDateStart, queryDateEnd, "valuedate"));
        filter.and("org.id", "in", this.allOrgIds);
        if (FinOrgTypeEnum.BANK.getNumber().equals(this.finTypeNum)) {
            filter.and("finorginfo.bank_cate.id", "in", this.finOrgIds);
        } else {
            filter.and("finorginfo.id", "in", this.finOrgIds);
        }
        return filter;
    }

    //过滤出-存款理财申购单
    private QFilter getDepositFilter() {
        // Like the filter above, but limited to the four listed investment types. It uses
        // bizstatus, intdate and org instead of finservicestatus, valuedate and org.id.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        filter.and("investvarieties.investtype", "in", INVESTTYPELIST);
        filter.and("bizstatus", "!=", "subscribe_ing");
        appendTradechannelFilter(filter);
        filter.and(getDateFilter(queryDateStart, queryDateEnd, "intdate"));
        filter.and("org", "in", this.allOrgIds);
        if (FinOrgTypeEnum.BANK.getNumber().equals(this.finTypeNum)) {
            filter.and("finorginfo.bank_cate.id", "in", this.finOrgIds);
        } else {
            filter.and("finorginfo.id", "in", this.finOrgIds);
        }
        return filter;
    }

    private QFilter getDateFilter(Date queryStartDate, Date queryEndDate, String intdateName) {
        // Overlap rule: the item starts on or before the period end and is not cleared, or cleared
        // after the period start. For a period of 1–31 March, an item started 15 Feb and cleared 5
        // March is included; one cleared exactly at the start is not.
        QFilter dateFilter = new QFilter(intdateName, "<=", queryEndDate);
        QFilter clearDateFilter = QFilter.isNull("cleardate");
        clearDateFilter = clearDateFilter.or(new QFilter("cleardate", ">", queryStartDate));
        return dateFilter.and(clearDateFilter);
    }

    private void appendTradechannelFilter(QFilter qFilter) {
        // Online bills count only with the bank status equal to the TS value; offline bills always
        // count. Changes the passed filter in place.
        QFilter channelFilter = QFilter.of("((tradechannel = ? AND bebankstatus = ?) OR tradechannel = ?)", new Object[]{"online", BeBillStatusEnum.TS.getValue(),
                "offline"});
        qFilter.and(channelFilter);
    }

    /**
     * 取日期范围QFilter对象(实体上的单据日期)
     */
    private QFilter getDateRangeFilter() {
        // Both ends are inclusive. Used by the average demand balance query, unlike the one-month
        // window of queryDemandDepositData.
        QFilter dateFilter = new QFilter("bizdate", ">=", DateUtils.getDataFormat(queryDateStart, true));
        dateFilter.and("bizdate", "<=", DateUtils.getDataFormat(queryDateEnd, false));
        return dateFilter;
    }

}
