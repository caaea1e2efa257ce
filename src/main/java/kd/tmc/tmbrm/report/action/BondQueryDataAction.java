/*
 * Sums bond investment and underwriting amounts from audited cfm_loanbill_bond bills within the
 * query period, per financial institution or per institution and organization. Investor rows are
 * loaded once into orginalDs. Underwriter rows are queried fresh on each call. Both paths convert
 * amounts by currency through TmbrmAmountHelper before summing, then optionally left-join the
 * totals onto a caller's source dataset. For the bank type, investors are first resolved through
 * bd_finorginfo so that they roll up to their bank category.
 */
package kd.tmc.tmbrm.report.action;

import java.util.Arrays;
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
 *  @Description 银企债券
 */
@SuppressWarnings("unchecked")
public class BondQueryDataAction extends AbstractAnalysisQueryDataAction {
	
	public static final String ACTION_KEY = "bond";
	
	public static final String INVESTAMOUNT = "investamount";
	
	public static final String UNDERWRITEAMOUNT = "underwriteamount";
	
	/**
	 * Filled during construction, right after the base constructor has parsed the filters;
	 * queryInvestData later replaces it with the currency-converted dataset.
	 */
	private DataSet orginalDs = queryData();

	public BondQueryDataAction(Map<String, Object> paramMap,List<Long> orgIds) {
		super(paramMap,orgIds);
	}

	@Override
	protected QFilter getQFilter() {
		
		QFilter qFilter = new QFilter("org.id", "in", allOrgIds);
		
		if(!"all".equals(this.dataRange)){
			// Region R1 is kept for the domestic range; any other non-"all" range keeps R2 and R3.
			if("domestic".equals(this.dataRange)){
				qFilter.and("region","=","R1");
			}else{
				qFilter.and("region","in", Arrays.asList("R2","R3"));
			}
		}
		qFilter.and("billstatus","=",BillStatusEnum.AUDIT.getValue());
		// bizdate must lie within the period from queryDateStart to queryDateEnd, both bounds
		// included.
		qFilter.and("bizdate",">=",DateUtils.getDataFormat(this.queryDateStart, true));
		qFilter.and("bizdate","<=",DateUtils.getDataFormat(this.queryDateEnd, false));
		return qFilter;
	}

	@Override
	public final DataSet queryData() {
		
		// Only investor entries of type bank or finorg are read.
		QFilter finOrgFilter = new QFilter("investor_entry.e_investortype", "in", Arrays.asList("bank","finorg"));
		DataSet finOrgInfos = null;
		
		// For the bank type, investor ids are institution ids, so the institutions under the
		// chosen bank categories are loaded first and their ids become the investor filter. A copy
		// is read for the ids so that finOrgInfos stays usable for the join below.
		if(FinOrgTypeEnum.BANK.getNumber().equals(this.finTypeNum)){
			QFilter qFilter = new QFilter("bank_cate.id","in", finOrgIds);
			finOrgInfos = QueryServiceHelper.queryDataSet("BondQueryDataAction.getfinorginfo", "bd_finorginfo",
					"id,bank_cate.id as bankcateid,bank_cate.name as bankcatename", qFilter.toArray(), null);
			Set<Long> ids = DecisionCommonHelper.getFieldValues(finOrgInfos.copy(), "id", Long.class);
			finOrgFilter.and("investor_entry.e_investorid", "in", ids);
		}else{
			finOrgFilter.and("investor_entry.e_investorid", "in", finOrgIds);
		}
		
		String selectFields = "id,org.id as orgid,org.name as orgname,currency, investor_entry.e_investorname as finorgname, "
				+ "investor_entry.e_investorid as bankid, investor_entry.e_investamount as investamount";
		
		DataSet result = queryDataByFilter(selectFields,finOrgFilter);
		// Replaces each investor's own id and name with its bank category id and name, so sums
		// group per category, matching the bankid that underwriter rows use.
		if(FinOrgTypeEnum.BANK.getNumber().equals(this.finTypeNum)){
			result = result.leftJoin(finOrgInfos).on("bankid","id")
					.select(new String[] { "id","orgid","orgname","currency", "bankcatename as finorgname","bankcateid as bankid", "investamount" }).finish();	
		}
		
		return result;
	}
	
