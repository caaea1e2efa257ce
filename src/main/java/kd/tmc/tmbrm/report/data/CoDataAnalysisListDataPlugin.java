/*
 * Builds the cooperation-data analysis tree report. queryDataSet starts from a common-fields
 * DataSet made by CoDataCommonFieldsFactory. For each selected indicator category it asks the
 * matching query action to add columns, and records the added field keys in amountFields and
 * allFields. reDealResultDataSet sums allFields into bank group rows, and the amount, sum and
 * original-amount hooks hand these lists to the parent tree plugin. The statistics dimension and
 * tile flag read in queryDataSet steer columns, grouping, tree use and row ids afterwards, so
 * queryDataSet must run before the other overrides.
 */
package kd.tmc.tmbrm.report.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;
import kd.tmc.tmbrm.common.enums.ArchivesAnalysisGroupEnum;
import kd.tmc.tmbrm.common.enums.ArchivesAnalysisIndexEnum;
import kd.tmc.tmbrm.common.helper.DecisionCommonHelper;
import kd.tmc.tmbrm.report.action.BankAcctQueryDataAction;
import kd.tmc.tmbrm.report.action.BondQueryDataAction;
import kd.tmc.tmbrm.report.action.CreditQueryDataAction;
import kd.tmc.tmbrm.report.action.DepositQueryDataAction;
import kd.tmc.tmbrm.report.action.LoanQueryDataAction;
import kd.tmc.tmbrm.report.action.SettleQueryDataAction;
import kd.tmc.tmbrm.report.factory.CoDataCommonFieldsFactory;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 合作数据综合分析
 **/
public class CoDataAnalysisListDataPlugin extends AbstractTmcTreeReportDataPlugin {

