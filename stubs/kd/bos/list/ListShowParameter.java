// Stand-in for the platform: what a list of an entity is shown with.
package kd.bos.list;

import kd.bos.form.CloseCallBack;

public class ListShowParameter {

    private final String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private CloseCallBack closeCallBack;
    private Object[] selectedRows = new Object[0];

    public ListShowParameter(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
