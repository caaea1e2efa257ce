/*
 * Builds the report's navigation tree: one expanded root node plus one child node for each checked
 * evaluation report that passes the user's filters. query turns the report parameters into a map
 * and adds conditions to one QFilter: status, bill numbers, evaluation date window, period, type
 * and authorized organizations. It then runs a single query sorted by check time, newest first.
 * Each result row becomes a child node keyed by its bill number and hung under the root.
 */
package kd.tmc.tmbrm.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tmbrm.common.enums.EvalReportStatusEnum;
import kd.tmc.tmbrm.common.enums.EvaluationDateEnum;

/**
 *@Description 合作金融机构评价结果查询树插件
 **/
public class EvalResultQueryTreeDataPlugin extends AbstractReportTreeDataPlugin {

    /**
     * Shared by the root node's id and each child's parent id; this is what links the two tree
     * levels.
     */
    private static final String ROOT_NODE_ID = "root-node";
    //评价日期
    private static final String EVAL_DATE = "evalschedule.evaldate";

    /**
     * 查询树的数据，主要用于报表根据树节点加载数据使用
     * @param queryParam
     *            查询参数，包含了用户在此时的界面上做的过滤操作的信息
     * @param nodeId 节点id
     * @return 根节点及已审核评价报告的树节点
     */
    @Override
    public List<TreeNode> query(ReportQueryParam queryParam, String nodeId) {
        Map<String, Object> paramMap = SnapDataHelper.transQueryParam(queryParam);
        //查询已审核的评价报告
        QFilter qFilter = new QFilter("reportstatus", "=", EvalReportStatusEnum.CHECKED.getValue());

        // Bill numbers are read from the custom parameters, not from paramMap, as one
        // comma-separated string, so "R1,R2" becomes the list [R1, R2].
        String evalReportNos = (String) queryParam.getCustomParam().get("filter_evalreportbillno");
        if (EmptyUtil.isNoEmpty(evalReportNos)){
            qFilter.and("billno", "in", Arrays.asList(evalReportNos.split(",")));
        }

        String evalDate = (String) paramMap.get("filter_evaldate");
        Date currentDate = DateUtils.getCurrentDate();
        // Chooses the date window: CUSTOM uses the user's range, THIS runs from the first day of
        // the current year to today, and LAST covers the whole previous year. Any other value,
        // including null, adds no date condition.
        if (EvaluationDateEnum.CUSTOM.getValue().equals(evalDate)){
            Date startDate = (Date) paramMap.get("filter_daterange_startdate");
            Date endDate = (Date) paramMap.get("filter_daterange_enddate");
            qFilter.and(EVAL_DATE, ">=", startDate);
            qFilter.and(EVAL_DATE, "<=", endDate);
        } else if (EvaluationDateEnum.THIS.getValue().equals(evalDate)){
            Date firstDayOfCurYear = DateUtils.getFirstDayOfCurYear();
            qFilter.and(EVAL_DATE, ">=", firstDayOfCurYear);
            qFilter.and(EVAL_DATE, "<=", currentDate);
        } else if (EvaluationDateEnum.LAST.getValue().equals(evalDate)){
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);
            // The previous year is derived from today's calendar year, so a current year Y gives a
            // range from the first to the last day of Y-1.
            int lastYear = calendar.get(Calendar.YEAR) - 1;
            Date firstDay = DateUtils.getYearFirst(lastYear);
            Date lastDay = DateUtils.getYearLast(lastYear);
            qFilter.and(EVAL_DATE, ">=", firstDay);
            qFilter.and(EVAL_DATE, "<=", lastDay);
        }

        //评分期间
        String evalPeriods = (String) paramMap.get("filter_evalperiod");
        if(EmptyUtil.isNoEmpty(evalPeriods)){
            // Period and type values arrive as one joined string and go through transParamValue
            // before being used in an "in" condition.
            qFilter.and("evalschedule.evalperiod", "in", transParamValue(evalPeriods));
        }
        //评价类型
        String evalTypes = (String) paramMap.get("filter_evaltype");
        if(EmptyUtil.isNoEmpty(evalTypes)){
            qFilter.and("evalschedule.evaltype.number", "in", transParamValue(evalTypes));
        }
        //分析数据权限
        List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                TmcAppEnum.TMBRM.getValue(), "tmbrm_evalresult_query", "47150e89000000ac");
        qFilter.and("org", "in", orgIdList);

        DynamicObjectCollection evalReports = QueryServiceHelper.query("tmbrm_eval_report",
                "evalschedule.name,billno", qFilter.toArray(), "checktime desc");

        // The capacity of 10 is only a sizing hint; the list grows with the number of reports.
        List<TreeNode> treeNodes = new ArrayList<>(10);
        TreeNode rootNode = new TreeNode("", ROOT_NODE_ID,
                ResManager.loadKDString("合作金融机构评价", "EvalResultQueryTreeDataPlugin_0", "tmc-tmbrm-report", new Object[0]));
        // The root is opened so that its children are visible without a click.
        rootNode.setIsOpened(true);
        treeNodes.add(rootNode);
        for (DynamicObject evalReport : evalReports){
            TreeNode treeNode = new TreeNode();
            // The bill number is the node id handed back when a node is selected; the displayed
            // text is the evaluation schedule name.
            treeNode.setId(evalReport.getString("billno"));
            treeNode.setText(evalReport.getString("evalschedule.name"));
            treeNode.setParentid(ROOT_NODE_ID);
            treeNodes.add(treeNode);
        }

        return treeNodes;
    }

    /**
     * 获取查询条件
     * @param paramValue
     * @return
     */
    private List<String> transParamValue(String paramValue){
        // Expects the multi-select value to start with a separator. replaceFirst removes that
        // leading comma before the split, so ",A,B" gives [A, B].
        return Arrays.asList(paramValue.replaceFirst(",", "").split(","));
    }

}
