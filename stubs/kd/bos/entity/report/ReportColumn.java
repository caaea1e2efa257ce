// Stand-in for the platform: a column showing one field.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

    private String fieldType;
    private boolean zeroShow;
    private String currencyField;
    private int scale;
    private ColumnStyle style;

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public ColumnStyle getStyle() {
        return style;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }
}
