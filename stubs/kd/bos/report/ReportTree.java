// Stand-in for the platform: the tree control of a tree report.
package kd.bos.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TreeNodeClickListener;

public class ReportTree extends Control {

    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();

    public ReportTree(String key) {
        super(key);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return listeners;
    }

    /** Shows the nodes, each child linked under the node its parent id names. */
    public void setNodes(List<TreeNode> list) {
        nodes.clear();
        list.forEach(n -> nodes.put(n.getId(), n));
        list.stream().filter(n -> nodes.containsKey(n.getParentid())).forEach(n -> nodes.get(n.getParentid()).getChildren().add(n));
    }

    public TreeNode getTreeNode(String id) {
        return nodes.get(id);
    }

    public List<TreeNode> getRoots() {
        return nodes.values().stream().filter(n -> !nodes.containsKey(n.getParentid())).toList();
    }
}
