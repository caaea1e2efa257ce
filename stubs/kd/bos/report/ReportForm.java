// Stand-in for the platform: the host that opens a report form from its metadata and plays a user's steps.
package kd.bos.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * One opened report form: its view (controls, tips, shown lists), its data model (the filter
 * fields) and its page cache. The metadata is src/main/resources/&lt;formId&gt;.json: the plug-in
 * classes, the filter fields with their types, the controls with their kinds and the designed
 * columns. What a user sees is printed.
 */
public class ReportForm {

    private static final String LIST_FIELDS = "id, number, billno, name, evalschedule.name";

    private final Map<String, Object> meta;
    private final Map<String, String> fields;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractReportFormPlugin> plugins = new ArrayList<>();
    private final Map<String, List<AbstractReportFormPlugin>> clickListeners = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Set<String> mustInput = new HashSet<>();
    private final List<String> tips = new ArrayList<>();
    private final boolean treeReportList;
    private ListShowParameter shownList;
    private DynamicObjectCollection listRows;
    private ReportQueryParam lastParam;
    private List<AbstractReportColumn> columns;
    private List<DynamicObject> rows;

    @SuppressWarnings("unchecked")
    private ReportForm(String formId) {
        try (InputStream in = ReportForm.class.getResourceAsStream("/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for form " + formId);
            }
            meta = new ObjectMapper().readValue(in, Map.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        fields = (Map<String, String>) meta.get("fields");
        ((Map<String, String>) meta.get("controls")).forEach((key, kind) -> controls.put(key,
                kind.equals("BasedataEdit") ? new BasedataEdit(key) : kind.equals("ReportFilter") ? new ReportFilter(key, this)
                        : kind.equals("ReportTree") ? new ReportTree(key) : kind.equals("Label") ? new Label(key) : new Control(key)));
        for (String name : (List<String>) meta.get("formPlugins")) {
            AbstractReportFormPlugin plugin = create(name);
            plugin.setView(this);
            plugins.add(plugin);
        }
        TreeReportListEvent treeEvent = new TreeReportListEvent();
        EventObject event = new EventObject(this);
        plugins.forEach(AbstractReportFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(event));
        plugins.forEach(p -> p.setTreeReportList(treeEvent));
        treeReportList = treeEvent.isTreeReportList();
        plugins.forEach(p -> p.afterBindData(event));
    }

    public static ReportForm open(String formId) {
        return new ReportForm(formId);
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // The view

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public void addClickListeners(AbstractReportFormPlugin plugin, String... keys) {
        Arrays.stream(keys).forEach(key -> clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin));
    }

    public void showTipNotification(String text) {
        tips.add(text);
        System.out.println("tip: " + text);
    }

    /** Every change of the model is printed when it happens, so there is nothing left to draw. */
    public void updateView(String key) {
    }

    public void setMustInput(String key, boolean must) {
        System.out.println(key + (must ? " must be filled" : " may stay empty"));
        if (must) {
            mustInput.add(key);
        } else {
            mustInput.remove(key);
        }
    }

    public boolean isMustInput(String key) {
        return mustInput.contains(key);
    }

    /** Shows the list of the parameter's entity, with its filter, and waits for {@link #pick}. */
    public void showForm(ListShowParameter parameter) {
        shownList = parameter;
        listRows = list(parameter);
    }

    // The data model

    public Object getValue(String key) {
        return values.get(key);
    }

    /**
     * A base data field takes a record or its id; a multi base data field takes ids, an array or a
     * collection, and holds entries whose fbasedataid is the record. Every form plug-in hears the change.
     */
    public void setValue(String key, Object value) {
        String type = fields.getOrDefault(key, "text");
        String entity = entity(type);
        Object newValue = value;
        if (type.startsWith("basedata:") && value != null && !(value instanceof DynamicObject)) {
            newValue = record(entity, "id", value);
        } else if (type.startsWith("mulbasedata:") && value != null && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection entries = new DynamicObjectCollection();
            for (Object id : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
                DynamicObject entry = new DynamicObject();
                entry.set("fbasedataid", record(entity, "id", id));
                entries.add(entry);
            }
            newValue = entries;
        }
        Object oldValue = values.put(key, newValue);
        System.out.println(key + " = " + text(newValue));
        ChangeData[] changes = {new ChangeData(oldValue, newValue)};
        plugins.forEach(p -> p.propertyChanged(new PropertyChangedArgs(() -> key, changes)));
    }

    /** The entity of a field type such as basedata:bd_currency. */
    private static String entity(String type) {
        return type.substring(type.indexOf(':') + 1);
    }

    private static DynamicObject record(String entity, String field, Object value) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(entity, "", new QFilter(field, "=", value).toArray());
        if (record == null) {
            throw new IllegalArgumentException("No " + entity + " with " + field + " " + value);
        }
        return record;
    }