	private DataSet queryDataByFilter(String selectFields,QFilter finOrgFilter){
		
		return QueryServiceHelper.queryDataSet("kd.tmc.tmbrm.report.action.BondQueryDataAction.queryData",
				"cfm_loanbill_bond", selectFields,new QFilter[] { this.getQFilter(), finOrgFilter }, null);

	}
	
	public DataSet queryInvestData(DataSet source){
		
		// Converts investamount by each row's currency and stores the result back in orginalDs
		// before summing.
		this.orginalDs = TmbrmAmountHelper.dealAmountConvert(this.orginalDs, paramMap, Collections.singletonList(INVESTAMOUNT), 
				"currency", new Date());
		
		DataSet investAmtDs = this.orginalDs.copy().groupBy(getGroupFields()).sum(INVESTAMOUNT).finish();
		
		if(null != source){
			String[] fieldNames = source.getRowMeta().getFieldNames();
			// A left join keeps every source row; sources with no investment get a null sum. orgid
			// joins only in per-organization mode, in line with getGroupFields.
			if(onlyFinOrg){
				investAmtDs = source.copy().leftJoin(investAmtDs).on("bankid","bankid")
						.select(fieldNames, new String[] { INVESTAMOUNT }).finish();	
			}else{
				investAmtDs = source.copy().leftJoin(investAmtDs).on("bankid","bankid").on("orgid", "orgid")
						.select(fieldNames, new String[] { INVESTAMOUNT }).finish();	
			}
		
		}
		return investAmtDs;
		
	}
	
	public DataSet queryUnderWriteData(DataSet source){
		
		QFilter finOrgFilter = null;
		
		// Underwriters match by bank category id for the bank type and by their own id otherwise.
		if(FinOrgTypeEnum.BANK.getNumber().equals(this.finTypeNum)){
			finOrgFilter =  new QFilter("underwriter_entry.e_underwriter.underwritername.bank_cate.id","in", finOrgIds);
		}else{
			finOrgFilter =  new QFilter("underwriter_entry.e_underwriter.underwritername.id","in", finOrgIds);
		}
		
		// An underwriter whose org type number is 'FI-014' is reported under its bank category id
		// and name; any other underwriter is reported under its own id and name.
		String selectFields = "id,org.id as orgid,org.name as orgname,currency, "
				+ "case when underwriter_entry.e_underwriter.underwritername.finorgtype.number = 'FI-014' "
				+ "then underwriter_entry.e_underwriter.underwritername.bank_cate.id else underwriter_entry.e_underwriter.underwritername.id end as bankid,"
				+ "case when underwriter_entry.e_underwriter.underwritername.finorgtype.number = 'FI-014' "
				+ "then underwriter_entry.e_underwriter.underwritername.bank_cate.name else underwriter_entry.e_underwriter.underwritername.name end as finorgname, "
				+ "underwriter_entry.e_underwriteamount as underwriteamount";
		
		DataSet underWriteOriginalDs = queryDataByFilter(selectFields,finOrgFilter);
		
		// Unlike investments, the converted underwriting rows are not stored on the instance, so
		// each call queries and converts again.
		underWriteOriginalDs =  TmbrmAmountHelper.dealAmountConvert(underWriteOriginalDs, paramMap, Collections.singletonList(UNDERWRITEAMOUNT), 
				"currency", new Date());
		
		DataSet underWriteAmtDs = underWriteOriginalDs.copy().groupBy(getGroupFields()).sum(UNDERWRITEAMOUNT).finish();
		
		// Same join shape as queryInvestData: the source's rows plus underwriteamount, keyed by
		// bankid and, in per-organization mode, orgid.
		if(null != source){
			String[] fieldNames = source.getRowMeta().getFieldNames();
			if(onlyFinOrg){
				underWriteAmtDs = source.copy().leftJoin(underWriteAmtDs).on("bankid","bankid")
						.select(fieldNames, new String[] { UNDERWRITEAMOUNT }).finish();	
			}else{
				underWriteAmtDs = source.copy().leftJoin(underWriteAmtDs).on("bankid","bankid").on("orgid", "orgid")
						.select(fieldNames, new String[] { UNDERWRITEAMOUNT }).finish();	
			}
		
		}
	
		return underWriteAmtDs;

	}

}
