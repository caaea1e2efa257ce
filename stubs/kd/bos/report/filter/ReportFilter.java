// Stand-in for the platform: the filter panel of a report, which runs the query.
package kd.bos.report.filter;

import kd.bos.form.control.Control;
import kd.bos.report.ReportForm;

public class ReportFilter extends Control {

    private final ReportForm form;

    public ReportFilter(String key, ReportForm form) {
        super(key);
        this.form = form;
    }

    public void search() {
        form.query();
    }
}