    // The page cache

    public String get(String key) {
        return pageCache.get(key);
    }

    public void put(String key, String value) {
        pageCache.put(key, value);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    // A user's steps

    /** Text and combos as written, dates as yyyy-MM-dd, base data by number, several numbers split by commas; empty clears. */
    public void input(String key, String text) {
        String type = fields.get(key);
        if (type == null) {
            throw new IllegalArgumentException("No filter field " + key);
        }
        String entity = entity(type);
        Object value = text;
        if (text.isEmpty()) {
            value = null;
        } else if (type.equals("date")) {
            try {
                value = new SimpleDateFormat("yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException(text, e);
            }
        } else if (type.startsWith("basedata:")) {
            value = record(entity, "number", text);
        } else if (type.startsWith("mulbasedata:")) {
            value = Arrays.stream(text.split(",")).map(n -> record(entity, "number", n.trim()).getPkValue()).toList();
        }
        setValue(key, value);
    }

    /** Opens the F7 list of a base data field, as its control's listeners narrow it. */
    public DynamicObjectCollection f7(String key) {
        ListShowParameter parameter = new ListShowParameter(entity(fields.get(key)));
        if (controls.get(key) instanceof BasedataEdit) {
            BeforeF7SelectEvent event = new BeforeF7SelectEvent(() -> key, parameter);
            ((BasedataEdit) controls.get(key)).getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(event));
        }
        return list(parameter);
    }

    public void click(String key) {
        EventObject event = new EventObject(controls.getOrDefault(key, new Control(key)));
        clickListeners.getOrDefault(key, List.of()).forEach(p -> p.click(event));
    }

    /** Closes the shown list with the rows of these bill numbers; none closes it with an empty choice. */
    public void pick(String... billNos) {
        if (shownList == null) {
            throw new IllegalStateException("No list is shown");
        }
        // Choosing no bill numbers gives an empty collection here, whereas on the platform a list
        // closed without confirming returns null as its data.
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        listRows.stream().filter(r -> Arrays.asList(billNos).contains(r.getString("billno")))
                .forEach(r -> chosen.add(new ListSelectedRow(r.getPkValue(), r.getString("billno"))));
        CloseCallBack callBack = shownList.getCloseCallBack();
        shownList = null;
        callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), chosen));
    }

    /** Checks, then fills the tree of a tree report or the list of any other. */
    public void query() {
        ReportQueryParam param = new ReportQueryParam();
        fields.keySet().forEach(key -> param.getFilter().addFilterItem(key, values.get(key)));
        for (AbstractReportFormPlugin plugin : plugins) {
            if (!plugin.verifyQuery(param)) {
                return;
            }
        }
        plugins.forEach(p -> p.beforeQuery(param));
        lastParam = param;
        String treePlugin = (String) meta.get("treeDataPlugin");
        if (treePlugin == null) {
            showList(param, null);
            return;
        }
        List<TreeNode> nodes = ReportForm.<AbstractReportTreeDataPlugin>create(treePlugin).query(param, null);
        ReportTree tree = tree();
        tree.setNodes(nodes);
        tree.getRoots().forEach(n -> printNode(n, ""));
    }

    /** Clicks a node of the report tree, then lists the node's data. */
    public void clickNode(String id) {
        ReportTree tree = tree();
        if (tree.getTreeNode(id) == null) {
            throw new IllegalArgumentException("No tree node " + id);
        }
        tree.getTreeNodeClickListeners().forEach(l -> l.treeNodeClick(new TreeNodeEvent(tree, id)));
        controls.values().stream().filter(c -> c instanceof Label).forEach(c -> System.out.println("label: " + text(((Label) c).getText())));
        showList(lastParam, id);
    }

    private void showList(ReportQueryParam param, Object selected) {
        AbstractReportListDataPlugin plugin = create((String) meta.get("listDataPlugin"));
        plugin.setQueryParam(param);
        DataSet ds = plugin.query(param, selected);
        List<AbstractReportColumn> designed = new ArrayList<>();
        for (Object item : (List<?>) meta.get("columns")) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey((String) ((Map<?, ?>) item).get("key"));
            column.setCaption(new LocaleString((String) ((Map<?, ?>) item).get("caption")));
            designed.add(column);
        }
        try {
            columns = plugin.getColumns(designed);
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        plugins.forEach(p -> p.afterCreateColumn(new CreateColumnEvent(columns)));
        DynamicObjectCollection rowData = DynamicObjectCollection.of(ds);
        // The grid key is always reportlistap here, whatever controls the metadata declares; the
        // platform passes the key of the list control being filled.
        plugins.forEach(p -> p.processRowData("reportlistap", rowData, param));
        boolean tree = treeReportList || param.isTreeReportList();
        rows = new ArrayList<>();
        Set<String> rowIds = rowData.stream().map(r -> r.getString("rowid")).collect(Collectors.toSet());
        rowData.stream().filter(r -> !tree || !rowIds.contains(r.getString("pid"))).forEach(r -> addWithChildren(r, rowData, tree));
        printList(tree);
    }

    /** A tree list shows each row followed by the rows whose pid is its rowid. */
    private void addWithChildren(DynamicObject row, DynamicObjectCollection all, boolean tree) {
        rows.add(row);
        String rowId = row.getString("rowid");
        if (tree && rowId != null) {
            all.stream().filter(r -> r != row && rowId.equals(r.getString("pid"))).forEach(r -> addWithChildren(r, all, true));
        }
    }

    private ReportTree tree() {
        return (ReportTree) controls.values().stream().filter(c -> c instanceof ReportTree).findFirst().orElseThrow();
    }

    private DynamicObjectCollection list(ListShowParameter parameter) {
        QFilter filter = parameter.getListFilterParameter().getFilter();
        DynamicObjectCollection list = QueryServiceHelper.query(parameter.getBillFormId(), LIST_FIELDS, new QFilter[]{filter});
        List<Object> selected = Arrays.asList(parameter.getSelectedRows());
        System.out.println("list " + parameter.getBillFormId() + ":");
        for (DynamicObject row : list) {
            String shown = Arrays.stream(LIST_FIELDS.split(", ")).map(row::get).filter(Objects::nonNull).map(ReportForm::text)
                    .collect(Collectors.joining(" | "));
            System.out.println((selected.contains(row.getPkValue()) ? "  * " : "    ") + shown);
        }
        return list;
    }

    private void printNode(TreeNode node, String indent) {
        System.out.println(indent + node.getId() + " " + node.getText());
        if (node.isOpened()) {
            node.getChildren().forEach(n -> printNode(n, indent + "  "));
        }
    }

    private void printList(boolean tree) {
        List<String> keys = new ArrayList<>();
        List<String> captions = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            List<AbstractReportColumn> leaves = column instanceof ReportColumnGroup ? ((ReportColumnGroup) column).getChildren() : List.of(column);
            for (AbstractReportColumn leaf : leaves) {
                keys.add(leaf.getFieldKey());
                ReportColumn c = (ReportColumn) leaf;
                captions.add((leaf == column ? "" : column.getCaption() + "/") + leaf.getCaption()
                        + (c.getStyle() != null && c.getStyle().getForeColor() != null ? " (" + c.getStyle().getForeColor() + ")" : ""));
            }
        }
        System.out.println(String.join(" | ", captions));
        for (DynamicObject row : rows) {
            String indent = tree ? "  ".repeat(Math.max(0, row.getInt("level") - 1)) : "";
            System.out.println(indent + keys.stream().map(k -> text(row.get(k))).collect(Collectors.joining(" | ")));
        }
    }

    private static String text(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format(value);
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(e -> text(e.get("fbasedataid"))).collect(Collectors.joining(","));
        }
        return value == null ? "" : value.toString();
    }

    // What the user sees, for checks

    public List<String> getTips() {
        return tips;
    }

    public DynamicObjectCollection getListRows() {
        return listRows;
    }

    public ListShowParameter getShownList() {
        return shownList;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    /** The rows as shown: a tree list in tree order. */
    public List<DynamicObject> getRows() {
        return rows;
    }
}
