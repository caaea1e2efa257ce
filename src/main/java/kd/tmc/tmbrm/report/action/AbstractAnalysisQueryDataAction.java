/*
 * Turns the report's filter map into shared query state that subclasses read to build their
 * filters and datasets. That state covers organization ids, financial type and institution ids,
 * the domestic or overseas range, the statistics dimension and a derived date window. The
 * constructor reads every filter once and then fills queryDate, queryDateStart and queryDateEnd.
 * Subclasses implement getQFilter and queryData against these fields and use getGroupFields for
 * both grouping and joining.
 */
package kd.tmc.tmbrm.report.action;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tmbrm.common.enums.QueryDateEnum;

/**
 *  @Description 分析统计抽象基类
 */
@SuppressWarnings("unchecked")
public abstract class AbstractAnalysisQueryDataAction {

	protected List<Long> allOrgIds;
	protected String finOrgType;
	protected String finTypeNum;
	protected String dataRange;
	protected List<Long> finOrgIds;
	protected Date queryDate;
	protected Date queryDateStart;
	protected Date queryDateEnd;
	protected Map<String, Object> paramMap;
	protected String statDim;//统计维度
	protected boolean onlyFinOrg;//仅按金融机构统计
	
	public String[] groupFieldsArr = new String[]{"finorgname","bankid","orgid","orgname"};
	public String[] finOrgGroupFields = new String[]{"finorgname","bankid"};
	
	public AbstractAnalysisQueryDataAction(Map<String, Object> paramMap, List<Long> orgIds){
		this.paramMap = paramMap;
		this.allOrgIds = orgIds;
		this.finOrgType = (String)paramMap.get("filter_finorgtype");
		// filter_fintype must hold a DynamicObject; subclasses compare its number with the bank
		// type number to choose between matching by bank category and matching by single
		// institution.
		this.finTypeNum = ((DynamicObject)paramMap.get("filter_fintype")).getString("number");
		this.dataRange = (String)paramMap.get("filter_datarange");
		this.finOrgIds = (List<Long>)paramMap.get("filter_finorgid");
		this.statDim = (String)paramMap.get("filter_statdim");
		// Any statDim other than "finorg", including null, keeps the per-organization grouping.
		this.onlyFinOrg = "finorg".equals(statDim);
		initQueryDate(paramMap);
	}
	
	/**
	 * In finorg mode, sums and counts across organizations collapse into one row per bankid, and
	 * subclasses join on bankid alone.
	 */
	protected String[] getGroupFields() {
		return !onlyFinOrg ? groupFieldsArr : finOrgGroupFields;
	}
	
	private void initQueryDate(Map<String, Object> paramMap) {
		
		String queryDateType = (String)paramMap.get("filter_querydate");
		QueryDateEnum queryDateEnum = QueryDateEnum.getEnumByValue(queryDateType);
		Date currDate = new Date();
		
		// queryDate is the point in time for "open at" checks, while queryDateStart and
		// queryDateEnd bound period totals; start bounds are built with true and end bounds with
		// false.
		switch (queryDateEnum) {
			case CURRYEAR:
				this.queryDate = currDate;
				this.queryDateStart = DateUtils.getDataFormat(DateUtils.getFirstDayOfCurYear(), true);
				this.queryDateEnd = DateUtils.getDataFormat(DateUtils.getLastDayOfCurYear(), false);
				
				break;
			case LASTYEAR:
				// Both queryDate and queryDateEnd become the last-year date one year back from
				// now, and the start becomes the first-year date of that same year.
				this.queryDate = DateUtils.getDataFormat(DateUtils.getLastYearDate(DateUtils.getLastYear(currDate,1)),false);
				this.queryDateStart = DateUtils.getDataFormat(DateUtils.getFirstYearDate(DateUtils.getLastYear(currDate,1)),true);
				this.queryDateEnd = this.queryDate;
				break;
			case CUSTOM:
				 Date filter_queryDateEnd = DateUtils.getDataFormat((Date)paramMap.get("filter_querydateend"),false);
				 // The as-of date is capped at now: a custom end later than the current time
				 // leaves queryDateEnd as chosen but sets queryDate to the current time.
				 if(filter_queryDateEnd.compareTo(currDate) > 0){
					 this.queryDate = currDate;
				 }else{
					 this.queryDate = filter_queryDateEnd;
				 }
				 this.queryDateStart = DateUtils.getDataFormat((Date)paramMap.get("filter_querydatestart"),true);
				 this.queryDateEnd = filter_queryDateEnd;
				 
				 break;
		}
		
	}
	
	protected abstract QFilter getQFilter();
	
	public abstract DataSet queryData();
	
}
