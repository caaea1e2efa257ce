// Stand-in for the platform: how a column is drawn.
package kd.bos.entity.report;

public class ColumnStyle {

    private String foreColor;
    private String textAlign;

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
