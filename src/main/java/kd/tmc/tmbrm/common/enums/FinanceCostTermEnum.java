package kd.tmc.tmbrm.common.enums;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 融资期限区间：index 1 up to six months and 2 up to one year are within one year, the others
 * longer.
 */
public enum FinanceCostTermEnum {

    WITHIN_HALF_YEAR(1, 6),
    WITHIN_ONE_YEAR(2, 12),
    WITHIN_THREE_YEARS(3, 36),
    WITHIN_FIVE_YEARS(4, 60),
    OVER_FIVE_YEARS(5, Integer.MAX_VALUE);

    /**
     * A term text such as 6m, 1y, 2y6m or 90d: years, months and days, each optional.
     */
    private static final Pattern TERM = Pattern.compile("(?:(\\d+)y)?(?:(\\d+)m)?(?:(\\d+)d)?");

    private final int index;
    private final int maxMonths;

    FinanceCostTermEnum(int index, int maxMonths) {
        this.index = index;
        this.maxMonths = maxMonths;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The bucket of a term text, counting a month as 30 days; null when the text is no term.
     */
    public static FinanceCostTermEnum matchExp(String term) {
        Matcher matcher = term == null ? null : TERM.matcher(term.trim().toLowerCase());
        if (matcher == null || term.isBlank() || !matcher.matches()) {
            return null;
        }
        BigDecimal months = BigDecimal.valueOf(12L * parse(matcher.group(1)) + parse(matcher.group(2)))
                .add(BigDecimal.valueOf(parse(matcher.group(3))).divide(BigDecimal.valueOf(30), 4, RoundingMode.HALF_UP));
        for (FinanceCostTermEnum termEnum : values()) {
            if (months.compareTo(BigDecimal.valueOf(termEnum.maxMonths)) <= 0) {
                return termEnum;
            }
        }
        return OVER_FIVE_YEARS;
    }

    private static long parse(String number) {
        return number == null ? 0 : Long.parseLong(number);
    }
}
