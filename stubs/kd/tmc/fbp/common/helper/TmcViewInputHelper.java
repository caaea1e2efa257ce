// Stand-in for the treasury base: must-input fields of a form.
package kd.tmc.fbp.common.helper;

import kd.bos.report.ReportForm;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {

    public static void registerMustInput(ReportForm view, boolean mustInput, String[] keys) {
        for (String key : keys) {
            view.setMustInput(key, mustInput);
        }
    }

    /** Tips on the first empty key and gives false; true when every key is filled. */
    public static boolean checkMustInput(ReportForm view, ReportForm model, boolean showAll, String... keys) {
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                view.showTipNotification(String.format("请填写必录项：%s。", key));
                return false;
            }
        }
        return true;
    }
}
