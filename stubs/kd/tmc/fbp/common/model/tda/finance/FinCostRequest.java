// Stand-in for the treasury base: what the finance-cost view is asked for.
package kd.tmc.fbp.common.model.tda.finance;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FinCostRequest {

    private final List<Object[]> dateList;
    private final QFilter filter;

    /** The periods are {start, end, period type}; the key, date and ids only name the request. */
    public FinCostRequest(String key, Date queryDate, Long orgId, Long userId, List<Object[]> dateList, QFilter filter) {
        this.dateList = dateList;
        this.filter = filter;
    }

    public List<Object[]> getDateList() {
        return dateList;
    }

    public QFilter getFilter() {
        return filter;
    }
}
