// Stand-in for the platform: the base of a report form plug-in; every event is empty here.
package kd.bos.report.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.report.ReportForm;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.TreeReportListEvent;

public abstract class AbstractReportFormPlugin {

    private ReportForm form;

    public void setView(ReportForm form) {
        this.form = form;
    }

    /** The opened form is the view, the data model and the page cache at once. */
    public ReportForm getView() {
        return form;
    }

    /**
     * Unlike here, the platform hands out a list model and a page cache as objects separate from
     * the view.
     */
    public ReportForm getModel() {
        return form;
    }

    public ReportForm getPageCache() {
        return form;
    }

    public <T extends Control> T getControl(String key) {
        return form.getControl(key);
    }

    public void addClickListeners(String... keys) {
        form.addClickListeners(this, keys);
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void setTreeReportList(TreeReportListEvent event) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void click(EventObject evt) {
    }

    public void closedCallBack(ClosedCallBackEvent event) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterCreateColumn(CreateColumnEvent event) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }
}
