/*
 * Counts bank accounts, and separately accounts with a bank interface, that are open at the query
 * date, per financial institution or per institution and organization. Accounts are read once from
 * bd_accountbanks into orginalDs. Each count method groups a copy of that dataset and, when given
 * a source dataset, left-joins the count onto the source's rows. Callers can chain the count
 * methods so that one report row gathers several measures.
 */
package kd.tmc.tmbrm.report.action;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 *  @Description 账户信息
 */
public class BankAcctQueryDataAction extends AbstractAnalysisQueryDataAction{
	
	public static final String ACTION_KEY = "bankacct";
	
	public static final String BANKACCOUNTCNT = "bankaccountcnt";
	
	public static final String BANKINTERFACECNT = "bankinterfacecnt";
	
	/**
	 * Runs once per instance, right after the base constructor has filled the filter fields, so
	 * queryData sees the parsed parameters; both count methods reuse this result.
	 */
	private final DataSet orginalDs = queryData();

	public BankAcctQueryDataAction(Map<String, Object> paramMap, List<Long> orgIds) {
		super(paramMap,orgIds);
	}

	@Override
	protected QFilter getQFilter() {
		
		QFilter qFilter = new QFilter("openorg.id", "in", allOrgIds);
		
		// For the bank type, accounts match by bank category id, which is also what the select
		// exposes as bankid when finorgtype is '0'; otherwise they match by the institution's own
		// id.
		if(FinOrgTypeEnum.BANK.getNumber().equals(finTypeNum)){
			qFilter.and("bank.bank_cate.id","in", finOrgIds);
		}else {
			qFilter.and("bank.id","in", finOrgIds);
		}
		qFilter.and("opendate", "<=", DateUtils.getDataFormat(queryDate, false));
		qFilter.and("isvirtual", "=", "0"); //排除虚拟账户
		return qFilter;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final DataSet queryData(){
		
		// areas is 'domestic' when the bank's country code is CN or CHN, the country is 0, or both
		// codes are empty; it is 'overseas' otherwise, and this value is later compared with
		// dataRange.
		String selectFields = "id, openorg.id orgid, openorg.name as orgname,"
				+"case when issetbankinterface = '1' then 'bi_true'  else 'bi_false' end as bankinterface, "
				+ "case when bank.country.twocountrycode = 'CN' OR bank.country.threecountrycode = 'CHN' OR bank.country = 0 OR "
				+ "((bank.country.twocountrycode = NULL OR TRIM(bank.country.twocountrycode) = '') AND (bank.country.threecountrycode = NULL OR TRIM(bank.country.threecountrycode) = ''))"
				+ " then 'domestic' else 'overseas' end as areas,"
				+"case when finorgtype = '0' then 'bank' else 'fincom' end as finorgtype,case when finorgtype = '0' then bank.bank_cate.id else bank.id end as bankid,"
				+ "case when finorgtype = '0' then bank.bank_cate.name else bank.name end as finorgname";

		return queryDataByFields(selectFields);
	}
	
	private DataSet queryDataByFields(String selectFields){
		
		// An account counts as open at queryDate when it has no close date or closes after that
		// date; together with the opendate bound this selects accounts alive at queryDate.
		QFilter closeDateFilter = QFilter.isNull("closedate").or("closedate", ">",DateUtils.getDataFormat(queryDate, true));
		
		DataSet ds = QueryServiceHelper.queryDataSet("kd.tmc.tmbrm.report.handle.BankAcctQueryDataHandle.queryData", "bd_accountbanks", 
				selectFields,new QFilter[] { this.getQFilter(), closeDateFilter }, null); 
		
		// Any dataRange other than "all" is placed as-is into the filter expression, so only the
		// values "domestic" or "overseas" produced by the areas column can match rows.
		if(!"all".equals(this.dataRange)){
			ds = ds.filter("areas='"+this.dataRange+"'");
		}
		
		return ds;
	}
	
    public DataSet queryBankCntDs(DataSet source){
		
		// Works on a copy of orginalDs so the stored dataset stays available for
		// queryBankInterfaceCntDs.
		DataSet bankCntDs = this.orginalDs.copy().groupBy(getGroupFields()).count(BANKACCOUNTCNT).finish();
		
		// With a source, the result keeps every source row and column and adds the count; source
		// rows with no matching accounts get a null count. The join key includes orgid only in
		// per-organization mode, so it lines up with getGroupFields.
		if(null != source){
			String[] fieldNames = source.getRowMeta().getFieldNames();
			if(onlyFinOrg){
				bankCntDs = source.copy().leftJoin(bankCntDs).on("bankid","bankid")
						.select(fieldNames, new String[] { BANKACCOUNTCNT }).finish();	
			}else{
				bankCntDs = source.copy().leftJoin(bankCntDs).on("bankid","bankid").on("orgid", "orgid")
						.select(fieldNames, new String[] { BANKACCOUNTCNT }).finish();	
			}
			
		}
		return bankCntDs;
		
	}
    
    public DataSet queryBankInterfaceCntDs(DataSet source){
    	
		// Only accounts with issetbankinterface '1' are counted; the select narrows the rows to
		// the group columns before grouping.
		DataSet bankInterfaceCntDs = this.orginalDs.copy().filter("bankinterface='bi_true'")
				.select(getGroupFields())
				.groupBy(getGroupFields()).count(BANKINTERFACECNT).finish();
		
		if(null != source){
			String[] fieldNames = source.getRowMeta().getFieldNames();
			if(onlyFinOrg){
				bankInterfaceCntDs = source.copy().leftJoin(bankInterfaceCntDs).on("bankid","bankid")
						.select(fieldNames, new String[] { BANKINTERFACECNT }).finish();	
			}else{
				bankInterfaceCntDs = source.copy().leftJoin(bankInterfaceCntDs).on("bankid","bankid").on("orgid", "orgid")
						.select(fieldNames, new String[] { BANKINTERFACECNT }).finish();	
			}
			
		}
		return bankInterfaceCntDs;
		
	}

}
