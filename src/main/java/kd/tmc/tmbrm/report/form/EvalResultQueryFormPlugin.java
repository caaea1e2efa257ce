/*
 * Backs the evaluation-result report form: a text filter opens a picker of checked evaluation
 * reports, and the chosen reports' schedule names go into the field while their bill numbers and
 * ids are kept in the page cache. beforeQuery hands the cached bill numbers to the report query,
 * and verifyQuery stops a custom-date query that lacks a date range. Clicking a tree node looks up
 * the report by bill number and shows its details in a label. Clearing the text field removes both
 * cached values, so the next query and picker start with no selection.
 */
package kd.tmc.tmbrm.report.form;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportTree;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tmbrm.common.enums.EvalReportStatusEnum;
import kd.tmc.tmbrm.common.enums.EvaluationDateEnum;

/**
 * @descripe 评级结果查询
 */
public class EvalResultQueryFormPlugin extends AbstractReportFormPlugin implements TreeNodeClickListener {

    /**
     * Used as the selected column in the report query and as the key when reading names back from
     * each returned row.
     */
    public static final String EVAL_SCHEDULE_NAME = "evalschedule.name";
    @Override
    public void registerListener(EventObject e) {
        // Without this registration click() never fires for the filter text field, so the picker
        // could not open.
        this.addClickListeners("filter_evalnametext");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("filter_evalnametext".equals(key)){
            // The true argument makes the list multi-select, and the callback is keyed by the
            // field key so closedCallBack can tell this picker's result apart.
            ListShowParameter lsp = ShowFormHelper.createShowListForm("tmbrm_eval_report", true);
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            lsp.setCloseCallBack(closeCallBack);
            ListFilterParameter filterParameter = lsp.getListFilterParameter();
            // Only reports with the checked status, and only for orgs the current user is
            // authorized for under this app and report, are offered.
            QFilter qFilter = new QFilter("reportstatus", "=", EvalReportStatusEnum.CHECKED.getValue());
            List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), TmcAppEnum.TMBRM.getValue(), "tmbrm_evalresult_query", "47150e89000000ac");
            qFilter.and("org", "in", orgIdList);
            filterParameter.setFilter(qFilter);
            // Ids saved by closedCallBack are restored as preselected rows, so reopening the
            // picker shows the last choice.
            String ids = (String)getPageCache().get("filter_evalreportid");
            if (EmptyUtil.isNoEmpty(ids)){
                lsp.setSelectedRows(SerializationUtils.fromJsonStringToList(ids, Long.class).toArray());
            }
            this.getView().showForm(lsp);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("filter_evalnametext".equals(event.getActionId())){
            ListSelectedRowCollection selectedRowCol = (ListSelectedRowCollection) event.getReturnData();
            // A cancelled or empty selection returns early, leaving the field and cache unchanged.
            if (EmptyUtil.isEmpty(selectedRowCol)) {
                return;
            }
            List<Object> idList = selectedRowCol.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            DynamicObjectCollection evalReports = QueryServiceHelper.query("tmbrm_eval_report", EVAL_SCHEDULE_NAME, new QFilter("id", "in", idList).toArray());
            // Names come from the query rows, joined by commas; for example, two reports on
            // schedules A and B give "A,B".
            String evalNames = evalReports.stream().map(e->e.getString(EVAL_SCHEDULE_NAME)).collect(Collectors.joining(","));
            String billNos = selectedRowCol.stream().map(ListSelectedRow::getBillNo).collect(Collectors.joining(","));
            // Setting the value fires propertyChanged, which may clear the cache, so the cache
            // writes must come after this line to survive.
            getModel().setValue("filter_evalnametext", evalNames);
            getPageCache().put("filter_evalreportbillno", billNos);
            getPageCache().put("filter_evalreportid", SerializationUtils.toJsonString(idList));
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // The value is null when nothing has been picked or the field was cleared, and the query
        // side receives it under the same key.
        queryParam.getCustomParam().put("filter_evalreportbillno", getPageCache().get("filter_evalreportbillno"));

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        String evalDate = (String) getModel().getValue("filter_evaldate");
        // Only the custom date option needs an explicit range, and both ends must be filled; every
        // other option passes.
        if (EvaluationDateEnum.CUSTOM.getValue().equals(evalDate)){
            Date startDate = (Date)getModel().getValue("filter_daterange_startdate");
            Date endDate = (Date)getModel().getValue("filter_daterange_enddate");
            if (EmptyUtil.isEmpty(startDate) || EmptyUtil.isEmpty(endDate)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择查询日期范围。", "EvalResultQueryFormPlugin_1", "tmc-tmbrm-report", new Object[0]));
                return false;
            }
        }
        return true;
    }

    @Override
    public void initialize() {
        ReportTree reportTree = this.getControl("reporttreeap");
        // Registering here lets treeNodeClick receive clicks on the report tree.
        reportTree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        //第三列设置前景颜色
        List<AbstractReportColumn> columns = event.getColumns();
        // Index 2 is the third column, so the report must always produce at least three columns,
        // and that column must be a plain ReportColumn.
        ReportColumn reportColumn = (ReportColumn) columns.get(2);
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setForeColor("orange");
        reportColumn.setStyle(columnStyle);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        // The node id is used as a report bill number.
        Object nodeId = evt.getNodeId();
        QFilter qFilter = new QFilter("billno", "=", nodeId);
        // The aliases name the fields read below, and evalformdate is spelled exactly as the
        // getDate call reads it.
        DynamicObject evalReport = QueryServiceHelper.queryOne("tmbrm_eval_report", "org.name org, evalschedule.evalproposal.name evalproposal,evalschedule.evaldate evaldate, evalschedule.fromdate evalformdate,evalschedule.todate evaltodate", qFilter.toArray());
        Label label = this.getControl("labelap");
        if (evalReport != null){
            String orgName = evalReport.getString("org");
            String proposalName = evalReport.getString("evalproposal");
            String evalDate = DateUtils.formatString(evalReport.getDate("evaldate"), "yyyy-MM-dd");
            String evalFromDate = DateUtils.formatString(evalReport.getDate("evalformdate"), "yyyy-MM-dd");
            String evalToDate = DateUtils.formatString(evalReport.getDate("evaltodate"), "yyyy-MM-dd");
            label.setText(String.format(ResManager.loadKDString("组织：%1$s | 评价方案：%2$s | 评价日期：%3$s | 评价期间从：%4$s | 评价期间至：%5$s", "EvalResultQueryFormPlugin_0", "tmc-tmbrm-report", new Object[0]), orgName, proposalName, evalDate, evalFromDate, evalToDate));
        }else {
            // No report matches the node, so it is treated as a tree node: the label is cleared
            // only when the node has no children, so the last text stays shown for a node that has
            // children.
            ReportTree reportTree = this.getControl("reporttreeap");
            TreeNode rootNode = reportTree.getTreeNode(String.valueOf(nodeId));
            if (EmptyUtil.isEmpty(rootNode.getChildren())){
                label.setText(null);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("filter_evalnametext".equals(name)){
            // Only the first change entry is examined.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            // Only a change from a filled value to an empty one drops the cached selection, so a
            // cleared field stops filtering by report and the picker opens without preselected
            // rows.
            if (EmptyUtil.isNoEmpty(oldValue) && EmptyUtil.isEmpty(newValue)){
                this.getPageCache().remove("filter_evalreportbillno");
                this.getPageCache().remove("filter_evalreportid");
            }
        }
    }
}
