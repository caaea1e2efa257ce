/*
 * Declares the analysis indexes a report can show, each tied to a business, a row field key, a
 * caption and a field type. The containsX methods tell whether a chosen set of index names touches
 * a business. isGroup defers to ArchivesAnalysisGroupEnum, whose constants name an index's field
 * key as their parent.
 */
package kd.tmc.tmbrm.common.enums;

import java.util.Set;

/**
 * 档案分析指标。The value is the assistant data number of the index; the declaration order is
 * the column order. A group index has its columns in {@link ArchivesAnalysisGroupEnum}.
 */
public enum ArchivesAnalysisIndexEnum {

    /**
     * The business string groups indexes; the private contains compares it with the literal that
     * each containsX method passes.
     */
    YHZH("acct", "bankaccountcnt", "银行账户数", "integer"),
    KTZLZH("acct", "bankinterfacecnt", "开通直联账户数", "integer"),
    JSJE("settle", "settleamount", "结算金额", "amount"),
    JSBS("settle", "settlecnt", "结算笔数", "integer"),
    SXED("credit", "creditamount", "授信额度", "amount"),
    LJYXED("credit", "useamount", "累计用信额度", "amount"),
    LJZQTZJE("bond", "investamount", "累计债券投资金额", "amount"),
    LJZQCXJE("bond", "underwriteamount", "累计债券承销金额", "amount"),
    LJDKYE("loan", "ljdkye", "累计贷款金额", "amount"),
    PJDKYE("loan", "pjdkye", "平均贷款余额", "amount"),
    HQCK("deposit", "demandamt", "活期存款余额", "amount"),
    PJCKYE("deposit", "pjckye", "平均存款余额", "amount");

    /**
     * The business the index comes from, which decides the query action that fills it.
     */
    private final String business;
    private final String fieldKey;
    private final String enumBridge;
    private final String fieldType;

    ArchivesAnalysisIndexEnum(String business, String fieldKey, String enumBridge, String fieldType) {
        this.business = business;
        this.fieldKey = fieldKey;
        this.enumBridge = enumBridge;
        this.fieldType = fieldType;
    }

    /**
     * Returns the constant name, e.g. YHZH, not the field key, so the sets passed to the containsX
     * methods must hold these names.
     */
    public String getValue() {
        return name();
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
     * True only for LJDKYE, PJDKYE and PJCKYE, whose field keys appear as parents in the group
     * enum; the list is rebuilt on each call.
     */
    public boolean isGroup() {
        return !ArchivesAnalysisGroupEnum.getEnumsByParent(fieldKey).isEmpty();
    }

    public static boolean containsAcct(Set<String> indexes) {
        return contains(indexes, "acct");
    }

    public static boolean containsSettle(Set<String> indexes) {
        return contains(indexes, "settle");
    }

    public static boolean containsCredit(Set<String> indexes) {
        return contains(indexes, "credit");
    }

    public static boolean containsBond(Set<String> indexes) {
        return contains(indexes, "bond");
    }

    public static boolean containsLoan(Set<String> indexes) {
        return contains(indexes, "loan");
    }

    public static boolean containsDeposit(Set<String> indexes) {
        return contains(indexes, "deposit");
    }

    /**
     * Returns on the first index of the business whose name is in the set, e.g. {JSBS} gives true
     * for settle; names in the set that match no constant are ignored, and an empty set gives
     * false.
     */
    private static boolean contains(Set<String> indexes, String business) {
        for (ArchivesAnalysisIndexEnum index : values()) {
            if (index.business.equals(business) && indexes.contains(index.getValue())) {
                return true;
            }
        }
        return false;
    }
}
