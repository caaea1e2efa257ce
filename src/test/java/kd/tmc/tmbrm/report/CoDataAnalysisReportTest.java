/*
 * Drives the tmbrm_codataanalysis report through ReportSteps against the test data and checks its
 * filters, validation tips, rows per dimension, index values, currency conversion and column
 * layout. Most tests start from query, which opens the form with the 2025 bank filters and sets
 * the statistics dimension last, because setting that field reruns the query, as
 * changingTheDimensionRunsTheQueryAgain shows. Follow-up inputs in a test therefore end with
 * filter_statdim again to get fresh rows.
 */
package kd.tmc.tmbrm.report;

import static kd.tmc.tmbrm.report.ReportSteps.assertAmount;
import static kd.tmc.tmbrm.report.ReportSteps.input;
import static kd.tmc.tmbrm.report.ReportSteps.open;
import static kd.tmc.tmbrm.report.ReportSteps.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Year;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.report.ReportForm;

/**
 * Report A on the test data: bank categories 工商银行 (a Beijing and a Hong Kong branch) and 中国银行,
 * the securities firm 华泰证券, organisations 总部 and 分公司, CNY and USD at 7.2.
 */
class CoDataAnalysisReportTest {

    private static final String FORM = "tmbrm_codataanalysis";

    /**
     * Every filter a query needs except the indexes and the dimension: the bank category with both
     * banks, a custom range over 2025, all data, CNY and unit 1.
     */
    private static final String[] BANKS_2025 = {"filter_fintype=FI-014", "filter_finorg=ICBC,BOC", "filter_querydate=custom",
            "filter_querydatestart=2025-01-01", "filter_querydateend=2025-12-31", "filter_datarange=all",
            "filter_statcurrency=CNY", "filter_currencyunit=1"};

    /** The bank query of 2025 for these indexes and this dimension. */
    private static ReportForm query(String indexes, String statDim, String... more) {
        ReportForm form = open(FORM, BANKS_2025);
        // Indexes and extra filters go in before filter_statdim, so the query that the dimension
        // triggers sees them.
        input(form, "filter_analysisindex=" + indexes);
        input(form, more);
        input(form, "filter_statdim=" + statDim);
        return form;
    }

