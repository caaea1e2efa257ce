/*
 * Aggregates audited credit limits from cfm_creditlimit that are open at the query date, and the
 * audited credit usage recorded against those limits within the query period. Limits are read once
 * into orginalDs. queryCreditLimit sums their converted totalamt. queryCreditLimitUse takes the
 * limit ids from orginalDs, loads matching cfm_credituse bills, converts them, and maps each use
 * back to its limit's group fields by joining on the limit id. Each result can be left-joined onto
 * a caller's source dataset.
 */
package kd.tmc.tmbrm.report.action;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tmbrm.common.helper.DecisionCommonHelper;
import kd.tmc.tmbrm.common.helper.TmbrmAmountHelper;

/**
 *  @Description 银企授信
 */
@SuppressWarnings("unchecked")
public class CreditQueryDataAction extends AbstractAnalysisQueryDataAction {
	
	public static final String ACTION_KEY = "credit";
	
	public static final String CREDITAMOUNT = "creditamount";
	
	public static final String USEAMOUNT = "useamount";
	
	/**
	 * Runs during construction, right after the base constructor has parsed the filters;
	 * queryCreditLimit replaces it with the currency-converted dataset.
	 */
	private DataSet orginalDs = queryData();

	public CreditQueryDataAction(Map<String, Object> paramMap,List<Long> orgIds) {
		super(paramMap,orgIds);
	}
	
	@Override
	protected QFilter getQFilter() {
		
		QFilter qFilter = new QFilter("org.id", "in", allOrgIds);
		
		if(FinOrgTypeEnum.BANK.getNumber().equals(this.finTypeNum)){
			qFilter.and("bank.bank_cate.id","in", finOrgIds);
		}else{
			qFilter.and("bank.id","in", finOrgIds);
		}
		
		// Only limits whose bank field refers to bd_finorginfo institutions are read, so
		// bank.bank_cate and bank.finorgtype resolve on each row.
		qFilter.and("banktype", "=", "bd_finorginfo");
		qFilter.and("status", "=", BillStatusEnum.AUDIT.getValue());
		return qFilter;
	}

	@Override
	public final DataSet queryData() {
				
		// A limit is included when it started on or before queryDate and has no close date or
		// closes after queryDate.
		QFilter dateFilter = new QFilter("startdate", "<=", DateUtils.getDataFormat(queryDate, false));
		QFilter closeDateFilter = QFilter.isNull("closedate").or("closedate", ">",DateUtils.getDataFormat(queryDate, true));
		dateFilter.and(closeDateFilter);
		
		String selectFields = "id, org.id orgid, org.name as orgname,"
				+ "case when bank.country.twocountrycode = 'CN' OR bank.country.threecountrycode = 'CHN' OR bank.country = 0 OR "
				+ "((bank.country.twocountrycode = NULL OR TRIM(bank.country.twocountrycode) = '') AND (bank.country.threecountrycode = NULL OR TRIM(bank.country.threecountrycode) = ''))"
				+ " then 'domestic' else 'overseas' end as areas," 
				+ "totalamt,currency as currency," 
				+"case when bank.finorgtype.number = 'FI-014' then bank.bank_cate.id else bank.id end as bankid,"
				+"case when bank.finorgtype.number = 'FI-014' then bank.bank_cate.name else bank.name end as finorgname";

		DataSet ds = queryDataSetByParam(selectFields,dateFilter);
		
		// Any non-"all" dataRange is matched literally against the areas values 'domestic' and
		// 'overseas'.
		if(!"all".equals(this.dataRange)){
			ds = ds.filter("areas='"+this.dataRange+"'");
		}
		
		return ds;
	}
	
	private DataSet queryDataSetByParam(String selectFields, QFilter dateFilter){
		
		return  QueryServiceHelper.queryDataSet("", "cfm_creditlimit", selectFields, 
				new QFilter[] { this.getQFilter(),dateFilter }, null); 

	}
	
	public DataSet queryCreditLimit(DataSet source){
		
		this.orginalDs = TmbrmAmountHelper.dealAmountConvert(this.orginalDs, paramMap, Collections.singletonList("totalamt"), 
				"currency", new Date());
		
		// Sums the converted totalamt per group and renames the sum to creditamount.
		DataSet creditAmtDs = this.orginalDs.copy().groupBy(getGroupFields()).sum("totalamt", CREDITAMOUNT).finish();
				
		if(null != source){
			String[] fieldNames = source.getRowMeta().getFieldNames();
			if(onlyFinOrg){
				creditAmtDs = source.copy().leftJoin(creditAmtDs).on("bankid","bankid")
						.select(fieldNames, new String[] { CREDITAMOUNT }).finish();	
			}else{
				creditAmtDs = source.copy().leftJoin(creditAmtDs).on("bankid","bankid").on("orgid", "orgid")
						.select(fieldNames, new String[] { CREDITAMOUNT }).finish();
			}
			
		}
		return creditAmtDs;
		
	}
	
	public DataSet queryCreditLimitUse(DataSet source){
		
		// Usage is counted by its own startdate within the period from queryDateStart to
		// queryDateEnd, not by the limit's as-of date.
		QFilter dateFilter = new QFilter("startdate", "<=", DateUtils.getDataFormat(queryDateEnd, false));
		dateFilter.and("startdate", ">=", DateUtils.getDataFormat(queryDateStart, true));
		
		// Only usage of limits already selected in orginalDs is read; a copy is read for the ids
		// so that orginalDs can still be joined below.
		Set<Long> ids = DecisionCommonHelper.getFieldValues(this.orginalDs.copy(), "id", Long.class);
		
		QFilter creditUseFilter = new QFilter("creditlimit", "in", ids).and("billstatus", "=",BillStatusEnum.AUDIT.getValue());
		creditUseFilter.and(dateFilter);
		
		String selectFields = "id,creditlimit.id as creditlimitid,currency,amount as useamount";
		
		DataSet useDs = QueryServiceHelper.queryDataSet("", "cfm_credituse", selectFields, new QFilter[] {creditUseFilter}, null);
		
		useDs = TmbrmAmountHelper.dealAmountConvert(useDs, paramMap, Collections.singletonList("useamount"), "currency", new Date());
		
		// Left-joining limits to usage on the limit id gives each use its limit's bankid, orgid
		// and names; a limit with no usage still yields one row with a null useamount.
		useDs = this.orginalDs.leftJoin(useDs).on("id", "creditlimitid").select(getGroupFields(), new String[]{"currency","useamount"}).finish();
	
		// Sums per group, so several uses of several limits under the same bank category and
		// organization add into one useamount.
		DataSet useAmtDs = useDs.groupBy(getGroupFields()).sum("useamount").finish();
		
		if(null != source){
			String[] fieldNames = source.getRowMeta().getFieldNames();
			if(onlyFinOrg){
				useAmtDs = source.copy().leftJoin(useAmtDs).on("bankid","bankid")
						.select(fieldNames, new String[] { USEAMOUNT }).finish();	
			}else{
				useAmtDs = source.copy().leftJoin(useAmtDs).on("bankid","bankid").on("orgid", "orgid")
						.select(fieldNames, new String[] { USEAMOUNT }).finish();	
			}
			
		}
		return useAmtDs;
	}

}