    private static final Log logger = LogFactory.getLog(CoDataAnalysisListDataPlugin.class);
    /* 查询指标维度 */
    private Set<String> analysisIndex;
    /* 统计维度 */
    private String statDim;
    /* 是否平铺显示 */
    private boolean showTile;
    /**
     * Created per query from the parameter map and org ids; each add*Ds method fetches its query
     * action from it by a key such as "deposit" or "loan".
     */
    private CoDataCommonFieldsFactory factory;
    /**
     * Keys of amount-valued indicator columns added by the add*Ds methods; returned as is by
     * orinalAmountField and appended to allFields at the end of queryDataSet.
     */
    private List<String> amountFields = new ArrayList<>(10);
    /**
     * Keys of every selected indicator column, including counts such as settlecnt and rate columns
     * prefixed t_; after queryDataSet it also holds amountFields and drives both empty-row removal
     * and the bank group sums.
     */
    private List<String> allFields = new ArrayList<>(10);

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        List<Long> orgIds = getQueryOrgIds(queryParam);
        logger.info("查询合作数据综合分析，org size:" + orgIds.size());
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        // The selected indicator values; the add*Ds methods and getColumns test membership in this
        // set, so a category is queried only when one of its values is present.
        this.analysisIndex = (Set<String>) paramMap.get("filter_analysisindex");
        this.statDim = (String) paramMap.get("filter_statdim");
        // Tile display is on only when the show type filter equals "tile"; it changes groupFields
        // and addSubRowDataSet.
        this.showTile = "tile".equals(paramMap.get("filter_showttype"));
        factory = new CoDataCommonFieldsFactory(paramMap, orgIds);
        // The common-fields DataSet is the base that every category block below widens, each block
        // replacing resultDs; blocks run in the fixed order account, settle, credit, bond, loan,
        // deposit.
        DataSet resultDs = factory.getCommonFields();
        // 导入账户相关信息
        if (ArchivesAnalysisIndexEnum.containsAcct(analysisIndex)) resultDs = addAcctDs(resultDs);
        // 导入结算相关信息
        if (ArchivesAnalysisIndexEnum.containsSettle(analysisIndex)) resultDs = addSettleDs(resultDs);
        // 导入授信相关信息
        if (ArchivesAnalysisIndexEnum.containsCredit(analysisIndex)) resultDs = addCreditDs(resultDs);
        // 导入债券相关信息
        if (ArchivesAnalysisIndexEnum.containsBond(analysisIndex)) resultDs = addBondDs(resultDs);
        // 导入贷款相关信息
        if (ArchivesAnalysisIndexEnum.containsLoan(analysisIndex)) resultDs = addLoanDs(resultDs);
        // 导入存款相关信息
        if (ArchivesAnalysisIndexEnum.containsDeposit(analysisIndex)) resultDs = addDepositDs(resultDs);
        // Merged only after all categories have run, so allFields ends with the amount keys after
        // the count and rate keys, and the no-data filter sees every selected column.
        allFields.addAll(amountFields);
        // 去除无数据的树节点行
        resultDs = DecisionCommonHelper.removeNoDataTreeDs(resultDs, allFields);
        return resultDs;
    }

    /**
     * 存款相关信息
     * @param resultDs
     * @return
     */
    private DataSet addDepositDs(DataSet resultDs) {
        // Elapsed milliseconds for this category are logged at the end of the method.
        long start = System.currentTimeMillis();
        DepositQueryDataAction depositAction = (DepositQueryDataAction) factory.getAction("deposit");
        // Current deposit adds one amount column; the average balance indicator below adds seven
        // amount columns and six rate columns, the rates kept out of amountFields.
        if (analysisIndex.contains(ArchivesAnalysisIndexEnum.HQCK.getValue())){
            amountFields.add("demandamt");
            resultDs = depositAction.queryDemandDepositData(resultDs);
        }
        if (analysisIndex.contains(ArchivesAnalysisIndexEnum.PJCKYE.getValue())){
            amountFields.add("demandavgbalance");
            amountFields.add("notice_avgprinciple");
            amountFields.add("fixed_avgprinciple");
            amountFields.add("structure_avgprinciple");
            amountFields.add("huge_avgprinciple");
            amountFields.add("finance_avgprinciple");
            amountFields.add("total_avgprinciple");
            allFields.add("t_notice_avgexpectrate");
            allFields.add("t_fixed_avgexpectrate");
            allFields.add("t_structure_avgexpectrate");
            allFields.add("t_huge_avgexpectrate");
            allFields.add("t_finance_avgexpectrate");
            allFields.add("t_depositavgrate");
            resultDs = depositAction.queryInvestData(resultDs);
        }
        logger.info("加载【存款】相关数据耗时：" + (System.currentTimeMillis() - start));
        return resultDs;
    }

    /**
     * 贷款相关信息
     * @param resultDs
     * @return
     */
    private DataSet addLoanDs(DataSet resultDs) {
        long start = System.currentTimeMillis();
        LoanQueryDataAction loanAction = (LoanQueryDataAction) factory.getAction("loan");
        // Accumulated loan balance queries short-term before long-term, each call widening
        // resultDs in turn.
        if (analysisIndex.contains(ArchivesAnalysisIndexEnum.LJDKYE.getValue())){
            amountFields.add("longloanamount");
            amountFields.add("shortloanamount");
            resultDs = loanAction.queryShortTermLoanAmt(resultDs);
            resultDs = loanAction.queryLongTermLoanAmt(resultDs);
        }
        if (analysisIndex.contains(ArchivesAnalysisIndexEnum.PJDKYE.getValue())){
            // Called for its effect on loanAction before the four average-balance and interest
            // queries below; its return value is not kept.
            loanAction.queryAvgBalance();  // 日均
            amountFields.add("shortavgbalance");
            amountFields.add("longavgbalance");
            // Interest columns go only into allFields, and removeFields strips them again so they
            // are not returned as amount fields.
            allFields.add("t_shortinterest");
            allFields.add("t_longinterest");
            resultDs = loanAction.queryShortAvgBalance(resultDs);
            resultDs = loanAction.queryLongAvgBalance(resultDs);
            resultDs = loanAction.queryShortInterest(resultDs);
            resultDs = loanAction.queryLongInterest(resultDs);
        }
        logger.info("加载【贷款】相关数据耗时：" + (System.currentTimeMillis() - start));
        return resultDs;
    }

    /**
     * 债券相关信息
     * @param resultDs 源数据
     * @return DataSet
     */
    private DataSet addBondDs(DataSet resultDs) {
        long start = System.currentTimeMillis();
        BondQueryDataAction bondAction = (BondQueryDataAction) factory.getAction("bond");
        // 累计债券投资金额
        if (analysisIndex.contains(ArchivesAnalysisIndexEnum.LJZQTZJE.getValue())) {
            amountFields.add("investamount");
            resultDs = bondAction.queryInvestData(resultDs);
        }
        // 累计债券承销金额
        if (analysisIndex.contains(ArchivesAnalysisIndexEnum.LJZQCXJE.getValue())) {
            amountFields.add("underwriteamount");
            resultDs = bondAction.queryUnderWriteData(resultDs);
        }
        logger.info("加载【债券】相关数据耗时：" + (System.currentTimeMillis() - start));
        return resultDs;
    }

    /**
     * 授信相关信息
     * @param resultDs 结果数据
     * @return DataSet
     */
    private DataSet addCreditDs(DataSet resultDs) {
        long start = System.currentTimeMillis();
        CreditQueryDataAction creditAction = (CreditQueryDataAction) factory.getAction("credit");
        // 授信额度
        if (analysisIndex.contains(ArchivesAnalysisIndexEnum.SXED.getValue())) {
            amountFields.add("creditamount");
            resultDs = creditAction.queryCreditLimit(resultDs);
        }
        // 累计已用额度
        if (analysisIndex.contains(ArchivesAnalysisIndexEnum.LJYXED.getValue())) {
            amountFields.add("useamount");
            resultDs = creditAction.queryCreditLimitUse(resultDs);
        }
        logger.info("加载【授信】相关数据耗时：" + (System.currentTimeMillis() - start));
        return resultDs;
    }

    /**
     * 结算相关信息
     * @param resultDs 结果集
     * @return DataSet
     */
    private DataSet addSettleDs(DataSet resultDs) {
        long start = System.currentTimeMillis();
        SettleQueryDataAction settleAction = (SettleQueryDataAction) factory.getAction("settle");
        // 结算金额
        if (analysisIndex.contains(ArchivesAnalysisIndexEnum.JSJE.getValue())) {
            amountFields.add("settleamount");
            resultDs = settleAction.querySettleAmtDs(resultDs);
        }

        //结算笔数
        if (analysisIndex.contains(ArchivesAnalysisIndexEnum.JSBS.getValue())) {
            // Settlement count is a count, not an amount, so it goes only to allFields; it still
            // stays in the list removeFields returns.
            allFields.add("settlecnt");
            resultDs = settleAction.querySettleCntDs(resultDs);
        }
        logger.info("加载【结算】相关数据耗时：" + (System.currentTimeMillis() - start));
        return resultDs;
    }

    /**
     * 银行账户相关信息
     * @param resultDs 结果集
     * @return DataSet
     */
    private DataSet addAcctDs(DataSet resultDs) {
        long start = System.currentTimeMillis();
        BankAcctQueryDataAction bankAcctAction = (BankAcctQueryDataAction) factory.getAction("bankacct");
        //  银行账户数
        if (analysisIndex.contains(ArchivesAnalysisIndexEnum.YHZH.getValue())) {
            // Account counts likewise go only into allFields, never amountFields.
            allFields.add("bankaccountcnt");
            resultDs = bankAcctAction.queryBankCntDs(resultDs);
        }
        //  银企接口账户数
        if (analysisIndex.contains(ArchivesAnalysisIndexEnum.KTZLZH.getValue())) {
            allFields.add("bankinterfacecnt");
            resultDs = bankAcctAction.queryBankInterfaceCntDs(resultDs);
        }
        logger.info("加载【账户】相关数据耗时：" + (System.currentTimeMillis() - start));
        return resultDs;
    }

    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        // Null or empty input is returned unchanged, as is any dimension other than finorgorg.
        if (null == dataSet || dataSet.isEmpty()) {
            return dataSet;
        }
        // For the institution-then-organization view the flat result is rebuilt into a two-level
        // tree: one group row per bank at level 1, its organization rows at level 2, and the total
        // rows appended last.
        if ("finorgorg".equals(this.statDim)) {
            queryParam.setTreeReportList(true);
            //处理合计行
            DataSet totalRowDs = dataSet.copy().filter("sumlevel=2").addField("'0'", "isgroupnode");
            // Only detail rows (sumlevel 0) are rebuilt; every pid is reset to '0' first.
            dataSet = dataSet.filter("sumlevel=0");
            dataSet = dataSet.updateField("pid", "'0'");
            //处理分组行
            Long statCurrency = ((DynamicObject) (queryParam.getFilter().getFilterItem("filter_statcurrency").getValue())).getLong("id");
            dataSet = dataSet.addField("'0'", "isgroupnode");
            // Detail rows become level 2 with a rowid made from org id and bank id.
            dataSet = dataSet.copy().updateFields(
                    new String[]{"rowid", "pid", "level"},
                    new String[]{"concat(orgid,bankid)", "level+'_'+bankid", "2"}
            );
            // One group row per bank id and institution name, summing every field in allFields,
            // including counts and the t_ rate columns.
            GroupbyDataSet groupDataSet = dataSet.groupBy(new String[]{"bankid", "finorgname"});
            for (String sumField : allFields) {
                groupDataSet.sum(sumField);
            }
            // Group rows get the constants listed, e.g. bankid 7 gives rowid "1_7", level 1, pid
            // '0', isgroupnode '1', orgid 0 and an empty org name.
            DataSet groupDs = groupDataSet.finish()
                    .addFields(new String[]{"0", "''", String.valueOf(statCurrency),
                            "0", "'1_'+bankid", "'0'", "1", "'1'"}, new String[]{"orgid", "orgname", "statcurrency",
                            "sumlevel", "rowid", "pid", "level", "isgroupnode"});

            // Union needs matching columns, so the group rows are projected onto the detail rows'
            // field names and order.
            String[] fieldNames = dataSet.copy().getRowMeta().getFieldNames();
            groupDs = groupDs.select(fieldNames);
            dataSet = groupDs.union(dataSet);

            // 明细行 rowId 替换
            DataSet level2Ds = dataSet.copy().filter("level=2").updateField("rowid", "level+'_'+bankid+'_'+orgid");
            // Level-1 group rows come first, then the level-2 details, then the totals.
            dataSet = dataSet.filter("level=1").union(level2Ds);
            return dataSet.union(totalRowDs);
        }
        return dataSet;
    }

    /**
     * 仅金额类指标需要移除占比字段
     * @return List<String>
     */
    private List<String> removeFields() {
        // Works on a copy so allFields keeps its rate keys; removing a key never added leaves the
        // list unchanged, and count keys such as settlecnt remain.
        List<String> fields = new ArrayList<>(allFields);
        fields.remove("t_shortinterest");
        fields.remove("t_longinterest");
        fields.remove("t_notice_avgexpectrate");
        fields.remove("t_fixed_avgexpectrate");
        fields.remove("t_structure_avgexpectrate");
        fields.remove("t_huge_avgexpectrate");
        fields.remove("t_finance_avgexpectrate");
        fields.remove("t_depositavgrate");
        return fields;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // The leading text columns follow the dimension: orgfinorg puts organization before
        // institution, finorgorg puts institution before organization, and any other value shows
        // only the institution.
        if ("orgfinorg".equals(this.statDim)) {
            columns.add(createReportColumn("orgname",
                    ResManager.loadKDString("资金组织", "CoDataAnalysisListDataPlugin_1", "tmc-tmbrm-report", new Object[0]), "text"));
            columns.add(createReportColumn("finorgname",
                    ResManager.loadKDString("金融机构", "CoDataAnalysisListDataPlugin_0", "tmc-tmbrm-report", new Object[0]), "text"));
        } else {
            columns.add(createReportColumn("finorgname",
                    ResManager.loadKDString("金融机构", "CoDataAnalysisListDataPlugin_0", "tmc-tmbrm-report", new Object[0]), "text"));
            if ("finorgorg".equals(this.statDim)) {
                columns.add(createReportColumn("orgname",
                        ResManager.loadKDString("资金组织", "CoDataAnalysisListDataPlugin_1", "tmc-tmbrm-report", new Object[0]), "text"));
            }
        }
        // Indicator columns follow the enum's declaration order, not the selection order; a group
        // indicator becomes a column group whose children come from ArchivesAnalysisGroupEnum.
        for (ArchivesAnalysisIndexEnum enumValue : ArchivesAnalysisIndexEnum.values()) {
            if (analysisIndex.contains(enumValue.getValue())) {
                if (enumValue.isGroup()){
                    columns.add(createReportColumnGroup(enumValue.getFieldKey(),enumValue.getEnumBridge()));
                }else {
                    columns.add(createReportColumn(enumValue.getFieldKey(), enumValue.getEnumBridge(), enumValue.getFieldType()));
                }
            }
        }
        return columns;
    }

    /**
     * Children are looked up by the group's own field key, so a key with no registered children
     * yields an empty group.
     */
    private ReportColumnGroup createReportColumnGroup(String fieldKey, String caption) {
        ReportColumnGroup group = new ReportColumnGroup();
        group.setFieldKey(fieldKey);
        group.setCaption(new LocaleString(caption));
        List<ArchivesAnalysisGroupEnum> childs = ArchivesAnalysisGroupEnum.getEnumsByParent(fieldKey);
        for (ArchivesAnalysisGroupEnum groupEnum : childs) {
            group.getChildren().add(createReportColumn(groupEnum.getFieldKey(),groupEnum.getEnumBridge(),groupEnum.getFieldType()));
        }
        return group;
    }

    /**
     * Zero values are displayed; only amount columns are tied to the statcurrency field for
     * currency formatting.
     */
    private ReportColumn createReportColumn(String fieldKey, String caption, String fieldType) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        column.setZeroShow(true);
        column.setCaption(new LocaleString(caption));
        if ("amount".equals(fieldType)) {
            column.setCurrencyField("statcurrency");
        }
        return column;
    }

    @Override
    protected boolean isNeedOrgTree() {
        // The organization tree is used only when organization is the first dimension.
        return "orgfinorg".equals(this.statDim);
    }

    @Override
    protected DataSet addSubRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        // Sub rows are added only in the orgfinorg tile view; in every other case bizDs passes
        // through untouched.
        if (!"orgfinorg".equals(this.statDim) || !this.showTile){
            return bizDs;
        }
        // Row ids become sumlevel_bank_org before the parent adds its sub rows, e.g. sumlevel 0,
        // bankid 7, orgid 3 gives "0_7_3".
        bizDs = bizDs.updateField("rowid", "sumlevel+'_'+bankid+'_'+orgid");
        return super.addSubRowDataSet(bizDs, paramMap);
    }

    @Override
    public List<String> groupFields() {
        // finorg groups by bank only; the other dimensions group by organization, then also by
        // bank unless tile display is on.
        List<String> groupFilds = new ArrayList<>(2);
        if ("finorg".equals(this.statDim)) {
            groupFilds.add("bankid");
            return groupFilds;
        }
        groupFilds.add("orgid");
        if (showTile) {
            return groupFilds;
        }
        groupFilds.add("bankid");
        return groupFilds;
    }

    @Override
    public Pair<String, String> treeGroupField() {
        return Pair.of("bankid", "finorgname");
    }

    @Override
    public Pair<String, String> getBizAndReportOrgProp() {
        return Pair.of("orgid", "orgname");
    }

    @Override
    public List<String> amountFields() {
        // Returns allFields without the rate columns, so counts are listed alongside amounts while
        // rates are left out; sumAmountFields returns the same list.
        return removeFields();
    }


    @Override
    protected List<String> orinalAmountField() {
        // Only the true amount columns collected by the add*Ds methods, without counts or rates.
        return amountFields;
    }

    @Override
    protected boolean isNeedCurrencyUnit() {
        return true;
    }

    @Override
    public String sumNameField() {
        // The orgfinorg view names its sum rows from the organization name; every other view uses
        // the institution name.
        if ("orgfinorg".equals(this.statDim)) return "orgname";
        return "finorgname";
    }

    @Override
    public List<String> sumAmountFields() {
        return removeFields();
    }

    @Override
    protected boolean isNeedDimCurrency() {
        return false;
    }
}