    private static List<String> names(List<DynamicObject> rows, String field) {
        return rows.stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void openingPreselectsTheAnalysisIndexesAndTheF7FollowsTheType() {
        ReportForm form = open(FORM);
        // All twelve indexes are preselected in enum declaration order, read through each entry's
        // base data number.
        DynamicObjectCollection indexes = (DynamicObjectCollection) form.getValue("filter_analysisindex");
        assertEquals(List.of("YHZH", "KTZLZH", "JSJE", "JSBS", "SXED", "LJYXED", "LJZQTZJE", "LJZQCXJE", "LJDKYE", "PJDKYE", "HQCK", "PJCKYE"),
                indexes.stream().map(i -> i.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList()));
        // With no type chosen, the institution F7 offers all four institutions; choosing a type
        // narrows it to that type's institutions.
        assertEquals(4, form.f7("filter_finorg2").size());
        input(form, "filter_fintype=FI-002");
        assertEquals(List.of("华泰证券"), names(form.f7("filter_finorg2"), "name"));
        input(form, "filter_fintype=FI-014");
        assertEquals(List.of("工行北京分行", "工行香港分行", "中行上海分行"), names(form.f7("filter_finorg2"), "name"));
    }

    @Test
    void changingTheTypeClearsBothInstitutionFields() {
        // Both institution fields hold values before the type changes, so the nulls afterwards
        // come from the type change.
        ReportForm form = open(FORM, "filter_fintype=FI-014", "filter_finorg=ICBC", "filter_finorg2=S201");
        input(form, "filter_fintype=FI-002");
        assertNull(form.getValue("filter_finorg"));
        assertNull(form.getValue("filter_finorg2"));
    }

    @Test
    void onlyTheCustomQueryDateMakesTheRangeMustInput() {
        ReportForm form = open(FORM, "filter_querydate=custom");
        assertTrue(form.isMustInput("filter_custdaterange"));
        input(form, "filter_querydate=lastyear");
        assertFalse(form.isMustInput("filter_custdaterange"));
    }

    @Test
    void changingTheDimensionRunsTheQueryAgain() {
        ReportForm form = query("JSBS", "finorg");
        // By bank category: one row per category plus the 合计 total row.
        assertEquals(List.of("工商银行", "中国银行", "合计"), names(form.getRows(), "finorgname"));
        input(form, "filter_statdim=orgfinorg");
        // By organisation and bank: 总部 heads two rows and 分公司 three, each an organisation summary
        // row followed by its bank rows.
        assertEquals(List.of("总部", "总部", "分公司", "分公司", "分公司", "合计"), names(form.getRows(), "orgname"));
    }

    @Test
    void eachMissingInputStopsTheQueryWithItsTip() {
        // The empty value clears the preselected indexes, so the index check also fails in its
        // turn.
        ReportForm form = open(FORM, "filter_analysisindex=");
        String[] steps = {"filter_fintype=FI-014", "filter_finorg=ICBC", "filter_analysisindex=JSBS", "filter_querydate=custom",
                "filter_querydatestart=2025-01-01", "filter_querydateend=2025-12-31", "filter_datarange=all", "filter_statcurrency=CNY"};
        // Each pass queries before supplying the next input, so every query stops at the first
        // field still missing. Eight passes give eight tips, and the dimension input below
        // triggers a ninth query that stops at the currency unit, which is never supplied here.
        for (String step : steps) {
            form.query();
            input(form, step);
        }
        input(form, "filter_statdim=finorg");
        // The order of the tips is the order in which the query checks its inputs.
        assertEquals(List.of("请选择金融机构类别。", "请选择金融机构。", "请选择分析指标。", "请选择查询日期。",
                "请填写必录项：filter_querydatestart。", "请填写必录项：filter_querydateend。", "请填写必录项：filter_datarange。",
                "请填写必录项：filter_statcurrency。", "请填写必录项：filter_currencyunit。"), form.getTips());
        // No query got past validation, so no rows were ever set.
        assertNull(form.getRows());
    }

    @Test
    void accountIndexesCountOpenRealAccounts() {
        ReportForm form = query("YHZH,KTZLZH", "finorg");
        // 中国银行 has only a virtual account, so its row has no data and is dropped.
        assertEquals(List.of("工商银行", "合计"), names(form.getRows(), "finorgname"));
        assertAmount("3", row(form, "finorgname=工商银行").get("bankaccountcnt"));
        assertAmount("2", row(form, "finorgname=工商银行").get("bankinterfacecnt"));
    }

    @Test
    void settlementIndexesAddDebitAndCreditConverted() {
        ReportForm form = query("JSJE,JSBS", "finorg");
        // 960 is 600 from the domestic branch plus 360 from the Hong Kong branch, as the data
        // range test shows. The 合计 row adds 中国银行's 100 to give 1060, and the counts 3 + 1 give 4.
        assertAmount("960", row(form, "finorgname=工商银行").get("settleamount"));
        assertAmount("3", row(form, "finorgname=工商银行").get("settlecnt"));
        assertAmount("100", row(form, "finorgname=中国银行").get("settleamount"));
        assertAmount("1060", row(form, "finorgname=合计").get("settleamount"));
        assertAmount("4", row(form, "finorgname=合计").get("settlecnt"));
        // In 2023 总部's only row at 中国银行 is in EUR, which has no rate into CNY: kept at rate 1.
        input(form, "filter_querydatestart=2023-01-01", "filter_querydateend=2023-12-31", "filter_statdim=orgfinorg");
        assertAmount("100", row(form, "orgname=总部", "finorgname=中国银行").get("settleamount"));
        assertAmount("1", row(form, "orgname=总部", "finorgname=中国银行").get("settlecnt"));
    }

    @Test
    void creditIndexesUseTheRateInForce() {
        ReportForm form = query("SXED,LJYXED", "finorg");
        // 17200 is 10000 CNY plus 1000 USD * 7.2, the same credit amounts that give 2388.89 in USD
        // further down.
        assertAmount("17200", row(form, "finorgname=工商银行").get("creditamount"));
        assertAmount("3720", row(form, "finorgname=工商银行").get("useamount"));
    }

    @Test
    void bondIndexesSumInvestmentAndUnderwriting() {
        ReportForm form = query("LJZQTZJE,LJZQCXJE", "finorg");
        assertAmount("2720", row(form, "finorgname=工商银行").get("investamount"));
        assertAmount("5000", row(form, "finorgname=工商银行").get("underwriteamount"));
    }

    @Test
    void loanIndexesSplitWithinAndOverOneYear() {
        ReportForm form = query("LJDKYE,PJDKYE", "finorg");
        DynamicObject icbc = row(form, "finorgname=工商银行");
        // Loans are split by term: the short columns hold terms within one year and the long ones
        // longer terms; the t_ columns are formatted rate texts.
        assertAmount("4000", icbc.get("shortloanamount"));
        assertAmount("720", icbc.get("longloanamount"));
        assertAmount("3200", icbc.get("shortavgbalance"));
        assertAmount("720", icbc.get("longavgbalance"));
        assertEquals("3.06 %", icbc.get("t_shortinterest"));
        assertEquals("5.00 %", icbc.get("t_longinterest"));
        // In 2023 总部 borrowed 800 from 中国银行 for 400 days: over one year.
        input(form, "filter_querydatestart=2023-01-01", "filter_querydateend=2023-12-31", "filter_statdim=finorg");
        // 400 days are 400/30 = 13.3333 months, past the 12 of the one-year bucket, so the loan
        // counts as long.
        assertAmount("800", row(form, "finorgname=中国银行").get("longloanamount"));
    }

    @Test
    void depositIndexesAverageBalancesAndWeightRates() {
        ReportForm form = query("HQCK,PJCKYE", "finorg");
        DynamicObject icbc = row(form, "finorgname=工商银行");
        assertAmount("222", icbc.get("demandamt"));
        // The demand column of the PJCKYE group holds the average demand balance, 205.5, while
        // demandamt holds the HQCK balance, 222.
        assertAmount("205.5", icbc.get("demandavgbalance"));
        assertAmount("1440", icbc.get("notice_avgprinciple"));
        assertEquals("1.50 %", icbc.get("t_notice_avgexpectrate"));
        assertAmount("16000", icbc.get("fixed_avgprinciple"));
        assertEquals("2.38 %", icbc.get("t_fixed_avgexpectrate"));
        // There are no large deposit certificates: the principal stays null, but its rate text
        // still reads 0.00 %.
        assertNull(icbc.get("huge_avgprinciple"));
        assertEquals("0.00 %", icbc.get("t_huge_avgexpectrate"));
        assertAmount("5000", icbc.get("finance_avgprinciple"));
        // The total is 205.5 + 1440 + 16000 + 5000 = 22645.5: the demand average plus the notice,
        // fixed and finance principals.
        assertAmount("22645.5", icbc.get("total_avgprinciple"));
        assertEquals("2.57 %", icbc.get("t_depositavgrate"));
        // In 2023 two 中国银行 accounts hold 100 and 300 on one day: the bank's balance is 400.
        input(form, "filter_querydatestart=2023-01-01", "filter_querydateend=2023-12-31", "filter_statdim=finorg");
        assertAmount("400", row(form, "finorgname=中国银行").get("demandavgbalance"));
    }

    @Test
    void organisationTreeHoldsItsRowsAndTileRowIdsAreUnique() {
        ReportForm form = query("JSJE", "orgfinorg");
        // sumlevel 1 marks an organisation's summary row; its settlement of 460 plus 分公司's 600
        // gives the 1060 total.
        DynamicObject head = row(form, "orgname=总部", "sumlevel=1");
        assertAmount("460", head.get("settleamount"));
        assertEquals("1", head.getString("rowid"));
        // Bank rows under 总部 use its rowid 1 as their pid and sit one level lower.
        assertEquals("1", row(form, "orgname=总部", "sumlevel=0").getString("pid"));
        assertEquals(2, row(form, "orgname=总部", "sumlevel=0").getInt("level"));
        assertAmount("600", row(form, "orgname=分公司", "sumlevel=1").get("settleamount"));
        assertAmount("1060", row(form, "orgname=合计").get("settleamount"));
        input(form, "filter_showttype=tile", "filter_statdim=orgfinorg");
        // In the tile layout rows get ids of their own; the 中国银行 row's id is checked against a
        // fixed string.
        assertEquals("0_12_2", row(form, "finorgname=中国银行").getString("rowid"));
    }

    @Test
    void bankGroupRowsStandOverTheirOrganisations() {
        ReportForm form = query("JSJE,PJDKYE", "finorgorg");
        // With the bank first, each category has a group row followed by one row per organisation:
        // three rows for 工商银行 and two for 中国银行, then 合计.
        assertEquals(List.of("工商银行", "工商银行", "工商银行", "中国银行", "中国银行", "合计"), names(form.getRows(), "finorgname"));
        DynamicObject group = row(form, "finorgname=工商银行", "isgroupnode=1");
        assertAmount("960", group.get("settleamount"));
        assertEquals("1_11", group.getString("rowid"));
        // Rate texts are left empty on group and total rows and are filled only on organisation
        // detail rows, such as 3.00 % for 分公司 at 工商银行.
        assertNull(group.get("t_shortinterest"));
        DynamicObject detail = row(form, "finorgname=工商银行", "orgname=分公司");
        assertAmount("500", detail.get("settleamount"));
        // The detail row's pid equals the group row's rowid 1_11, which places it under that
        // group.
        assertEquals("1_11", detail.getString("pid"));
        assertEquals("2_11_2", detail.getString("rowid"));
        assertEquals("3.00 %", detail.get("t_shortinterest"));
        assertNull(row(form, "finorgname=合计").get("t_shortinterest"));
    }

    @Test
    void anotherTypeIsQueriedByInstitution() {
        ReportForm form = open(FORM, BANKS_2025);
        // Outside the bank category, the query is limited by the institution field filter_finorg2
        // rather than by the category, and the row is named after the institution.
        input(form, "filter_fintype=FI-002", "filter_finorg2=S201", "filter_analysisindex=YHZH,LJZQTZJE,LJDKYE", "filter_statdim=finorg");
        DynamicObject firm = row(form, "finorgname=华泰证券");
        assertAmount("1", firm.get("bankaccountcnt"));
        assertAmount("800", firm.get("investamount"));
        assertAmount("2000", firm.get("shortloanamount"));
    }

    @Test
    void dataRangeKeepsDomesticOrOverseasBanks() {
        // The third argument is applied between the indexes and the dimension, so the query runs
        // with the domestic range.
        ReportForm form = query("JSJE,YHZH", "finorg", "filter_datarange=domestic");
        assertAmount("600", row(form, "finorgname=工商银行").get("settleamount"));
        assertAmount("2", row(form, "finorgname=工商银行").get("bankaccountcnt"));
        input(form, "filter_datarange=overseas", "filter_statdim=finorg");
        assertAmount("360", row(form, "finorgname=工商银行").get("settleamount"));
        // 中国银行's only branch is in Shanghai, so the overseas range leaves it no row; only 工商银行 and
        // 合计 remain.
        assertEquals(List.of("工商银行", "合计"), names(form.getRows(), "finorgname"));
    }

    @Test
    void lastYearAndThisYearCoverTheirWholeYear() {
        int year = Year.now().getValue();
        // lastyear and curryear are each expected to give the same 960 as the explicit 2025 range,
        // so each covers a whole calendar year.
        ReportForm form = open(FORM, year - 1, BANKS_2025);
        input(form, "filter_analysisindex=JSJE", "filter_querydate=lastyear", "filter_statdim=finorg");
        assertAmount("960", row(form, "finorgname=工商银行").get("settleamount"));
        form = open(FORM, year, BANKS_2025);
        input(form, "filter_analysisindex=JSJE", "filter_querydate=curryear", "filter_statdim=finorg");
        assertAmount("960", row(form, "finorgname=工商银行").get("settleamount"));
    }

    @Test
    void amountsAreConvertedIntoTheStatisticsCurrencyAndDividedByTheUnit() {
        ReportForm form = query("SXED,JSBS", "finorg", "filter_currencyunit=1000");
        // Amount columns are divided by the unit, 17200 / 1000 = 17.2, while the settlement count
        // stays 3.
        assertAmount("17.2", row(form, "finorgname=工商银行").get("creditamount"));
        assertAmount("3", row(form, "finorgname=工商银行").get("settlecnt"));
        input(form, "filter_currencyunit=1", "filter_statcurrency=USD", "filter_statdim=finorg");
        // 10000 CNY at 1/7.2 and 1000 USD.
        assertAmount("2388.89", row(form, "finorgname=工商银行").get("creditamount"));
        // Rows carry the statistics currency's id, here 2 for USD, which the amount columns use as
        // their currency field.
        assertEquals(2L, row(form, "finorgname=工商银行").getLong("statcurrency"));
    }

    @Test
    void columnsFollowTheIndexOrderWithGroups() {
        ReportForm form = query("PJDKYE,JSBS,YHZH,JSJE", "finorgorg");
        List<AbstractReportColumn> columns = form.getColumns();
        // Columns follow the enum's declaration order, not the order typed in: PJDKYE was entered
        // first yet comes last, as a group column.
        assertEquals(List.of("finorgname", "orgname", "bankaccountcnt", "settleamount", "settlecnt", "pjdkye"),
                columns.stream().map(AbstractReportColumn::getFieldKey).collect(Collectors.toList()));
        // The amount column settleamount uses statcurrency as its currency field, while the
        // integer column settlecnt has none.
        assertEquals("statcurrency", ((ReportColumn) columns.get(3)).getCurrencyField());
        assertNull(((ReportColumn) columns.get(4)).getCurrencyField());
        List<AbstractReportColumn> children = ((ReportColumnGroup) columns.get(5)).getChildren();
        assertEquals(List.of("shortavgbalance", "longavgbalance", "t_shortinterest", "t_longinterest"),
                children.stream().map(AbstractReportColumn::getFieldKey).collect(Collectors.toList()));
        // Captions come from the group enum's caption texts, and the t_ child is typed text.
        assertEquals("一年以内融资年化成本", children.get(2).getCaption().toString());
        assertEquals("text", ((ReportColumn) children.get(2)).getFieldType());
    }
}
