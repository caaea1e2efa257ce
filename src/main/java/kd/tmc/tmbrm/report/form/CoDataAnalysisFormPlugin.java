/*
 * Form-side plugin for the cooperative-institution data analysis report. On bind it preselects the
 * analysis indexes, and it limits the second institution picker to the chosen institution type.
 * verifyQuery checks the filters, and beforeQuery copies model values into filter items: statistic
 * dimension, selected institution ids and analysis index numbers. After rows arrive, rate columns
 * on detail rows are shown as two-decimal percent text, while summary and group rows have them
 * cleared. Changing the institution type clears both pickers, changing the dimension reruns the
 * search, and changing the query date type toggles whether a custom range is required.
 */
package kd.tmc.tmbrm.report.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tmbrm.common.enums.QueryDateEnum;

/**
 *@Description 合作机构尽调数据分析Report表单插件
 **/
public class CoDataAnalysisFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * 利率相关的字段前缀
     */
    private static final String RATE_FIELDS_PREFIX = "t_";
    /**
     * 利率相关的字段
     */
    private List<String> ratePropList = new ArrayList<>(Arrays.asList("t_shortinterest", "t_longinterest", "t_notice_avgexpectrate","t_fixed_avgexpectrate",
            "t_structure_avgexpectrate","t_huge_avgexpectrate","t_finance_avgexpectrate","t_depositavgrate"));

    /**
     * Registers this plugin only on filter_finorg2, so beforeF7Select runs for that picker and not
     * for filter_finorg.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit finOrg = getView().getControl("filter_finorg2");
        finOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeQuery(ReportQueryParam param) {
        super.beforeQuery(param);
        //统计维度
        param.getFilter().addFilterItem("filter_statdim", getModel().getValue("filter_statdim"));
        //金融机构
        DynamicObject finType = (DynamicObject) getModel().getValue("filter_fintype");
        // With no type selected the number falls back to "", isBank is false, and filter_finorg2
        // is read.
        String number = EmptyUtil.isNoEmpty(finType) ? finType.getString("number") : "";
        boolean isBank = FinOrgTypeEnum.BANK.getNumber().equals(number);
        // Bank types keep their selection in filter_finorg and other types in filter_finorg2; only
        // the picker matching the current type is sent.
        DynamicObjectCollection finOrgs = (DynamicObjectCollection) getModel().getValue(isBank ? "filter_finorg" : "filter_finorg2");
        if(EmptyUtil.isNoEmpty(finOrgs)){
            // Each multi-select basedata row wraps the chosen record under fbasedataid; its
            // primary key is cast to Long.
            List<Long> finOrgIds = finOrgs.stream().map(v -> (Long)v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
            param.getFilter().addFilterItem("filter_finorgid", finOrgIds);
        }
        DynamicObjectCollection analysisIndex = (DynamicObjectCollection) getModel().getValue("filter_analysisindex");
        if(EmptyUtil.isNoEmpty(analysisIndex)){
            // Numbers are gathered into a Set, so repeated indexes are sent once.
            Set<String> analysisIndexNums = analysisIndex.stream().map(v -> v.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
            param.getFilter().addFilterItem("filter_analysisindex", analysisIndexNums);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Preselects every assistant-data entry in group DAFXZB as the default analysis indexes;
        // updateView then refreshes the control so the selection shows.
        QFilter qFilter = new QFilter("group.number", "=", "DAFXZB");
        DynamicObjectCollection assistants = QueryServiceHelper.query("bos_assistantdata_detail", "number,name,id", qFilter.toArray());
        getModel().setValue("filter_analysisindex",assistants.stream().map(o -> o.getLong("id")).toArray());
        getView().updateView("filter_analysisindex");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch(name){
            case "filter_fintype":
                // Clearing both pickers stops selections made under the old type from being sent
                // with the new one.
                getModel().setValue("filter_finorg", null);
                getModel().setValue("filter_finorg2", null);
                break;

            case "filter_statdim":
                search();
                break;
            case "filter_querydate":
                // Only the first change's new value is used. When it equals CUSTOM,
                // filter_custdaterange becomes required; otherwise it is not.
                ChangeData[] changeSet = e.getChangeSet();
                Object newValue = changeSet[0].getNewValue();
                TmcViewInputHelper.registerMustInput(getView(), QueryDateEnum.CUSTOM.getValue().equals(newValue),
                        new String[]{"filter_custdaterange"});
                break;
            default:
                break;
        }
    }

    /**
     * 触发报表查询
     */
    private void search(){
        ReportFilter rptFilter = this.getControl("reportfilterap");
        rptFilter.search();
    }

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // Flags the result so the framework renders it as a tree report.
        event.setTreeReportList(true);
    }

    /**
     * Checks run in order, and the first failure shows its tip and returns false without running
     * the rest. The required order is institution type, institutions for that type, analysis
     * indexes, and query date type. After those come the custom start and end dates, then the
     * remaining required fields.
     */
    public boolean verifyQuery(ReportQueryParam queryParam){
        DynamicObject finType = (DynamicObject) getModel().getValue("filter_fintype");
        if (EmptyUtil.isEmpty(finType)){
            getView().showTipNotification(ResManager.loadKDString("请选择金融机构类别。", "CoDataAnalysisFormPlugin_0", "tmc-tmbrm-report", new Object[0]));
            return false;
        }
        String number = finType.getString("number");
        boolean isBank = FinOrgTypeEnum.BANK.getNumber().equals(number);
        DynamicObjectCollection finOrgs = (DynamicObjectCollection) getModel().getValue(isBank ? "filter_finorg" : "filter_finorg2");
        if(EmptyUtil.isEmpty(finOrgs)){
            getView().showTipNotification(ResManager.loadKDString("请选择金融机构。", "CoDataAnalysisFormPlugin_2", "tmc-tmbrm-report", new Object[0]));
            return false;
        }
        DynamicObjectCollection analysisIndex = (DynamicObjectCollection) getModel().getValue("filter_analysisindex");
        if(EmptyUtil.isEmpty(analysisIndex)){
            getView().showTipNotification(ResManager.loadKDString("请选择分析指标。", "CoDataAnalysisFormPlugin_4", "tmc-tmbrm-report", new Object[0]));
            return false;
        }

        String queryDateType = (String)getModel().getValue("filter_querydate");
        if (EmptyUtil.isEmpty(queryDateType)){
            getView().showTipNotification(ResManager.loadKDString("请选择查询日期。", "CoDataAnalysisFormPlugin_3", "tmc-tmbrm-report", new Object[0]));
            return false;
        }
        // The start and end dates are required only when the query date type is CUSTOM.
        if (QueryDateEnum.CUSTOM.getValue().equals(queryDateType) && !TmcViewInputHelper.checkMustInput(getView(), getModel(),
                false, "filter_querydatestart", "filter_querydateend")){
            return false;
        }
        return TmcViewInputHelper.checkMustInput(getView(), getModel(), false, "filter_datarange", "filter_statcurrency", "filter_statdim", "filter_currencyunit");
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

        for (DynamicObject row : rowData){
            boolean groupNode = row.getBoolean("isgroupnode");
            int sumLevel = row.getInt("sumlevel");
            // Rows with a non-zero sumlevel or flagged as group nodes get their listed rate fields
            // set to null instead of being formatted.
            if (sumLevel != 0 || groupNode){
                setRatePropNullValue(row);
                continue;
            }
            // On detail rows, each property whose name starts with "t_" is rewritten as text. An
            // empty value counts as zero, and values are rounded half up, so 3.455 becomes "3.46
            // %" and empty becomes "0.00 %".
            row.getDataEntityType().getProperties().stream().filter(iDataEntityProperty -> iDataEntityProperty.getName().startsWith(RATE_FIELDS_PREFIX))
                    .forEach(iDataEntityProperty -> {
                        String propertyName = iDataEntityProperty.getName();
                        String rateStr = row.getString(propertyName);
                        BigDecimal percent = StringUtils.isEmpty(rateStr) ? BigDecimal.ZERO : row.getBigDecimal(propertyName);
                        row.set(propertyName, percent.setScale(2, RoundingMode.HALF_UP) + " %");
                    });
        }
    }

    private void setRatePropNullValue(DynamicObject row) {
        // Only listed fields that exist on the row are cleared, so rows from grids without some
        // rate columns are left untouched.
        for (String rateProp : ratePropList) {
            if (row.containsProperty(rateProp)){
                row.set(rateProp, null);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // Assumes the picker opens as a list, since the show parameter is cast to
        // ListShowParameter.
        ListFilterParameter listFilterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
        if ("filter_finorg2".equals(name)) {
            DynamicObject finType = (DynamicObject) getModel().getValue("filter_fintype");
            if (EmptyUtil.isNoEmpty(finType)) {
                // Limits filter_finorg2 choices to institutions of the selected type. If no type
                // is selected, no extra filter is set.
                QFilter qFilter = new QFilter("finorgtype.number", "=", finType.getString("number"));
                listFilterParameter.setFilter(qFilter);
            }
        }
    }

}
