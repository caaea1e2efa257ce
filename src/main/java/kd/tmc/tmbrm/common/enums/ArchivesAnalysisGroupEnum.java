/*
 * Lists the sub-columns that a group analysis index expands into: each constant names the parent
 * index's field key, its own column field key, a caption and a field type of amount or text.
 * ArchivesAnalysisIndexEnum asks getEnumsByParent whether an index has such columns, so an index
 * becomes a group only because some constant here names its field key as parent. The three parents
 * used are ljdkye, pjdkye and pjckye.
 */
package kd.tmc.tmbrm.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 档案分析分组指标的列，按所属分组指标的字段标识归组。Amount columns carry the statistics
 * currency; the t_ rates are text.
 */
public enum ArchivesAnalysisGroupEnum {

    /**
     * The parent string must equal an index's field key exactly, because getEnumsByParent compares
     * them with equals.
     */
    SHORTLOANAMOUNT("ljdkye", "shortloanamount", "一年以内", "amount"),
    LONGLOANAMOUNT("ljdkye", "longloanamount", "一年以上", "amount"),
    SHORTAVGBALANCE("pjdkye", "shortavgbalance", "一年以内日均余额", "amount"),
    LONGAVGBALANCE("pjdkye", "longavgbalance", "一年以上日均余额", "amount"),
    SHORTINTEREST("pjdkye", "t_shortinterest", "一年以内融资年化成本", "text"),
    LONGINTEREST("pjdkye", "t_longinterest", "一年以上融资年化成本", "text"),
    DEMANDAVGBALANCE("pjckye", "demandavgbalance", "活期", "amount"),
    NOTICE_AVGPRINCIPLE("pjckye", "notice_avgprinciple", "本金(通知)", "amount"),
    NOTICE_AVGEXPECTRATE("pjckye", "t_notice_avgexpectrate", "利率(通知)", "text"),
    FIXED_AVGPRINCIPLE("pjckye", "fixed_avgprinciple", "本金(定期)", "amount"),
    FIXED_AVGEXPECTRATE("pjckye", "t_fixed_avgexpectrate", "利率(定期)", "text"),
    STRUCTURE_AVGPRINCIPLE("pjckye", "structure_avgprinciple", "本金(结构化)", "amount"),
    STRUCTURE_AVGEXPECTRATE("pjckye", "t_structure_avgexpectrate", "利率(结构化)", "text"),
    HUGE_AVGPRINCIPLE("pjckye", "huge_avgprinciple", "本金(大额存单)", "amount"),
    HUGE_AVGEXPECTRATE("pjckye", "t_huge_avgexpectrate", "利率(大额存单)", "text"),
    FINANCE_AVGPRINCIPLE("pjckye", "finance_avgprinciple", "本金(理财存款)", "amount"),
    FINANCE_AVGEXPECTRATE("pjckye", "t_finance_avgexpectrate", "利率(理财存款)", "text"),
    TOTAL_AVGPRINCIPLE("pjckye", "total_avgprinciple", "总存款平均余额", "amount"),
    DEPOSITAVGRATE("pjckye", "t_depositavgrate", "平均存款利率", "text");

    /**
     * The field key of the group index the column belongs to.
     */
    private final String parent;
    /**
     * Column key in the report row; the text columns begin with t_ and hold a formatted rate such
     * as "3.06 %" rather than a number.
     */
    private final String fieldKey;
    /**
     * Caption shown on the column header.
     */
    private final String enumBridge;
    private final String fieldType;

    ArchivesAnalysisGroupEnum(String parent, String fieldKey, String enumBridge, String fieldType) {
        this.parent = parent;
        this.fieldKey = fieldKey;
        this.enumBridge = enumBridge;
        this.fieldType = fieldType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getEnumBridge() {
        return enumBridge;
    }

    public String getFieldType() {
        return fieldType;
    }

    /**
     * The columns of a group index in declaration order; none for a plain index.
     */
    public static List<ArchivesAnalysisGroupEnum> getEnumsByParent(String parent) {
        // Scans every constant and builds a fresh list on each call; a parent that matches
        // nothing, including null, gives an empty list rather than null.
        List<ArchivesAnalysisGroupEnum> children = new ArrayList<>();
        for (ArchivesAnalysisGroupEnum groupEnum : values()) {
            if (groupEnum.parent.equals(parent)) {
                children.add(groupEnum);
            }
        }
        return children;
    }
}
