/*
 * Drives the tmbrm_evalresult_query report. A left tree lists checked evaluation reports, filtered
 * by date, period, type or a picked report, and clicking a tree node fills a label and a score
 * grid for that report. The tree helper runs the query and returns the root's child ids in shown
 * order, which the tests compare directly.
 */
package kd.tmc.tmbrm.report;

import static kd.tmc.tmbrm.report.ReportSteps.assertAmount;
import static kd.tmc.tmbrm.report.ReportSteps.input;
import static kd.tmc.tmbrm.report.ReportSteps.open;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Year;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.tree.TreeNode;
import kd.bos.report.ReportForm;

/**
 * Report B on the test data: ER-001 (总部, checked, evaluated 2025-01-01, period 1, type T1),
 * ER-002 (分公司, checked later, 2025-05-20, period 2, type T2) and ER-003 (not checked).
 */
class EvalResultQueryReportTest {

    private static final String FORM = "tmbrm_evalresult_query";

    /**
     * A custom evaluation date over 2025, which covers ER-001 and ER-002.
     */
    private static final String[] YEAR_2025 = {"filter_evaldate=custom", "filter_daterange_startdate=2025-01-01",
            "filter_daterange_enddate=2025-12-31"};

    private static List<String> tree(ReportForm form) {
        form.query();
        TreeNode root = form.<kd.bos.report.ReportTree>getControl("reporttreeap").getTreeNode("root-node");
        // Each query is expected to leave the root node opened.
        assertTrue(root.isOpened());
        return root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    @Test
    void treeListsCheckedReportsNewestCheckFirst() {
        ReportForm form = open(FORM, YEAR_2025);
        // ER-003 is never listed because it is not checked; ER-002 comes first because it was
        // checked later.
        assertEquals(List.of("ER-002", "ER-001"), tree(form));
        input(form, "filter_evalperiod=,1");
        assertEquals(List.of("ER-001"), tree(form));
        input(form, "filter_evalperiod=", "filter_evaltype=,T2");
        assertEquals(List.of("ER-002"), tree(form));
        // A start of 2025-02-01 excludes ER-001, which was evaluated on 2025-01-01.
        input(form, "filter_evaltype=", "filter_daterange_startdate=2025-02-01");
        assertEquals(List.of("ER-002"), tree(form));
    }

    @Test
    void thisYearAndLastYearFollowTheCalendar() {
        int year = Year.now().getValue();
        ReportForm form = open(FORM, year - 1, "filter_evaldate=last");
        assertEquals(List.of("ER-002", "ER-001"), tree(form));
        input(form, "filter_evaldate=this");
        assertEquals(List.of(), tree(form));
        form = open(FORM, year, "filter_evaldate=this");
        assertTrue(tree(form).contains("ER-001"));
    }

    @Test
    void choosingReportsByNameFiltersTheTree() {
        ReportForm form = open(FORM, YEAR_2025);
        form.click("filter_evalnametext");
        // The name list offers only the checked reports, ER-001 before ER-002, unlike the tree's
        // newest-check-first order.
        assertEquals(List.of("ER-001", "ER-002"), form.getListRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList()));
        form.pick("ER-002");
        assertEquals("2025年二季度评价", form.getValue("filter_evalnametext"));
        // Picking fills the visible name and a hidden id list, and the tree narrows to that
        // report.
        assertEquals("[2]", form.get("filter_evalreportid"));
        assertEquals(List.of("ER-002"), tree(form));
        form.click("filter_evalnametext");
        // Reopening the list preselects the row already chosen.
        assertArrayEquals(new Object[]{2L}, form.getShownList().getSelectedRows());
        form.pick();
        // Closing the list with no rows named keeps ER-002 as the chosen bill number.
        assertEquals("ER-002", form.get("filter_evalreportbillno"));
        input(form, "filter_evalnametext=");
        // Clearing the name text also clears the hidden bill number, and the tree lists both
        // reports again.
        assertNull(form.get("filter_evalreportbillno"));
        assertEquals(List.of("ER-002", "ER-001"), tree(form));
    }

    @Test
    void customDateWithoutBothEndsIsRefused() {
        ReportForm form = open(FORM, "filter_evaldate=custom", "filter_daterange_startdate=2025-01-01");
        form.query();
        // A custom date needs both ends; with only the start, the query stops with this single
        // tip.
        assertEquals(List.of("请选择查询日期范围。"), form.getTips());
    }

    @Test
    void clickingAReportShowsItsLabelAndScores() {
        ReportForm form = open(FORM, YEAR_2025);
        form.query();
        form.clickNode("ER-001");
        String label = "组织：总部 | 评价方案：银行评价方案 | 评价日期：2025-01-01 | 评价期间从：2024-01-01 | 评价期间至：2024-12-31";
        assertEquals(label, form.<kd.bos.form.control.Label>getControl("labelap").getText());
        List<AbstractReportColumn> columns = form.getColumns();
        assertEquals(List.of("分录", "金融机构", "总得分", "服务", "价格"), columns.stream().map(c -> c.getCaption().toString()).collect(Collectors.toList()));
        assertEquals("orange", ((ReportColumn) columns.get(2)).getStyle().getForeColor());
        // The entry of 华泰证券 has no total score and is left out.
        assertEquals(2, form.getRows().size());
        DynamicObject first = form.getRows().get(0);
        assertEquals("工行北京分行", first.getString("finorginfo"));
        // 85.5 is the sum of the two item scores, 40 + 45.5.
        assertAmount("85.5", first.get("evalscore"));
        assertAmount("40", first.get("item71"));
        assertAmount("45.5", first.get("item72"));
        // Clicking the root leaves the previous report's label in place but empties the grid.
        form.clickNode("root-node");
        assertEquals(label, form.<kd.bos.form.control.Label>getControl("labelap").getText());
        assertEquals(List.of(), form.getRows());
    }
}
