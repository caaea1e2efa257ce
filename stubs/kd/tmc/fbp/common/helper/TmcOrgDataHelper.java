// Stand-in for the treasury base: organisations a user may see; there is no permission service here, so every one.
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {

    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entity, String permItem) {
        return QueryServiceHelper.query("bos_org", "id", null).stream().map(o -> o.getLong("id")).toList();
    }
}
