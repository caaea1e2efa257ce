// Stand-in for the platform: builds the parameter that shows an entity's list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return new ListShowParameter(formId);
    }
}
