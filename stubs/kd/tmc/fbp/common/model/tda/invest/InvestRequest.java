// Stand-in for the treasury base: what the investment view is asked for.
package kd.tmc.fbp.common.model.tda.invest;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class InvestRequest {

    private final List<Object[]> dateList;
    private final QFilter finSubscribeFilter;
    private final QFilter depositFilter;

    /** The periods are {start, end, period type}; the key, date and ids only name the request. */
    public InvestRequest(String key, Date queryDate, Long orgId, Long userId, List<Object[]> dateList,
                         QFilter finSubscribeFilter, QFilter depositFilter) {
        this.dateList = dateList;
        this.finSubscribeFilter = finSubscribeFilter;
        this.depositFilter = depositFilter;
    }

    public List<Object[]> getDateList() {
        return dateList;
    }

    public QFilter getFinSubscribeFilter() {
        return finSubscribeFilter;
    }

    public QFilter getDepositFilter() {
        return depositFilter;
    }
}
