/*
 * Builds the row-key columns for the cooperative-institution data analysis report and caches one
 * query action per business type. getCommonFields reads the selected institution ids, institution
 * type and statistic dimension from the shared paramMap and queries the financial institutions.
 * Unless the dimension is "finorg", it pairs those institutions with the organizations given to
 * the constructor through a constant join key. getAction creates each business action the first
 * time it is asked for, handing it the same paramMap and orgIds, and returns the stored instance
 * on later calls.
 */
package kd.tmc.tmbrm.report.factory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.tmbrm.report.action.AbstractAnalysisQueryDataAction;
import kd.tmc.tmbrm.report.action.BankAcctQueryDataAction;
import kd.tmc.tmbrm.report.action.BondQueryDataAction;
import kd.tmc.tmbrm.report.action.CreditQueryDataAction;
import kd.tmc.tmbrm.report.action.DepositQueryDataAction;
import kd.tmc.tmbrm.report.action.LoanQueryDataAction;
import kd.tmc.tmbrm.report.action.SettleQueryDataAction;

/**
 *@Description 合作机构尽调数据分析-动态列构建工厂类
 **/
public class CoDataCommonFieldsFactory {

    /**
     * Report filter values; read by getCommonFields and passed unchanged to each created action.
     */
    private Map<String, Object> paramMap;
    private List<Long> orgIds;


    public CoDataCommonFieldsFactory(Map<String, Object> paramMap, List<Long> orgIds){
        this.paramMap = paramMap;
        this.orgIds = orgIds;
    }
    /**
     * 维护尽调数据行业务查询对应的处理工作类（数据源等）
     */
    private Map<String, AbstractAnalysisQueryDataAction> actionsMap = new HashMap<>(16);

    /**
     * Precondition: filter_fintype must hold a DynamicObject, because its number is read without a
     * null check.
     */
    public DataSet getCommonFields(){
        //金融机构
        List<Long> finOrgIds = (List<Long>) paramMap.get("filter_finorgid");

        //金融机构类别
        String finTypeNumber = ((DynamicObject)paramMap.get("filter_fintype")).getString("number");
        String statDim = (String) paramMap.get("filter_statdim");
        DataSet finOrgDs = getFinOrgIds(finOrgIds, finTypeNumber);
        // With the "finorg" dimension, rows are keyed by institution only; distinct merges rows
        // that resolve to the same bank id and name.
        if("finorg".equals(statDim)){
            return finOrgDs.select("bankid,finorgname").distinct();
        }else{
            // Both datasets carry joinid 0, so this join pairs every organization with every
            // institution: 3 organizations and 4 institutions give 12 rows before distinct.
            DataSet orgDs = getOrgDs(orgIds);
            return orgDs.leftJoin(finOrgDs).on("joinid","joinid").select(new String[]{"bankid","finorgname","orgid","orgname"}).finish().distinct();
        }
    }

    /**
     * 获取金融机构数据集
     * @param finOrgIds
     * @param finTypeNumber
     * @return
     */
    private DataSet getFinOrgIds(List<Long> finOrgIds, String finTypeNumber){
        QFilter qFilter = QFilter.of("1=1");
        // For the bank type, the selected ids are bank categories, so they are matched against
        // bank_cate.id; for other types they are matched against the institution id itself.
        if (FinOrgTypeEnum.BANK.getNumber().equals(finTypeNumber)){
            qFilter.and("bank_cate.id", "in", finOrgIds);
        }else{
            qFilter.and("id", "in", finOrgIds);
        }
        // Rows whose type number is FI-014 report their bank category's id and name instead of
        // their own, so several of them can share one bankid. The constant joinid feeds the join
        // in getCommonFields.
        return QueryServiceHelper.queryDataSet(CoDataCommonFieldsFactory.class.getName() + "#getFinOrgIds",
                "bd_finorginfo",
                "case when finorgtype.number = 'FI-014' then bank_cate.id else id end as bankid,case when finorgtype.number = 'FI-014' then bank_cate.name else name end as finorgname, 0 as joinid",
                    qFilter.toArray(), null);
    }

    /**
     * 获取组织数据集
     * @param orgIds
     * @return
     */
    private DataSet getOrgDs(List<Long> orgIds){
        // Selects the given organizations with the same constant joinid used by the institution
        // dataset.
        return QueryServiceHelper.queryDataSet(CoDataCommonFieldsFactory.class.getName() + "#getOrgDs",
                "bos_org", "id as orgid, name as orgname, 0 as joinid", new QFilter[]{new QFilter("id", "in", orgIds)}, null);
    }

    /**
     * Returns the cached action for the key if one exists. An unrecognized key leaves action null;
     * that null is stored and returned, and later calls with the same key go through the switch
     * again.
     */
    public AbstractAnalysisQueryDataAction getAction(String key){
        AbstractAnalysisQueryDataAction action = actionsMap.get(key);
        if (null != action){
            return action;
        }

        switch (key){
            case "bankacct" :
                action = new BankAcctQueryDataAction(paramMap, orgIds);
                break;
            case "settle" :
                action = new SettleQueryDataAction(paramMap, orgIds);
                break;
            case "bond" :
                action = new BondQueryDataAction(paramMap, orgIds);
                break;
            case "credit" :
                action = new CreditQueryDataAction(paramMap, orgIds);
                break;
            case "deposit" :
                action = new DepositQueryDataAction(paramMap, orgIds);
                break;
            case "loan" :
                action = new LoanQueryDataAction(paramMap, orgIds);
                break;
            default:
                break;
        }
        actionsMap.put(key, action);
        return action;
    }

}
