// Stand-in for the platform: which plug-in hears that a shown form closed, and under which action.
package kd.bos.form;

import kd.bos.report.plugin.AbstractReportFormPlugin;

public class CloseCallBack {

    private final AbstractReportFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(AbstractReportFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public AbstractReportFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
